package com.veldaro.plugins.alarm.utils;

import android.util.Log;

/**
 * 日志工具类 - 统一管理项目中的日志输出
 */
public abstract class LogUtil {
    
    /**
     * 记录调试信息
     * @param message 日志内容
     */
    public static void d(String message) {
        // Every log line uses the single tag "JPAlarm", so it can be filtered with one logcat tag.
        Log.d("JPAlarm", message);
    }
    
    /**
     * 记录信息日志
     * @param message 日志内容
     */
    public static void i(String message) {
        Log.i("JPAlarm", message);
    }
    
    /**
     * 记录警告日志
     * @param message 日志内容
     */
    public static void w(String message) {
        Log.w("JPAlarm", message);
    }
    
    /**
     * 记录错误日志
     * @param message 日志内容
     */
    public static void e(String message) {
        Log.e("JPAlarm", message);
    }
    
    /**
     * 记录错误日志（包含异常信息）
     * @param message 日志内容
     * @param e 异常对象
     */
    public static void e(String message, Exception e) {
        // Passing the exception logs its stack trace.
        Log.e("JPAlarm", message, e);
    }
}
