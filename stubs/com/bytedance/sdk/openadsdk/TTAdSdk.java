// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static TTAdConfig config;
  private static boolean noFill;

  public interface Callback {
    void success();

    void fail(int code, String msg);
  }

  private TTAdSdk() {
  }

  public static void init(Context context, TTAdConfig adConfig) {
    config = adConfig;
  }

  /** Answers on the main looper: success when init was given an app id. */
  public static void start(Callback callback) {
    MAIN.post(() -> {
      if (config == null || config.appId == null || config.appId.isEmpty()) {
        callback.fail(4000, "appId is empty");
      } else {
        callback.success();
      }
    });
  }

  public static TTAdManager getAdManager() {
    return new TTAdManager();
  }

  /** Tests only: with true, every load answers that no ad filled. */
  public static void setNoFill(boolean value) {
    noFill = value;
  }

  /** Null when a load with this slot fills, else the reason it does not. */
  static String noFillReason(AdSlot slot) {
    if (config == null) {
      return "sdk not initialized";
    } else if (slot.codeId == null || slot.codeId.isEmpty()) {
      return "codeId is empty";
    }
    return noFill ? "no ad filled" : null;
  }
}
