/*
 * Thin wrappers over android.util.Log that write each message at the named level under the single
 * fixed tag "Android".
 */
package com.veldaro.minicalendar.utils;

import android.util.Log;

public abstract class LogUtil {
  private static final String TAG = "Android";
  public static void d(String log){
    Log.d(TAG, log);
  }
  public static void i(String log){
    Log.i(TAG, log);
  }
  public static void w(String log){
    Log.w(TAG, log);
  }
  public static void e(String log){
    Log.e(TAG, log);
  }
  public static void e(String log, Throwable tr){
    Log.e(TAG, log, tr);
  }
}
