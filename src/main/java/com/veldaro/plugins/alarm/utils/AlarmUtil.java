/*
 * Schedules, records and cancels alarms in two ways. Immediate alarms are main-thread Handler
 * callbacks that rebroadcast the intent after a delay; they are tracked in two static maps by
 * alarm id and held in process memory only. Pending alarms go to AlarmManager as broadcast
 * PendingIntents whose request code is the alarm id, and after scheduling, their intent extras are
 * saved to AlarmStorage as JSON. stopPendingAlarm and stopAlarm undo both kinds, including the
 * snooze request code derived from the id, and delete the stored config, so cancellation relies on
 * intents built by createBaseAlarmIntent.
 */
package com.veldaro.plugins.alarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.veldaro.plugins.alarm.receiver.AlarmReceiver;
import com.veldaro.plugins.alarm.service.AlarmService;
import com.veldaro.plugins.alarm.storage.AlarmStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 闹钟工具类
 */
public abstract class AlarmUtil {

    /**
     * 按闹钟 id 管理即时闹钟的 Handler 与 Runnable
     */
    public static final Map<Integer, Handler> immediateAlarmHandlers = new HashMap<>();
    /**
     * Both maps are keyed by alarm id and filled and emptied together, so an id has an entry in
     * both or in neither. They live in process memory only.
     */
    public static final Map<Integer, Runnable> immediateAlarmRunnables = new HashMap<>();

    /**
     * XOR mask that derives a second request code for the same alarm. For id 5 it gives
     * 0x4D1A0005, and applying it again returns 5.
     */
    private static final int SNOOZE_ALARM_REQUEST_CODE_XOR = 0x4D1A0000;

    /**
     * 创建基础的闹钟 Intent
     */
    public static Intent createBaseAlarmIntent(Context context, int alarmId) {
        // Code that cancels later must be able to rebuild an equal intent. PendingIntent matching
        // compares action, component and categories but not extras, and the per-id category keeps
        // intents for different ids apart even under one request code.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.appmatrix.alarm.ALARM_ACTION");
        intent.putExtra("id", alarmId);
        intent.addCategory("alarm_id_" + alarmId);

        return intent;
    }

    public static boolean setImmediateAlarm(Context context, Intent intent, int delayInSeconds) {
        // An intent without an id extra is tracked under id 0, so it replaces any other id-less
        // immediate alarm.
        int alarmId = intent.getIntExtra("id", 0);
        // Cancelling first leaves at most one queued callback per id.
        cancelImmediateAlarm(alarmId);
        Handler handler = new Handler(Looper.getMainLooper());
        // The lambda keeps context and intent referenced until it runs or is cancelled. Unlike
        // setPendingAlarm, nothing is written to AlarmStorage.
        Runnable runnable = () -> context.sendBroadcast(intent);
        
        immediateAlarmHandlers.put(alarmId, handler);
        immediateAlarmRunnables.put(alarmId, runnable);
        // Multiplying by 1000L keeps the product in long. A zero or negative delay runs the
        // broadcast on the next main-loop turn.
        handler.postDelayed(runnable, delayInSeconds * 1000L);
        return true;
    }
    
    public static void cancelImmediateAlarm(int alarmId) {
        Handler handler = immediateAlarmHandlers.get(alarmId);
        Runnable runnable = immediateAlarmRunnables.get(alarmId);
        
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            immediateAlarmHandlers.remove(alarmId);
            immediateAlarmRunnables.remove(alarmId);
        }
    }
    
    public static boolean setDelayedAlarm(Context context, Intent intent, int delayInSeconds, int alarmId) {
        // Seconds since the epoch plus the delay: for example, now 1000 s and a delay of 30 s give
        // 1030, which is passed on as an int trigger time.
        long triggerTime = System.currentTimeMillis() / 1000 + delayInSeconds;
        return setPendingAlarm(context, intent, (int)triggerTime, alarmId);
    }
    
    public static boolean setPendingAlarm(Context context, Intent intent, int timeInSeconds, int alarmId) {
        try {
            // Converts the trigger time back to wall-clock milliseconds, as RTC_WAKEUP expects.
            long timeInMillis = timeInSeconds * 1000L;
            int flags = getPendingIntentFlags();
            
            // The request code is the alarm id, so rescheduling the same id with an equal intent
            // updates the existing PendingIntent's extras and replaces its alarm rather than
            // adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                alarmId,  // 使用 alarmId 作为 requestCode，确保唯一性
                intent,
                flags
            );
            
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                LogUtil.e("AlarmUtil::setPendingAlarm => AlarmManager is null");
                return false;
            }
            
            String scheduleMethod = "";
            boolean scheduled = false;

            // Four scheduling calls are tried in order: setAlarmClock, setExactAndAllowWhileIdle,
            // setExact and finally the inexact setAndAllowWhileIdle. Each is tried only when every
            // earlier one threw SecurityException. The last has no catch of its own, so its
            // failure reaches the outer handler, which returns false and skips persistence.
            try {
                Intent showIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (showIntent == null) {
                    showIntent = new Intent();
                }
                // The show intent is what the system opens from its alarm-clock display. An
                // activity PendingIntent and a broadcast PendingIntent with the same request code
                // do not collide.
                PendingIntent showPendingIntent = PendingIntent.getActivity(
                    context,
                    alarmId,
                    showIntent,
                    flags
                );
                
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                    timeInMillis, 
                    showPendingIntent
                );
                alarmManager.setAlarmClock(info, pendingIntent);
                scheduleMethod = "setAlarmClock";
                scheduled = true;
            } catch (SecurityException e) {
                LogUtil.e("AlarmUtil::setPendingAlarm => setAlarmClock denied, id=" + alarmId
                    + ", canScheduleExactAlarms=" + canScheduleExactAlarms(context), e);
            }

            if (!scheduled) {
                try {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        timeInMillis,
                        pendingIntent
                    );
                    scheduleMethod = "setExactAndAllowWhileIdle";
                    scheduled = true;
                } catch (SecurityException e) {
                    LogUtil.e("AlarmUtil::setPendingAlarm => setExactAndAllowWhileIdle denied, id=" + alarmId
                        + ", canScheduleExactAlarms=" + canScheduleExactAlarms(context), e);
                }
            }

            if (!scheduled) {
                try {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                    scheduleMethod = "setExact";
                    scheduled = true;
                } catch (SecurityException e) {
                    LogUtil.e("AlarmUtil::setPendingAlarm => setExact denied, id=" + alarmId
                        + ", canScheduleExactAlarms=" + canScheduleExactAlarms(context), e);
                }
            }

            if (!scheduled) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                scheduleMethod = "setAndAllowWhileIdle";
                LogUtil.w("AlarmUtil::setPendingAlarm => exact alarm unavailable, using inexact idle fallback");
            }

            LogUtil.i("AlarmUtil::setPendingAlarm => [" + scheduleMethod + "] id=" + alarmId + 
                     ", time=" + TimeUtil.toHumanString(timeInMillis));

            // Persistence runs only after a scheduling call has returned. Its own failures are
            // logged inside it and do not change the true result.
            persistAlarmConfig(context, intent, timeInSeconds);
            return true;
            
        } catch (Exception e) {
            LogUtil.e("AlarmUtil::setPendingAlarm => exception: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 持久化闹钟配置（在系统闹钟注册成功后调用）
     * 通过 SharedPreferences 保存配置
     *
     * @param context Application Context
     * @param intent 闹钟 Intent（包含所有配置信息）
     * @param triggerTime 触发时间（秒级时间戳）
     */
    public static void persistAlarmConfig(Context context, Intent intent, int triggerTime) {
        try {
            // A fresh AlarmStorage is created on each call, which repeats the storage-context
            // setup.
            AlarmStorage storage = new AlarmStorage(context);
            
            BaseBundle extras = intent.getExtras();
            // Without extras nothing is saved, and any config stored earlier for this id is left
            // as it is.
            if (extras == null) {
                LogUtil.w("AlarmUtil::persistAlarmConfig => Intent has no extras");
                return;
            }
            
            JSONObject alarmConfig = new JSONObject();
            // Missing extras fall back to the defaults shown; for example, an absent volume is
            // stored as -1.0. The id decides which stored entry saveAlarm replaces.
            alarmConfig.put("id", extras.getInt("id", 0));
            alarmConfig.put("title", extras.getString("title", ""));
            alarmConfig.put("dateTime", extras.getString("dateTime", ""));
            alarmConfig.put("assetAudioPath", extras.getString("assetAudioPath", ""));
            alarmConfig.put("loopAudio", extras.getBoolean("loopAudio", true));
            alarmConfig.put("vibrate", extras.getBoolean("vibrate", true));
            alarmConfig.put("volume", extras.getDouble("volume", -1.0));
            alarmConfig.put("fadeDuration", extras.getDouble("fadeDuration", 0.0));
            alarmConfig.put("notificationTitle", extras.getString("notificationTitle", ""));
            alarmConfig.put("notificationBody", extras.getString("notificationBody", ""));
            alarmConfig.put("notificationFullScreen", extras.getBoolean("notificationFullScreen", true));
            alarmConfig.put("repeatType", extras.getString("repeatType", ""));
            alarmConfig.put("alarmType", extras.getString("alarmType", ""));
            alarmConfig.put("alarmRingType", extras.getString("alarmRingType", ""));
            alarmConfig.put("reminderType", extras.getString("reminderType", ""));
            
            boolean success = storage.saveAlarm(alarmConfig);
            LogUtil.d("AlarmUtil::persistAlarmConfig => id=" + extras.getInt("id", 0) 
                    + ", saved=" + success);
                     
        } catch (Exception e) {
            LogUtil.e("AlarmUtil::persistAlarmConfig => error: " + e.getMessage(), e);
        }
    }
    
    public static boolean stopPendingAlarm(Context context, int alarmId) {
        try {
            // Clears the in-process callbacks for both the plain and the snooze request code, then
            // the system alarms for both, then the stored config.
            cancelImmediateAlarm(alarmId);
            cancelImmediateAlarm(getSnoozeAlarmRequestCode(alarmId));

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                cancelPendingAlarm(context, alarmManager, alarmId, alarmId);
                // The snooze alarm is matched by its derived request code but with the plain base
                // intent for alarmId. It is therefore cancelled only if it was scheduled with an
                // intent equal to createBaseAlarmIntent for that id.
                cancelPendingAlarm(context, alarmManager, getSnoozeAlarmRequestCode(alarmId), alarmId);
            }

            AlarmStorage storage = new AlarmStorage(context);
            boolean deleted = storage.deleteAlarm(alarmId);
            LogUtil.d("AlarmUtil::stopPendingAlarm => id=" + alarmId + 
                     ", deleted=" + deleted);

            // Returns true even when no stored entry was deleted, and false only if something
            // above threw.
            return true;
        } catch (Exception e) {
            LogUtil.e("AlarmUtil::stopPendingAlarm => exception: " + e.getMessage(), e);
            return false;
        }
    }

    public static void cancelPendingAlarm(Context context, AlarmManager alarmManager, int requestCode, int alarmId) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            createBaseAlarmIntent(context, alarmId),
            getPendingIntentFlags()
        );
        alarmManager.cancel(pendingIntent);
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras on a matching PendingIntent, and FLAG_IMMUTABLE
     * keeps holders from filling in the intent.
     */
    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT 
             | PendingIntent.FLAG_IMMUTABLE;
    }

    public static int getSnoozeAlarmRequestCode(int alarmId) {
        return alarmId ^ SNOOZE_ALARM_REQUEST_CODE_XOR;
    }
    
    /**
     * 打印 Intent 的所有 extras（用于调试）
     * @param tag 日志标签前缀
     * @param intent 要打印的 Intent
     */
    public static void printIntentExtras(String tag, Intent intent) {
        if (intent != null) {
            BaseBundle b = intent.getExtras();
            if (b != null) {
                for(String key : b.keySet()) {
                    LogUtil.d(tag + "::printIntentExtras => key['" + key + 
                                 "'] => value['" + b.get(key) + "']");
                }
            } else {
                LogUtil.d(tag + "::printIntentExtras => Intent not extras");
            }
        } else {
            LogUtil.d(tag + "::printIntentExtras => Intent is null");
        }
    }
    
    /**
     * 检查应用是否可以调度精确闹钟（Android 12+）
     * @param context Application Context
     * @return true 表示可以调度精确闹钟，false 需要用户授予权限
     */
    public static boolean canScheduleExactAlarms(Context context) {
        // Before Android 12, exact alarms need no special permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * 停止闹钟（包括声音和系统闹钟）
     * @param context Application Context
     * @param alarmId 闹钟ID
     * @return true 表示成功，false 表示失败
     */
    public static boolean stopAlarm(Context context, int alarmId) {
        // Stops the service first, then cancels and forgets the scheduled alarm through
        // stopPendingAlarm, whose result is returned.
        Intent serviceIntent = new Intent(context, AlarmService.class);
        serviceIntent.setAction("ACTION_STOP_ALARM");
        serviceIntent.putExtra("id", alarmId);
        context.stopService(serviceIntent);

        return stopPendingAlarm(context, alarmId);
    }
}
