/*
 * Flutter platform view that hosts a banner ad in a FrameLayout. The constructor reads sceneId,
 * width and height from the creation arguments, falling back to "banner" and 0. It hides the
 * container and hands the container to AdMediationCore.loadBannerInto. dispose gives any object
 * held in the container's tag to destroyNativeAd, then clears the tag and the child views.
 */
package com.veldaro.plugins.ads.platformview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.veldaro.plugins.ads.core.AdMediationCore;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/** 嵌入 Banner 广告的 PlatformView。 */
public class JPBannerPlatformView implements PlatformView {
    public final FrameLayout container;
    public final AdMediationCore core;

    public JPBannerPlatformView(Context context, int viewId, Map args, AdMediationCore core) {
        String sceneId = stringValue(args, "sceneId", "banner");
        float logicalWidth = floatValue(args, "width", 0);
        float logicalHeight = floatValue(args, "height", 0);
        this.core = core;
        container = new FrameLayout(context);
        // Starts hidden; nothing in this class makes it visible again.
        container.setVisibility(View.INVISIBLE);
        core.loadBannerInto(sceneId, viewId, container, logicalWidth, logicalHeight);
    }

    @Override
    public View getView() { return container; }

    @Override
    public void dispose() {
        // The tag is the only link from the view to its native ad. Nulling it after destroying
        // keeps a repeated dispose from destroying the same object twice.
        Object tag = container.getTag();
        if (tag != null) {
            core.destroyNativeAd(tag);
            container.setTag(null);
        }
        container.removeAllViews();
    }

    public final String stringValue(Map args, String key, String fallback) {
        if (args == null) return fallback;
        Object value = args.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    public final float floatValue(Map args, String key, float fallback) {
        if (args == null) return fallback;
        Object value = args.get(key);
        // Any boxed number is accepted: for example, a Double of 320.0 becomes 320f. Non-numbers
        // and missing keys give the fallback.
        if (value instanceof Float) return (Float) value;
        if (value instanceof Number) return ((Number) value).floatValue();
        return fallback;
    }
}
