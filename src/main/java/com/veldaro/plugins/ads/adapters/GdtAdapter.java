/*
 * Stub adapter for the network name "gdt"; all behaviour comes from StubAdNetworkAdapter.
 */
package com.veldaro.plugins.ads.adapters;

/**
 * 广点通广告适配器
 */
public class GdtAdapter extends StubAdNetworkAdapter {
    public GdtAdapter() {
        super("gdt");
    }
}
