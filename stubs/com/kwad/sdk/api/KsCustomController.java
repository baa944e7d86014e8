// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here: only what the app
// calls, filling loads with plain placeholder ads.
package com.kwad.sdk.api;

public abstract class KsCustomController {
  public boolean canReadLocation() {
    return true;
  }

  public boolean canUsePhoneState() {
    return true;
  }

  public boolean canUseOaid() {
    return true;
  }

  public boolean canUseMacAddress() {
    return true;
  }

  public boolean canReadInstalledPackages() {
    return true;
  }

  public boolean canUseStoragePermission() {
    return true;
  }

  public boolean canUseNetworkState() {
    return true;
  }
}
