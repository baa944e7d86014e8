/*
 * Gates Android logging behind one static switch: d, w and e write under the fixed tag "JPAds",
 * with the caller's tag in brackets ahead of the message, and do nothing while debug is false, its
 * default.
 */
package com.veldaro.plugins.ads.utils;

import android.util.Log;

/**
 * JPAds 日志系统
 * 默认关闭，需要在代码中手动开启 debug 模式
 */
public abstract class JPAdsLogger {
    public static volatile boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d("JPAds", "[" + tag + "] " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (debug) {
            Log.w("JPAds", "[" + tag + "] " + msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (debug) {
            Log.e("JPAds", "[" + tag + "] " + msg, e);
        }
    }
}
