// Stand-in for the JPush SDK, a push service that is not rebuilt here: only what the app calls.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {
  /** Removes the notification the push showed under this id. */
  public static void clearNotificationById(Context context, int notificationId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.cancel(notificationId);
    }
  }
}
