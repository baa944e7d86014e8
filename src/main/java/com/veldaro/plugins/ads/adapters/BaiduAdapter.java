/*
 * Stub adapter for the network name "baidu"; all behaviour comes from StubAdNetworkAdapter.
 */
package com.veldaro.plugins.ads.adapters;

/**
 * 百度广告适配器
 */
public class BaiduAdapter extends StubAdNetworkAdapter {
    public BaiduAdapter() {
        super("baidu");
    }
}
