// Stand-in for the JPush SDK, a push service that is not rebuilt here: only what the app calls.
package cn.jpush.android.api;

public class JPushMessage {
}
