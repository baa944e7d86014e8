// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

public class KsAdVideoPlayConfig {
  public static class Builder {
    public Builder dataFlowAutoStart(boolean autoStart) {
      return this;
    }

    public Builder videoAutoPlayType(int type) {
      return this;
    }

    public KsAdVideoPlayConfig build() {
      return new KsAdVideoPlayConfig();
    }
  }
}
