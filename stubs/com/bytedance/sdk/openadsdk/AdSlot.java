// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
  final String codeId;

  AdSlot(String codeId) {
    this.codeId = codeId;
  }

  public String getCodeId() {
    return codeId;
  }

  public static class Builder {
    private String codeId;

    public Builder setCodeId(String codeId) {
      this.codeId = codeId;
      return this;
    }

    public Builder setImageAcceptedSize(int width, int height) {
      return this;
    }

    public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
      return this;
    }

    public Builder setAdCount(int count) {
      return this;
    }

    public Builder setOrientation(int orientation) {
      return this;
    }

    public AdSlot build() {
      return new AdSlot(codeId);
    }
  }
}
