/*
 * Connects Flutter to native alarm scheduling. Dart calls arrive on the "appmatrix_alarm_method"
 * channel, and ring and update events go back as maps on the "appmatrix_alarm_events" stream.
 * onAttachedToEngine must run first: it stores the application context that onMethodCall uses and
 * registers both channels, which onDetachedFromEngine unregisters. The event sink is static, so
 * the static notify methods can be called from code that holds no plugin instance. setAlarm packs
 * the call arguments into an intent and hands it to AlarmUtil, choosing a short-delay or an
 * absolute-time path by the seconds left.
 */
package com.veldaro.appmatrix.alarm;

import android.content.Context;
import android.content.Intent;

import com.veldaro.plugins.alarm.utils.AlarmUtil;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.TimeUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AppMatrixAlarmPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    
    /**
     * Static so notifyAlarmRing and notifyAlarmUpdate can reach it; it is null whenever no Dart
     * listener is attached, and a later onListen replaces any earlier sink.
     */
    public static EventChannel.EventSink eventSink;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    /**
     * Null until onAttachedToEngine runs, so onMethodCall needs the plugin to be attached.
     */
    public Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        LogUtil.d("AlarmPlugin::onAttachedToEngine =>");

        // 保存上下文供后续使用
        context = flutterPluginBinding.getApplicationContext();

        // 初始化 MethodChannel
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "appmatrix_alarm_method");
        methodChannel.setMethodCallHandler(this);

        // 初始化 EventChannel
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "appmatrix_alarm_events");

        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                LogUtil.d("AlarmPlugin::setStreamHandler => set eventSink");
                eventSink = sink;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        LogUtil.d("AlarmPlugin::onDetachedFromEngine =>");
        // The null checks make a repeated detach a no-op.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
        // Clearing the static sink makes the notify methods log an error instead of sending to a
        // detached engine.
        eventSink = null;
    }

    /**
     * Sends {"event": "AlarmRing", "id": id} to Dart; with no listener the event is only logged
     * and dropped, not queued for later.
     */
    public static void notifyAlarmRing(int id) {
        if (eventSink != null) {
            LogUtil.d("AlarmPlugin::replyEventSink => id['" + id + "']");
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("event", "AlarmRing");
            eventData.put("id", id);
            eventSink.success(eventData);
        } else {
            LogUtil.e("AlarmPlugin::replyEventSink => id['" + id + "'] 错误：eventSink=null!!!");
        }
    }

    /**
     * Same shape as notifyAlarmRing, with the event name "AlarmUpdate".
     */
    public static void notifyAlarmUpdate(int id) {
        if (eventSink != null) {
            LogUtil.d("AlarmPlugin::notifyAlarmUpdate => id['" + id + "']");
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("event", "AlarmUpdate");
            eventData.put("id", id);
            eventSink.success(eventData);
        } else {
            LogUtil.e("AlarmPlugin::notifyAlarmUpdate => 错误：eventSink=null!!!");
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setAlarm": {
                // A missing id fails the call with INVALID_ID before any intent is built or alarm
                // scheduled.
                Integer id = call.argument("id");
                if (id == null) {
                    result.error("INVALID_ID", "AlarmID为空", null);
                    return;
                }
                int now = Math.toIntExact(System.currentTimeMillis() / 1000L);
                // Both values are in whole seconds since the epoch, so their difference is a delay
                // in seconds.
                Integer targetTime = TimeUtil.getDateTimeSeconds(call.argument("dateTime"));
                // A target already past gives a delay of 0, so it takes the immediate path and
                // rings at once.
                int delayInSeconds = Math.max(0, targetTime - now);

                // Example: now = 1000 and targetTime = 1003 give a delay of 3, which takes the
                // immediate path; targetTime = 1010 gives 10, which takes the pending path.
                Intent intent = generateAlarmIntent(context, call);
                // 判断闹钟时间是否还剩 [4秒]
                if (delayInSeconds <= 4) {
                    result.success(AlarmUtil.setImmediateAlarm(context, intent, delayInSeconds));
                    LogUtil.d("AlarmPlugin::setAlarm => id['" + id + "'] delayInSeconds['" + delayInSeconds + "'] setImmediateAlarm");
                } else {
                    LogUtil.d("AlarmPlugin::setAlarm => id['" + id + "'] delayInSeconds['" + delayInSeconds + "'] setPendingAlarm");
                    // The pending path receives the absolute targetTime, not the delay, together
                    // with the id.
                    result.success(AlarmUtil.setPendingAlarm(context, intent, targetTime, id));
                }
                break;
            }
            case "stopAlarm": {
                Integer id = call.argument("id");
                if (id == null) {
                    result.error("INVALID_ID", "AlarmID为空", null);
                    return;
                }
                // The Dart result is whatever AlarmUtil.stopAlarm returns for this id.
                result.success(AlarmUtil.stopAlarm(context, id));
                break;
            }
            case "isRinging":
                // Always answers false, whatever the argument.
                result.success(false);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Copies each call argument into an extra of the same name and type. A receiver must read each
     * extra with the matching getter, and notificationFullScreen is stored as a String.
     */
    public static Intent generateAlarmIntent(Context context, MethodCall call) {
        // The base intent (AlarmReceiver, action and id category) is the one AlarmUtil.stopAlarm
        // cancels by.
        Intent intent = AlarmUtil.createBaseAlarmIntent(context, (Integer) call.argument("id"));
        intent.putExtra("title", (String) call.argument("title"));
        intent.putExtra("dateTime", (String) call.argument("dateTime"));
        intent.putExtra("assetAudioPath", (String) call.argument("assetAudioPath"));
        intent.putExtra("loopAudio", (Boolean) call.argument("loopAudio"));
        intent.putExtra("vibrate", (Boolean) call.argument("vibrate"));
        intent.putExtra("volume", (Double) call.argument("volume"));
        intent.putExtra("fadeDuration", (Double) call.argument("fadeDuration"));
        intent.putExtra("notificationTitle", (String) call.argument("notificationTitle"));
        intent.putExtra("notificationBody", (String) call.argument("notificationBody"));
        intent.putExtra("notificationFullScreen", (String) call.argument("notificationFullScreen"));
        intent.putExtra("alarmType", (String) call.argument("alarmType"));
        intent.putExtra("alarmRingType", (String) call.argument("alarmRingType"));
        return intent;
    }
}
