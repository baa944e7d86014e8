// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public abstract class TTCustomController {
  public boolean isCanUseLocation() {
    return true;
  }

  public boolean isCanUsePhoneState() {
    return true;
  }

  public boolean isCanUseWifiState() {
    return true;
  }

  public boolean isCanUseWriteExternal() {
    return true;
  }

  public boolean isCanUseAndroidId() {
    return true;
  }

  public MediationPrivacyConfig getMediationPrivacyConfig() {
    return null;
  }
}
