/*
 * Contract for ad network adapters: a network name, a privacy flag update and resource release.
 */
package com.veldaro.plugins.ads.adapters;

/**
 * 广告网络适配器统一接口。
 */
public interface AdNetworkAdapter {

    String network();

    void releaseAll();

    void updatePrivacy(boolean privacyAccepted);
}
