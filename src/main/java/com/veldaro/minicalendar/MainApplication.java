package com.veldaro.minicalendar;

import android.app.Application;

import com.veldaro.minicalendar.core.FlutterEngineProxy;

/**
 * A static field: it outlives any activity and stays null until something assigns it.
 */
public class MainApplication extends Application {
  // The main engine's proxy, set by MainActivity; SyncService sends its alarm updates through it.
  public static FlutterEngineProxy mainFlutterEngineProxy;
}
