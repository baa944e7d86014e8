// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A placeholder image feed ad with plain texts. */
public class KsNativeAd {
  public static final int MATERIAL_TYPE_SINGLE_IMAGE = 2;

  KsNativeAd() {
  }

  public interface AdInteractionListener {
    void onAdClicked(View view, KsNativeAd ad);

    void onAdShow(KsNativeAd ad);

    boolean handleDownloadDialog(DialogInterface.OnClickListener listener);

    void onDownloadTipsDialogShow();

    void onDownloadTipsDialogDismiss();
  }

  public String getAdSource() {
    return "快手联盟";
  }

  public String getAppName() {
    return "广告标题";
  }

  public String getProductName() {
    return "广告产品";
  }

  public String getAdDescription() {
    return "广告描述";
  }

  public String getActionDescription() {
    return "查看详情";
  }

  public int getMaterialType() {
    return MATERIAL_TYPE_SINGLE_IMAGE;
  }

  /** Only video ads have a video view. */
  public View getVideoView(Context context, KsAdVideoPlayConfig config) {
    return null;
  }

  public List<KsImage> getImageList() {
    return Collections.singletonList(new KsImage(KsAdSDK.placeholderImageUrl()));
  }

  /** The ad counts as shown once registered; a tap on a click view reports a click. */
  public void registerViewForInteraction(Activity activity, ViewGroup root, Map<View, Integer> clickViews,
      AdInteractionListener listener) {
    for (View view : clickViews.keySet()) {
      view.setOnClickListener(v -> listener.onAdClicked(v, this));
    }
    KsAdSDK.MAIN.post(() -> listener.onAdShow(this));
  }
}
