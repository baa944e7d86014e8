/*
 * Flutter plugin that exposes an ad mediation core to Dart over the "jp_ads_method" method channel
 * and the "jp_ads_events" event channel. It also registers banner, native feed and splash platform
 * views backed by that same core. Attaching to the engine builds the core, and the maps the core
 * emits are forwarded through the static event sink; detaching unhooks both channels and disposes
 * the core. Method calls turn their arguments into a map and delegate to the core, or answer with
 * a fallback value when the core is null. The legacy loadAd and showAd calls translate old
 * argument keys, and activity lifecycle callbacks keep the core's activity current.
 */
package com.veldaro.plugins.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.veldaro.plugins.ads.core.AdMediationCore;
import com.veldaro.plugins.ads.platformview.JPBannerPlatformViewFactory;
import com.veldaro.plugins.ads.platformview.JPNativeFeedPlatformViewFactory;
import com.veldaro.plugins.ads.platformview.JPSplashPlatformViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class JPAds implements FlutterPlugin, MethodCallHandler, ActivityAware {
  public MethodChannel methodChannel;
  public EventChannel eventChannel;
  /**
   * Static, so it is shared by every instance. The latest onListen of any instance overwrites it,
   * and an onCancel or detach of any instance clears it.
   */
  public static EventChannel.EventSink eventSink;
  public AdMediationCore core;
  public Activity activity;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Context context = flutterPluginBinding.getApplicationContext();
    // The emitter goes through the static sendEvent, so core events are dropped silently while no
    // Dart listener is attached.
    this.core = new AdMediationCore(context, new AdMediationCore.EventEmitter() {
      @Override
      public void emit(Map value) {
        JPAds.sendEvent(value);
      }
    });

    this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "jp_ads_method");
    this.methodChannel.setMethodCallHandler(this);
    this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "jp_ads_events");
    this.eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        eventSink = null;
      }
    });

    // All three factories receive the same core, so platform views and method calls work on shared
    // ad state.
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "jp_ads/banner",
        new JPBannerPlatformViewFactory(core));
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "jp_ads/native_feed",
        new JPNativeFeedPlatformViewFactory(core));
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "jp_ads/splash",
        new JPSplashPlatformViewFactory(core));
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (methodChannel != null) {
      methodChannel.setMethodCallHandler(null);
      methodChannel = null;
    }
    if (eventChannel != null) {
      eventChannel.setStreamHandler(null);
      eventChannel = null;
    }
    // Cleared together with the channels so that sendEvent stops delivering once this plugin is
    // detached.
    eventSink = null;
    if (core != null) {
      core.dispose();
      core = null;
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "init":
        if (core != null) {
          core.init(asMap(call.arguments), result);
        } else {
          // Without a core, init answers false rather than an error.
          result.success(false);
        }
        break;
      case "updatePrivacy":
        // The && short-circuit skips the core call when it is null, and the reply is false.
        result.success(core != null && core.updatePrivacy(asMap(call.arguments)));
        break;
      case "load":
        if (core != null) {
          core.load(asMap(call.arguments), result);
        } else {
          // Without a core, the reply is a map with success false, code -1, a message and an empty
          // data map.
          result.success(buildUnsupportedResult());
        }
        break;
      case "show":
        if (core != null) {
          core.show(asMap(call.arguments), result);
        } else {
          result.success(buildUnsupportedResult());
        }
        break;
      case "showReward":
        if (core != null) {
          core.showReward(asMap(call.arguments), result);
        } else {
          result.success(buildUnsupportedResult());
        }
        break;
      case "isReady":
        result.success(core != null && core.isReady(asMap(call.arguments)));
        break;
      case "disposeAd":
        result.success(core != null && core.disposeAd(asMap(call.arguments)));
        break;
      case "dispose":
        if (core != null) {
          // The core is disposed but the field stays set, unlike on detach. The reply is true
          // either way.
          core.dispose();
        }
        result.success(true);
        break;
      case "loadAd":
        if (core != null) {
          // The core's map reply is reduced to a boolean that is true only when its "success"
          // entry equals Boolean.TRUE. For example, {success: true} gives true, while {success:
          // "true"} or a non-map reply gives false. Errors and notImplemented pass through
          // unchanged.
          core.load(legacyLoadArgs(asMap(call.arguments)), new Result() {
            @Override
            public void success(Object value) {
              if (value instanceof Map) {
                result.success(Boolean.TRUE.equals(((Map) value).get("success")));
              } else {
                result.success(false);
              }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
              result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
              result.notImplemented();
            }
          });
        } else {
          result.success(false);
        }
        break;
      case "showAd":
        if (core != null) {
          // The result is passed straight through, so legacy showAd callers get the core's full
          // reply.
          core.show(legacyShowArgs(asMap(call.arguments)), result);
        } else {
          result.success(buildUnsupportedResult());
        }
        break;
      default:
        result.notImplemented();
    }
  }

  public final Map buildUnsupportedResult() {
    Map result = new HashMap();
    result.put("success", false);
    result.put("code", -1);
    result.put("message", "Ad network adapters are not connected.");
    result.put("data", new HashMap());
    return result;
  }

  @SuppressWarnings("unchecked")
  public final Map asMap(Object value) {
    if (value instanceof Map) {
      return (Map) value;
    }
    return new HashMap();
  }

  /**
   * For example, {placementId: "p1"} becomes {sceneId: "p1", format: "splash"}. A missing or
   * non-string value falls back to "" or "splash".
   */
  public final Map legacyLoadArgs(Map source) {
    Map result = new HashMap();
    result.put("sceneId", stringValue(source.get("placementId"), ""));
    result.put("format", stringValue(source.get("format"), "splash"));
    return result;
  }

  /**
   * The same placementId fills both adToken and sceneId.
   */
  public final Map legacyShowArgs(Map source) {
    Map result = new HashMap();
    result.put("adToken", stringValue(source.get("placementId"), ""));
    result.put("sceneId", stringValue(source.get("placementId"), ""));
    result.put("format", stringValue(source.get("format"), "splash"));
    return result;
  }

  /**
   * Only real String instances are kept. A number such as 123 or a null value yields the fallback.
   */
  public final String stringValue(Object value, String fallback) {
    if (value instanceof String) {
      return (String) value;
    }
    return fallback;
  }

  public static void sendEvent(Map data) {
    if (eventSink != null) {
      eventSink.success(data);
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The activity is stored and also passed to the core when one exists. The detach callbacks set
    // both to null.
    activity = binding.getActivity();
    if (core != null) {
      core.setActivity(activity);
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // During a configuration change the core holds no activity until
    // onReattachedToActivityForConfigChanges supplies the new one.
    activity = null;
    if (core != null) {
      core.setActivity(null);
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    if (core != null) {
      core.setActivity(activity);
    }
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
    if (core != null) {
      core.setActivity(null);
    }
  }
}
