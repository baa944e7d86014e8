// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
  final String appId;

  TTAdConfig(String appId) {
    this.appId = appId;
  }

  public static class Builder {
    private String appId;

    public Builder appId(String appId) {
      this.appId = appId;
      return this;
    }

    public Builder appName(String appName) {
      return this;
    }

    public Builder useMediation(boolean useMediation) {
      return this;
    }

    public Builder debug(boolean debug) {
      return this;
    }

    public Builder themeStatus(int themeStatus) {
      return this;
    }

    public Builder supportMultiProcess(boolean supportMultiProcess) {
      return this;
    }

    public Builder customController(TTCustomController controller) {
      return this;
    }

    public TTAdConfig build() {
      return new TTAdConfig(appId);
    }
  }
}
