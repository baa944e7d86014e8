package com.veldaro.plugins.alarm.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 服务工具类
 */
public abstract class ServiceUtil {
    
    /**
     * 启动服务，忽略启动时抛出的异常
     * @param context 应用上下文
     * @param intent 服务 Intent
     */
    public static void startService(Context context, Intent intent) {
        // Any failure to start is swallowed silently, so callers cannot tell whether the service
        // started.
        try {
            context.startService(intent);
        } catch (Exception e) {
        }
    }
}
