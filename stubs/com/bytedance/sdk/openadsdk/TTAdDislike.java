// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
  interface DislikeInteractionCallback {
    void onShow();

    void onSelected(int position, String value, boolean enforce);

    void onCancel();
  }
}
