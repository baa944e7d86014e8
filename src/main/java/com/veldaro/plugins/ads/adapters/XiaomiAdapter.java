/*
 * Stub adapter for the network name "xiaomi"; all behaviour comes from StubAdNetworkAdapter.
 */
package com.veldaro.plugins.ads.adapters;

/** 小米广告适配器 */
public class XiaomiAdapter extends StubAdNetworkAdapter {
    public XiaomiAdapter() {
        super("xiaomi");
    }
}
