/*
 * Stores and reads push settings as strings and ints in private SharedPreferences, mostly in one
 * fixed preference file. Per-app values such as the push id and its expire time use keys prefixed
 * with an app id. When the caller passes an empty app id, the stored app_id is used in its place,
 * so setAppId should run first.
 */
package com.meizu.cloud.pushsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PushPrefs {
    private static final String PRIVATE_NAME = "com.meizu.flyme.push";

    public static void putPrefString(
            final Context context,
            final String preferenceName,
            final String key,
            final String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after sees the new value.
        getPreferences(context, preferenceName).edit().putString(key, value).apply();
    }

    public static void putPrefInt(
            final Context context, final String preferenceName, final String key,
            final int value) {
        getPreferences(context, preferenceName).edit().putInt(key, value).apply();
    }

    public static String getPrefString(
            final Context context, final String preferenceName, final String key) {
        // A missing key reads as an empty string, never null.
        return getPreferences(context, preferenceName).getString(key, "");
    }

    public static int getPrefInt(
            final Context context, final String preferenceName, final String key) {
        // A missing key reads as 0.
        return getPreferences(context, preferenceName).getInt(key, 0);
    }

    /**
     * Each distinct name selects its own preference file, so values written under one name are not
     * visible under another.
     */
    public static SharedPreferences getPreferences(final Context context, final String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setAppId(final Context context, final String appId) {
        putPrefString(context, PRIVATE_NAME, "app_id", appId);
    }

    public static void setPushIdExpireTime(final Context context, final String appId,
                                           final int time) {
        // With appId "123" the key is "123.push_id_expire_time". A null or empty appId uses the
        // stored app id, and if none is stored either, the key becomes ".push_id_expire_time".
        putPrefInt(
                context, PRIVATE_NAME, TextUtils.isEmpty(appId) ? getAppId(context) + ".push_id_expire_time" :
                        appId + ".push_id_expire_time",
                time
        );
    }

    public static int getPushIdExpireTime(final Context context, final String appId) {
        // Same fallback as the setter, so an empty or null appId reads the key that was written.
        return getPrefInt(context, PRIVATE_NAME,
                (TextUtils.isEmpty(appId) ? getAppId(context) : appId) + ".push_id_expire_time");
    }

    public static void setPushId(
            final Context context, final String appId, final String pushId) {
        // The key is built the same way as in setPushIdExpireTime, so getPushId with the same
        // appId reads back this value.
        putPrefString(context,
                PRIVATE_NAME,
                TextUtils.isEmpty(appId) ? getAppId(context) + ".push_id" : appId + ".push_id", pushId
        );
    }

    public static String getPushId(final Context context, final String appId) {
        return getPrefString(context, PRIVATE_NAME,
                (TextUtils.isEmpty(appId) ? getAppId(context) : appId) + ".push_id");
    }

    /**
     * Returns an empty string until setAppId has stored a value.
     */
    public static String getAppId(final Context context) {
        return getPrefString(context, PRIVATE_NAME, "app_id");
    }

    public static String getNotificationEncryptionPublicKey(final Context context) {
        return getPrefString(context, PRIVATE_NAME, "notification_encryption_public_key");
    }

    public static void setNotificationEncryptionPublicKey(
            final Context context, final String notificationEncryptionPublicKey) {
        putPrefString(context, PRIVATE_NAME, "notification_encryption_public_key",
                notificationEncryptionPublicKey
        );
    }

    public static String getEsEncryptionPublicKey(final Context context) {
        return getPrefString(context, PRIVATE_NAME, "es_encryption_public_key");
    }

    public static void setEsEncryptionPublicKey(
            final Context context, final String esEncryptionPublicKey) {
        putPrefString(context, PRIVATE_NAME, "es_encryption_public_key",
                esEncryptionPublicKey
        );
    }

    public static String getServer(final Context context) {
        return getPrefString(context, PRIVATE_NAME, "server");
    }

    public static void setServer(final Context context, final String server) {
        putPrefString(context, PRIVATE_NAME, "server", server);
    }
}
