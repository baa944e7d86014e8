/*
 * Runs an Android service that hosts its own Flutter engine and answers calls from that engine's
 * Dart code over a method channel. startService builds the service intent from a caller's extras
 * and picks the start API by SDK level. onCreate starts the engine and wraps it in a
 * FlutterEngineProxy, which routes channel calls back to onMethodCall. onStartCommand shows a
 * notification and keeps the intent whose extras getInitialData later hands to Dart. Alarm updates
 * go to the main app's engine proxy when it exists and otherwise to JPAlarm, and finishActivity
 * stops the service, whose onDestroy destroys the engine.
 */
package com.veldaro.minicalendar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldaro.minicalendar.core.FlutterEngineProxy;
import com.veldaro.minicalendar.utils.ActivityUtil;
import com.veldaro.minicalendar.utils.LogUtil;
import com.veldaro.plugins.alarm.JPAlarm;
import com.veldaro.plugins.alarm.utils.NotificationUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

public class SyncService extends Service implements MethodChannel.MethodCallHandler {

  /**
   * Copies all extras of the caller's intent onto an explicit intent for this service. It returns
   * true in every branch, even when the start call throws, because failures are only logged.
   */
  public static boolean startService(Context context, Intent intent) {
    Intent serviceIntent = new Intent(context, SyncService.class);
    serviceIntent.putExtras(intent);
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= Build.VERSION_CODES.S) {
      // Android 12+：通过 PendingIntent 启动前台服务
      LogUtil.i("SyncService::startService => Above31");
      // The fixed request code 1 with FLAG_UPDATE_CURRENT makes repeated starts share one
      // PendingIntent and replaces its extras with the newest ones. Android 12 requires an
      // explicit mutability flag, which FLAG_IMMUTABLE supplies.
      PendingIntent pi = PendingIntent.getForegroundService(context,1,serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      try {
        pi.send();
      } catch (PendingIntent.CanceledException e) {
        e.printStackTrace();
      }
    } else if( sdk >= Build.VERSION_CODES.O) {
      // Android 8.0+：使用 startForegroundService 启动
      LogUtil.i("SyncService::startService => Above26");
      try {
        context.startForegroundService(serviceIntent);
      } catch (Exception e) {
        LogUtil.e("SyncService::startService => Above26::Exception::"+e.getMessage());
      }
    } else {
      // Android 8.0 之前：使用 startService 启动
      LogUtil.i("SyncService::startService => Belong26");
      try{
        context.startService(serviceIntent);
      }catch (Exception e){
        LogUtil.e("SyncService::startService => Above26::Exception::"+e.getMessage());
      }
    }
    return true;
  }
  
  /**
   * Both fields are set in onCreate, so they are null before the service is created.
   */
  public FlutterEngine flutterEngine;
  public FlutterEngineProxy flutterEngineProxy;
  public final String methodChannelName = "main_app_channel";
  public final String eventChannelName = "main_app_channel_events";
  /**
   * This stays null until the first onStartCommand. getIntentExtraMap then returns an empty map,
   * so getInitialData still answers with a map.
   */
  public Intent onStartIntent;

  @Override
  public void onCreate(){
    super.onCreate();
    LogUtil.e("SyncService::onCreate =>");
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getNavigationChannel();
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // The proxy opens both channels on this engine's executor. Setting this service as its handler
    // sends Dart calls on the method channel to onMethodCall below.
    flutterEngineProxy = new FlutterEngineProxy(flutterEngine, methodChannelName, eventChannelName);
    flutterEngineProxy.setMethodCallHandler(this);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogUtil.e("SyncService::onStartCommand => A");
    // When the "id" extra is missing, 0 is used as the notification id.
    int id = intent.getIntExtra("id",0);
    NotificationUtil.showNotification(this,"AlarmPage",id,"极简日历","已设置闹铃提醒，请您点击查看！",false,intent);
    LogUtil.e("SyncService::onStartCommand => B");
    // Each new start command replaces the stored intent, so getInitialData reports the extras of
    // the latest start.
    onStartIntent = intent;
    // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
    // hand this intent in again, so the restart never reads extras from a null intent.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LogUtil.d("SyncService::onDestroy =>");
    // The engine is destroyed while the flutterEngine field keeps its reference. Only the proxy
    // field is cleared.
    flutterEngine.destroy();
    flutterEngineProxy =  null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    LogUtil.d("flutterInitial::onMethodCall => method['"+call.method+"']");
    Map map;
    switch (call.method) {
      case "getInitialData":
        // Dart receives every start extra plus an "activity" entry with the value "SyncService".
        map = ActivityUtil.getIntentExtraMap(onStartIntent);
        map.put("activity", "SyncService");
        result.success(map);
        break;
      case "notifyAlarmUpdate":
        Integer arg = call.argument("id");
        // Dart must pass an integer "id". The boxed value is unboxed here, before either branch
        // runs.
        int id = arg;
        // When the main app's engine proxy exists, the update goes out as an event map, for
        // example {event: AlarmUpdate, id: 5}. When no proxy exists, JPAlarm is notified directly
        // instead.
        if(MainApplication.mainFlutterEngineProxy != null){
          map = new HashMap<>();
          map.put("event","AlarmUpdate");
          map.put("id", arg);
          LogUtil.d("flutterInitial::onMethodCall => notifySinkEvent");
          MainApplication.mainFlutterEngineProxy.notifySinkEvent(map);
        }else{
          LogUtil.d("flutterInitial::onMethodCall => notifyAlarmUpdate");
          JPAlarm.notifyAlarmUpdate(id);
        }
        result.success(true);
        break;
      case "finishActivity":
        stopSelf();
        result.success(true);
        break;
      default:
        result.notImplemented();
        break;
    }
  }
}
