package com.veldaro.minicalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldaro.minicalendar.utils.ActivityUtil;
import com.veldaro.minicalendar.utils.LogUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * The alarm's ring page. Its Flutter engine asks for the alarm's extras with "getInitialData" and
 * closes the page with "finishActivity".
 */
public class FloatingRingActivity extends FlutterActivity implements MethodChannel.MethodCallHandler {

  private MethodChannel channel;
  private final String channelName = "main_app_channel";

  /**
   * Copies every extra of the given intent into the page's intent; returns false, after logging,
   * when the page cannot start.
   */
  public static boolean startActivity(Context context, Intent intent) {
    try {
      Intent activityIntent = new Intent(context, FloatingRingActivity.class);
      // The caller is a receiver, so the page starts in a new task.
      activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activityIntent.putExtras(intent);
      context.startActivity(activityIntent);
      return true;
    } catch (Exception e) {
      LogUtil.e("FloatingRingActivity::startActivity => " + e.getMessage());
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ActivityUtil.setFullScreenVisibility(this.getWindow().getDecorView());
    super.onCreate(savedInstanceState);
    // The same channel name as MainActivity's, but on this page's own engine, so the calls of the
    // two pages never cross.
    channel = new MethodChannel(getFlutterEngine().getDartExecutor(), channelName);
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "getInitialData" -> {
        Map<String, Object> output = ActivityUtil.getIntentExtraMap(this.getIntent());
        // Added after the extras, so it replaces any extra of the same name.
        output.put("activity", "FloatingRingActivity");
        result.success(output);
      }
      case "finishActivity" -> {
        // Finishing first, then answering true.
        this.finish();
        result.success(true);
      }
      default -> result.notImplemented();
    }
  }
}
