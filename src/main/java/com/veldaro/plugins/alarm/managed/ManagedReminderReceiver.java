/*
 * Turns a fired reminder alarm into a start of ManagedReminderService, copying every extra of the
 * broadcast (owner, entry id, scheduled trigger time) onto the service intent and choosing the
 * start call by Android version.
 */
package com.veldaro.plugins.alarm.managed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Receives managed reminder alarms and starts playback in a foreground service. */
public class ManagedReminderReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent serviceIntent = new Intent(context, ManagedReminderService.class);
    if (intent != null && intent.getExtras() != null) serviceIntent.putExtras(intent.getExtras());
    // From Android 12 the start goes through a foreground-service PendingIntent whose request code
    // is the owner's hashCode, or 0 without an owner; a cancelled send is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent pendingIntent = PendingIntent.getForegroundService(
        context,
        serviceIntent.getStringExtra("owner") == null ? 0 : serviceIntent.getStringExtra("owner").hashCode(),
        serviceIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      try {
        pendingIntent.send();
      } catch (PendingIntent.CanceledException ignored) {
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(serviceIntent);
    } else {
      context.startService(serviceIntent);
    }
  }
}
