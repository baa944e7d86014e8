/*
 * Picks a settings screen for the running app based on the phone maker and opens it, with the app
 * details page as the last resort. detectVendor maps the build brand and manufacturer to a Vendor,
 * and openVendorSettings uses that Vendor to choose one of the per-vendor builders; each builder
 * returns an Intent for the requested SettingType, or null when it has none. canStartIntent gates
 * each launch by checking that an exported, enabled activity this app may use resolves the Intent.
 * When no intent is produced, it does not resolve, or launching throws, openVendorSettings opens
 * this app's details page and fills its result map with text from getFallbackMessage. Every method
 * is static and no state is kept between calls.
 */
package com.veldaro.plugins.alarm.vendor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.veldaro.plugins.alarm.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 厂商设置页面导航器
 * 检测设备品牌并直接跳转到正确的设置位置
 */
public abstract class VendorSettingsNavigator {



    /**
     * 检测设备品牌
     */
    public static Vendor detectVendor() {
        // Brand and manufacturer are both checked because either may carry the vendor name;
        // toLowerCase with the root locale keeps the substring tests case-insensitive whatever the
        // device language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND.toLowerCase(Locale.ROOT);
        
        // The first matching branch wins, so order settles mixed builds: with MANUFACTURER
        // "HUAWEI" and BRAND "HONOR" the Huawei test succeeds first and HONOR is not returned.
        // These are substring tests, so any brand that merely contains a keyword also matches.
        if (brand.contains("huawei") || manufacturer.contains("huawei")) {
            return Vendor.HUAWEI;
        } else if (brand.contains("honor") || manufacturer.contains("honor")) {
            return Vendor.HONOR;
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") || 
                  manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
            return Vendor.XIAOMI;
        } else if (brand.contains("oppo") || manufacturer.contains("oppo")) {
            return Vendor.OPPO;
        } else if (brand.contains("vivo") || brand.contains("iqoo") || 
                  manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            return Vendor.VIVO;
        } else if (brand.contains("samsung") || manufacturer.contains("samsung")) {
            return Vendor.SAMSUNG;
        } else if (brand.contains("meizu") || manufacturer.contains("meizu")) {
            return Vendor.MEIZU;
        } else if (brand.contains("oneplus") || manufacturer.contains("oneplus")) {
            return Vendor.ONEPLUS;
        } else if (brand.contains("wiko") || manufacturer.contains("wiko")) {
            return Vendor.WIKO;
        } else {
            // Builds matching none of the keywords get UNKNOWN, which openVendorSettings routes to
            // the generic Android builder.
            return Vendor.UNKNOWN;
        }
    }

    /**
     * 检查意图是否可被系统解析
     * 仅接受已导出、已启用且本应用具备所需权限的 Activity
     */
    public static boolean canStartIntent(Context context, Intent intent) {
        // A null intent is reported as not startable and never reaches the package manager.
        if (intent == null) return false;
        
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 returns matching activities without limiting them to default-category ones;
            // the loop below applies this method's own filter instead.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // One acceptable candidate is enough. It must be exported and enabled, and if
                    // it declares a permission, this app must hold that permission.
                    if (resolveInfo.activityInfo != null
                        && resolveInfo.activityInfo.exported
                        && resolveInfo.activityInfo.isEnabled()) {
                        String targetPermission = resolveInfo.activityInfo.permission;
                        if (targetPermission == null
                            || pm.checkPermission(targetPermission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            return true;
                        }
                    }
                }
                // Candidates existed, but none passed the filter.
                return false;
            }
            // Reached when the query returns null or an empty list, meaning nothing on the device
            // handles the intent.
            return false;
        } catch (Exception e) {
            // 捕获所有异常，包括ActivityNotFoundException和SecurityException
            LogUtil.w("VendorSettingsNavigator::canStartIntent => exception: " + e.getMessage());
            // Any failure during the query counts as not startable, so callers take their fallback
            // path instead of failing.
            return false;
        }
    }

    /**
     * 根据设备品牌打开对应的设置页面
     * 
     * @param context 上下文
     * @param settingType 设置类型
     * @return 包含结果信息的 Map
     */
    public static Map openVendorSettings(Context context, SettingType settingType) {
        // Raw map that holds "success" (Boolean), "message" and "vendor" (the Vendor name) on
        // every path, plus "fallback" = true only when the app details page was opened instead of
        // the vendor screen.
        Map result = new HashMap<>();
        // Detection runs once per call, and the same Vendor drives the builder choice, the vendor
        // key and the fallback message.
        Vendor vendor = detectVendor();
        
        LogUtil.i("VendorSettingsNavigator::openVendorSettings => vendor: " + vendor + ", type: " + settingType);
        
        try {
            Intent intent = null;
            
            // A builder may return null for setting types it does not cover, e.g. MEIZU with
            // BATTERY_OPTIMIZATION, or any vendor-specific builder except SAMSUNG's with
            // APP_DETAILS. A null intent skips straight to the app details fallback below.
            switch (vendor) {
                case HUAWEI:
                    intent = getHuaweiIntent(context, settingType);
                    break;
                case HONOR:
                    intent = getHonorIntent(context, settingType);
                    break;
                case XIAOMI:
                    intent = getXiaomiIntent(context, settingType);
                    break;
                case OPPO:
                    intent = getOppoIntent(context, settingType);
                    break;
                case VIVO:
                    intent = getVivoIntent(context, settingType);
                    break;
                case SAMSUNG:
                    intent = getSamsungIntent(context, settingType);
                    break;
                case MEIZU:
                    intent = getMeizuIntent(context, settingType);
                    break;
                case ONEPLUS:
                    intent = getOnePlusIntent(context, settingType);
                    break;
                case WIKO:
                    intent = getWikoIntent(context, settingType);
                    break;
                case UNKNOWN:
                default:
                    intent = getGenericIntent(context, settingType);
                    break;
            }
            
            if (intent != null) {
                // NEW_TASK is added because the context may not be an Activity, and startActivity
                // from a non-Activity context without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The check runs after the flag is added. When no acceptable activity resolves,
                // the vendor screen is skipped and execution continues to the app details fallback
                // instead of throwing.
                if (canStartIntent(context, intent)) {
                    // If startActivity still throws, for example with a SecurityException, the
                    // catch below swallows it and the fallback runs.
                    context.startActivity(intent);
                    result.put("success", true);
                    result.put("message", "已打开设置页面");
                    result.put("vendor", vendor.name());
                    return result;
                } else {
                    LogUtil.w("VendorSettingsNavigator::openVendorSettings => no activity resolved for vendor intent, falling through to app details");
                }
            }

        } catch (Exception e) {
            // 捕获所有可能的异常
            LogUtil.w("VendorSettingsNavigator::openVendorSettings => Failed to open vendor settings: " + e.getMessage());
        }
        
        // 如果厂商页面打开失败，回退到应用详情页
        try {
            // 应用详情页
            Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI names this app, so the details page opens for it. This intent is
            // launched without canStartIntent; a failure is handled only by the catch below.
            appDetailsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(appDetailsIntent);
            
            result.put("success", true);
            // success stays true here even though the requested screen was not shown. Callers tell
            // this case apart by the fallback key and the guidance message.
            result.put("message", getFallbackMessage(vendor, settingType));
            result.put("vendor", vendor.name());
            result.put("fallback", true);
        } catch (Exception e) {
            LogUtil.e("VendorSettingsNavigator::openVendorSettings => Even fallback failed: " + e.getMessage());
            // success is false only when both the vendor screen and the details page fail, and
            // fallback is left unset.
            result.put("success", false);
            result.put("message", "无法打开设置页面");
            result.put("vendor", vendor.name());
        }

        return result;
    }
    
    /**
     * 华为设备跳转逻辑
     */
    public static Intent getHuaweiIntent(Context context, SettingType settingType) {
        // AUTO_START uses an implicit action, so whichever activity registers it can answer; the
        // other two types name explicit components. APP_DETAILS reaches default and returns null,
        // leaving the caller to use its fallback.
        switch (settingType) {
            case AUTO_START:
                Intent intent = new Intent();
                intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                return intent;
                
            case BACKGROUND_ACTIVITY:
                Intent bgActivityIntent = new Intent();
                bgActivityIntent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                return bgActivityIntent;

            case BATTERY_OPTIMIZATION:
                Intent batteryIntent = new Intent();
                batteryIntent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                return batteryIntent;
                
            default:

                break;
        }
        
        return null;
    }
    
    /**
     * 荣耀设备跳转逻辑（优先尝试荣耀自身的包名/Action，失败再回退华为）
     */
    public static Intent getHonorIntent(Context context, SettingType settingType) {
        // Each branch probes the Honor-package target with canStartIntent. If that target does not
        // resolve, the branch returns the Huawei equivalent without checking it here;
        // openVendorSettings checks it before launching.
        switch (settingType) {
            case AUTO_START:
                // 荣耀自身的启动管理Action
                Intent honorBootIntent = new Intent();
                honorBootIntent.setAction("hihonor.intent.action.HSM_BOOTAPP_MANAGER");
                // When this resolves, the caller's own canStartIntent check repeats the same query
                // before launch.
                if (canStartIntent(context, honorBootIntent)) {
                    return honorBootIntent;
                }
                // 兼容回退
                Intent boot = new Intent();
                boot.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                return boot;

            case BACKGROUND_ACTIVITY:
                // 荣耀新包名组件
                Intent honorBg = new Intent();
                honorBg.setComponent(new ComponentName(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ));
                if (canStartIntent(context, honorBg)) {
                    return honorBg;
                }
                // 兼容回退到华为包名
                Intent bg = new Intent();
                bg.setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ));
                return bg;

            case BATTERY_OPTIMIZATION:
                // 荣耀新包名组件
                Intent honorBat = new Intent();
                honorBat.setComponent(new ComponentName(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.optimize.process.ProtectActivity"
                ));
                if (canStartIntent(context, honorBat)) {
                    return honorBat;
                }
                // 兼容回退到华为包名
                Intent bat = new Intent();
                bat.setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                ));
                return bat;

            default:
                // APP_DETAILS yields null, so the caller goes to the app details fallback.
                return null;
        }
    }
    
    /**
     * 唯科设备跳转逻辑
     */
    public static Intent getWikoIntent(Context context, SettingType settingType) {
        // Returns the same action and components as getHuaweiIntent for every setting type,
        // including null for APP_DETAILS.
        switch (settingType) {
            case AUTO_START:
                Intent intent = new Intent();
                intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                return intent;
                
            case BACKGROUND_ACTIVITY:
                Intent bgActivityIntent = new Intent();
                bgActivityIntent.setComponent(new ComponentName("com.huawei.systemmanager", 
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                return bgActivityIntent;

            case BATTERY_OPTIMIZATION:
                Intent batteryIntent = new Intent();
                batteryIntent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                return batteryIntent;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * 小米设备跳转逻辑
     */
    public static Intent getXiaomiIntent(Context context, SettingType settingType) {
        // Read once because two branches pass it as an extra, under different keys: extra_pkgname
        // for the permissions editor and package_name for the power keeper screen.
        String packageName = context.getPackageName();
        
        switch (settingType) {
            case AUTO_START:
                Intent autoStart = new Intent();
                autoStart.setComponent(new ComponentName("com.miui.securitycenter", 
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                return autoStart;
                
            case BACKGROUND_ACTIVITY:
                Intent miBgActivity = new Intent();
                miBgActivity.setComponent(new ComponentName("com.miui.securitycenter", 
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                miBgActivity.putExtra("extra_pkgname", packageName);
                return miBgActivity;
                
            case BATTERY_OPTIMIZATION:
                Intent miBattery = new Intent();
                miBattery.setComponent(new ComponentName("com.miui.powerkeeper", 
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                miBattery.putExtra("package_name", packageName);
                return miBattery;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * OPPO设备跳转逻辑
     */
    public static Intent getOppoIntent(Context context, SettingType settingType) {
        // Also serves ONEPLUS through getOnePlusIntent. BACKGROUND_ACTIVITY and
        // BATTERY_OPTIMIZATION target two activities in the same package, and none of the three
        // intents carries this app's package name.
        switch (settingType) {
            case AUTO_START:
                Intent oppoStart = new Intent();
                oppoStart.setComponent(new ComponentName("com.coloros.safecenter", 
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                return oppoStart;
                
            case BACKGROUND_ACTIVITY:
                Intent oppoBg = new Intent();
                oppoBg.setComponent(new ComponentName("com.coloros.oppoguardelf", 
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
                return oppoBg;
                
            case BATTERY_OPTIMIZATION:
                Intent oppoBattery = new Intent();
                oppoBattery.setComponent(new ComponentName("com.coloros.oppoguardelf", 
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
                return oppoBattery;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * VIVO设备跳转逻辑
     */
    public static Intent getVivoIntent(Context context, SettingType settingType) {
        // AUTO_START and BATTERY_OPTIMIZATION point into one package, while BACKGROUND_ACTIVITY
        // uses another. As with OPPO, no extra identifies this app.
        switch (settingType) {
            case AUTO_START:
                Intent vivoStart = new Intent();
                vivoStart.setComponent(new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                return vivoStart;

            case BACKGROUND_ACTIVITY:
                Intent vivoBg = new Intent();
                vivoBg.setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                return vivoBg;

            case BATTERY_OPTIMIZATION:
                Intent vivoBattery = new Intent();
                vivoBattery.setComponent(new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
                return vivoBattery;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * 三星设备跳转逻辑
     */
    public static Intent getSamsungIntent(Context context, SettingType settingType) {
        // Delegates entirely to the generic builder, so only BATTERY_OPTIMIZATION and APP_DETAILS
        // give an intent. AUTO_START and BACKGROUND_ACTIVITY return null and reach the fallback.
        return getGenericIntent(context, settingType);
    }
    
    /**
     * 魅族设备跳转逻辑
     */
    public static Intent getMeizuIntent(Context context, SettingType settingType) {
        // Only AUTO_START is handled: an implicit action with CATEGORY_DEFAULT that passes this
        // app's package under the packageName extra. Every other type returns null.
        String packageName = context.getPackageName();
        
        switch (settingType) {
            case AUTO_START:
                Intent meizuStart = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                meizuStart.addCategory(Intent.CATEGORY_DEFAULT);
                meizuStart.putExtra("packageName", packageName);
                return meizuStart;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * 一加设备跳转逻辑
     */
    public static Intent getOnePlusIntent(Context context, SettingType settingType) {
        // 一加设备使用OPPO的跳转逻辑
        return getOppoIntent(context, settingType);
    }
    
    /**
     * 通用/原生Android跳转逻辑
     */
    public static Intent getGenericIntent(Context context, SettingType settingType) {
        // Only two types are mapped. BATTERY_OPTIMIZATION opens the system request to exempt this
        // app, named by "package:" followed by its package name in the data URI. AUTO_START and
        // BACKGROUND_ACTIVITY have no standard Android screen and return null.
        String packageName = context.getPackageName();
        
        switch (settingType) {
            case BATTERY_OPTIMIZATION:
                Intent batteryOpt = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batteryOpt.setData(Uri.parse("package:" + packageName));
                return batteryOpt;
                
            case APP_DETAILS:
                Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appDetails.setData(Uri.parse("package:" + packageName));
                return appDetails;
                
            default:
                break;
        }
        
        return null;
    }
    
    /**
     * 获取回退消息
     */
    public static String getFallbackMessage(Vendor vendor, SettingType settingType) {
        // Only six vendors get their own name; SAMSUNG, MEIZU, ONEPLUS and UNKNOWN share the
        // default wording for the current device.
        String vendorName = "";
        switch (vendor) {
            case HUAWEI: vendorName = "华为"; break;
            case HONOR: vendorName = "荣耀"; break;
            case XIAOMI: vendorName = "小米"; break;
            case OPPO: vendorName = "OPPO"; break;
            case VIVO: vendorName = "VIVO"; break;
            case WIKO: vendorName = "唯科"; break;
            default: vendorName = "当前设备"; break;
        }
        
        String settingName = "";
        // APP_DETAILS takes the default permission-settings wording. Example: XIAOMI with
        // AUTO_START fills the two %s slots with the Xiaomi name and the auto-start management
        // label.
        switch (settingType) {
            case AUTO_START: settingName = "自启动管理"; break;
            case BACKGROUND_ACTIVITY: settingName = "后台活动管理"; break;
            case BATTERY_OPTIMIZATION: settingName = "电池优化"; break;
            default: settingName = "权限设置"; break;
        }
        
        // The checklist lines are fixed, so the same four permissions are listed whatever setting
        // type was requested; only the vendor and setting names vary.
        return String.format(
            "已跳转到应用详情页。\n\n" +
            "请在%s设置中找到\"%s\"并允许本应用：\n" +
            "• 自启动/开机自启\n" +
            "• 后台运行/后台弹出界面\n" +
            "• 忽略电池优化\n" +
            "• 锁屏显示/显示悬浮窗\n\n" +
            "这些权限对闹钟准时响铃至关重要！",
            vendorName, settingName
        );
    }
    
    // ================== 枚举定义 ==================
    
    public enum Vendor {
        /**
         * Declaration order has no effect on detection; the if chain in detectVendor decides
         * precedence.
         */
        WIKO,    // 唯科
        HUAWEI,  // 华为
        HONOR,   // 荣耀
        XIAOMI,  // 小米
        OPPO,    // OPPO
        VIVO,    // VIVO
        SAMSUNG, // 三星
        MEIZU,   // 魅族
        ONEPLUS, // 一加
        UNKNOWN  // 未知/原生Android
    }
    
    /**
     * APP_DETAILS is mapped only by the generic builder, which UNKNOWN and SAMSUNG use; the
     * vendor-specific builders return null for it.
     */
    public enum SettingType {
        AUTO_START,          // 自启动管理
        BACKGROUND_ACTIVITY, // 后台活动/弹出界面
        BATTERY_OPTIMIZATION, // 电池优化/忽略优化
        APP_DETAILS          // 应用详情（通用回退）
    }
}
