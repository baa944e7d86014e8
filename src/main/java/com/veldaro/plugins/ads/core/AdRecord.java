/*
 * Holds one ad: its token, scene, format, network and expiry, which are fixed at construction,
 * plus a native ad object and a lifecycle state that can change. toMap exposes only the fixed
 * fields as a plain map.
 */
package com.veldaro.plugins.ads.core;

import java.util.HashMap;
import java.util.Map;

public class AdRecord {
    public final String adToken;
    public final String sceneId;
    public final String format;
    public final String network;
    public final long expireAt;
    public Object nativeAd;
    public AdLifecycleState state;

    public AdRecord(String adToken, String sceneId, String format, String network,
                    long expireAt, Object nativeAd) {
        this.adToken = adToken;
        this.sceneId = sceneId;
        this.format = format;
        this.network = network;
        this.expireAt = expireAt;
        this.nativeAd = nativeAd;
        // Every new record starts IDLE, whatever nativeAd was passed in.
        this.state = AdLifecycleState.IDLE;
    }

    public Map toMap() {
        Map m = new HashMap();
        m.put("adToken", adToken);
        m.put("sceneId", sceneId);
        m.put("format", format);
        m.put("network", network);
        m.put("expireAt", expireAt);
        // "data" is always a new, empty map on each call; nativeAd and state are never included.
        m.put("data", new HashMap());
        return m;
    }
}
