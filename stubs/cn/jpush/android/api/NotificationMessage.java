// Stand-in for the JPush SDK, a push service that is not rebuilt here: only what the app calls.
package cn.jpush.android.api;

public class NotificationMessage {
  public int notificationId;
  public String notificationTitle;
  public String notificationContent;
  /** The push's extras, as JSON text. */
  public String notificationExtras;

  @Override
  public String toString() {
    return "NotificationMessage{notificationId=" + notificationId + ", notificationTitle='" + notificationTitle
        + "', notificationContent='" + notificationContent + "', notificationExtras='" + notificationExtras + "'}";
  }
}
