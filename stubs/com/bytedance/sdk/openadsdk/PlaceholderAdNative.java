// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Collections;

/** Answers each load on the main looper: a placeholder ad when the slot fills, else an error. */
class PlaceholderAdNative implements TTAdNative {
  static final int NO_FILL = 20001;
  /** How long a shown splash or reward video plays before it closes. */
  static final long COUNTDOWN_MILLIS = 3000;

  private final Context context;

  PlaceholderAdNative(Context context) {
    this.context = context;
  }

  /** A solid placeholder with a readable word on it, standing in for the ad's creative. */
  static TextView placeholder(Context context, String text, int color) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(color);
    return view;
  }

  @Override
  public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
    TTAdSdk.MAIN.post(() -> {
      String reason = TTAdSdk.noFillReason(slot);
      if (reason != null) {
        listener.onSplashLoadFail(new CSJAdError(NO_FILL, reason));
        return;
      }
      CSJSplashAd ad = new CSJSplashAd(context);
      listener.onSplashLoadSuccess(ad);
      listener.onSplashRenderSuccess(ad);
    });
  }

  @Override
  public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
    TTAdSdk.MAIN.post(() -> {
      String reason = TTAdSdk.noFillReason(slot);
      if (reason != null) {
        listener.onError(NO_FILL, reason);
      } else {
        listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
      }
    });
  }

  @Override
  public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
    TTAdSdk.MAIN.post(() -> {
      String reason = TTAdSdk.noFillReason(slot);
      if (reason != null) {
        listener.onError(NO_FILL, reason);
      } else {
        listener.onFeedAdLoad(Collections.singletonList(new TTFeedAd(context)));
      }
    });
  }

  @Override
  public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
    TTAdSdk.MAIN.post(() -> {
      String reason = TTAdSdk.noFillReason(slot);
      if (reason != null) {
        listener.onError(NO_FILL, reason);
        return;
      }
      TTRewardVideoAd ad = new TTRewardVideoAd();
      listener.onRewardVideoAdLoad(ad);
      listener.onRewardVideoCached();
      listener.onRewardVideoCached(ad);
    });
  }
}
