// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A placeholder splash: shows, then closes by itself after a countdown, or at once on "跳过". */
public class CSJSplashAd {
  public static final int CLOSE_SKIP = 1;
  public static final int CLOSE_COUNTDOWN = 2;

  private final Context context;
  private SplashAdListener listener;
  private boolean closed;

  CSJSplashAd(Context context) {
    this.context = context;
  }

  public interface SplashAdListener {
    void onSplashAdShow(CSJSplashAd ad);

    void onSplashAdClick(CSJSplashAd ad);

    void onSplashAdClose(CSJSplashAd ad, int type);
  }

  public void setSplashAdListener(SplashAdListener listener) {
    this.listener = listener;
  }

  public void showSplashView(ViewGroup container) {
    FrameLayout splash = new FrameLayout(context);
    splash.addView(PlaceholderAdNative.placeholder(context, "开屏广告", Color.rgb(0xE8, 0x5D, 0x24)));
    TextView skip = PlaceholderAdNative.placeholder(context, "跳过", Color.DKGRAY);
    skip.setOnClickListener(v -> close(CLOSE_SKIP));
    splash.addView(skip, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    container.addView(splash, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TTAdSdk.MAIN.post(() -> {
      if (listener != null) {
        listener.onSplashAdShow(this);
      }
    });
    TTAdSdk.MAIN.postDelayed(() -> close(CLOSE_COUNTDOWN), PlaceholderAdNative.COUNTDOWN_MILLIS);
  }

  private void close(int type) {
    if (!closed && listener != null) {
      closed = true;
      listener.onSplashAdClose(this, type);
    }
  }
}
