// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A placeholder splash: its view starts showing, then ends after a countdown, or on "跳过". */
public class KsSplashScreenAd {
  private boolean ended;

  KsSplashScreenAd() {
  }

  public interface SplashScreenAdInteractionListener {
    void onAdClicked();

    void onAdShowError(int code, String extra);

    void onAdShowEnd();

    void onAdShowStart();

    void onSkippedAd();

    void onDownloadTipsDialogShow();

    void onDownloadTipsDialogCancel();

    void onDownloadTipsDialogDismiss();
  }

  public View getView(Context context, SplashScreenAdInteractionListener listener) {
    FrameLayout splash = new FrameLayout(context);
    splash.addView(PlaceholderLoadManager.placeholder(context, "开屏广告", Color.rgb(0xD9, 0x2D, 0x4B)));
    TextView skip = PlaceholderLoadManager.placeholder(context, "跳过", Color.DKGRAY);
    skip.setOnClickListener(v -> {
      if (!ended) {
        ended = true;
        listener.onSkippedAd();
      }
    });
    splash.addView(skip, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    KsAdSDK.MAIN.post(listener::onAdShowStart);
    KsAdSDK.MAIN.postDelayed(() -> {
      if (!ended) {
        ended = true;
        listener.onAdShowEnd();
      }
    }, KsAdSDK.COUNTDOWN_MILLIS);
    return splash;
  }
}
