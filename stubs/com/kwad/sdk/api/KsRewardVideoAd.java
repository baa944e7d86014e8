// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.app.Activity;

import java.util.Map;

/** A placeholder reward video: starts, plays to the end, verifies the reward, then is dismissed. */
public class KsRewardVideoAd {
  private RewardAdInteractionListener listener;

  KsRewardVideoAd() {
  }

  public interface RewardAdInteractionListener {
    void onAdClicked();

    void onPageDismiss();

    void onVideoPlayError(int code, int extra);

    void onVideoPlayEnd();

    void onVideoSkipToEnd(long playDuration);

    void onVideoPlayStart();

    void onRewardVerify();

    void onRewardVerify(Map<String, Object> extra);

    void onRewardStepVerify(int currentStep, int totalStep);

    void onExtraRewardVerify(int count);
  }

  public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
    this.listener = listener;
  }

  public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
    KsAdSDK.MAIN.post(listener::onVideoPlayStart);
    KsAdSDK.MAIN.postDelayed(() -> {
      listener.onVideoPlayEnd();
      listener.onRewardVerify();
      listener.onPageDismiss();
    }, KsAdSDK.COUNTDOWN_MILLIS);
  }
}
