// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

public class KsImage {
  private final String imageUrl;

  KsImage(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public boolean isValid() {
    return imageUrl != null;
  }

  public String getImageUrl() {
    return imageUrl;
  }
}
