package com.veldaro.minicalendar.utils;

import android.util.Log;

/**
 * Every level writes under the single tag "Android".
 */
public abstract class LogUtil {
  private static final String flag = "Android";
  public static void d(String log){
    Log.d(flag, log);
  }
  public static void i(String log){
    Log.i(flag, log);
  }
  public static void w(String log){
    Log.w(flag, log);
  }
  public static void e(String log){
    Log.e(flag, log);
  }
  public static void e(String log, Throwable tr){
    Log.e(flag, log, tr);
  }
}
