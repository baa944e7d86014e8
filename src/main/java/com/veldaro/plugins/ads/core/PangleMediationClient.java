/*
 * Wraps the ad SDK in a callback API for setting it up and for loading and showing splash, banner,
 * native feed and rewarded video ads, and reports results as codes, messages and string-keyed
 * maps. Each public entry point moves to the main thread, checks the initialized flag that
 * initialize sets, builds an AdSlot and gives the SDK a listener that forwards results through the
 * post helpers on mainHandler. Splash and reward ads go back to the caller, who passes them to the
 * matching show method. Banner and feed ads are rendered straight into a caller's FrameLayout.
 */
package com.veldaro.plugins.ads.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.veldaro.plugins.ads.utils.JPAdsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PangleMediationClient {
    /**
     * Receives the initialize result. ok is true with code 0 on success or when already
     * initialized. Otherwise code is -10 for a thrown exception, -11 while a start is pending, or
     * the SDK's own failure code.
     */
    public interface InitCallback { void onResult(boolean ok, int code, String msg); }
    /**
     * Receives at most one result for each splash or reward load: either the loaded SDK ad object
     * or an error code and message, never both.
     */
    public interface LoadCallback { void onLoaded(Object ad); void onFailed(int code, String msg); }
    /**
     * Receives the end of a show: success with code 0 and ecpm data on close, or a negative code
     * with an empty map. Reward shows send an empty reward entry instead of an empty map.
     */
    public interface ShowCallback { void onFinished(boolean success, int code, String msg, Map<String, Object> data); }
    /**
     * Receives typed events for banner, feed and reward ads. type is one of the strings passed to
     * postEvent, such as ad_load_success, ad_load_failed, ad_show_success, ad_click, ad_close,
     * ad_reward or ad_skip.
     */
    public interface EventCallback { void onEvent(String type, int code, String msg, Map<String, Object> data); }

    /**
     * Settings passed to buildConfig. The can* flags and the two privacy flags are read from this
     * object by the custom controller each time the SDK asks, not copied once.
     */
    public static class Config {
        public String appId = "";
        public String appName = "";
        public boolean debug = false;
        public boolean useMediation = true;
        public boolean supportMultiProcess = false;
        public boolean canUseLocation = false;
        public boolean canUsePhoneState = false;
        public boolean canUseWifiState = false;
        public boolean canUseWriteExternal = false;
        public boolean canUseAndroidId = false;
        /**
         * Negated into isLimitPersonalAds, so false here asks the SDK to limit personalised ads.
         */
        public boolean personalizedAds = true;
        public boolean programmaticRecommend = true;
        public int themeStatus = 0;
    }

    public final Context appContext;
    /**
     * Posts deferred entry points and every SDK result onto the main looper. It is bound to the
     * main looper explicitly, so the client can be built on any thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after TTAdSdk.start reports success, and every load method refuses with code -12
     * while it is false. initializing rejects a second concurrent initialize with -11. It is
     * cleared on success, failure or exception, so a later retry can go ahead.
     */
    public boolean initialized = false;
    public boolean initializing = false;

    public PangleMediationClient(Context context) {
        // Keeps the application context rather than the one passed in, so the client holds no
        // reference to an Activity.
        appContext = context.getApplicationContext();
    }

    public void initialize(final Config config, final InitCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A call after success reports success without setting up again, so a different
                // Config passed later has no effect.
                if (initialized) {
                    callback.onResult(true, 0, "already initialized");
                    return;
                }
                // A call made while start is still pending is rejected, not queued. The caller
                // must wait for the first result and call again.
                if (initializing) {
                    callback.onResult(false, -11, "initializing");
                    return;
                }
                initializing = true;
                try {
                    // init runs before start, and both sit inside the try. A throw from either
                    // clears initializing and reports -10 with the exception message.
                    TTAdSdk.init(appContext, buildConfig(config));
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {
                            initialized = true;
                            initializing = false;
                            // The SDK result is posted through mainHandler, so the callback runs
                            // on the main thread in a later message, not inside the SDK callback.
                            postInitResult(callback, true, 0, "success");
                        }

                        @Override
                        public void fail(int code, String msg) {
                            initializing = false;
                            postInitResult(callback, false, code, msg);
                        }
                    });
                } catch (Throwable t) {
                    initializing = false;
                    JPAdsLogger.e("Pangle", "initialize failed", t);
                    // No post is needed on this path, because it already runs on the main thread
                    // inside runOnMainThread.
                    callback.onResult(false, -10, t.getMessage());
                }
            }
        });
    }

    public void loadSplash(final Activity activity, final String codeId, final int timeoutMs,
                           final float heightRatio, final LoadCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Load entry points refuse with -12 until initialize has succeeded.
                if (!initialized) {
                    callback.onFailed(-12, "Pangle SDK is not initialized.");
                    return;
                }
                if (activity == null) {
                    callback.onFailed(-13, "Activity is not attached.");
                    return;
                }
                // Lets only the first result through: render success, render failure, load failure
                // or a thrown exception. Later results are dropped.
                final AtomicBoolean completed = new AtomicBoolean(false);
                try {
                    int width = resolveActivityWidth(activity);
                    int activityHeight = resolveActivityHeight(activity);
                    // The requested height is the content height times the clamped ratio, and at
                    // least 1 px. With 2000 px of content and ratio 0.8 it is 1600. A ratio of 0
                    // or above 1 becomes 1 and asks for the full 2000.
                    int height = Math.max(1, Math.round(activityHeight * clampHeightRatio(heightRatio)));
                    AdSlot slot = new AdSlot.Builder()
                            .setCodeId(codeId)
                            .setImageAcceptedSize(width, height)
                            .build();
                    // The listener and completed are created for each load, so separate requests
                    // do not share state. timeoutMs goes to the SDK as the load timeout.
                    TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
                        @Override
                        public void onSplashRenderSuccess(CSJSplashAd ad) {
                            // Success is reported on render, not on load, so the ad handed over
                            // can go straight to showSplash. A render that arrives after a result
                            // has already been sent is destroyed, because no caller will receive
                            // it.
                            if (completed.compareAndSet(false, true)) {
                                postLoadSuccess(callback, ad);
                            } else {
                                destroyAd(ad);
                            }
                        }

                        @Override
                        public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                            // The failed ad is destroyed whether or not this is the first result.
                            // errorCode and errorMessage supply -1 and unknown error when the SDK
                            // passes no error object.
                            destroyAd(ad);
                            if (completed.compareAndSet(false, true)) {
                                postLoadFailed(callback, errorCode(error), errorMessage(error));
                            }
                        }

                        // Left empty: load success is not reported, and the caller hears only once
                        // render succeeds or fails.
                        @Override
                        public void onSplashLoadSuccess(CSJSplashAd ad) {
                        }

                        @Override
                        public void onSplashLoadFail(CSJAdError error) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadFailed(callback, errorCode(error), errorMessage(error));
                            }
                        }
                    }, timeoutMs);
                } catch (Throwable t) {
                    JPAdsLogger.e("Pangle", "loadSplash failed", t);
                    if (completed.compareAndSet(false, true)) {
                        // -14 marks a throw while building the slot or starting the load. The
                        // callback is called directly because this code is already on the main
                        // thread.
                        callback.onFailed(-14, t.getMessage());
                    }
                }
            }
        });
    }

    public void showSplash(final Activity activity, final CSJSplashAd splashAd, final float heightRatio, final float topMarginRatio,
                           final ShowCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    callback.onFinished(false, -13, "Activity is not attached.", emptyData());
                    return;
                }
                if (splashAd == null) {
                    callback.onFinished(false, -15, "Splash ad is empty.", emptyData());
                    return;
                }
                // The ad is drawn in a new FrameLayout laid over the activity's root content view.
                // That overlay is removed again when the ad closes or when showing throws.
                final ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    callback.onFinished(false, -16, "Activity content view is empty.", emptyData());
                    return;
                }
                final FrameLayout container = new FrameLayout(activity);
                // Before the first layout the content height is 0, so the display height is used
                // instead.
                int containerHeight = content.getHeight() > 0
                        ? content.getHeight()
                        : activity.getResources().getDisplayMetrics().heightPixels;
                // Example: container 2000 px, topMarginRatio 0.1 and heightRatio 1 give topMargin
                // 200 and visibleHeight 1800. The requested 2000 is then cut to 1800, so the ad
                // stays within the content below the margin.
                int topMargin = Math.round(containerHeight * clampTopMarginRatio(topMarginRatio));
                int visibleHeight = Math.max(1, containerHeight - topMargin);
                int height = Math.min(visibleHeight, Math.max(1, Math.round(containerHeight * clampHeightRatio(heightRatio))));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                );
                params.gravity = Gravity.TOP;
                params.topMargin = topMargin;
                content.addView(container, params);
                // On close the overlay is removed and closeType is added to the data. readEcpmData
                // runs before destroyMediationManager because it reads through that same manager.
                // Only the manager is destroyed, not the splash ad itself.
                splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd ad) {
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd ad) {
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd ad, int type) {
                        removeFromParent(container);
                        Map<String, Object> data = readEcpmData(splashAd);
                        data.put("closeType", type);
                        destroyMediationManager(splashAd);
                        postShowFinished(callback, true, 0, "closed", data);
                    }
                });
                try {
                    // Both adjustments poll with postDelayed until the SDK's views have a size.
                    // They may finish several frames after showSplashView returns.
                    splashAd.showSplashView(container);
                    fitSplashContentToWidth(container);
                    moveSplashCloseControlToTopRight(container);
                } catch (Throwable t) {
                    removeFromParent(container);
                    JPAdsLogger.e("Pangle", "showSplash failed", t);
                    callback.onFinished(false, -17, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Works like showSplash but draws into a container the caller owns. On close only its children
     * are removed, so the container stays attached and visible, and hiding it is up to the caller.
     */
    public void showSplashInContainer(final Activity activity, final CSJSplashAd splashAd, final FrameLayout container,
                                      final ShowCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    callback.onFinished(false, -13, "Activity is not attached.", emptyData());
                    return;
                }
                if (splashAd == null) {
                    callback.onFinished(false, -15, "Splash ad is empty.", emptyData());
                    return;
                }
                if (container == null) {
                    callback.onFinished(false, -16, "Splash container is empty.", emptyData());
                    return;
                }
                // Old children are cleared, so a reused container shows only this ad.
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd ad) {
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd ad) {
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd ad, int type) {
                        container.removeAllViews();
                        Map<String, Object> data = readEcpmData(splashAd);
                        data.put("closeType", type);
                        destroyMediationManager(splashAd);
                        postShowFinished(callback, true, 0, "closed", data);
                    }
                });
                try {
                    splashAd.showSplashView(container);
                    fitSplashContentToWidth(container);
                    moveSplashCloseControlToTopRight(container);
                } catch (Throwable t) {
                    container.removeAllViews();
                    JPAdsLogger.e("Pangle", "showSplashInContainer failed", t);
                    callback.onFinished(false, -17, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Loads one express banner of the given dp size and renders it into container through
     * showBanner. container is used before any check, so it must not be null.
     */
    public void loadBannerInto(final Activity activity, final String codeId, final float expressWidthDp,
                               final float expressHeightDp, final FrameLayout container, final EventCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Hidden before the checks, so a refused load also leaves the container invisible
                // until onRenderSuccess shows it.
                container.setVisibility(View.INVISIBLE);
                if (!initialized) {
                    callback.onEvent("ad_load_failed", -12, "Pangle SDK is not initialized.", emptyData());
                    return;
                }
                if (activity == null) {
                    callback.onEvent("ad_load_failed", -13, "Activity is not attached.", emptyData());
                    return;
                }
                try {
                    AdSlot slot = new AdSlot.Builder()
                            .setCodeId(codeId)
                            .setAdCount(1)
                            .setExpressViewAcceptedSize(expressWidthDp, expressHeightDp)
                            .build();
                    // A load error clears and hides the container, and an empty list reports -18.
                    // Otherwise only the first ad in the list is shown.
                    TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String msg) {
                            container.removeAllViews();
                            container.setVisibility(View.INVISIBLE);
                            postEvent(callback, "ad_load_failed", code, msg, emptyData());
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            if (ads == null || ads.isEmpty()) {
                                postEvent(callback, "ad_load_failed", -18, "Banner ad list is empty.", emptyData());
                                return;
                            }
                            // showBanner is called straight from this SDK listener, without
                            // runOnMainThread.
                            showBanner(activity, ads.get(0), container, callback);
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Pangle", "loadBanner failed", t);
                    postEvent(callback, "ad_load_failed", -19, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Loads one feed ad into container. Either the SDK renders it (express) or a native layout is
     * built for it. The container stays invisible until a view is attached.
     */
    public void loadNativeFeedInto(final Activity activity, final String codeId, final float acceptedWidthDp,
                                   final float acceptedHeightDp, final FrameLayout container,
                                   final EventCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.INVISIBLE);
                if (!initialized) {
                    callback.onEvent("ad_load_failed", -12, "Pangle SDK is not initialized.", emptyData());
                    return;
                }
                if (activity == null) {
                    callback.onEvent("ad_load_failed", -13, "Activity is not attached.", emptyData());
                    return;
                }
                try {
                    // The accepted size is converted to pixels: 360 dp at density 3 gives width
                    // 1080. A height of 0 dp or less is passed as 0 instead of being clamped to 1.
                    int width = Math.max(1, dp(activity, acceptedWidthDp));
                    int height = acceptedHeightDp > 0 ? Math.max(1, dp(activity, acceptedHeightDp)) : 0;
                    AdSlot slot = new AdSlot.Builder()
                            .setCodeId(codeId)
                            .setImageAcceptedSize(width, height)
                            .setAdCount(1)
                            .build();
                    TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                        @Override
                        public void onError(int code, String msg) {
                            container.removeAllViews();
                            // Clears the tag that attachFeedView sets to the shown ad, so a failed
                            // reload leaves no old ad on the container.
                            container.setTag(null);
                            container.setVisibility(View.INVISIBLE);
                            postEvent(callback, "ad_load_failed", code, msg, emptyData());
                        }

                        @Override
                        public void onFeedAdLoad(List<TTFeedAd> ads) {
                            if (ads == null || ads.isEmpty()) {
                                postEvent(callback, "ad_load_failed", -18, "Native feed ad list is empty.", emptyData());
                                return;
                            }
                            showNativeFeed(activity, ads.get(0), container, callback, acceptedWidthDp);
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Pangle", "loadNativeFeed failed", t);
                    postEvent(callback, "ad_load_failed", -19, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Called from the feed load listener. It sets up dislike handling, then uses express rendering
     * when the mediation manager reports isExpress. Otherwise it builds and attaches a native view
     * and reports success at once.
     */
    public final void showNativeFeed(final Activity activity, final TTFeedAd feedAd, final FrameLayout container,
                                     final EventCallback callback, final float acceptedWidthDp) {
        if (feedAd == null) {
            postEvent(callback, "ad_load_failed", -18, "Native feed ad is empty.", emptyData());
            return;
        }
        // Picking a dislike reason clears and hides the container, destroys the ad and reports
        // ad_close, with the chosen reason text as the message.
        feedAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                destroyAd(feedAd);
                postEvent(callback, "ad_close", 0, value, emptyData());
            }

            @Override
            public void onCancel() {
            }
        });
        MediationNativeManager manager = feedAd.getMediationManager();
        // A null manager counts as non-express, so the ad takes the self-built layout path.
        boolean expressRender = manager != null && manager.isExpress();
        if (expressRender) {
            renderExpressFeed(feedAd, container, callback);
            return;
        }
        View feedView = buildNativeFeedView(activity, feedAd, container, callback, acceptedWidthDp);
        if (feedView == null) {
            postEvent(callback, "ad_load_failed", -20, "Native feed view is empty.", emptyData());
            return;
        }
        attachFeedView(feedAd, feedView, container);
        Map<String, Object> data = readEcpmData(feedAd);
        // renderHeight on this path is in dp, measured at the accepted width. No renderWidth is
        // sent here, unlike the express path.
        data.put("renderHeight", measureNativeFeedHeightDp(activity, feedView, acceptedWidthDp));
        postEvent(callback, "ad_load_success", 0, "render success", data);
    }

    /**
     * Sets the render listener, then calls render. Success comes later through onRenderSuccess,
     * which attaches feedAd.getAdView() rather than the view passed to the callback.
     */
    public final void renderExpressFeed(final TTFeedAd feedAd, final FrameLayout container, final EventCallback callback) {
        feedAd.setExpressRenderListener(new MediationExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean selfRender) {
                View adView = feedAd.getAdView();
                // A missing ad view counts as a failure: the container is cleared and hidden, the
                // ad is destroyed and -20 is reported.
                if (adView == null) {
                    container.removeAllViews();
                    container.setVisibility(View.INVISIBLE);
                    destroyAd(feedAd);
                    postEvent(callback, "ad_load_failed", -20, "Native feed view is empty.", emptyData());
                    return;
                }
                Map<String, Object> data = readEcpmData(feedAd);
                // width and height are passed on exactly as the SDK render callback gives them,
                // with no unit conversion.
                data.put("renderWidth", width);
                data.put("renderHeight", height);
                attachFeedView(feedAd, adView, container);
                postEvent(callback, "ad_load_success", 0, "render success", data);
            }

            @Override
            public void onRenderFail(View view, String message, int code) {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                destroyAd(feedAd);
                postEvent(callback, "ad_load_failed", code, message, emptyData());
            }

            @Override
            public void onAdClick() {
                postEvent(callback, "ad_click", 0, "clicked", readEcpmData(feedAd));
            }

            @Override
            public void onAdShow() {
                postEvent(callback, "ad_show_success", 0, "shown", readEcpmData(feedAd));
            }
        });
        feedAd.render();
    }

    /**
     * Builds a white vertical card with 12 dp padding. It holds a row with a 22 dp logo and a
     * small label, a title and a description of up to two lines each, the SDK media view if there
     * is one, and a 40 dp action button. Empty title and description text fall back to the ad
     * source.
     */
    public final View buildNativeFeedView(final Activity activity, final TTFeedAd feedAd, final FrameLayout container,
                                          final EventCallback callback, final float acceptedWidthDp) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(activity, 12);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(topRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        ImageView logo = new ImageView(activity);
        Bitmap logoBitmap = feedAd.getAdLogo();
        if (logoBitmap != null) {
            logo.setImageBitmap(logoBitmap);
        }
        topRow.addView(logo, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));

        TextView label = new TextView(activity);
        label.setText("广告");
        label.setTextColor(Color.rgb(135, 142, 153));
        label.setTextSize(10);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.leftMargin = dp(activity, 6);
        topRow.addView(label, labelParams);

        TextView title = new TextView(activity);
        title.setText(nonEmpty(feedAd.getTitle(), feedAd.getSource()));
        title.setTextColor(Color.rgb(25, 28, 33));
        title.setTextSize(16);
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(activity, 8);
        root.addView(title, titleParams);

        TextView description = new TextView(activity);
        description.setText(nonEmpty(feedAd.getDescription(), feedAd.getSource()));
        description.setTextColor(Color.rgb(93, 101, 115));
        description.setTextSize(13);
        description.setMaxLines(2);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        descParams.topMargin = dp(activity, 6);
        root.addView(description, descParams);

        // The media view is first taken off any earlier parent, since a view can have only one
        // parent. It is then wrapped in a FrameLayout whose height follows the media's aspect
        // ratio.
        View adView = feedAd.getAdView();
        if (adView != null) {
            removeFromParent(adView);
            ViewGroup adContainer = new FrameLayout(activity);
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resolveNativeFeedMediaHeightPx(activity, feedAd, acceptedWidthDp)
            );
            adParams.topMargin = dp(activity, 8);
            root.addView(adContainer, adParams);
            adContainer.addView(adView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        TextView button = new Button(activity);
        // When the ad supplies no button text, a fixed label is used.
        button.setText(nonEmpty(feedAd.getButtonText(), "查看详情"));
        button.setAllCaps(false);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 40)
        );
        buttonParams.topMargin = dp(activity, 8);
        root.addView(button, buttonParams);

        List<View> clickViews = new ArrayList<>();
        clickViews.add(root);
        List<View> creativeViews = new ArrayList<>();
        creativeViews.add(button);
        // container is passed here, not root. root is not yet inside it at this point, because
        // attachFeedView adds it after this method returns. The whole card is the click area and
        // the button is the creative area.
        feedAd.registerViewForInteraction(container, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                postEvent(callback, "ad_click", 0, "clicked", readEcpmData(feedAd));
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                postEvent(callback, "ad_click", 0, "creative clicked", readEcpmData(feedAd));
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                postEvent(callback, "ad_show_success", 0, "shown", readEcpmData(feedAd));
            }
        });
        return root;
    }

    /**
     * The media width is the accepted width less 24 dp, which is the card's left plus right
     * padding. At density 3 with 360 dp this is 1080 - 72 = 1008 px, and a 1280x720 source gives
     * ratio 0.5625 and a height of 567 px. With no usable ratio the height is a fixed 180 dp.
     */
    public final int resolveNativeFeedMediaHeightPx(Context context, TTFeedAd feedAd, float acceptedWidthDp) {
        int mediaWidth = Math.max(1, dp(context, acceptedWidthDp) - dp(context, 24));
        float ratio = resolveNativeFeedMediaRatio(feedAd);
        if (ratio <= 0) {
            return dp(context, 180);
        }
        return Math.max(1, Math.round(mediaWidth * ratio));
    }

    /**
     * Returns height divided by width from the first source whose sides are both positive. It
     * tries the ad view size, then the video cover, then the first such image in the list. 0 means
     * no source was usable.
     */
    public final float resolveNativeFeedMediaRatio(TTFeedAd feedAd) {
        if (feedAd == null) {
            return 0;
        }
        int width = feedAd.getAdViewWidth();
        int height = feedAd.getAdViewHeight();
        if (width > 0 && height > 0) {
            return height * 1.0f / width;
        }
        float coverRatio = imageRatio(feedAd.getVideoCoverImage());
        if (coverRatio > 0) {
            return coverRatio;
        }
        List<TTImage> images = feedAd.getImageList();
        if (images != null && !images.isEmpty()) {
            for (TTImage image : images) {
                float imageRatio = imageRatio(image);
                if (imageRatio > 0) {
                    return imageRatio;
                }
            }
        }
        return 0;
    }

    /**
     * Example: a 720x1280 portrait image gives 1280/720, about 1.78. A missing image or a zero
     * side gives 0.
     */
    public final float imageRatio(TTImage image) {
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return 0;
        }
        return image.getHeight() * 1.0f / image.getWidth();
    }

    /**
     * Measures at exactly the accepted width with no height limit, then converts pixels to dp. For
     * example, 900 px at density 3 gives 300.
     */
    public final float measureNativeFeedHeightDp(Context context, View view, float acceptedWidthDp) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(1, dp(context, acceptedWidthDp)), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight() / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Takes the view off any earlier parent, makes it the container's only child, tags the
     * container with the ad and shows it.
     */
    public final void attachFeedView(TTFeedAd feedAd, View feedView, FrameLayout container) {
        removeFromParent(feedView);
        container.removeAllViews();
        container.addView(feedView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setTag(feedAd);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Loads a rewarded video and hands the TTRewardVideoAd to the callback, to be passed later to
     * showReward.
     */
    public void loadReward(final Activity activity, final String codeId, final LoadCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onFailed(-12, "Pangle SDK is not initialized.");
                    return;
                }
                if (activity == null) {
                    callback.onFailed(-13, "Activity is not attached.");
                    return;
                }
                final AtomicBoolean completed = new AtomicBoolean(false);
                try {
                    AdSlot slot = new AdSlot.Builder()
                            .setCodeId(codeId)
                            .setOrientation(1) // vertical
                            .build();
                    TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
                        @Override
                        public void onError(int code, String msg) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadFailed(callback, code, msg);
                            }
                        }

                        @Override
                        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                            // Both the load callback and the cached callback report success, and
                            // completed lets only the first one through. So the ad may be handed
                            // over before it is cached.
                            if (completed.compareAndSet(false, true)) {
                                postLoadSuccess(callback, ad);
                            }
                        }

                        @Override
                        public void onRewardVideoCached(TTRewardVideoAd ad) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadSuccess(callback, ad);
                            }
                        }

                        // This overload carries no ad, so it is ignored.
                        @Override
                        public void onRewardVideoCached() {
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Pangle", "loadReward failed", t);
                    if (completed.compareAndSet(false, true)) {
                        callback.onFailed(-19, t.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shows a loaded reward ad. Progress goes to eventCallback as events. The final result goes
     * once to callback: on close with the latest reward, or with -17 if showing throws.
     */
    public void showReward(final Activity activity, final TTRewardVideoAd rewardAd, final ShowCallback callback,
                           final EventCallback eventCallback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    callback.onFinished(false, -13, "Activity is not attached.", buildRewardData(false, "", 0, emptyData()));
                    return;
                }
                if (rewardAd == null) {
                    callback.onFinished(false, -15, "Reward ad is empty.", buildRewardData(false, "", 0, emptyData()));
                    return;
                }
                final AtomicBoolean finished = new AtomicBoolean(false);
                // Shared reward state. It starts unverified with an empty name and amount 0, and
                // onRewardVerify or onRewardArrived overwrite it in place, so onAdClose sends
                // whichever arrived last. This same map instance is placed in the close data.
                final Map<String, Object> reward = buildReward(false, "", 0, emptyData());
                rewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        postEvent(eventCallback, "ad_show_success", 0, "shown", readEcpmData(rewardAd));
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        postEvent(eventCallback, "ad_click", 0, "clicked", readEcpmData(rewardAd));
                    }

                    @Override
                    public void onAdClose() {
                        Map<String, Object> data = readEcpmData(rewardAd);
                        data.put("reward", reward);
                        destroyAd(rewardAd);
                        // finished stops a close that follows a show exception from sending a
                        // second result.
                        if (finished.compareAndSet(false, true)) {
                            postShowFinished(callback, true, 0, "closed", data);
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        postEvent(eventCallback, "ad_video_complete", 0, "video complete", readEcpmData(rewardAd));
                    }

                    @Override
                    public void onVideoError() {
                        // A video error is only an event. The show result still comes from
                        // onAdClose.
                        postEvent(eventCallback, "ad_show_failed", -24, "video error", emptyData());
                    }

                    @Override
                    public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                        // clear followed by putAll replaces the contents but keeps the same map,
                        // so the reference that onAdClose uses stays current.
                        reward.clear();
                        reward.putAll(buildReward(verified, name, amount, emptyData()));
                        postEvent(eventCallback, "ad_reward", code, msg, buildRewardData(verified, name, amount, emptyData()));
                    }

                    @Override
                    public void onSkippedVideo() {
                        postEvent(eventCallback, "ad_skip", 0, "skipped", emptyData());
                    }

                    @Override
                    public void onRewardArrived(boolean verified, int type, Bundle bundle) {
                        // The name and amount come from the bundle's reward keys. bundleToMap
                        // keeps only strings, numbers and booleans, and intValue truncates any
                        // number, so a Double 2.9 becomes 2 and a missing key gives 0.
                        Map<String, Object> data = bundleToMap(bundle);
                        String name = stringValue(data.get("reward_extra_key_reward_name"), "");
                        int amount = intValue(data.get("reward_extra_key_reward_amount"), 0);
                        reward.clear();
                        reward.putAll(buildReward(verified, name, amount, data));
                        Map<String, Object> rewardData = buildRewardData(verified, name, amount, data);
                        rewardData.put("rewardType", type);
                        postEvent(eventCallback, "ad_reward", 0, "reward arrived", rewardData);
                    }
                });
                try {
                    // Any throw destroys the ad and reports -17 through finished, so a later close
                    // is not reported again.
                    rewardAd.showRewardVideoAd(activity);
                } catch (Throwable t) {
                    JPAdsLogger.e("Pangle", "showReward failed", t);
                    destroyAd(rewardAd);
                    if (finished.compareAndSet(false, true)) {
                        callback.onFinished(false, -17, t.getMessage(), buildRewardData(false, "", 0, emptyData()));
                    }
                }
            }
        });
    }

    /**
     * Sets click, show, render and dislike listeners, puts the express view into the container and
     * starts rendering. ad_load_success is sent only from onRenderSuccess, which is also the only
     * place the container becomes visible.
     */
    public final void showBanner(Activity activity, final TTNativeExpressAd ad, final FrameLayout container, final EventCallback callback) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                postEvent(callback, "ad_click", 0, "clicked", readEcpmData(ad));
            }

            @Override
            public void onAdShow(View view, int type) {
                postEvent(callback, "ad_show_success", 0, "shown", readEcpmData(ad));
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                destroyAd(ad);
                postEvent(callback, "ad_load_failed", code, msg, emptyData());
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                container.setVisibility(View.VISIBLE);
                Map<String, Object> data = readEcpmData(ad);
                data.put("renderWidth", width);
                data.put("renderHeight", height);
                postEvent(callback, "ad_load_success", 0, "render success", data);
            }
        });
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                destroyAd(ad);
                postEvent(callback, "ad_close", 0, value, emptyData());
            }

            @Override
            public void onCancel() {
            }
        });
        // A null view clears and hides the container and reports -20, without destroying the ad.
        View bannerView = ad.getExpressAdView();
        if (bannerView == null) {
            container.removeAllViews();
            container.setVisibility(View.INVISIBLE);
            postEvent(callback, "ad_load_failed", -20, "Banner view is empty.", emptyData());
            return;
        }
        removeFromParent(bannerView);
        container.removeAllViews();
        container.addView(bannerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        // The container is tagged before render, so the tag is already set even if rendering fails
        // later.
        container.setTag(ad);
        ad.render();
    }

    /**
     * Copies Config into TTAdConfig. The custom controller reads the config fields on every call,
     * so later SDK queries see any changes made to the Config object after init.
     */
    public final TTAdConfig buildConfig(final Config config) {
        return new TTAdConfig.Builder()
                .appId(config.appId)
                .appName(config.appName)
                .useMediation(config.useMediation)
                .debug(config.debug)
                .themeStatus(config.themeStatus)
                .supportMultiProcess(config.supportMultiProcess)
                .customController(new TTCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return config.canUseLocation;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return config.canUsePhoneState;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return config.canUseWifiState;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return config.canUseWriteExternal;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return config.canUseAndroidId;
                    }

                    @Override
                    public MediationPrivacyConfig getMediationPrivacyConfig() {
                        return new MediationPrivacyConfig() {
                            @Override
                            public boolean isLimitPersonalAds() {
                                // personalizedAds true means personalised ads are not limited, so
                                // the flag is negated.
                                return !config.personalizedAds;
                            }

                            @Override
                            public boolean isProgrammaticRecommend() {
                                return config.programmaticRecommend;
                            }
                        };
                    }
                })
                .build();
    }

    /**
     * Runs at once when already on the main thread, so the early-return callbacks in the entry
     * points fire before the call returns. From any other thread it posts to mainHandler.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * The post helpers always post, even from the main thread. SDK results therefore reach callers
     * in a later main-loop message.
     */
    public final void postInitResult(final InitCallback callback, final boolean ok, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(ok, code, msg);
            }
        });
    }

    public final void postLoadSuccess(final LoadCallback callback, final Object ad) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(ad);
            }
        });
    }

    public final void postLoadFailed(final LoadCallback callback, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code, msg);
            }
        });
    }

    public final void postEvent(final EventCallback callback, final String type, final int code, final String msg,
                                final Map<String, Object> data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onEvent(type, code, msg, data);
            }
        });
    }

    public final void postShowFinished(final ShowCallback callback, final boolean success, final int code, final String msg,
                                       final Map<String, Object> data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(success, code, msg, data);
            }
        });
    }

    /**
     * A null error gives -1 here, and errorMessage gives unknown error.
     */
    public final int errorCode(CSJAdError error) {
        return error == null ? -1 : error.getCode();
    }

    public final String errorMessage(CSJAdError error) {
        return error == null ? "unknown error" : error.getMsg();
    }

    /**
     * Reads ecpm, sdkName and slotId by reflection through getMediationManager and getShowEcpm, so
     * it works on any ad type that has those public methods. Only String values are stored. Any
     * failure, including a null ad, is swallowed, and the map keeps whatever keys were added
     * before the failure, possibly none.
     */
    public final Map<String, Object> readEcpmData(Object ad) {
        Map<String, Object> data = emptyData();
        try {
            Object manager = ad.getClass().getMethod("getMediationManager").invoke(ad);
            if (manager == null) {
                return data;
            }
            Object showEcpm = manager.getClass().getMethod("getShowEcpm").invoke(manager);
            if (showEcpm == null) {
                return data;
            }
            putStringData(data, "ecpm", showEcpm, "getEcpm");
            putStringData(data, "sdkName", showEcpm, "getSdkName");
            putStringData(data, "slotId", showEcpm, "getSlotId");
        } catch (Throwable ignored) {
        }
        return data;
    }

    /**
     * Throws back to readEcpmData when the method is missing, which stops the remaining keys from
     * being read.
     */
    public final void putStringData(Map<String, Object> data, String key, Object source, String method)
            throws Exception {
        Object value = source.getClass().getMethod(method).invoke(source);
        if (value instanceof String) {
            data.put(key, value);
        }
    }

    /**
     * Calls the ad's own destroy by reflection. If that method is missing or throws, it falls back
     * to destroying the ad's mediation manager. A null ad is ignored.
     */
    public void destroyAd(Object ad) {
        if (ad == null) {
            return;
        }
        try {
            ad.getClass().getMethod("destroy").invoke(ad);
        } catch (Throwable ignored) {
            destroyMediationManager(ad);
        }
    }

    /**
     * Errors are swallowed, so this does nothing for objects that lack getMediationManager or a
     * destroy method on it.
     */
    public final void destroyMediationManager(Object ad) {
        try {
            Object manager = ad.getClass().getMethod("getMediationManager").invoke(ad);
            if (manager != null) {
                manager.getClass().getMethod("destroy").invoke(manager);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call returns a new mutable map, so callers can add keys such as closeType or reward
     * without affecting other results.
     */
    public final Map<String, Object> emptyData() {
        return new HashMap<>();
    }

    /**
     * Wraps buildReward under a reward key. Reward events and reward show failures both use this
     * shape.
     */
    public final Map<String, Object> buildRewardData(boolean verified, String name, int amount, Map<String, Object> extra) {
        Map<String, Object> data = emptyData();
        data.put("reward", buildReward(verified, name, amount, extra));
        return data;
    }

    /**
     * A null name becomes an empty string and a null extra becomes an empty map. extra is stored
     * as given, not copied.
     */
    public final Map<String, Object> buildReward(boolean verified, String name, int amount, Map<String, Object> extra) {
        Map<String, Object> reward = emptyData();
        reward.put("verified", verified);
        reward.put("rewardName", name == null ? "" : name);
        reward.put("rewardAmount", amount);
        reward.put("data", extra == null ? emptyData() : extra);
        return reward;
    }

    /**
     * Copies only String, Integer, Long, Float, Double and Boolean values. Nested bundles, arrays
     * and nulls are dropped, and a null bundle gives an empty map.
     */
    public final Map<String, Object> bundleToMap(Bundle bundle) {
        Map<String, Object> data = emptyData();
        if (bundle == null) {
            return data;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String || value instanceof Integer || value instanceof Long
                    || value instanceof Float || value instanceof Double || value instanceof Boolean) {
                data.put(key, value);
            }
        }
        return data;
    }

    /**
     * A ratio of 0 or less, or above 1, means full height (1). Valid ratios are raised to at least
     * 0.1, so 0.05 becomes 0.1 and 0.6 stays 0.6.
     */
    public final float clampHeightRatio(float heightRatio) {
        if (heightRatio <= 0 || heightRatio > 1) {
            return 1f;
        }
        return Math.max(0.1f, heightRatio);
    }

    /**
     * A negative ratio or one of 1 or more gives no margin. Valid values pass through unchanged,
     * so 0.25 stays 0.25.
     */
    public final float clampTopMarginRatio(float topMarginRatio) {
        if (topMarginRatio < 0 || topMarginRatio >= 1) {
            return 0f;
        }
        return topMarginRatio;
    }

    public final int resolveActivityWidth(Activity activity) {
        // The content view reports width 0 before its first layout, and then the display width is
        // used instead.
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getWidth() > 0) {
            return content.getWidth();
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public final int resolveActivityHeight(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null && content.getHeight() > 0) {
            return content.getHeight();
        }
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts dp to pixels with rounding: 16 dp at density 2.75 gives 44.
     */
    public final int dp(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    public final int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Any Number is accepted and truncated by intValue, so a Long 5 gives 5 and a Double 2.9 gives
     * 2. null and non-numbers give the fallback.
     */
    public final int intValue(Object value, int fallback) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return fallback;
    }

    public final String stringValue(Object value, String fallback) {
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Null and zero-length strings both take the fallback. Text made only of whitespace is kept.
     */
    public final String nonEmpty(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    /**
     * Needed before adding a view somewhere else, because addView throws for a view that still has
     * a parent.
     */
    public final void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public final void fitSplashContentToWidth(final FrameLayout container) {
        fitSplashContentToWidth(container, 0);
    }

    // Retries every frame (up to 30 times) until the splash content has been laid out and scaled.
    public final void fitSplashContentToWidth(final FrameLayout container, final int attempt) {
        // Once the attempt limit is passed, the content is left as it is, with no error reported.
        if (container == null || attempt > 30) {
            return;
        }
        // Waits while the container has not been laid out or the SDK has not yet added its view.
        if (container.getWidth() <= 0 || container.getChildCount() == 0) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fitSplashContentToWidth(container, attempt + 1);
                }
            }, 16);
            return;
        }
        boolean fitted = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // fitViewToWidth comes first in the condition, so it still runs on every child after
            // one has been fitted. A retry is scheduled only if no child could be fitted.
            if (fitViewToWidth(container, child) || fitted) {
                fitted = true;
            }
        }
        if (!fitted) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fitSplashContentToWidth(container, attempt + 1);
                }
            }, 16);
        }
    }

    /**
     * Pins a laid-out child to the top left and scales it up evenly to fill the container width.
     * It never scales down. For example, container 1080 px and child 720 px give scale 1.5 on both
     * axes, so the height grows by the same factor and is not limited to the container.
     */
    public final boolean fitViewToWidth(FrameLayout container, View child) {
        if (child == null || child.getVisibility() == View.GONE) {
            return false;
        }
        int containerWidth = container.getWidth();
        // Falls back to the measured size before the first layout pass. The method returns false
        // while the child is gone or has no size yet.
        int childWidth = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
        int childHeight = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
        if (containerWidth <= 0 || childWidth <= 0 || childHeight <= 0) {
            return false;
        }
        ViewGroup.LayoutParams rawParams = child.getLayoutParams();
        if (rawParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = 0;
            params.topMargin = 0;
            child.setLayoutParams(params);
        }
        // With the pivot at 0,0, scaling grows right and down from the pinned corner instead of
        // around the centre.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setTranslationX(0);
        child.setTranslationY(0);
        if (childWidth < containerWidth) {
            float scale = containerWidth / (float) childWidth;
            child.setScaleX(scale);
            child.setScaleY(scale);
        } else {
            child.setScaleX(1f);
            child.setScaleY(1f);
        }
        return true;
    }

    public final void moveSplashCloseControlToTopRight(final FrameLayout container) {
        moveSplashCloseControlToTopRight(container, 0);
    }

    /**
     * Retries every 16 ms up to the same attempt limit until a close control is found and has a
     * size. The found control is brought to the front so it draws above the ad.
     */
    public final void moveSplashCloseControlToTopRight(final FrameLayout container, final int attempt) {
        if (container == null || attempt > 30) {
            return;
        }
        View control = findSplashCloseControl(container);
        if (control != null && moveViewToTopRight(control)) {
            control.bringToFront();
            return;
        }
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveSplashCloseControlToTopRight(container, attempt + 1);
            }
        }, 16);
    }

    /**
     * A depth-first search that checks the view itself first, then its children from last to
     * first. So the match drawn on top wins.
     */
    public final View findSplashCloseControl(View root) {
        if (isSplashCloseControl(root)) {
            return root;
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View control = findSplashCloseControl(group.getChildAt(i));
            if (control != null) {
                return control;
            }
        }
        return null;
    }

    /**
     * A view matches on its content description, on a class simple name containing skip or close,
     * or on its TextView text. The description and text are checked against the listed words in
     * containsCloseText.
     */
    public final boolean isSplashCloseControl(View view) {
        if (containsCloseText(view.getContentDescription())) {
            return true;
        }
        String simpleName = view.getClass().getSimpleName().toLowerCase();
        if (simpleName.contains("skip") || simpleName.contains("close")) {
            return true;
        }
        if (view instanceof TextView) {
            return containsCloseText(((TextView) view).getText());
        }
        return false;
    }

    public final boolean containsCloseText(CharSequence value) {
        if (value == null) {
            return false;
        }
        // The match ignores case and uses substrings after trimming, so a countdown label such as
        // Skip 5 also matches.
        String text = value.toString().trim().toLowerCase();
        return text.contains("跳过") || text.contains("关闭")
                || text.contains("skip") || text.contains("close");
    }

    /**
     * For FrameLayout params it sets top-right gravity with 16 dp margins. For other margin params
     * it sets the margins and also places the view with setX and setY. Example at density 3:
     * parent 1080 px and control 200 px give a margin of 48 and x = 832.
     */
    public final boolean moveViewToTopRight(View control) {
        if (!(control.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup parent = (ViewGroup) control.getParent();
        // Returns false until both parent and control have a width, so the caller retries on a
        // later frame.
        if (parent.getWidth() <= 0 || control.getWidth() <= 0) {
            return false;
        }
        int margin = dp(control, 16);
        ViewGroup.LayoutParams rawParams = control.getLayoutParams();
        if (rawParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.leftMargin = 0;
            params.topMargin = margin;
            params.rightMargin = margin;
            control.setLayoutParams(params);
            return true;
        }
        if (rawParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rawParams;
            params.leftMargin = 0;
            params.topMargin = margin;
            params.rightMargin = margin;
            control.setLayoutParams(params);
        }
        control.setX(Math.max(0, parent.getWidth() - control.getWidth() - margin));
        control.setY(margin);
        return true;
    }
}
