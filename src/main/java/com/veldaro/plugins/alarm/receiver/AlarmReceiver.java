/*
 * Forwards an alarm broadcast to AlarmService. Every extra of the received intent is copied onto
 * the service intent. The start method depends on API level: a foreground-service PendingIntent on
 * API 31 and above, startForegroundService on API 26 to 30, and a plain start through ServiceUtil
 * below that.
 */
package com.veldaro.plugins.alarm.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.veldaro.plugins.alarm.service.AlarmService;
import com.veldaro.plugins.alarm.utils.AlarmUtil;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.ServiceUtil;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // 创建启动前台服务的Intent
        Intent serviceIntent = new Intent(context, AlarmService.class);
        serviceIntent.putExtras(intent);
        
        AlarmUtil.printIntentExtras("AlarmReceiver::onReceive", intent);

        // 检查Android 提权前台服务
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.S) {
            // Android 12 提权前台服务
            LogUtil.i("AlarmReceiver::onReceive => Above31");

            // The id is the request code that keys the PendingIntent, so alarms with different ids
            // get separate PendingIntents, while FLAG_UPDATE_CURRENT lets a later alarm with the
            // same id replace the earlier extras; a missing id falls back to 1.
            int id = intent.getIntExtra("id", 1);
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, id, serviceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // 发送 PendingIntent 以启动服务
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                LogUtil.e("AlarmReceiver::onReceive => failed to start foreground service", e);
            }

        }else if (sdkVersion >= Build.VERSION_CODES.O) {
            // Android 8 前台服务
            LogUtil.i("AlarmReceiver::onReceive => Above26");
            context.startForegroundService(serviceIntent);

        }else {
            LogUtil.i("AlarmReceiver::onReceive => Belong26");
            // 普通Service
            ServiceUtil.startService(context, serviceIntent);

        }

    }
}
