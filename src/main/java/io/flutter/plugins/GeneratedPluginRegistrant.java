package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with an engine (Flutter's tool generates this file).
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  /**
   * Each plug-in is added in its own try block. If one constructor or registration throws, it is
   * logged and the plug-ins after it still register.
   */
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.veldaro.appmatrix.alarm.AppMatrixAlarmPlugin());
    } catch (Exception e) {
      // The log line names both the Dart package and the Java class, so a failure can be traced to
      // one plug-in.
      Log.e(TAG, "Error registering plugin appmatrix_alarm, com.veldaro.appmatrix.alarm.AppMatrixAlarmPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.veldaro.plugins.ads.JPAds());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jp_ads, com.veldaro.plugins.ads.JPAds", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.veldaro.plugins.alarm.JPAlarm());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jp_alarm, com.veldaro.plugins.alarm.JPAlarm", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.veldaro.plugins.appmatrix.JPAppMatrix());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jp_appmatrix, com.veldaro.plugins.appmatrix.JPAppMatrix", e);
    }
  }
}
