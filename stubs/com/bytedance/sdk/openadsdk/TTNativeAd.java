// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
  interface AdInteractionListener {
    void onAdClicked(View view, TTNativeAd ad);

    void onAdCreativeClick(View view, TTNativeAd ad);

    void onAdShow(TTNativeAd ad);
  }
}
