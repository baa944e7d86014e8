package com.veldaro.minicalendar;

import androidx.annotation.NonNull;

import com.veldaro.minicalendar.core.FlutterEngineProxy;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Every engine configured here replaces the static proxy, so the last MainActivity configured
    // wins.
    MainApplication.mainFlutterEngineProxy =
        new FlutterEngineProxy(flutterEngine, "main_app_channel", "main_app_channel_events");
  }
}
