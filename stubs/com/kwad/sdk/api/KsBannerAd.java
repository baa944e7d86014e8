// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A placeholder banner; it shows once its view is handed out. */
public class KsBannerAd {
  KsBannerAd() {
  }

  public interface BannerAdInteractionListener {
    void onAdClicked();

    void onAdShow();

    void onAdClose();

    void onAdShowError(int code, String extra);
  }

  public View getView(Context context, BannerAdInteractionListener listener, KsAdVideoPlayConfig config) {
    View view = PlaceholderLoadManager.placeholder(context, "横幅广告", Color.rgb(0x6A, 0x3C, 0xB4));
    view.setOnClickListener(v -> listener.onAdClicked());
    KsAdSDK.MAIN.post(listener::onAdShow);
    return view;
  }
}
