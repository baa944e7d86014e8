// Stand-in for the JPush SDK, a push service that is not rebuilt here: only what the app calls.
package cn.jpush.android.api;

public class CustomMessage {
  public String title;
  public String message;
  /** The message's extras, as JSON text. */
  public String extra;

  @Override
  public String toString() {
    return "CustomMessage{title='" + title + "', message='" + message + "', extra='" + extra + "'}";
  }
}
