/*
 * Base for the stub adapters. Each subclass passes a fixed network name, updatePrivacy only stores
 * the flag, and releaseAll does nothing.
 */
package com.veldaro.plugins.ads.adapters;

/** 广告网络适配器通用存根 */
public abstract class StubAdNetworkAdapter implements AdNetworkAdapter {
    public final String network;
    public boolean privacyAccepted = false;

    public StubAdNetworkAdapter(String network) { this.network = network; }

    @Override public String network() { return network; }
    @Override public void updatePrivacy(boolean privacyAccepted) { this.privacyAccepted = privacyAccepted; }
    @Override public void releaseAll() { }
}
