// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import java.util.List;

public interface KsLoadManager {
  void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener);

  void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener);

  void loadBannerAd(KsScene scene, BannerAdListener listener);

  void loadNativeAd(KsScene scene, NativeAdListener listener);

  interface SplashScreenAdListener {
    void onError(int code, String msg);

    void onRequestResult(int adNumber);

    void onSplashScreenAdLoad(KsSplashScreenAd ad);
  }

  interface RewardVideoAdListener {
    void onError(int code, String msg);

    void onRewardVideoResult(List<KsRewardVideoAd> ads);

    void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
  }

  interface BannerAdListener {
    void onError(int code, String msg);

    void onBannerAdLoad(KsBannerAd ad);
  }

  interface NativeAdListener {
    void onError(int code, String msg);

    void onNativeAdLoad(List<KsNativeAd> ads);
  }
}
