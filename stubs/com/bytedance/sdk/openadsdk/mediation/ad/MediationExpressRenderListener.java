// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {
  void onRenderSuccess(View view, float width, float height, boolean selfRender);

  void onRenderFail(View view, String message, int code);

  void onAdClick();

  void onAdShow();
}
