// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class KsAdSDK {
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** How long a shown splash or reward video plays before it ends. */
  static final long COUNTDOWN_MILLIS = 3000;
  static final int NO_FILL = 40003;
  private static SdkConfig config;
  private static Context appContext;
  private static boolean noFill;

  private KsAdSDK() {
  }

  /** Answers the config's init callback on the main looper: success when it has an app id. */
  public static void init(Context context, SdkConfig sdkConfig) {
    config = sdkConfig;
    appContext = context.getApplicationContext();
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

  /** The native ad's picture: a solid PNG in the app's cache, handed out as a URL as the CDN's are. */
  static String placeholderImageUrl() {
    File file = new File(appContext.getCacheDir(), "ks_native_placeholder.png");
    if (!file.exists()) {
      Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.rgb(0xE0, 0x7A, 0x1F));
      try (OutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (IOException e) {
        return null;
      }
    }
    return file.toURI().toString();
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
