/*
 * Stub adapter for the network name "pangle"; all behaviour comes from StubAdNetworkAdapter.
 */
package com.veldaro.plugins.ads.adapters;

/**
 * 穿山甲广告适配器
 */
public class PangleAdapter extends StubAdNetworkAdapter {
    public PangleAdapter() {
        super("pangle");
    }
}
