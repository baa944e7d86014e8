/*
 * Connects a Flutter app to native alarm scheduling over two channels: method calls arrive on
 * "jp_alarm_method" and are dispatched by onMethodCall, while ring and update events go back to
 * Dart through the "jp_alarm_events" stream. Alarm requests are turned into an Intent by
 * generateAlarmIntent and passed to AlarmUtil, which takes either an immediate or a pending path
 * depending on how soon the alarm is due. Permission and settings calls go to PermissionUtil, and
 * managed reminder groups go to ManagedReminderScheduler. The event sink is a static field, so the
 * static notify methods can post events without a plugin instance, but only after Dart has started
 * listening.
 */
package com.veldaro.plugins.alarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.veldaro.plugins.alarm.managed.ManagedReminderScheduler;
import com.veldaro.plugins.alarm.service.AlarmService;
import com.veldaro.plugins.alarm.utils.AlarmUtil;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.PermissionUtil;
import com.veldaro.plugins.alarm.utils.TimeUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JPAlarm implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public Context context;
    /**
     * Static and shared by every plugin instance: the latest onListen replaces it, and onCancel or
     * detach clears it, after which the notify methods only log an error.
     */
    public static EventChannel.EventSink eventSink;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        LogUtil.d("JPAlarm::onAttachedToEngine =>");
        // The application context outlives any activity, and it is the context that every handler
        // branch and generateAlarmIntent use.
        this.context = flutterPluginBinding.getApplicationContext();
        
        // Channel names are the contract with the Dart side, so renaming one here without renaming
        // it there breaks the link.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jp_alarm_method");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "jp_alarm_events");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                LogUtil.d("JPAlarm::setStreamHandler => set eventSink");
                // Holds the sink from the most recent listen; events sent before any listener
                // exists are dropped.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        LogUtil.d("JPAlarm::onDetachedFromEngine =>");
        
        // Clean up MethodChannel reference
        if (methodChannel != null) {
            // Clearing the handler stops the messenger from dispatching calls to this detached
            // instance.
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        
        // Clean up EventChannel reference
        if (eventChannel != null) {
            // Removing the stream handler means a later listen cannot reach this instance and
            // reinstall a sink.
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
        
        // Clean up EventSink
        eventSink = null;
    }

    /**
     * Posts a map {event: "AlarmRing", id} to Dart; with no active listener nothing is sent and
     * only an error is logged.
     */
    public static void notifyAlarmRing(int id) {
        if (eventSink != null) {
            LogUtil.d("JPAlarm::replyEventSink => id['" + id + "']");
            Map<String, Object> data = new HashMap<>();
            data.put("event", "AlarmRing");
            data.put("id", id);
            eventSink.success(data);
        } else {
            LogUtil.e("JPAlarm::replyEventSink => id['" + id + "'] 错误：eventSink=null!!!");
        }
    }

    /**
     * Same shape as notifyAlarmRing but with event "AlarmUpdate", so Dart tells the two apart by
     * the "event" key alone.
     */
    public static void notifyAlarmUpdate(int id) {
        if (eventSink != null) {
            LogUtil.d("JPAlarm::notifyAlarmUpdate => id['" + id + "']");
            Map<String, Object> data = new HashMap<>();
            data.put("event", "AlarmUpdate");
            data.put("id", id);
            eventSink.success(data);
        } else {
            LogUtil.e("JPAlarm::notifyAlarmUpdate => 错误：eventSink=null!!!");
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch replies exactly once through result; unknown method names end in
        // notImplemented.
        switch (call.method) {
            case "setAlarm": {
                Integer id = call.argument("id");
                // A missing id is rejected before any scheduling, so generateAlarmIntent below
                // never takes its empty-intent path from here.
                if (id == null) {
                    result.error("INVALID_ID", "AlarmID为空", null);
                    return;
                }
                // Both values are whole seconds since the epoch, so their difference is the wait
                // in seconds.
                int currentSeconds = Math.toIntExact(System.currentTimeMillis() / 1000);
                Integer dateTimeSeconds = TimeUtil.getDateTimeSeconds(call.argument("dateTime"));
                // A dateTime already past gives a delay of 0, so it takes the immediate path and
                // rings at once.
                int delayInSeconds = Math.max(0, dateTimeSeconds - currentSeconds);
                // The intent carries all alarm options as extras and is handed unchanged to
                // whichever path is chosen below.
                Intent intent = generateAlarmIntent(context, call);
                // Alarms due within four seconds go to the immediate path with the relative delay.
                // For example, now = 1000 and dateTime = 1003 give a delay of 3 and the immediate
                // path; dateTime = 1010 gives 10 and the pending path.
                if (delayInSeconds <= 4) {
                    result.success(AlarmUtil.setImmediateAlarm(context, intent, delayInSeconds));
                    LogUtil.d("JPAlarm::setAlarm => id['" + id + "'] delayInSeconds['" + delayInSeconds + "'] setImmediateAlarm");
                } else {
                    LogUtil.d("JPAlarm::setAlarm => id['" + id + "'] delayInSeconds['" + delayInSeconds + "'] setPendingAlarm");
                    // The pending path takes the absolute target time rather than the delay,
                    // together with the id.
                    result.success(AlarmUtil.setPendingAlarm(context, intent, dateTimeSeconds, id));
                }
                break;
            }

            case "stopAlarm": {
                Integer id = call.argument("id");
                if (id == null) {
                    result.error("INVALID_ID", "AlarmID为空", null);
                    return;
                }
                // Replies with whatever AlarmUtil.stopAlarm returns for this id.
                result.success(AlarmUtil.stopAlarm(context, id));
                break;
            }

            case "canScheduleExactAlarms": {
                boolean canSchedule = AlarmUtil.canScheduleExactAlarms(context);
                result.success(canSchedule);
                LogUtil.d("JPAlarm::canScheduleExactAlarms => " + canSchedule);
                break;
            }

            case "openExactAlarmSettings": {
                try {
                    // The exact-alarm settings screen is opened only on Android 12 (API 31, S) and
                    // later; older versions reply false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (PermissionUtil.canStartIntent(context, intent)) {
                            context.startActivity(intent);
                            result.success(true);
                            LogUtil.d("JPAlarm::openExactAlarmSettings => Opening settings");
                        } else {
                            // When no activity handles the exact-alarm screen, the app details
                            // page opens instead, and the reply is still true.
                            PermissionUtil.openAppDetailsSettings(context);
                            result.success(true);
                            LogUtil.w("JPAlarm::openExactAlarmSettings => no activity resolved, fell back to app details");
                        }
                    } else {
                        result.success(false);
                        LogUtil.d("JPAlarm::openExactAlarmSettings => Not needed for API < 31");
                    }
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openExactAlarmSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "isIgnoringBatteryOptimizations": {
                boolean isIgnoring = PermissionUtil.isIgnoringBatteryOptimizations(context);
                result.success(isIgnoring);
                LogUtil.d("JPAlarm::isIgnoringBatteryOptimizations => " + isIgnoring);
                break;
            }

            case "openBatteryOptimizationSettings": {
                try {
                    PermissionUtil.openBatteryOptimizationSettings(context);
                    // Settings openers reply null on success; any exception becomes an
                    // OPEN_SETTINGS_ERROR carrying its message.
                    result.success(null);
                    LogUtil.d("JPAlarm::openBatteryOptimizationSettings => Opening settings");
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openBatteryOptimizationSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "hasNotificationPermission": {
                boolean hasPermission = PermissionUtil.hasNotificationPermission(context);
                result.success(hasPermission);
                LogUtil.d("JPAlarm::hasNotificationPermission => " + hasPermission);
                break;
            }

            case "openNotificationSettings": {
                try {
                    PermissionUtil.openNotificationSettings(context);
                    result.success(null);
                    LogUtil.d("JPAlarm::openNotificationSettings => Opening settings");
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openNotificationSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "openFullScreenIntentSettings": {
                try {
                    PermissionUtil.openFullScreenIntentSettings(context);
                    result.success(null);
                    LogUtil.d("JPAlarm::openFullScreenIntentSettings => Opening settings");
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openFullScreenIntentSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "detectVendor": {
                try {
                    // Wrapped in try because failures are reported to Dart as DETECT_ERROR instead
                    // of escaping the handler.
                    String vendor = PermissionUtil.detectVendor();
                    result.success(vendor);
                    LogUtil.d("JPAlarm::detectVendor => " + vendor);
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::detectVendor => error: " + e.getMessage());
                    result.error("DETECT_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "openAutoStartSettings": {
                try {
                    // The status map from PermissionUtil is passed through to Dart unchanged.
                    Map<String, Object> status = PermissionUtil.openAutoStartSettings(context);
                    result.success(status);
                    LogUtil.d("JPAlarm::openAutoStartSettings => " + status);
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openAutoStartSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "openBackgroundActivitySettings": {
                try {
                    Map<String, Object> status = PermissionUtil.openBackgroundActivitySettings(context);
                    result.success(status);
                    LogUtil.d("JPAlarm::openBackgroundActivitySettings => " + status);
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openBackgroundActivitySettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "openAppDetailsSettings": {
                try {
                    PermissionUtil.openAppDetailsSettings(context);
                    result.success(null);
                    LogUtil.d("JPAlarm::openAppDetailsSettings => Opening app details");
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::openAppDetailsSettings => error: " + e.getMessage());
                    result.error("OPEN_SETTINGS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "getReliabilityStatus": {
                try {
                    Map<String, Object> status = new HashMap<>();
                    // Collects every reliability probe and device fact into one map; if any single
                    // probe throws, the whole call fails with GET_STATUS_ERROR and no partial map
                    // is returned.
                    status.put("canScheduleExactAlarms", AlarmUtil.canScheduleExactAlarms(context));
                    status.put("isIgnoringBatteryOptimizations", PermissionUtil.isIgnoringBatteryOptimizations(context));
                    status.put("hasNotificationPermission", PermissionUtil.hasNotificationPermission(context));
                    status.put("hasFullScreenIntentPermission", PermissionUtil.hasFullScreenIntentPermission(context));
                    status.put("vendor", PermissionUtil.detectVendor());
                    status.put("sdkInt", Build.VERSION.SDK_INT);
                    status.put("manufacturer", Build.MANUFACTURER);
                    status.put("model", Build.MODEL);
                    result.success(status);
                    LogUtil.d("JPAlarm::getReliabilityStatus => " + status);
                } catch (Exception e) {
                    LogUtil.e("JPAlarm::getReliabilityStatus => error: " + e.getMessage());
                    result.error("GET_STATUS_ERROR", e.getMessage(), null);
                }
                break;
            }

            case "syncManagedReminderGroup": {
                String group = call.argument("group");
                // Only null is rejected here, so an empty group string still reaches
                // ManagedReminderScheduler.sync.
                if (group == null) {
                    result.error("INVALID_GROUP", "托管提醒组为空", null);
                    return;
                }
                result.success(ManagedReminderScheduler.sync(context, group));
                break;
            }

            case "cancelManagedReminderGroup": {
                String owner = call.argument("owner");
                // Unlike group, an owner made only of whitespace is rejected, because it is
                // trimmed before the emptiness check.
                if (owner == null || owner.trim().isEmpty()) {
                    result.error("INVALID_OWNER", "托管提醒 owner 为空", null);
                    return;
                }
                result.success(ManagedReminderScheduler.cancel(context, owner));
                break;
            }

            case "scheduleTestReminder": {
                Integer delaySeconds = call.argument("delaySeconds");
                String title = call.argument("title");
                List<?> rawPaths = call.argument("soundPaths");
                // Read as Number so that either an int or a double sent from Dart is accepted and
                // then converted with doubleValue.
                Number volume = call.argument("volume");
                Boolean useAlarmChannel = call.argument("useAlarmChannel");
                Boolean vibrate = call.argument("vibrate");
                String presentation = call.argument("presentation");
                // All seven arguments are required; if any is absent the call fails with
                // INVALID_TEST_REMINDER and nothing is scheduled.
                if (delaySeconds == null || title == null || rawPaths == null || volume == null
                        || useAlarmChannel == null || vibrate == null || presentation == null) {
                    result.error("INVALID_TEST_REMINDER", "测试提醒参数不完整", null);
                    return;
                }
                result.success(ManagedReminderScheduler.scheduleTest(
                        context,
                        delaySeconds,
                        title,
                        rawPaths,
                        volume.doubleValue(),
                        useAlarmChannel,
                        vibrate,
                        presentation
                ));
                break;
            }

            case "isRinging": {
                Integer id = call.argument("id");
                // A missing id replies false rather than an error; otherwise the reply is whether
                // AlarmService.ringingAlarmIds contains the id.
                result.success(id != null && AlarmService.ringingAlarmIds.contains(id));
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Copies the Dart arguments into extras on the base intent from AlarmUtil. Absent arguments
     * are put as null extras, except notificationFullScreen, which has a default.
     */
    public static Intent generateAlarmIntent(Context context, MethodCall call) {
        Integer id = call.argument("id");
        if (id == null) {
            // Without an id, a bare Intent with no extras is returned.
            return new Intent();
        }
        Intent intent = AlarmUtil.createBaseAlarmIntent(context, id);
        intent.putExtra("title", (String) call.argument("title"));
        intent.putExtra("dateTime", (String) call.argument("dateTime"));
        intent.putExtra("assetAudioPath", (String) call.argument("assetAudioPath"));
        intent.putExtra("loopAudio", (Boolean) call.argument("loopAudio"));
        intent.putExtra("vibrate", (Boolean) call.argument("vibrate"));
        intent.putExtra("volume", (Double) call.argument("volume"));
        intent.putExtra("fadeDuration", (Double) call.argument("fadeDuration"));
        intent.putExtra("notificationTitle", (String) call.argument("notificationTitle"));
        intent.putExtra("notificationBody", (String) call.argument("notificationBody"));
        Object fullScreen = call.argument("notificationFullScreen");
        // Full screen defaults to true: an absent argument gives true, Boolean true gives true,
        // and false or any non-Boolean value gives false.
        intent.putExtra("notificationFullScreen", fullScreen == null || Boolean.TRUE.equals(fullScreen));
        intent.putExtra("repeatType", (String) call.argument("repeatType"));
        intent.putExtra("alarmType", (String) call.argument("alarmType"));
        intent.putExtra("alarmRingType", (String) call.argument("alarmRingType"));
        intent.putExtra("reminderType", (String) call.argument("reminderType"));
        return intent;
    }

}
