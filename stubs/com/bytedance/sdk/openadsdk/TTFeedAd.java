// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.Collections;
import java.util.List;

/** A placeholder self-rendered feed ad: plain texts and a 16:9 placeholder image. */
public class TTFeedAd implements TTNativeAd {
  private final Context context;
  private MediationExpressRenderListener expressRenderListener;
  private View adView;

  TTFeedAd(Context context) {
    this.context = context;
  }

  public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
  }

  public MediationNativeManager getMediationManager() {
    return () -> false;
  }

  public void setExpressRenderListener(MediationExpressRenderListener listener) {
    expressRenderListener = listener;
  }

  public void render() {
    TTAdSdk.MAIN.post(() -> expressRenderListener.onRenderSuccess(getAdView(), getAdViewWidth(), getAdViewHeight(), false));
  }

  public View getAdView() {
    if (adView == null) {
      adView = PlaceholderAdNative.placeholder(context, "广告图片", Color.rgb(0x3C, 0x8D, 0x5A));
    }
    return adView;
  }

  public Bitmap getAdLogo() {
    return null;
  }

  public String getTitle() {
    return "广告标题";
  }

  public String getSource() {
    return "广告来源";
  }

  public String getDescription() {
    return "广告描述";
  }

  public String getButtonText() {
    return "查看详情";
  }

  public int getAdViewWidth() {
    return 640;
  }

  public int getAdViewHeight() {
    return 360;
  }

  public TTImage getVideoCoverImage() {
    return null;
  }

  public List<TTImage> getImageList() {
    return Collections.singletonList(new TTImage(getAdViewWidth(), getAdViewHeight()));
  }

  /** The ad counts as shown once registered; a tap on a click view reports a click. */
  public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
      AdInteractionListener listener) {
    for (View view : clickViews) {
      view.setOnClickListener(v -> listener.onAdClicked(v, this));
    }
    for (View view : creativeViews) {
      view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
    }
    TTAdSdk.MAIN.post(() -> listener.onAdShow(this));
  }
}
