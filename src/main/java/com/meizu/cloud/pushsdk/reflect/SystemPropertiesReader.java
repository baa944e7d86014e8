/*
 * Reads an Android system property by calling android.os.SystemProperties.get(String) through
 * reflection, returning the value as a string or null.
 */
package com.meizu.cloud.pushsdk.reflect;

import com.meizu.cloud.pushsdk.log.PushLogger;

import java.lang.reflect.Method;

public abstract class SystemPropertiesReader {

    public static final String TAG = "b";

    public static String getSystemProperty(final String key) {
        try {
            Method method = Class.forName("android.os.SystemProperties")
                    .getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            // The receiver is null because get is a static method.
            Object value = method.invoke(null, key);
            if(value != null)
                return value.toString();
        } catch (Exception e) {
            PushLogger.e(TAG, "getSystemProperties error, " + e.getMessage());
        }
        // Reached when the call returns null or throws; any failure is logged and turned into
        // null.
        return null;
    }
}
