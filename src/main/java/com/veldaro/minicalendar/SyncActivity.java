/*
 * Launches a transparent, full-screen Flutter activity and opens a method channel so Dart code can
 * read the launching intent's extras and close the activity. A caller starts it through
 * startSyncActivity, which copies the given intent's extras into a new intent. onCreate then
 * registers plugins and binds the channel, and onMethodCall answers "getInitialData" and
 * "finishActivity".
 */
package com.veldaro.minicalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.veldaro.minicalendar.utils.ActivityUtil;
import com.veldaro.minicalendar.utils.LogUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

public class SyncActivity extends FlutterActivity implements MethodChannel.MethodCallHandler {

  // Touch input is swallowed; this transparent activity only hosts the Flutter channel.
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return false;
  }

  private MethodChannel channel;
  private final String channelName = "main_app_channel";

  /**
   * Returns false instead of throwing when the launch fails. NEW_TASK lets a non-activity context,
   * such as a service or receiver, start it.
   */
  public static boolean startSyncActivity(Context context, Intent intent) {
    try {
      Intent activityIntent = new Intent(context, SyncActivity.class);
      activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activityIntent.putExtras(intent);
      context.startActivity(activityIntent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityUtil.setFullScreenVisibility(this.getWindow().getDecorView());
    super.onCreate(savedInstanceState);
    this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    LogUtil.d("flutterInitial::onCreate => ");
    setContentView(R.layout.layout_transparent);
    FlutterEngine flutterEngine = getFlutterEngine();
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // Dart must use the same channel name on this engine, and calls made before the handler is set
    // get no answer.
    channel = new MethodChannel(flutterEngine.getDartExecutor(), channelName);
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "getInitialData" -> {
        LogUtil.d("flutterInitial::onCreate => method getInitialData");
        // The reply is the intent extras as a map plus an "activity" key, which replaces any extra
        // with that name.
        Map<String, Object> output = ActivityUtil.getIntentExtraMap(this.getIntent());
        output.put("activity", "SyncActivity");
        result.success(output);
      }
      case "finishActivity" -> {
        LogUtil.d("flutterInitial::onCreate => method finishActivity");
        // finish() only schedules the close, so the reply that follows still reaches Dart.
        this.finish();
        result.success(true);
      }
      // Dart sees unknown method names as a MissingPluginException.
      default -> result.notImplemented();
    }
  }

}
