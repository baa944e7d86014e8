// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTAdNative {
  void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs);

  void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener);

  void loadFeedAd(AdSlot slot, FeedAdListener listener);

  void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);

  interface CSJSplashAdListener {
    void onSplashLoadSuccess(CSJSplashAd ad);

    void onSplashLoadFail(CSJAdError error);

    void onSplashRenderSuccess(CSJSplashAd ad);

    void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
  }

  interface NativeExpressAdListener {
    void onError(int code, String msg);

    void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
  }

  interface FeedAdListener {
    void onError(int code, String msg);

    void onFeedAdLoad(List<TTFeedAd> ads);
  }

  interface RewardVideoAdListener {
    void onError(int code, String msg);

    void onRewardVideoAdLoad(TTRewardVideoAd ad);

    void onRewardVideoCached();

    void onRewardVideoCached(TTRewardVideoAd ad);
  }
}
