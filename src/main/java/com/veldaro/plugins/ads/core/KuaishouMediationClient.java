/*
 * Wraps the Kuaishou ad SDK so the aggregation layer can start it, load and show splash and
 * rewarded ads, and load and render banner and native feed ads into caller-supplied containers.
 * initialize must succeed first, because every load method checks the shared initialized flag.
 * Splash and reward work in two steps: the ad object delivered to LoadCallback.onLoaded is then
 * passed to showSplashInContainer or showReward. Banner and native feed load and render in one
 * call and report only through EventCallback. Work runs on the main thread via runOnMainThread,
 * and SDK-driven results are posted through mainHandler, while early validation failures reach the
 * callback directly.
 */
package com.veldaro.plugins.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import com.veldaro.plugins.ads.utils.JPAdsLogger;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsBannerAd;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.SdkConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 封装快手 Kuaishou SDK 的调用，聚合层只关注平台无关的回调结构。
 */
public class KuaishouMediationClient {
    /**
     * Application context taken from whatever Context is passed in, so the client keeps no
     * reference to an activity; it is the context handed to KsAdSDK.init.
     */
    public final Context appContext;
    /**
     * Handler on the main looper that runOnMainThread and every post* helper use, so callbacks
     * they deliver run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Becomes true only in the SDK init onSuccess and is never reset; loadSplash, loadReward,
     * loadBannerInto and loadNativeFeedInto all refuse to run with code -12 while it is false.
     */
    public boolean initialized = false;
    /**
     * Marks an initialize call whose SDK result is still pending; it is cleared on SDK success,
     * SDK failure or a thrown exception, so a failed attempt can be retried.
     */
    public boolean initializing = false;
    /**
     * Null until an initialize call passes its checks, then replaced by a fresh holder on every
     * such attempt; updatePrivacy only has an effect once it exists.
     */
    public ControllerHolder controllerHolder;

    public KuaishouMediationClient(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Result codes are checked in this order: 0 if already initialized, -11 while an attempt is
     * pending, -21 for a missing appId, and -10 if building or starting init throws. These early
     * answers are delivered synchronously, without posting. The SDK's own success or failure is
     * posted through postInitResult. For example, a second call made before the first finishes
     * receives (false, -11, "initializing").
     */
    public void initialize(final Config config, final InitCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    callback.onResult(true, 0, "already initialized");
                    return;
                }
                if (initializing) {
                    callback.onResult(false, -11, "initializing");
                    return;
                }
                // Config.appId defaults to an empty string, so callers must set it or every
                // attempt ends here with -21.
                if (config.appId == null || config.appId.length() == 0) {
                    callback.onResult(false, -21, "Kuaishou appId is empty.");
                    return;
                }

                // Set before anything that can call back, so a re-entrant initialize sees an
                // attempt in progress.
                initializing = true;
                try {
                    // The holder is created before SdkConfig so the privacy gates are in place
                    // from the moment the SDK is configured; its userAgree starts true.
                    controllerHolder = new ControllerHolder(config);
                    SdkConfig sdkConfig = new SdkConfig.Builder()
                            .appId(config.appId)
                            .appName(config.appName == null ? "" : config.appName)
                            .showNotification(config.showNotification)
                            .debug(config.debug)
                            .customController(controllerHolder)
                            .setInitCallback(new KsInitCallback() {
                                @Override
                                public void onSuccess() {
                                    // Both flags change before start and before the result is
                                    // posted, so a load the caller issues from the success
                                    // callback already passes the initialized check.
                                    initialized = true;
                                    initializing = false;
                                    // A failure of KsAdSDK.start is only logged: initialization is
                                    // still reported as success with code 0.
                                    try {
                                        KsAdSDK.start();
                                        JPAdsLogger.d("Kuaishou", "KsAdSDK.start() called successfully");
                                    } catch (Throwable t) {
                                        JPAdsLogger.e("Kuaishou", "KsAdSDK.start() failed", t);
                                    }
                                    // Posting moves the result onto the main thread whichever
                                    // thread the SDK uses for this callback.
                                    postInitResult(callback, true, 0, "success");
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                    // Only initializing is cleared, so initialized stays false and
                                    // a later initialize call may try again.
                                    initializing = false;
                                    postInitResult(callback, false, errorCode, message);
                                }
                            })
                            .setStartCallback(new KsInitCallback() {
                                @Override
                                public void onSuccess() {
                                    JPAdsLogger.d("Kuaishou", "KsAdSDK.start() callback: success");
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                    JPAdsLogger.w("Kuaishou", "KsAdSDK.start() callback fail: " + errorCode + ", " + message);
                                }
                            })
                            .build();

                    // Init is given the application context, not an activity.
                    KsAdSDK.init(appContext, sdkConfig);
                } catch (Throwable t) {
                    initializing = false;
                    JPAdsLogger.e("Kuaishou", "initialize failed", t);
                    // The exception's message is passed on as is and may be null.
                    callback.onResult(false, -10, t.getMessage());
                }
            }
        });
    }

    /**
     * Writes the volatile flag that every ControllerHolder permission answer is ANDed with. A call
     * made before initialize is not remembered, because each new holder starts with userAgree
     * true.
     */
    public void updatePrivacy(boolean isAgreePrivacy) {
        if (controllerHolder != null) {
            controllerHolder.setUserAgree(isAgreePrivacy);
        }
    }

    /**
     * Validation failures report codes in this order: -12 not initialized, -13 no activity, -22
     * bad posId, -25 no load manager, and -14 if building or requesting throws. SDK outcomes are
     * posted. On success onLoaded receives a KsSplashScreenAd, which is what showSplashInContainer
     * expects.
     */
    public void loadSplash(final Activity activity, final String codeId, final int timeoutMs,
            final LoadCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onFailed(-12, "Kuaishou SDK is not initialized.");
                    return;
                }
                if (activity == null) {
                    callback.onFailed(-13, "Activity is not attached.");
                    return;
                }
                // parsePosId yields -1 for null, empty or non-numeric text, and the <= 0 test also
                // rejects zero and negatives. For example " 123 " gives 123, while "abc" or "0"
                // fail with -22.
                final long posId = parsePosId(codeId);
                if (posId <= 0) {
                    callback.onFailed(-22, "Kuaishou posId is invalid: " + codeId);
                    return;
                }
                try {
                    // Kuaishou scene orientation: 2 = landscape, 1 = portrait
                    int orientation = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            ? 2
                            : 1;
                    KsScene scene = new KsScene.Builder(posId)
                            .screenOrientation(orientation)
                            .setBackUrl("ksad://returnback")
                            .build();
                    // Ensures that only the first of onError and onSplashScreenAdLoad reaches the
                    // callback if the SDK reports more than once.
                    final AtomicBoolean completed = new AtomicBoolean(false);
                    final KsLoadManager loadManager = KsAdSDK.getLoadManager();
                    // A null load manager is reported synchronously, before any request is made.
                    if (loadManager == null) {
                        callback.onFailed(-25, "Kuaishou load manager is null.");
                        return;
                    }
                    loadManager.loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
                        @Override
                        public void onError(int errorCode, String message) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadFailed(callback, errorCode, message);
                            }
                        }

                        @Override
                        public void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadSuccess(callback, splashScreenAd);
                            }
                        }

                        // onRequestResult is ignored; only the load or error callbacks settle the
                        // result.
                        @Override
                        public void onRequestResult(int adNumber) {
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Kuaishou", "loadSplash failed", t);
                    callback.onFailed(-14, t.getMessage());
                }
            }
        });
    }

    /**
     * Fills the container with the splash view and delivers exactly one onFinished, guarded by
     * finished: (true, 0) when the show ends or is skipped, both carrying ecpm data; the SDK code
     * on show error; -20 for a null view; -17 if anything throws. The first three are posted,
     * while the argument checks (-13, -15, -16), -20 and -17 are delivered directly. The container
     * is emptied when the ad ends but stays VISIBLE.
     */
    public void showSplashInContainer(final Activity activity, final KsSplashScreenAd splashScreenAd,
            final FrameLayout container, final ShowCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    callback.onFinished(false, -13, "Activity is not attached.", emptyData());
                    return;
                }
                if (splashScreenAd == null) {
                    callback.onFinished(false, -15, "Splash ad is empty.", emptyData());
                    return;
                }
                if (container == null) {
                    callback.onFinished(false, -16, "Splash container is empty.", emptyData());
                    return;
                }
                // Clearing first means at most one splash view is ever in the container.
                container.removeAllViews();
                container.setVisibility(View.VISIBLE);
                final AtomicBoolean finished = new AtomicBoolean(false);
                try {
                    View splashView = splashScreenAd.getView(activity, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                        }

                        @Override
                        public void onAdShowStart() {
                        }

                        @Override
                        public void onAdShowEnd() {
                            // The container is emptied before the flag check, so it is cleared
                            // even if another callback already reported the result.
                            container.removeAllViews();
                            if (finished.compareAndSet(false, true)) {
                                postShowFinished(callback, true, 0, "show end", ecpmData(splashScreenAd));
                            }
                        }

                        @Override
                        public void onAdShowError(int code, String extra) {
                            container.removeAllViews();
                            if (finished.compareAndSet(false, true)) {
                                postShowFinished(callback, false, code, extra, emptyData());
                            }
                        }

                        @Override
                        public void onSkippedAd() {
                            container.removeAllViews();
                            if (finished.compareAndSet(false, true)) {
                                postShowFinished(callback, true, 0, "skipped", ecpmData(splashScreenAd));
                            }
                        }

                        @Override
                        public void onDownloadTipsDialogShow() {
                        }

                        @Override
                        public void onDownloadTipsDialogCancel() {
                        }

                        @Override
                        public void onDownloadTipsDialogDismiss() {
                        }
                    });
                    // A null view from the SDK is treated as a finished failure with -20.
                    if (splashView == null) {
                        container.removeAllViews();
                        if (finished.compareAndSet(false, true)) {
                            callback.onFinished(false, -20, "Splash view is empty.", emptyData());
                        }
                        return;
                    }
                    // The splash view is sized to fill the container in both directions.
                    splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    container.addView(splashView);
                } catch (Throwable t) {
                    container.removeAllViews();
                    JPAdsLogger.e("Kuaishou", "showSplashInContainer failed", t);
                    if (finished.compareAndSet(false, true)) {
                        callback.onFinished(false, -17, t.getMessage(), emptyData());
                    }
                }
            }
        });
    }

    /**
     * Uses the same validation codes as loadSplash (-12, -13, -22, -25), plus -18 for an empty ad
     * list and -19 if the request throws. On success onLoaded receives the first KsRewardVideoAd,
     * ready for showReward.
     */
    public void loadReward(final Activity activity, final String codeId, final LoadCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onFailed(-12, "Kuaishou SDK is not initialized.");
                    return;
                }
                if (activity == null) {
                    callback.onFailed(-13, "Activity is not attached.");
                    return;
                }
                final long posId = parsePosId(codeId);
                if (posId <= 0) {
                    callback.onFailed(-22, "Kuaishou posId is invalid: " + codeId);
                    return;
                }
                try {
                    // Kuaishou scene orientation: 2 = landscape, 1 = portrait
                    int orientation = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            ? 2
                            : 1;
                    KsScene scene = new KsScene.Builder(posId)
                            .screenOrientation(orientation)
                            .setBackUrl("ksad://returnback")
                            .build();
                    final AtomicBoolean completed = new AtomicBoolean(false);
                    final KsLoadManager loadManager = KsAdSDK.getLoadManager();
                    if (loadManager == null) {
                        callback.onFailed(-25, "Kuaishou load manager is null.");
                        return;
                    }
                    loadManager.loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
                        @Override
                        public void onError(int errorCode, String message) {
                            if (completed.compareAndSet(false, true)) {
                                postLoadFailed(callback, errorCode, message);
                            }
                        }

                        @Override
                        public void onRewardVideoAdLoad(List<KsRewardVideoAd> rewardVideoAds) {
                            // A null or empty list is reported as load failure -18, still through
                            // the completed guard, so it cannot follow or precede a second result.
                            if (rewardVideoAds == null || rewardVideoAds.isEmpty()) {
                                if (completed.compareAndSet(false, true)) {
                                    postLoadFailed(callback, -18, "Reward ad list is empty.");
                                }
                                return;
                            }
                            if (completed.compareAndSet(false, true)) {
                                // Only the first ad in the list is used; any others are dropped.
                                postLoadSuccess(callback, rewardVideoAds.get(0));
                            }
                        }

                        // onRewardVideoResult is ignored; onRewardVideoAdLoad alone decides the
                        // outcome.
                        @Override
                        public void onRewardVideoResult(List<KsRewardVideoAd> rewardVideoAds) {
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Kuaishou", "loadReward failed", t);
                    callback.onFailed(-19, t.getMessage());
                }
            }
        });
    }

    /**
     * Progress is reported as events through eventCallback (ad_click, ad_show_success,
     * ad_video_complete, ad_skip, ad_show_failed, ad_reward), which may be null. The single
     * ShowCallback result comes from page dismiss, or -17 if showing throws. The listener is set
     * before showRewardVideoAd is called. For example, reward verify followed by dismiss finishes
     * with (true, 0, "closed") and data holding ecpm, sdkName and a reward entry of verified true,
     * rewardName "", rewardAmount 1. A dismiss with no verify still reports success, with verified
     * false and amount 0.
     */
    public void showReward(final Activity activity, final KsRewardVideoAd rewardVideoAd,
            final ShowCallback callback, final EventCallback eventCallback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    // Argument failures are delivered synchronously and carry an unverified reward
                    // entry, so consumers always find the "reward" key.
                    callback.onFinished(false, -13, "Activity is not attached.", buildRewardData(false, "", 0, emptyData()));
                    return;
                }
                if (rewardVideoAd == null) {
                    callback.onFinished(false, -15, "Reward ad is empty.", buildRewardData(false, "", 0, emptyData()));
                    return;
                }

                final AtomicBoolean finished = new AtomicBoolean(false);
                // One mutable map shared with the listener: the verify callbacks rewrite its
                // contents in place and dismiss reads whatever state it holds at that moment.
                final Map reward = buildReward(false, "", 0, emptyData());
                rewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        postEvent(eventCallback, "ad_click", 0, "clicked", ecpmData(rewardVideoAd));
                    }

                    @Override
                    public void onPageDismiss() {
                        // Built at dismiss time, so the reward attached reflects every verify
                        // callback that ran before the page closed.
                        Map finalData = ecpmData(rewardVideoAd);
                        finalData.put("reward", reward);
                        if (finished.compareAndSet(false, true)) {
                            postShowFinished(callback, true, 0, "closed", finalData);
                        }
                    }

                    @Override
                    public void onVideoPlayError(int errorCode, int extra) {
                        // A playback error only emits ad_show_failed and does not finish the show;
                        // the ShowCallback still waits for page dismiss.
                        postEvent(eventCallback, "ad_show_failed", errorCode, "video error", emptyData());
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        postEvent(eventCallback, "ad_video_complete", 0, "video complete", ecpmData(rewardVideoAd));
                    }

                    @Override
                    public void onVideoSkipToEnd(long playDuration) {
                        postEvent(eventCallback, "ad_skip", 0, "skipped", emptyData());
                    }

                    @Override
                    public void onVideoPlayStart() {
                        postEvent(eventCallback, "ad_show_success", 0, "shown", ecpmData(rewardVideoAd));
                    }

                    @Override
                    public void onRewardVerify() {
                        // The map is cleared and refilled rather than reassigned, because the
                        // dismiss handler holds this same object; the amount is fixed at 1 and the
                        // name is empty.
                        reward.clear();
                        reward.putAll(buildReward(true, "", 1, emptyData()));
                        postEvent(eventCallback, "ad_reward", 0, "reward verify",
                                buildRewardData(true, "", 1, emptyData()));
                    }

                    @Override
                    public void onRewardVerify(Map map) {
                        reward.clear();
                        // The SDK's extra entries are copied into a new map that becomes the
                        // reward's data; a null map leaves that data empty.
                        Map data = emptyData();
                        if (map != null) {
                            data.putAll(map);
                        }
                        reward.putAll(buildReward(true, "", 1, data));
                        postEvent(eventCallback, "ad_reward", 0, "reward verify with extra",
                                buildRewardData(true, "", 1, data));
                    }

                    // Step and extra reward callbacks are ignored and do not change the reward
                    // map.
                    @Override
                    public void onRewardStepVerify(int currentStep, int totalStep) {
                    }

                    @Override
                    public void onExtraRewardVerify(int count) {
                    }
                });

                try {
                    // Played with a default KsVideoPlayConfig.
                    KsVideoPlayConfig playConfig = new KsVideoPlayConfig.Builder()
                            .build();
                    rewardVideoAd.showRewardVideoAd(activity, playConfig);
                } catch (Throwable t) {
                    JPAdsLogger.e("Kuaishou", "showReward failed", t);
                    // The flag keeps this failure from being reported alongside a dismiss the SDK
                    // may already have delivered.
                    if (finished.compareAndSet(false, true)) {
                        callback.onFinished(false, -17, t.getMessage(), buildRewardData(false, "", 0, emptyData()));
                    }
                }
            }
        });
    }

    /**
     * Every outcome is an event: ad_load_failed with -12, -13, -22, -25, -18, -19 or the SDK's
     * code, or, via attachBannerView, ad_load_success followed by show, click and close events.
     * Unlike splash and reward, no screen orientation is set on the scene.
     */
    public void loadBannerInto(final Activity activity, final String codeId, final FrameLayout container,
            final EventCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Hidden first, so an earlier banner still attached to the container stays
                // invisible until a new one shows or an SDK error clears it.
                container.setVisibility(View.INVISIBLE);
                if (!initialized) {
                    postEvent(callback, "ad_load_failed", -12, "Kuaishou SDK is not initialized.", emptyData());
                    return;
                }
                if (activity == null) {
                    postEvent(callback, "ad_load_failed", -13, "Activity is not attached.", emptyData());
                    return;
                }
                final long posId = parsePosId(codeId);
                if (posId <= 0) {
                    postEvent(callback, "ad_load_failed", -22, "Kuaishou posId is invalid: " + codeId, emptyData());
                    return;
                }
                try {
                    KsScene scene = new KsScene.Builder(posId)
                            .setBackUrl("ksad://returnback")
                            .build();
                    KsLoadManager loadManager = KsAdSDK.getLoadManager();
                    if (loadManager == null) {
                        postEvent(callback, "ad_load_failed", -25, "Kuaishou load manager is null.", emptyData());
                        return;
                    }
                    loadManager.loadBannerAd(scene, new KsLoadManager.BannerAdListener() {
                        @Override
                        public void onError(int errorCode, String message) {
                            // An SDK error empties the container as well as hiding it.
                            container.removeAllViews();
                            container.setVisibility(View.INVISIBLE);
                            postEvent(callback, "ad_load_failed", errorCode, message, emptyData());
                        }

                        @Override
                        public void onBannerAdLoad(KsBannerAd ksBannerAd) {
                            // A null banner is reported as -18 while the container keeps its
                            // earlier views, hidden.
                            if (ksBannerAd == null) {
                                postEvent(callback, "ad_load_failed", -18, "Banner ad is empty.", emptyData());
                                return;
                            }
                            attachBannerView(activity, ksBannerAd, container, callback);
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Kuaishou", "loadBanner failed", t);
                    postEvent(callback, "ad_load_failed", -19, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Builds the banner view with a listener that makes the container visible and reports
     * ad_show_success on show, and empties and hides it on close or show error. A null view is
     * reported as ad_load_failed -20. On success the ad is stored as the container's tag, which
     * keeps it reachable from the container, for example to pass to destroyAd.
     */
    public final void attachBannerView(Activity activity, final KsBannerAd bannerAd, final FrameLayout container,
            final EventCallback callback) {
        KsAdVideoPlayConfig playConfig = new KsAdVideoPlayConfig.Builder().build();
        View view = bannerAd.getView(activity, new KsBannerAd.BannerAdInteractionListener() {
            @Override
            public void onAdClicked() {
                postEvent(callback, "ad_click", 0, "clicked", ecpmData(bannerAd));
            }

            @Override
            public void onAdShow() {
                container.setVisibility(View.VISIBLE);
                postEvent(callback, "ad_show_success", 0, "shown", ecpmData(bannerAd));
            }

            @Override
            public void onAdClose() {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                postEvent(callback, "ad_close", 0, "closed", emptyData());
            }

            @Override
            public void onAdShowError(int code, String extra) {
                container.removeAllViews();
                container.setVisibility(View.INVISIBLE);
                postEvent(callback, "ad_show_failed", code, extra, emptyData());
            }
        }, playConfig);

        if (view == null) {
            container.removeAllViews();
            container.setVisibility(View.INVISIBLE);
            postEvent(callback, "ad_load_failed", -20, "Banner view is empty.", emptyData());
            return;
        }

        // An Android view that already has a parent cannot be added to another ViewGroup, so it is
        // detached first.
        removeFromParent(view);
        container.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, its own height, and centered within the container.
        params.gravity = Gravity.CENTER;
        container.addView(view, params);
        container.setTag(bannerAd);
        // Load success is reported while the container is still INVISIBLE; it only becomes visible
        // when the SDK calls onAdShow.
        postEvent(callback, "ad_load_success", 0, "loaded", ecpmData(bannerAd));
    }

    /**
     * Follows the same validation and event codes as loadBannerInto, but requests a single native
     * ad and hands the first one to renderNativeFeed, which builds the whole layout.
     */
    public void loadNativeFeedInto(final Activity activity, final String codeId, final float acceptedWidthDp,
            final FrameLayout container, final EventCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.INVISIBLE);
                if (!initialized) {
                    postEvent(callback, "ad_load_failed", -12, "Kuaishou SDK is not initialized.", emptyData());
                    return;
                }
                if (activity == null) {
                    postEvent(callback, "ad_load_failed", -13, "Activity is not attached.", emptyData());
                    return;
                }
                final long posId = parsePosId(codeId);
                if (posId <= 0) {
                    postEvent(callback, "ad_load_failed", -22, "Kuaishou posId is invalid: " + codeId, emptyData());
                    return;
                }
                try {
                    // adNum(1) asks for a single ad; onNativeAdLoad still guards against an empty
                    // list.
                    KsScene scene = new KsScene.Builder(posId)
                            .adNum(1)
                            .setBackUrl("ksad://returnback")
                            .build();
                    KsLoadManager loadManager = KsAdSDK.getLoadManager();
                    if (loadManager == null) {
                        postEvent(callback, "ad_load_failed", -25, "Kuaishou load manager is null.", emptyData());
                        return;
                    }
                    loadManager.loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
                        @Override
                        public void onError(int errorCode, String message) {
                            container.removeAllViews();
                            container.setVisibility(View.INVISIBLE);
                            postEvent(callback, "ad_load_failed", errorCode, message, emptyData());
                        }

                        @Override
                        public void onNativeAdLoad(List<KsNativeAd> ads) {
                            if (ads == null || ads.isEmpty()) {
                                postEvent(callback, "ad_load_failed", -18, "Native ad list is empty.", emptyData());
                                return;
                            }
                            renderNativeFeed(activity, ads.get(0), container, callback, acceptedWidthDp);
                        }
                    });
                } catch (Throwable t) {
                    JPAdsLogger.e("Kuaishou", "loadNativeFeed failed", t);
                    postEvent(callback, "ad_load_failed", -19, t.getMessage(), emptyData());
                }
            }
        });
    }

    /**
     * Builds a vertical white card with 12dp padding in code: source label, title, description, a
     * 180dp media box holding a video or the first image, and an action button. The root, button
     * and media box are registered with the SDK for clicks and impressions. The card then replaces
     * the container's contents, the ad is stored as the container's tag, the container is shown,
     * and ad_load_success is posted with ecpm data and renderHeight.
     */
    public final void renderNativeFeed(Activity activity, final KsNativeAd nativeAd, final FrameLayout container,
            final EventCallback callback, float acceptedWidthDp) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp() converts density-independent units to pixels; at density 2.75, 12 becomes 33
        // pixels.
        int padding = dp(activity, 12);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        TextView adLabel = new TextView(activity);
        // The ad source is shown after a fixed prefix, with a fixed fallback when the source is
        // null or empty.
        adLabel.setText("广告 · " + nonEmpty(nativeAd.getAdSource(), "推广"));
        adLabel.setTextColor(Color.rgb(135, 142, 153));
        adLabel.setTextSize(10);
        root.addView(adLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(activity);
        // Fallback chain for the title: app name, then product name, then description. For
        // example, an app name of "" and product name "X" give "X"; if all three are empty the
        // title is the raw description.
        titleView.setText(nonEmpty(nativeAd.getAppName(), nonEmpty(nativeAd.getProductName(), nativeAd.getAdDescription())));
        titleView.setTextColor(Color.rgb(25, 28, 33));
        titleView.setTextSize(16);
        titleView.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(activity, 6);
        root.addView(titleView, titleParams);

        TextView descView = new TextView(activity);
        // The description falls back to the product name.
        descView.setText(nonEmpty(nativeAd.getAdDescription(), nativeAd.getProductName()));
        descView.setTextColor(Color.rgb(93, 101, 115));
        descView.setTextSize(13);
        descView.setMaxLines(2);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dp(activity, 4);
        root.addView(descView, descParams);

        FrameLayout mediaContainer = new FrameLayout(activity);
        // The media box height is fixed at 180dp whichever material is shown.
        int mediaHeight = dp(activity, 180);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mediaHeight);
        mediaParams.topMargin = dp(activity, 8);
        root.addView(mediaContainer, mediaParams);

        // Any type other than 1 or 8 takes the image path; if the first image is unusable, the
        // media box stays empty.
        int type = nativeAd.getMaterialType();
        // Material types 1 and 8 are video ads
        if (type == 1 || type == 8) {
            // The video view is added only when the SDK returns one; a null leaves the media box
            // empty.
            View videoView = nativeAd.getVideoView(activity,
                    new KsAdVideoPlayConfig.Builder().dataFlowAutoStart(true)
                            .videoAutoPlayType(1).build());
            if (videoView != null) {
                // Detached for the same reason as the banner view: a view with a parent cannot be
                // added again.
                removeFromParent(videoView);
                mediaContainer.addView(videoView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            List<KsImage> images = nativeAd.getImageList();
            // Only the first image is used, and only when it is non-null and reports itself valid.
            if (images != null && !images.isEmpty() && images.get(0) != null && images.get(0).isValid()) {
                final ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(Color.rgb(230, 232, 236));
                mediaContainer.addView(imageView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // This text view holds the URL but is INVISIBLE, so it is not drawn yet still
                // takes part in the media box layout.
                TextView imageHint = new TextView(activity);
                imageHint.setText(images.get(0).getImageUrl());
                imageHint.setVisibility(View.INVISIBLE);
                mediaContainer.addView(imageHint);
                // The SDK gives only the picture's URL, so it is fetched off the main thread and
                // handed to the image view there.
                final String imageUrl = images.get(0).getImageUrl();
                // The download runs on a new thread; try-with-resources closes the stream, and any
                // failure is only logged, leaving the gray background. The bitmap is applied
                // through imageView.post so the view is touched on the UI thread; a stream
                // decodeStream cannot read yields null, which leaves the background showing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try (InputStream in = new URL(imageUrl).openStream()) {
                            final Bitmap bitmap = BitmapFactory.decodeStream(in);
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            JPAdsLogger.w("Kuaishou", "native image load failed: " + e.getMessage());
                        }
                    }
                }).start();
            }
        }

        // The button text falls back to a fixed label when the action description is null or
        // empty.
        TextView actionButton = new Button(activity);
        actionButton.setText(nonEmpty(nativeAd.getActionDescription(), "查看详情"));
        actionButton.setAllCaps(false);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 40));
        buttonParams.topMargin = dp(activity, 8);
        root.addView(actionButton, buttonParams);

        // Three views are registered as click targets, each mapped to the value 1.
        Map<View, Integer> clickViews = new HashMap<>();
        clickViews.put(root, 1);
        clickViews.put(actionButton, 1);
        clickViews.put(mediaContainer, 1);
        nativeAd.registerViewForInteraction(activity, root, clickViews, new KsNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, KsNativeAd ad) {
                // Clicks and impressions are reported with the ad's ecpm data; the download dialog
                // callbacks report nothing.
                postEvent(callback, "ad_click", 0, "clicked", ecpmData(nativeAd));
            }

            @Override
            public void onAdShow(KsNativeAd ad) {
                postEvent(callback, "ad_show_success", 0, "shown", ecpmData(nativeAd));
            }

            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                return false;
            }

            @Override
            public void onDownloadTipsDialogShow() {
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
            }
        });

        // The old contents are removed before the card is added, so the container holds only this
        // ad.
        container.removeAllViews();
        container.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setTag(nativeAd);
        container.setVisibility(View.VISIBLE);

        Map data = ecpmData(nativeAd);
        // renderHeight is a constant 260.0f and is not measured from the layout built above.
        data.put("renderHeight", 260.0f);
        postEvent(callback, "ad_load_success", 0, "loaded", data);
    }

    /**
     * Calls a public no-argument destroy() on the ad by reflection, which suits the objects stored
     * as container tags. A null ad is ignored, and any failure, including a missing method or an
     * exception thrown by destroy, is swallowed.
     */
    public void destroyAd(Object ad) {
        if (ad == null) {
            return;
        }
        try {
            ad.getClass().getMethod("destroy").invoke(ad);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trims surrounding whitespace before parsing. A null, empty or non-numeric value returns -1,
     * which callers treat as invalid, as they do zero and negatives.
     */
    public final long parsePosId(String codeId) {
        if (codeId == null || codeId.length() == 0) {
            return -1;
        }
        try {
            return Long.parseLong(codeId.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads a public getECPM() by reflection and stores it as a string: an Integer 1500 becomes
     * "1500", and any other non-null value uses toString(). A missing method or a null value just
     * omits "ecpm". sdkName is added for every non-null ad, but a null ad returns an empty map
     * without it.
     */
    public final Map ecpmData(Object ad) {
        Map data = emptyData();
        if (ad == null) {
            return data;
        }
        try {
            Object ecpm = ad.getClass().getMethod("getECPM").invoke(ad);
            if (ecpm instanceof Integer) {
                data.put("ecpm", String.valueOf(ecpm));
            } else if (ecpm != null) {
                data.put("ecpm", ecpm.toString());
            }
        } catch (Throwable ignored) {
        }
        data.put("sdkName", "kuaishou");
        return data;
    }

    /**
     * Nests the buildReward map under the single key "reward", the shape ShowCallback and
     * ad_reward consumers receive.
     */
    public final Map buildRewardData(boolean verified, String rewardName, int rewardAmount, Map originData) {
        Map data = emptyData();
        data.put("reward", buildReward(verified, rewardName, rewardAmount, originData));
        return data;
    }

    /**
     * A null name becomes "" and null origin data becomes an empty map. Non-null origin data is
     * stored as the same object, not copied.
     */
    public final Map buildReward(boolean verified, String rewardName, int rewardAmount, Map originData) {
        Map reward = emptyData();
        reward.put("verified", verified);
        reward.put("rewardName", rewardName == null ? "" : rewardName);
        reward.put("rewardAmount", rewardAmount);
        reward.put("data", originData == null ? emptyData() : originData);
        return reward;
    }

    /**
     * Returns a new mutable map on each call, so callers can add entries without affecting one
     * another.
     */
    public final Map emptyData() {
        return new HashMap();
    }

    /**
     * Runs inline when already on the main thread, so validation failures in the public methods
     * can reach their callback before the method returns; from any other thread the work is
     * queued.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * Always posts, even on the main thread, so the result arrives in a later message loop turn.
     */
    public final void postInitResult(final InitCallback callback, final boolean ok, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(ok, code, message);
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

    public final void postLoadFailed(final LoadCallback callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code, message);
            }
        });
    }

    public final void postShowFinished(final ShowCallback callback, final boolean success, final int code,
            final String message, final Map data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(success, code, message, data);
            }
        });
    }

    /**
     * A null callback drops the event, which lets showReward take a null eventCallback.
     */
    public final void postEvent(final EventCallback callback, final String event, final int code,
            final String message, final Map data) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onEvent(event, code, message, data);
            }
        });
    }

    /**
     * Rounds to the nearest pixel: 40dp at density 1.5 is 60 pixels, and 4dp at density 2.75 is
     * 11.0, which gives 11.
     */
    public final int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only null and "" fall back; a whitespace-only value such as " " is returned unchanged.
     */
    public final String nonEmpty(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    /**
     * Does nothing for a null view or one whose parent is not a ViewGroup.
     */
    public final void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * By default notification, OAID and network state are allowed and every other permission is
     * off. ControllerHolder keeps a reference to this object, not a copy, so a field changed after
     * initialize alters its later answers.
     */
    public static class Config {
        public String appId = "";
        public String appName = "";
        public boolean debug;
        public boolean showNotification = true;
        public boolean canReadLocation;
        public boolean canUsePhoneState;
        public boolean canUseOaid = true;
        public boolean canUseMacAddress;
        public boolean canReadInstalledPackages;
        public boolean canUseStoragePermission;
        public boolean canUseNetworkState = true;
    }

    /**
     * Codes: 0 for success or already initialized, -11 while initializing, -21 for an empty appId,
     * -10 for an exception, otherwise the SDK's code.
     */
    public interface InitCallback {
        void onResult(boolean success, int code, String message);
    }

    /**
     * The object passed to onLoaded is a KsSplashScreenAd from loadSplash or a KsRewardVideoAd
     * from loadReward.
     */
    public interface LoadCallback {
        void onLoaded(Object ad);

        void onFailed(int code, String message);
    }

    /**
     * Called at most once per show; data always carries the "reward" key for rewarded ads and ecpm
     * data on successful splash finishes.
     */
    public interface ShowCallback {
        void onFinished(boolean success, int code, String message, Map data);
    }

    /**
     * eventType is one of the ad_* strings passed to postEvent, such as ad_load_success,
     * ad_show_success, ad_click or ad_close.
     */
    public interface EventCallback {
        void onEvent(String eventType, int code, String message, Map data);
    }

    /**
     * Each permission answer is userAgree AND the matching Config flag, so withdrawing consent
     * turns all of them off whatever the config says. userAgree is volatile, so a write from
     * updatePrivacy is visible to whichever thread next asks.
     */
    public static class ControllerHolder extends KsCustomController {
        public final Config config;
        public volatile boolean userAgree;

        public ControllerHolder(Config config) {
            this.config = config;
            this.userAgree = true;
        }

        public void setUserAgree(boolean userAgree) {
            this.userAgree = userAgree;
        }

        @Override
        public boolean canReadLocation() {
            return userAgree && config.canReadLocation;
        }

        @Override
        public boolean canUsePhoneState() {
            return userAgree && config.canUsePhoneState;
        }

        @Override
        public boolean canUseOaid() {
            return userAgree && config.canUseOaid;
        }

        @Override
        public boolean canUseMacAddress() {
            return userAgree && config.canUseMacAddress;
        }

        @Override
        public boolean canReadInstalledPackages() {
            return userAgree && config.canReadInstalledPackages;
        }

        @Override
        public boolean canUseStoragePermission() {
            return userAgree && config.canUseStoragePermission;
        }

        @Override
        public boolean canUseNetworkState() {
            return userAgree && config.canUseNetworkState;
        }
    }
}
