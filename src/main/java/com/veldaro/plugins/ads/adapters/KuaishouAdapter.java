/*
 * Standalone adapter that reports "kuaishou", stores the privacy flag it is given, holds an app id
 * and releases nothing.
 */
package com.veldaro.plugins.ads.adapters;

/**
 * 快手联盟广告适配器
 */
public class KuaishouAdapter implements AdNetworkAdapter {
    public boolean privacyAccepted = false;
    /**
     * Stays empty until assigned from outside; nothing in this class sets it.
     */
    public String appId = "";

    @Override public String network() { return "kuaishou"; }
    @Override public void updatePrivacy(boolean privacyAccepted) { this.privacyAccepted = privacyAccepted; }

    @Override
    public void releaseAll() { }
}
