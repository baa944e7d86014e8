// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A placeholder banner; it renders and shows when asked to render. */
public class TTNativeExpressAd {
  private final Context context;
  private ExpressAdInteractionListener listener;
  private View view;

  TTNativeExpressAd(Context context) {
    this.context = context;
  }

  public interface ExpressAdInteractionListener {
    void onAdClicked(View view, int type);

    void onAdShow(View view, int type);

    void onRenderFail(View view, String msg, int code);

    void onRenderSuccess(View view, float width, float height);
  }

  public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
    this.listener = listener;
  }

  public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
  }

  public View getExpressAdView() {
    if (view == null) {
      view = PlaceholderAdNative.placeholder(context, "横幅广告", Color.rgb(0x1E, 0x63, 0xC8));
      view.setOnClickListener(v -> listener.onAdClicked(v, 1));
    }
    return view;
  }

  public void render() {
    TTAdSdk.MAIN.post(() -> {
      listener.onRenderSuccess(getExpressAdView(), 320, 50);
      listener.onAdShow(view, 1);
    });
  }
}
