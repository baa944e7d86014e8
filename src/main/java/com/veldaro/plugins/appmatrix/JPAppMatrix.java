/*
 * Flutter plugin with two method channels: "jp_appmatrix" answers a platform version query, and
 * "jp_appmatrix_auth_channel" handles Alipay install checks, OAuth authorization and payment. The
 * activity field follows the ActivityAware lifecycle and is null while detached; then each
 * auth-channel call that needs it replies with a failure value instead of running. setup must come
 * before openAlipayAuth so that the app id and scheme fields are filled in. Failures found before
 * an SDK call are answered through success as strings beginning "err:".
 */
package com.veldaro.plugins.appmatrix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class JPAppMatrix implements FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;
  /**
   * Current host activity: set on attach and reattach, cleared on every detach, including detaches
   * for config changes.
   */
  public Activity activity;

  /**
   * Registered in onAttachedToEngine and unhooked in onDetachedFromEngine, like channel.
   */
  public MethodChannel authChannel;
  /**
   * Written by handleSetup and read by openAlipayAuth; this field and alipayScheme stay null until
   * setup is called.
   */
  public String alipayAppId;
  public String alipayScheme;

  /**
   * Dispatches auth-channel calls by method name to the outer plugin's handlers; unknown names get
   * notImplemented.
   */
  public class AuthChannelHandler implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      switch (call.method) {
        case "setup":
          handleSetup(call, result);
          break;
        case "isAlipayInstalled":
          isAlipayInstalled(result);
          break;
        case "openAlipayAuth":
          openAlipayAuth(result);
          break;
        case "openAlipayPay":
          // orderInfo is read from the call arguments and passed on to payV2 unchanged.
          String orderInfo = call.argument("orderInfo");
          openAlipayPay(orderInfo, result);
          break;
        default:
          result.notImplemented();
      }
    }
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Both channels use the same binary messenger; the auth channel gets its own handler instance,
    // so each channel's method names are looked up independently.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jp_appmatrix");
    channel.setMethodCallHandler(this);

    authChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jp_appmatrix_auth_channel");
    authChannel.setMethodCallHandler(new AuthChannelHandler());
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    authChannel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  // --------- jp_appmatrix_auth_channel ----------
  public final void handleSetup(MethodCall call, MethodChannel.Result result) {
    // A repeated setup overwrites the earlier values; the reply is always true.
    alipayAppId = call.argument("alipayAppId");
    alipayScheme = call.argument("alipayScheme");
    result.success(true);
  }

  public final void isAlipayInstalled(MethodChannel.Result result) {
    if (activity == null) {
      result.success(false);
      return;
    }
    try {
      // 主动判断是否安装了支付宝，结果更准确
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"));
      ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
      boolean installed = componentName != null;
      if (!installed) {
        try {
          activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
          installed = true;
        } catch (Exception ignored) {
          try {
            activity.getPackageManager().getPackageInfo("com.alipay.android.app", 0);
            installed = true;
          } catch (Exception ignored2) {
          }
        }
      }
      // An exception outside the inner lookups is caught below and reported as false.
      result.success(installed);
    } catch (Exception e) {
      Log.d("JPAppMatrix", "isAlipayInstalled error: " + e.getMessage());
      result.success(false);
    }
  }

  public final void openAlipayAuth(MethodChannel.Result result) {
    if (activity == null) {
      result.success("err:Activity不可用");
      return;
    }

    if (alipayAppId == null || alipayAppId.isEmpty() || alipayScheme == null || alipayScheme.isEmpty()) {
      result.success("err:未配置支付宝参数，请先调用setup");
      return;
    }

    Map<String, String> authInfoMap = new HashMap<>();
    // The authorization URL embeds the configured app id with scope auth_user; the configured
    // scheme is handed to the SDK separately in execute.
    authInfoMap.put("url", "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id="
        + alipayAppId + "&scope=auth_user&state=init");

    // The callback holds only a weak reference. If the activity is gone by then, result is
    // answered on the main looper that the activity is unavailable.
    final WeakReference<Activity> activityRef = new WeakReference<>(activity);
    OpenAuthTask authTask = new OpenAuthTask(activity);
    authTask.execute(
        alipayScheme,
        OpenAuthTask.BizType.AccountAuth,
        authInfoMap,
        new OpenAuthTask.Callback() {
          @Override
          public void onResult(int respCode, String resultMessage, Bundle extras) {
            Activity currentActivity = activityRef.get();
            if (currentActivity != null) {
              currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Log.d("JPAppMatrix", "openAlipayAuth::respCode=" + respCode);
                  // 9000 answers the auth_code taken from extras; 4000, 4001, 5000 and any other
                  // code each answer their own "err:" message.
                  switch (respCode) {
                    case 9000:
                      result.success(extras.get("auth_code"));
                      break;
                    case 4000:
                      result.success("err:调用支付宝错误");
                      break;
                    case 4001:
                      result.success("err:未安装支付宝客户端");
                      break;
                    case 5000:
                      result.success("err:操作过于频繁，请稍后重试");
                      break;
                    default:
                      result.success("err:未知错误");
                      break;
                  }
                }
            });
            } else {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  result.success("err:Activity不可用");
                }
              });
            }
          }
        },
        true);
  }

  public final void openAlipayPay(String orderInfo, MethodChannel.Result result) {
    if (activity == null) {
      result.success("err:Activity不可用");
      return;
    }
    // payV2 blocks, so it runs on a new thread. The raw resultStatus string is answered on the main
    // looper, where Flutter takes replies.
    Runnable payRunnable = new Runnable() {
      @Override
      public void run() {
        PayTask alipay = new PayTask(activity);
        Map<String, String> payResult = alipay.payV2(orderInfo, true);
        // resultStatus is passed back as returned and is null if the map lacks it; the Dart side
        // must interpret the raw status.
        String payStatus = payResult.get("resultStatus");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            result.success(payStatus);
          }
        });
      }
    };

    // Each call starts its own thread, and the method returns before payV2 finishes; the reply
    // arrives later from the runnable posted to the main looper.
    new Thread(payRunnable).start();
  }

}
