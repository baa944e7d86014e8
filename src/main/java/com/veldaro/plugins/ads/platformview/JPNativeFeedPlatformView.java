/*
 * Flutter platform view that hosts a native feed ad in a FrameLayout. The constructor reads
 * sceneId, placementId, width and height from the creation arguments. It hides the container and
 * passes all of these to AdMediationCore.loadNativeFeedInto. dispose gives any object held in the
 * container's tag to destroyNativeAd, then clears the tag and the child views.
 */
package com.veldaro.plugins.ads.platformview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.veldaro.plugins.ads.core.AdMediationCore;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/** 嵌入原生信息流广告的 PlatformView。 */
public class JPNativeFeedPlatformView implements PlatformView {
    public final FrameLayout container;
    public final AdMediationCore core;

    public JPNativeFeedPlatformView(Context context, int viewId, Map args, AdMediationCore core) {
        String sceneId = stringValue(args, "sceneId", "nativeFeed");
        // The default is the sceneId already resolved. With no arguments both are "nativeFeed";
        // with only sceneId "x", both become "x".
        String placementId = stringValue(args, "placementId", sceneId);
        float logicalWidth = floatValue(args, "width", 0);
        float logicalHeight = floatValue(args, "height", 0);
        this.core = core;
        container = new FrameLayout(context);
        // Starts hidden; nothing in this class makes it visible again.
        container.setVisibility(View.INVISIBLE);
        core.loadNativeFeedInto(sceneId, placementId, viewId, container, logicalWidth, logicalHeight);
    }

    @Override
    public View getView() { return container; }

    @Override
    public void dispose() {
        // Nulling the tag after destroying keeps a repeated dispose from destroying the same ad
        // object twice.
        Object tag = container.getTag();
        if (tag != null) {
            core.destroyNativeAd(tag);
            container.setTag(null);
        }
        container.removeAllViews();
    }

    private String stringValue(Map args, String key, String fallback) {
        if (args == null) return fallback;
        Object value = args.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    private float floatValue(Map args, String key, float fallback) {
        if (args == null) return fallback;
        Object value = args.get(key);
        // Any boxed number is accepted, for example an Integer 300 becomes 300f. Missing keys and
        // non-numbers give the fallback.
        if (value instanceof Float) return (Float) value;
        if (value instanceof Number) return ((Number) value).floatValue();
        return fallback;
    }
}
