/*
 * Builds the alarm notification and uses it to put a service in the foreground. showNotification
 * fills in default texts, makes sure the alarm_channel channel exists, asks createNotification for
 * an ongoing, insistent alarm-category notification and passes it to startForeground, reporting
 * success as a boolean. A tap on the notification opens the app's launch intent carrying the
 * alarm's extras. When full screen is requested, buildAlarmActivityIntent supplies a ring activity
 * named in manifest meta-data, falling back to the tap intent. The alarm id from the original
 * intent picks the request codes of both PendingIntents.
 */
package com.veldaro.plugins.alarm.utils;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

/**
 * 通知工具类
 */
public abstract class NotificationUtil {

    /**
     * Does nothing below Android 8.0. Creating a channel whose id already exists does not change
     * its importance, sound or vibration after first creation, so edits here reach only newly
     * created channels.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "alarm_channel",
                    "闹铃提醒通知",
                    NotificationManager.IMPORTANCE_MAX
            );
            channel.setDescription("用于闹钟和提醒准时响铃的重要通知");
            // A null sound means posting to this channel plays no notification sound, and the
            // builder below also sets no sound.
            channel.setSound(null, null);  // 渠道不播放提示音
            channel.setBypassDnd(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.enableLights(true);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                channel.setAllowBubbles(true);
            }
            
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                LogUtil.d("NotificationUtil::createNotificationChannel => Channel created with IMPORTANCE_MAX");
            }
        }
    }
    
    /**
     * 显示闹钟通知
     * 
     * @param service 前台服务
     * @param targetAction 点击通知时启动的 Intent action
     * @param notificationId 通知 ID
     * @param title 通知标题
     * @param body 通知内容
     * @param isShowFullscreen 是否显示全屏
     * @param originalIntent 原始 Intent（包含所有 extras）
     * @return 是否成功显示
     */
    public static boolean showNotification(Service service,
                                           String targetAction,
                                           int notificationId,
                                           String title,
                                           String body,
                                           boolean isShowFullscreen,
                                           Intent originalIntent) {
        // Only null is replaced; an empty title or body is shown as empty.
        title = (title == null) ? "闹铃提醒" : title;
        body = (body == null) ? "设定的提醒已到时间，请您点击查看！" : body;

        // 创建通知渠道（Android 8.0+）
        createNotificationChannel(service);

        // 创建通知
        Notification notification = createNotification(service, targetAction, title, body, isShowFullscreen, originalIntent);
        
        // 尝试启动前台服务（显示通知）
        try {
            // From Android 11 the media playback service type is passed. If the service's manifest
            // entry does not declare that type, startForeground throws and the catch below returns
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                service.startForeground(notificationId, notification);
            }

            LogUtil.i("NotificationUtil::showNotification => Foreground service started successfully");
            return true;

        } catch (Exception e) {
            // Every branch returns false and differs only in its log line. The SDK check comes
            // first because ForegroundServiceStartNotAllowedException exists only from Android 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
                LogUtil.e("NotificationUtil::showNotification => ERROR: Foreground service start not allowed", e);
                return false;
            } else if (e instanceof SecurityException) {
                LogUtil.e("NotificationUtil::showNotification => ERROR: Security exception", e);
                return false;
            } else {
                LogUtil.e("NotificationUtil::showNotification => ERROR: Unknown exception", e);
                return false;
            }
        }
    }
    
    /**
     * 创建通知
     * @param context 应用上下文
     * @param targetAction 系统将会把这个 action 指定的 Activity 作为目标，启动到这个 Activity 中，然后执行 Intent 的一些逻辑
     * @param title 通知标题
     * @param body 通知内容
     * @param isShowFullscreen 是否显示全屏
     * @param originalIntent 原始 Intent（包含所有 extras）
     * @return Notification
     */
    public static Notification createNotification(Context context,
                                                String targetAction,
                                                String title,
                                                String body,
                                                boolean isShowFullscreen,
                                                Intent originalIntent) {
        // 获取应用图标
        int smallIconResId = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0);
            smallIconResId = appInfo.icon;
        } catch (Exception e) {
            // showNotification calls createNotification outside its try, so a failed icon lookup
            // escapes to showNotification's caller.
            throw new RuntimeException("Failed to retrieve application icon", e);
        }
        
        // 准备 PendingIntent（点击通知时的动作）
        Intent contentIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity, the tap intent has no component and carries only the action,
        // extras and flags set below.
        if (contentIntent == null) {
            contentIntent = new Intent();
        }
        contentIntent.setAction(targetAction);
        // Copies all extras of originalIntent so the opened activity gets the alarm's
        // configuration. originalIntent must not be null here or below.
        contentIntent.putExtras(originalIntent);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        
        // The request code is the alarm id, so different alarms keep separate tap intents, and a
        // repeat for the same id replaces the extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            originalIntent.getIntExtra("id", 0),
            contentIntent,
            pendingIntentFlags
        );
        
        // 构建通知
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(context, "alarm_channel");
        } else {
            notificationBuilder = new Notification.Builder(context);
        }
        
        // setPriority and setDefaults act on versions before channels; on Android 8.0 and later,
        // the channel's importance and vibration settings apply instead.
        notificationBuilder
            .setSmallIcon(smallIconResId)
            .setContentTitle(title)
            .setContentText(body)
            .setTicker(title)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setSound(null)
            .setDefaults(Notification.DEFAULT_VIBRATE) // 添加振动效果
            .setOnlyAlertOnce(false) // 确保每次闹钟都能触发提醒
            .setVisibility(Notification.VISIBILITY_PUBLIC); // 设置锁屏可见性
        
        // Android 12+ 设置前台服务行为
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE);  // 立即显示前台服务通知
        }
        
        // 全屏Intent
        if (isShowFullscreen) {
            Intent fullscreenIntent = buildAlarmActivityIntent(context, originalIntent);
            if (fullscreenIntent == null) {
                // Falls back to a copy of the tap intent, which opens the launch activity.
                fullscreenIntent = new Intent(contentIntent);
            }
            
            fullscreenIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION
            );
            
            // The offset keeps this PendingIntent apart from the tap one. With the fallback copy,
            // both intents match in action and component, and launch flags are not compared, so
            // with equal codes they would be the same PendingIntent. For example, id 7 uses 7 for
            // the tap and 10007 here.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                originalIntent.getIntExtra("id", 0) + 10000, // 使用不同的 requestCode
                fullscreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
            LogUtil.d("NotificationUtil::createNotification => Full screen intent configured, target=" +
                (fullscreenIntent.getComponent() != null ? fullscreenIntent.getComponent().getClassName() : "LAUNCHER"));
        }
        
        Notification notification = notificationBuilder.build();
        
        // 设置标志位
        notification.flags |= Notification.FLAG_INSISTENT | Notification.FLAG_NO_CLEAR;// 通知不会被侧滑移除。只有当应用程序调用 manager.cancel(notificationId) 或者设备重启才会消失。
        
        return notification;
    }
    
    /**
     * Returns null when the app has no meta-data, when no ring activity class is set, or when any
     * lookup throws. The class name is paired with this app's own package name, so it must name a
     * class of this app.
     */
    public static Intent buildAlarmActivityIntent(Context context, Intent originalIntent) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            BaseBundle meta = appInfo.metaData;
            if (meta == null) {
                return null;
            }

            // The ring screen's class name comes from the manifest meta-data key
            // "com.veldaro.alarm.ALARM_ACTIVITY"; null means none is set.
            String activityClass = meta.getString("com.veldaro.alarm.ALARM_ACTIVITY");
            // An empty class name also counts as unset.
            if (TextUtils.isEmpty(activityClass)) {
                return null;
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), activityClass));

            // Extras are copied only when present, and any action from originalIntent is
            // overwritten afterwards.
            if (originalIntent != null && originalIntent.getExtras() != null) {
                intent.putExtras(originalIntent);
            }

            intent.setAction("ACTION_RING_PAGE");
            return intent;
        } catch (Exception e) {
            LogUtil.e("NotificationUtil::buildAlarmActivityIntent => failed: " + e.getMessage(), e);
            return null;
        }
    }
}
