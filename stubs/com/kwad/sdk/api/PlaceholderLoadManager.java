// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Collections;

/** Answers each load on the main looper: a placeholder ad when the scene fills, else an error. */
class PlaceholderLoadManager implements KsLoadManager {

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
  public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
    KsAdSDK.MAIN.post(() -> {
      String reason = KsAdSDK.noFillReason(scene);
      if (reason != null) {
        listener.onError(KsAdSDK.NO_FILL, reason);
        return;
      }
      listener.onRequestResult(1);
      listener.onSplashScreenAdLoad(new KsSplashScreenAd());
    });
  }

  @Override
  public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
    KsAdSDK.MAIN.post(() -> {
      String reason = KsAdSDK.noFillReason(scene);
      if (reason != null) {
        listener.onError(KsAdSDK.NO_FILL, reason);
        return;
      }
      KsRewardVideoAd ad = new KsRewardVideoAd();
      listener.onRewardVideoResult(Collections.singletonList(ad));
      listener.onRewardVideoAdLoad(Collections.singletonList(ad));
    });
  }

  @Override
  public void loadBannerAd(KsScene scene, BannerAdListener listener) {
    KsAdSDK.MAIN.post(() -> {
      String reason = KsAdSDK.noFillReason(scene);
      if (reason != null) {
        listener.onError(KsAdSDK.NO_FILL, reason);
      } else {
        listener.onBannerAdLoad(new KsBannerAd());
      }
    });
  }

  @Override
  public void loadNativeAd(KsScene scene, NativeAdListener listener) {
    KsAdSDK.MAIN.post(() -> {
      String reason = KsAdSDK.noFillReason(scene);
      if (reason != null) {
        listener.onError(KsAdSDK.NO_FILL, reason);
      } else {
        listener.onNativeAdLoad(Collections.singletonList(new KsNativeAd()));
      }
    });
  }
}
