// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

public interface KsInitCallback {
  void onSuccess();

  void onFail(int code, String msg);
}
