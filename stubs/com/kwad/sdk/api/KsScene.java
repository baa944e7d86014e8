// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

public class KsScene {
  final long posId;

  KsScene(long posId) {
    this.posId = posId;
  }

  public static class Builder {
    private final long posId;

    public Builder(long posId) {
      this.posId = posId;
    }

    public Builder screenOrientation(int orientation) {
      return this;
    }

    public Builder setBackUrl(String backUrl) {
      return this;
    }

    public Builder adNum(int count) {
      return this;
    }

    public KsScene build() {
      return new KsScene(posId);
    }
  }
}
