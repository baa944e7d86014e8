package com.veldaro.plugins.alarm.utils;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.veldaro.plugins.alarm.vendor.VendorSettingsNavigator;

import java.util.Map;

/**
 * 权限与系统设置工具类
 */
public abstract class PermissionUtil {

    public static boolean canStartIntent(Context context, Intent intent) {
        return VendorSettingsNavigator.canStartIntent(context, intent);
    }

    public static String detectVendor() {
        return VendorSettingsNavigator.detectVendor().name();
    }

    /**
     * Returns the navigator's result map unchanged.
     */
    public static Map<String, Object> openAutoStartSettings(Context context) {
        return VendorSettingsNavigator.openVendorSettings(context, VendorSettingsNavigator.SettingType.AUTO_START);
    }

    public static Map<String, Object> openBackgroundActivitySettings(Context context) {
        return VendorSettingsNavigator.openVendorSettings(context, VendorSettingsNavigator.SettingType.BACKGROUND_ACTIVITY);
    }

    /**
     * 打开本应用的系统应用详情页
     */
    public static void openAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's page; NEW_TASK is needed because the context need
        // not be an activity.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Before Android 6 there is no battery optimization, so the app counts as ignoring it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void openBatteryOptimizationSettings(Context context) {
        // The navigator's result is dropped here, unlike the other open methods.
        VendorSettingsNavigator.openVendorSettings(context, VendorSettingsNavigator.SettingType.BATTERY_OPTIMIZATION);
    }

    public static boolean hasNotificationPermission(Context context) {
        // On Android 13 and later the runtime permission is checked first, then the app's
        // notification switch on Android 7 and later; older releases always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager != null && manager.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * 打开本应用的通知设置页；无法打开时回退到应用详情页
     */
    public static void openNotificationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            openOrFallBackToAppDetails(context, intent);
        } else {
            openAppDetailsSettings(context);
        }
    }

    public static boolean hasFullScreenIntentPermission(Context context) {
        // Before Android 14 full-screen intents need no grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager != null && manager.canUseFullScreenIntent();
        }
        return true;
    }

    /**
     * 打开全屏通知权限页（Android 14+）；无法打开时回退到应用详情页
     */
    public static void openFullScreenIntentSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            openOrFallBackToAppDetails(context, intent);
        } else {
            openAppDetailsSettings(context);
        }
    }

    /**
     * 能解析时打开该设置页，否则打开应用详情页
     */
    private static void openOrFallBackToAppDetails(Context context, Intent intent) {
        // NEW_TASK is added before the check, so the page opens as a new task even from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (canStartIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            openAppDetailsSettings(context);
        }
    }
}
