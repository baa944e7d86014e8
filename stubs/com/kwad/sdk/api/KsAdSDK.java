// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class KsAdSDK {
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** How long a shown splash or reward video plays before it ends. */
  static final long COUNTDOWN_MILLIS = 3000;
  static final int NO_FILL = 40003;
  private static SdkConfig config;
  private static boolean noFill;

  private KsAdSDK() {
  }

  /** Answers the config's init callback on the main looper: success when it has an app id. */
  public static void init(Context context, SdkConfig sdkConfig) {
    config = sdkConfig;
    MAIN.post(() -> {
      if (sdkConfig.appId == null || sdkConfig.appId.isEmpty()) {
        sdkConfig.initCallback.onFail(-1, "appId is empty");
      } else {
        sdkConfig.initCallback.onSuccess();
      }
    });
  }

  public static void start() {
    if (config != null && config.startCallback != null) {
      MAIN.post(config.startCallback::onSuccess);
    }
  }

  /** Null until init was called. */
  public static KsLoadManager getLoadManager() {
    return config == null ? null : new PlaceholderLoadManager();
  }

  /** Tests only: with true, every load answers that no ad filled. */
  public static void setNoFill(boolean value) {
    noFill = value;
  }

  static String noFillReason(KsScene scene) {
    if (scene.posId <= 0) {
      return "posId is invalid";
    }
    return noFill ? "no ad filled" : null;
  }
}
