/*
 * Stub adapter for the network name "huawei"; all behaviour comes from StubAdNetworkAdapter.
 */
package com.veldaro.plugins.ads.adapters;

/** 华为广告适配器 */
public class HuaweiAdapter extends StubAdNetworkAdapter {
    public HuaweiAdapter() {
        super("huawei");
    }
}
