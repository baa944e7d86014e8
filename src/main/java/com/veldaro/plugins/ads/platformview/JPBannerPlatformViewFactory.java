/*
 * Creates a banner platform view for each Flutter request. Arguments are decoded with
 * StandardMessageCodec, and every view it builds shares the one AdMediationCore passed in.
 */
package com.veldaro.plugins.ads.platformview;

import android.content.Context;

import com.veldaro.plugins.ads.core.AdMediationCore;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class JPBannerPlatformViewFactory extends PlatformViewFactory {
    public final AdMediationCore core;

    public JPBannerPlatformViewFactory(AdMediationCore core) {
        super(StandardMessageCodec.INSTANCE);
        this.core = core;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Arguments that are not a Map become null, so the view uses all of its defaults.
        return new JPBannerPlatformView(context, viewId, args instanceof Map ? (Map) args : null, core);
    }
}
