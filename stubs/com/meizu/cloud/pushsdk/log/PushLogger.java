// Stand-in for the Meizu push SDK's logger (not served by any registry here): writes to the log.
package com.meizu.cloud.pushsdk.log;

import android.util.Log;

public class PushLogger {
  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
