package com.veldaro.appmatrix.alarm.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.veldaro.plugins.alarm.receiver.AlarmReceiver;
import com.veldaro.plugins.alarm.service.AlarmService;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.TimeUtil;

/**
 * Schedules and cancels alarms; the alarm id doubles as the PendingIntent request code, so one id
 * maps to one pending alarm.
 */
public class AlarmUtil {
    /** One handler for every immediate alarm, so stopAlarm can remove a pending one by its id. */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 闹钟即刻响铃
     *
     * @param context        上下文对象
     * @param intent         闹钟Intent
     * @param delayInSeconds 延迟时间（秒）
     * @return 是否成功
     */
    public static boolean setImmediateAlarm(Context context, Intent intent, int delayInSeconds) {
        // 使用 Handler 在指定的延迟后发送广播
        // The Handler holds the intent only in memory; stopAlarm removes it by its id's token.
        HandlerCompat.postDelayed(handler, () -> context.sendBroadcast(intent),
                immediateToken(intent.getIntExtra("id", 0)), delayInSeconds * 1000L);
        return true;
    }

    /** Interned, since the handler matches tokens by identity. */
    private static String immediateToken(int id) {
        return ("immediate_alarm_" + id).intern();
    }

    /**
     * 设置延迟闹钟
     *
     * @param context        上下文对象
     * @param intent         闹钟Intent
     * @param delayInSeconds 延迟时间（秒）
     * @param id             唯一标识符
     * @return 是否成功
     */
    public static boolean setDelayedAlarm(Context context, Intent intent, int delayInSeconds, int id) {
        // Current time in whole seconds; the sum is later narrowed to int for setPendingAlarm.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        long scheduleSeconds = nowSeconds + delayInSeconds;
        return setPendingAlarm(context, intent, (int) scheduleSeconds, id);
    }

    /**
     * 设置闹钟
     *
     * @param context            上下文对象
     * @param intent             闹钟Intent
     * @param scheduleTimeSeconds 闹钟时间（秒级时间戳）
     * @param id                 唯一标识符
     * @return 是否成功
     */
    public static boolean setPendingAlarm(Context context, Intent intent, int scheduleTimeSeconds, int id) {
        // Widened to long before multiplying so seconds times 1000 does not overflow int.
        long scheduleMilliseconds = scheduleTimeSeconds * 1000L;
        try {
            // FLAG_UPDATE_CURRENT makes a reschedule with the same id replace the previous extras
            // rather than keep stale ones.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            LogUtil.d("alarmMain::setPendingAlarm => id['" + id + "','" + TimeUtil.toHumanString(scheduleMilliseconds) + "']");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the allow-while-idle variant is needed for the alarm to fire
                // during Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduleMilliseconds, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleMilliseconds, pendingIntent);
            }
            // Any exception, including a denied exact-alarm permission, is logged and reported as
            // false.
            return true;
        } catch (Exception e) {
            LogUtil.e("AlarmUtil::setPendingAlarm => exception['" + e.getMessage() + "']", e);
        }
        return false;
    }

    /**
     * 取消指定闹钟
     *
     * @param context 上下文对象
     * @param id      闹钟的唯一标识符
     * @return 是否成功
     */
    public static boolean stopPendingAlarm(Context context, int id) {
        try {
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Cancellation matches on request code and component, not extras, so a bare intent to
            // AlarmReceiver finds the alarm set with the same id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            LogUtil.d("alarmMain::stopPendingAlarm => id['" + id + "']");
            return true;
        } catch (Exception e) {
            LogUtil.e("AlarmUtil::stopPendingAlarm => exception['" + e.getMessage() + "']", e);
            return false;
        }
    }

    /**
     * 打印指定Intent中的Extras内容
     *
     * @param tag 日志前缀
     * @param intent 要打印的Intent
     */
    public static void printIntentExtras(String tag, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    LogUtil.d(tag + "::printIntentExtras => key['" + key + "'] => value['" + extras.get(key) + "']");
                }
            } else {
                LogUtil.d(tag + "::printIntentExtras => Intent not extras");
            }
        } else {
            LogUtil.d(tag + "::printIntentExtras => Intent is null");
        }
    }

    /**
     * 取消指定闹钟
     *
     * @param context 上下文对象
     * @param alarmId 闹钟ID
     * @return 是否成功
     */
    public static boolean stopAlarm(Context context, int alarmId) {
        // 停止闹钟服务
        Intent serviceIntent = new Intent(context, AlarmService.class);
        // stopService ignores the action and extras; they only describe the request, and the
        // service stops whichever alarm it is running.
        serviceIntent.setAction("ACTION_STOP_ALARM");
        serviceIntent.putExtra("id", alarmId);
        context.stopService(serviceIntent);
        handler.removeCallbacksAndMessages(immediateToken(alarmId));

        // 停止闹钟
        return AlarmUtil.stopPendingAlarm(context, alarmId);
    }
}
