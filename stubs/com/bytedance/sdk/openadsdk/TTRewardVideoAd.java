// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

/** A placeholder reward video: shows, plays to the end, verifies the reward, then closes. */
public class TTRewardVideoAd {
  private RewardAdInteractionListener listener;

  TTRewardVideoAd() {
  }

  public interface RewardAdInteractionListener {
    void onAdShow();

    void onAdVideoBarClick();

    void onAdClose();

    void onVideoComplete();

    void onVideoError();

    void onRewardVerify(boolean verified, int amount, String name, int code, String msg);

    void onSkippedVideo();

    void onRewardArrived(boolean verified, int type, Bundle extra);
  }

  public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
    this.listener = listener;
  }

  public void showRewardVideoAd(Activity activity) {
    TTAdSdk.MAIN.post(listener::onAdShow);
    TTAdSdk.MAIN.postDelayed(() -> {
      listener.onVideoComplete();
      listener.onRewardVerify(true, 1, "奖励", 0, "");
      Bundle extra = new Bundle();
      extra.putString("reward_extra_key_reward_name", "奖励");
      extra.putInt("reward_extra_key_reward_amount", 1);
      listener.onRewardArrived(true, 0, extra);
      listener.onAdClose();
    }, PlaceholderAdNative.COUNTDOWN_MILLIS);
  }
}
