/*
 * Flutter platform view that shows a splash ad once its container has a real size. The constructor
 * reads sceneId and adToken, then starts showWhenReady in two ways: from a window-attach listener
 * and from a posted runnable. showWhenReady polls until the container has a non-zero size or the
 * retry limit is reached, then calls showSplashInto. The showStarted flag makes that call happen
 * at most once per view. dispose sets the same flag and removes the child views.
 */
package com.veldaro.plugins.ads.platformview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.veldaro.plugins.ads.core.AdMediationCore;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/** 嵌入开屏广告的 PlatformView。 */
public class JPSplashPlatformView implements PlatformView {
    public final FrameLayout container;
    public final AdMediationCore core;
    public final String sceneId;
    public final String adToken;
    public final int viewId;
    /**
     * One-way guard: once true, showWhenReady returns at once, so showSplashInto cannot run a
     * second time.
     */
    public boolean showStarted = false;
    public int showAttempts = 0;

    public JPSplashPlatformView(Context context, int viewId, Map args, AdMediationCore core) {
        this.core = core;
        sceneId = stringValue(args, "sceneId", "splash");
        // An empty string when absent; it is passed unchanged to showSplashInto.
        adToken = stringValue(args, "adToken", "");
        this.viewId = viewId;
        container = new FrameLayout(context);
        // The attach callback and the posted runnable may both start polling. Whichever first
        // finds the container ready does the show, and the other then stops on showStarted.
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                showWhenReady();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
        container.post(new Runnable() {
            @Override
            public void run() {
                showWhenReady();
            }
        });
    }

    @Override
    public FrameLayout getView() { return container; }

    @Override
    public void dispose() {
        // Only removes child views; no native ad is destroyed here. A wait for layout that is still
        // pending then shows nothing.
        showStarted = true;
        container.removeAllViews();
    }

    // Waits for the container to be laid out (polling every 16 ms, at most 60 times) before showing.
    public final void showWhenReady() {
        if (showStarted) return;
        // The count goes up only while the size is still zero. The check uses the value before the
        // increment, so values 0 to 59 wait and the call that sees 60 shows anyway. One chain
        // therefore gives up after about 60 × 16 ms ≈ 960 ms. Two chains share the counter and
        // reach the limit sooner.
        if ((container.getWidth() > 0 && container.getHeight() > 0) || showAttempts++ >= 60) {
            showStarted = true;
            core.showSplashInto(sceneId, adToken, viewId, container);
            return;
        }
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWhenReady();
            }
        }, 16);
    }

    private String stringValue(Map args, String key, String fallback) {
        if (args == null) return fallback;
        Object value = args.get(key);
        return value instanceof String ? (String) value : fallback;
    }
}
