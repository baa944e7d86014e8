/*
 * Restores alarms after boot, locked boot, an app update, a time or timezone change, or a change
 * in exact-alarm permission. Each broadcast first calls ManagedReminderScheduler.restoreAll. For a
 * known action it then rebuilds every stored future alarm from AlarmStorage and registers it again
 * through AlarmUtil.setPendingAlarm. The rebuilt intent carries the extras AlarmService reads when
 * the alarm fires, so the defaults chosen here decide how an alarm rings when its stored record
 * lacks a field.
 */
package com.veldaro.plugins.alarm.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldaro.plugins.alarm.managed.ManagedReminderScheduler;
import com.veldaro.plugins.alarm.storage.AlarmStorage;
import com.veldaro.plugins.alarm.utils.AlarmUtil;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.TimeUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Boot Receiver
 *
 * Listens for device boot completion and reschedules all active alarms,
 * so alarms persist across device reboots.
 *
 * Also handles timezone changes and reschedules alarms when timezone changes.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action can't be dispatched, so nothing is restored for it, not even
        // managed reminders.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        LogUtil.i("BootReceiver::onReceive => action: " + action);

        // This runs before the switch and so for every action, including ones logged as unknown
        // below, which then restore managed reminders but not the stored alarms.
        ManagedReminderScheduler.restoreAll(context);

        switch (action) {
            case Intent.ACTION_TIMEZONE_CHANGED:
                LogUtil.i("BootReceiver => Timezone changed, rescheduling alarms");
                rescheduleAllAlarms(context, "TIMEZONE_CHANGED");
                break;
                
            case Intent.ACTION_BOOT_COMPLETED:
                LogUtil.i("BootReceiver => Device boot completed, rescheduling alarms");
                rescheduleAllAlarms(context, "BOOT_COMPLETED");
                break;
                
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                LogUtil.i("BootReceiver => Device locked boot completed, rescheduling alarms");
                rescheduleAllAlarms(context, "LOCKED_BOOT_COMPLETED");
                break;

            case Intent.ACTION_MY_PACKAGE_REPLACED:
                LogUtil.i("BootReceiver => App package replaced, rescheduling alarms");
                rescheduleAllAlarms(context, "PACKAGE_REPLACED");
                break;

            case Intent.ACTION_TIME_CHANGED:
                LogUtil.i("BootReceiver => System time changed, rescheduling alarms");
                rescheduleAllAlarms(context, "TIME_CHANGED");
                break;

            case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                LogUtil.i("BootReceiver => Exact alarm permission changed, rescheduling alarms");
                rescheduleAllAlarms(context, "EXACT_ALARM_PERMISSION_CHANGED");
                break;
                
            default:
                LogUtil.w("BootReceiver => Unknown action: " + action);
                break;
        }
    }

    /**
     * Reschedules all alarms from AlarmStorage
     * Only reschedules alarms that are still active (in the future)
     */
    public final void rescheduleAllAlarms(Context context, String reason) {
        // There are two levels of catching: a failure on one alarm is logged and the loop moves on
        // to the next, while a failure loading storage ends the whole pass with a single fatal
        // log.
        try {
            // Load all alarms from storage
            AlarmStorage storage = new AlarmStorage(context);
            List<JSONObject> alarms = storage.loadAllAlarms();

            if (alarms.isEmpty()) {
                LogUtil.i("BootReceiver::rescheduleAllAlarms => No alarms to reschedule");
                return;
            }

            int rescheduledCount = 0;
            int skippedCount = 0;
            long currentTime = System.currentTimeMillis();

            // Reschedule each alarm
            for (JSONObject alarmSettings : alarms) {
                try {
                    int id = alarmSettings.getInt("id");
                    String dateTime = alarmSettings.getString("dateTime");

                    // Get alarm time in milliseconds
                    Integer seconds = TimeUtil.getDateTimeSeconds(dateTime);
                    // The cast to long happens before the multiply, so the product is computed in
                    // 64 bits: 1,700,000,000 seconds times 1000 would overflow an int but gives
                    // 1,700,000,000,000 ms as a long. If getDateTimeSeconds returns null, the
                    // unboxing throws and the per-alarm catch logs it.
                    long triggerTime = (long) seconds * 1000;

                    // Skip alarms that have already passed
                    if (triggerTime <= currentTime) {
                        LogUtil.d("BootReceiver::rescheduleAllAlarms => Skipping past alarm id=" + id + ", time=" + dateTime);
                        skippedCount++;
                        continue;
                    }

                    // Build intent with all alarm parameters
                    Intent alarmIntent = AlarmUtil.createBaseAlarmIntent(context, id);

                    // Missing string fields become empty strings through optString, while the
                    // booleans default to true, so an incomplete record still loops audio,
                    // vibrates and asks for a full-screen notification.
                    alarmIntent.putExtra("id", id);
                    alarmIntent.putExtra("title", alarmSettings.optString("title"));
                    alarmIntent.putExtra("dateTime", dateTime);
                    alarmIntent.putExtra("assetAudioPath", alarmSettings.optString("assetAudioPath"));
                    alarmIntent.putExtra("loopAudio", alarmSettings.optBoolean("loopAudio", true));
                    alarmIntent.putExtra("vibrate", alarmSettings.optBoolean("vibrate", true));
                    // The -1.0 default lies outside the 0 to 1 range AlarmService checks, so a
                    // record with no volume leaves the device volume unchanged when it rings.
                    alarmIntent.putExtra("volume", alarmSettings.optDouble("volume", -1.0));
                    alarmIntent.putExtra("fadeDuration", alarmSettings.optDouble("fadeDuration", 0.0));
                    alarmIntent.putExtra("notificationTitle", alarmSettings.optString("notificationTitle"));
                    alarmIntent.putExtra("notificationBody", alarmSettings.optString("notificationBody"));
                    alarmIntent.putExtra("notificationFullScreen", alarmSettings.optBoolean("notificationFullScreen", true));
                    alarmIntent.putExtra("repeatType", alarmSettings.optString("repeatType"));
                    alarmIntent.putExtra("alarmType", alarmSettings.optString("alarmType"));
                    alarmIntent.putExtra("alarmRingType", alarmSettings.optString("alarmRingType"));
                    alarmIntent.putExtra("reminderType", alarmSettings.optString("reminderType"));
                    // This passes seconds rather than the millisecond triggerTime above; on
                    // failure the alarm is only logged and not retried.
                    boolean success = AlarmUtil.setPendingAlarm(context, alarmIntent, seconds, id);
                    if (success) {
                        rescheduledCount++;
                        LogUtil.i("BootReceiver::rescheduleAllAlarms => Rescheduled alarm id=" + id + ", time=" + dateTime);
                    } else {
                        LogUtil.e("BootReceiver::rescheduleAllAlarms => Failed to reschedule alarm id=" + id);
                    }

                } catch (Exception e) {
                    LogUtil.e("BootReceiver::rescheduleAllAlarms => Error rescheduling single alarm: " + e.getMessage(), e);
                }
            }

            // Total counts every stored alarm, so Total minus Rescheduled minus Skipped gives the
            // number that failed or threw.
            LogUtil.i("BootReceiver::rescheduleAllAlarms => Reason: " + reason + ", Total: " + alarms.size() + ", Rescheduled: " + rescheduledCount + ", Skipped: " + skippedCount);

        } catch (Exception e) {
            LogUtil.e("BootReceiver::rescheduleAllAlarms => Fatal error: " + e.getMessage(), e);
        }
    }
}
