/*
 * Coordinates ad SDK startup, loading and showing for a Flutter plugin. Calls arrive as argument
 * maps, usually with a MethodChannel.Result, and each outcome is reported two ways: as the Result
 * reply and as an event map sent through the EventEmitter. init reads the config, requires privacy
 * acceptance, and starts the "pangle" and "kuaishou" clients in parallel. load builds an ordered
 * list of NetworkResolution entries and tries them one by one until one loads. A loaded ad becomes
 * an AdRecord stored in records under both a random token and its sceneId, and the show, isReady
 * and dispose paths look it up there. Routing goes by the network string: "kuaishou" goes to the
 * kuaishou client and every other value goes to the pangle client.
 */
package com.veldaro.plugins.ads.core;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.veldaro.plugins.ads.adapters.AdNetworkAdapter;
import com.veldaro.plugins.ads.adapters.BaiduAdapter;
import com.veldaro.plugins.ads.adapters.GdtAdapter;
import com.veldaro.plugins.ads.adapters.HuaweiAdapter;
import com.veldaro.plugins.ads.adapters.KuaishouAdapter;
import com.veldaro.plugins.ads.adapters.PangleAdapter;
import com.veldaro.plugins.ads.adapters.XiaomiAdapter;
import com.veldaro.plugins.ads.utils.JPAdsLogger;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsSplashScreenAd;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告聚合核心调度层。
 *
 * SDK 的加载与展示通过 client 层完成，client 层以 Object 返回广告对象，由 core 层缓存和传递。
 */
public class AdMediationCore {
    public final Context context;
    public final PangleMediationClient pangleClient;
    public final KuaishouMediationClient kuaishouClient;
    /**
     * Receives every payload built by emit, including the ones for calls that also answer through
     * a Result.
     */
    public final EventEmitter eventEmitter;
    /**
     * Holds each AdRecord under two keys, its UUID token and its sceneId. A later load for the
     * same scene overwrites the scene key, but the older record stays reachable by its own token.
     */
    public final Map records = new HashMap();
    /**
     * Keyed by adapter.network(). The LinkedHashMap keeps registration order, so privacy updates
     * and releaseAll reach the adapters in constructor order. Registering a duplicate network key
     * replaces that key's adapter.
     */
    public final Map adapters = new LinkedHashMap();
    public Activity activity;
    /**
     * The whole init argument map. Besides init itself, it is read later for networks, appName,
     * personalizedAds and strategyJson.
     */
    public Map configArgs = new HashMap();
    /**
     * The init "extras" sub-map, or an empty map when that value is absent or not a Map. It
     * supplies appIds, adUnits, size and timeout defaults, and permission flags.
     */
    public Map extras = new HashMap();
    /**
     * Gates init, load, banner loading and native feed loading. It is written by init and by
     * updatePrivacy.
     */
    public boolean privacyAccepted = false;
    public boolean debug = false;
    /**
     * Set from the init callbacks and read by isNetworkReady and createResolution. A later failed
     * init overwrites an earlier success.
     */
    public boolean pangleInitialized = false;
    public boolean kuaishouInitialized = false;

    /**
     * Both clients are built here but stay uninitialized until init runs. Each of the six
     * registered adapters then receives the updatePrivacy calls and the releaseAll call from
     * dispose.
     */
    public AdMediationCore(Context context, EventEmitter eventEmitter) {
        this.context = context;
        this.eventEmitter = eventEmitter;
        this.pangleClient = new PangleMediationClient(context);
        this.kuaishouClient = new KuaishouMediationClient(context);
        registerAdapter(new PangleAdapter());
        registerAdapter(new GdtAdapter());
        registerAdapter(new KuaishouAdapter());
        registerAdapter(new BaiduAdapter());
        registerAdapter(new HuaweiAdapter());
        registerAdapter(new XiaomiAdapter());
    }

    /**
     * Every client load and show call receives this activity. Until it is set the field is null,
     * and provideKuaishouRootContainer then returns null.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replies false at once when privacy is not accepted or when neither network resolves an
     * appId. Otherwise it replies once, after every started network has called back, with true if
     * any of them succeeded. Example: both appIds are set, pangle fails and kuaishou succeeds, so
     * pending goes 2, 1, 0 and the reply is true.
     */
    @SuppressWarnings("unchecked")
    public void init(Map args, final MethodChannel.Result result) {
        // A null argument map becomes an empty map, so every later config read falls back to its
        // default instead of throwing.
        this.configArgs = args == null ? new HashMap() : args;
        this.extras = mapValue(this.configArgs.get("extras"));
        this.privacyAccepted = booleanValue(this.configArgs.get("privacyAccepted"), false);
        this.debug = booleanValue(this.configArgs.get("debug"), false);
        // Logging follows this call's debug flag from here on, including the privacy-blocked path
        // just below.
        JPAdsLogger.setDebug(this.debug);
        // When blocked, no adapter or client is touched. Code -2 is the same code load uses for
        // its privacy block.
        if (!this.privacyAccepted) {
            emit("ad_privacy_blocked", "", "", null, -2, "privacy not accepted");
            result.success(false);
            return;
        }
        // Adapters are switched on with true because this line is only reached when
        // privacyAccepted is true.
        for (AdNetworkAdapter adapter : (Collection<AdNetworkAdapter>) adapters.values()) {
            adapter.updatePrivacy(true);
        }
        // The kuaishou client is a separate object from the registered adapters, so it is told
        // about privacy directly.
        kuaishouClient.updatePrivacy(true);

        // 构建 PangleMediationClient 配置
        final PangleMediationClient.Config pangleConfig = buildPangleConfig();
        // 构建 KuaishouMediationClient 配置
        final KuaishouMediationClient.Config kuaishouConfig = buildKuaishouConfig();

        // 根据平台配置决定需要初始化哪些网络
        final boolean needPangle = pangleConfig.appId.length() > 0;
        // A network is started only when findNetworkAppId yields a non-empty appId for it. An
        // empty result means that network is skipped entirely.
        final boolean needKuaishou = kuaishouConfig.appId.length() > 0;

        // 如果没有任何平台配置，直接返回失败
        if (!needPangle && !needKuaishou) {
            // Code -21 marks "nothing to initialize". This path also replies false without any
            // core_init event.
            emit("ad_load_failed", "", "", null, -21, "No network appId configured.");
            result.success(false);
            return;
        }

        // 并行初始化各个网络（仅初始化已配置的平台）
        final int[] pending = {(needPangle ? 1 : 0) + (needKuaishou ? 1 : 0)};
        // The single-element arrays let the anonymous callbacks change shared state, because
        // captured locals must be effectively final. pending starts at the number of networks
        // actually started, either 1 or 2.
        final boolean[] anyOk = {false};
        final Runnable afterInit = new Runnable() {
            @Override
            public void run() {
                // The reply is sent only when the last started network reports back. With a single
                // network, the one callback takes pending from 1 to 0 and answers right away.
                if (--pending[0] <= 0) {
                    result.success(anyOk[0]);
                }
            }
        };

        if (needPangle) {
            pangleClient.initialize(pangleConfig, new PangleMediationClient.InitCallback() {
                @Override
                public void onResult(boolean success, int code, String message) {
                    // Records this attempt's outcome, which isNetworkReady and createResolution
                    // consult afterwards.
                    pangleInitialized = success;
                    if (success) anyOk[0] = true;
                    // One core_init event per started network, carrying the network name plus the
                    // SDK's own code and message.
                    emit("core_init", "", "", "pangle", code, message);
                    afterInit.run();
                }
            });
        }
        if (needKuaishou) {
            kuaishouClient.initialize(kuaishouConfig, new KuaishouMediationClient.InitCallback() {
                @Override
                public void onResult(boolean success, int code, String message) {
                    kuaishouInitialized = success;
                    if (success) anyOk[0] = true;
                    emit("core_init", "", "", "kuaishou", code, message);
                    afterInit.run();
                }
            });
        }
    }

    /**
     * A missing or non-Boolean "accepted" value counts as false and therefore revokes consent. The
     * new value is forwarded to every adapter and to the kuaishou client, and the method returns
     * true either way.
     */
    @SuppressWarnings("unchecked")
    public boolean updatePrivacy(Map args) {
        this.privacyAccepted = booleanValue(args.get("accepted"), false);
        for (AdNetworkAdapter adapter : (Collection<AdNetworkAdapter>) adapters.values()) {
            adapter.updatePrivacy(privacyAccepted);
        }
        kuaishouClient.updatePrivacy(privacyAccepted);
        // The event message is the new flag rendered as "true" or "false".
        emit("privacy_updated", "", "", null, 0, String.valueOf(this.privacyAccepted));
        return true;
    }

    /**
     * Answers the Result exactly once: with a success payload holding the record's map, or with a
     * failed() payload whose code is a string such as "privacy_not_granted", "waterfall_empty",
     * "unsupported_format" or "all_failed".
     */
    public void load(Map args, final MethodChannel.Result result) {
        // sceneId defaults to an empty string and the format defaults to "splash" when the values
        // are absent or not strings.
        final String sceneId = stringValue(args.get("sceneId"), "");
        final String type = stringValue(args.get("format"), "splash");
        // The privacy check comes before ad_load_start, so a blocked request emits only
        // ad_privacy_blocked.
        if (!privacyAccepted) {
            emit("ad_privacy_blocked", sceneId, type, null, -2, "privacy not accepted");
            result.success(failed("privacy_not_granted", "Privacy has not been accepted."));
            return;
        }
        emit("ad_load_start", sceneId, type, null, 0, "start");

        // 优先使用请求参数中的 waterfall（包含 adUnitId），其次使用缓存的策略，最后退回单网络
        List waterfall = resolveRequestWaterfall(args);
        // A request waterfall that is missing, is not a List, or lost every entry during filtering
        // comes back empty and falls through to the configured waterfall.
        if (waterfall.isEmpty()) {
            waterfall = resolveFullWaterfall(sceneId, type);
        }
        // Only a non-empty list is handed to the loader. An empty one would simply fail as
        // all_failed at index 0.
        if (waterfall != null && !waterfall.isEmpty()) {
            loadWithWaterfall(sceneId, type, waterfall, args, result);
            return;
        }

        // waterfall 未可用，降级到单网络加载
        emit("ad_waterfall_empty", sceneId, type, null, -22, "Waterfall is empty, trying legacy single network fallback.");
        // This yields a single pangle entry only when pangle is initialized and extras.adUnits
        // maps this sceneId to a non-empty code.
        NetworkResolution legacy = resolveLegacySingleNetwork(sceneId, type);
        if (legacy != null) {
            List legacyWaterfall = new ArrayList();
            legacyWaterfall.add(legacy);
            loadWithWaterfall(sceneId, type, legacyWaterfall, args, result);
            return;
        }

        // Code -22 is shared by both empty-waterfall events emitted in this method.
        emit("ad_load_failed", sceneId, type, null, -22, "Ad waterfall is empty.");
        result.success(failed("waterfall_empty", "Ad waterfall is empty."));
    }

    /**
     * Splash timeout falls back from args.timeoutMs to extras.splashTimeoutMs to 3500. Height
     * ratio falls back from args.heightRatio to extras.splashHeightRatio to 1. Example: no args
     * timeout and extras splashTimeoutMs 5000 give a 5000 default, which an entry's own timeoutMs
     * of 2000 overrides for that attempt.
     */
    public final void loadWithWaterfall(final String sceneId, final String type, final List waterfall, final Map args, final MethodChannel.Result result) {
        if ("splash".equals(type)) {
            loadSplashWithFallback(sceneId, waterfall, 0, intValue(args.get("timeoutMs"), intExtra("splashTimeoutMs", 3500)), floatValue(args.get("heightRatio"), floatValue(extras.get("splashHeightRatio"), 1f)), result);
            return;
        }
        if ("rewardedVideo".equals(type)) {
            loadRewardWithFallback(sceneId, waterfall, 0, result);
            return;
        }
        // Formats such as "banner" and "nativeFeed" are answered here with -23. Those formats load
        // through loadBannerInto and loadNativeFeedInto instead.
        emit("ad_load_failed", sceneId, type, null, -23, "Format is not supported by load().");
        result.success(failed("unsupported_format", "Format is not supported."));
    }

    /** 降级：从 extras 中解析单网络配置 */
    public final NetworkResolution resolveLegacySingleNetwork(String sceneId, String format) {
        // The format argument does not affect the choice. Timeout 0 means the caller's default
        // timeout applies.
        if (pangleInitialized) {
            Map adUnits = mapValue(extras.get("adUnits"));
            String codeId = stringValue(adUnits.get(sceneId), "");
            if (codeId.length() > 0) {
                return new NetworkResolution("pangle", codeId, 0);
            }
        }
        return null;
    }

    /**
     * Walks the waterfall through callbacks. Each failure calls this method again with index + 1,
     * and the Result is answered once: on the first success, or when index runs past the end.
     * Example: with [kuaishou, pangle], a kuaishou failure leads to an attempt at index 1, and a
     * pangle success replies with that record.
     */
    @SuppressWarnings("unchecked")
    public final void loadSplashWithFallback(final String sceneId, final List waterfall, final int index, final int defaultTimeoutMs, final float heightRatio, final MethodChannel.Result result) {
        // Also covers an empty list at index 0. If both entries of a two-entry list fail, index 2
        // >= size 2 gives all_failed with code -24.
        if (index >= waterfall.size()) {
            emit("ad_load_failed", sceneId, "splash", null, -24, "All networks in waterfall failed.");
            result.success(failed("all_failed", "All networks failed."));
            return;
        }
        final NetworkResolution resolved = (NetworkResolution) waterfall.get(index);
        // A per-entry timeout of 0 or less means the caller's default is used.
        final int timeoutMs = resolved.timeoutMs > 0 ? resolved.timeoutMs : defaultTimeoutMs;
        // The event's code field carries the zero-based attempt index, while the message shows a
        // one-based count such as "(2/3)".
        emit("ad_load_attempt", sceneId, "splash", resolved.network, index, "Trying network " + resolved.network + " (" + (index + 1) + "/" + waterfall.size() + ")");

        // Any network other than "kuaishou" goes to the pangle client. Entries built by
        // createResolution already map "csj" to "pangle".
        if ("kuaishou".equals(resolved.network)) {
            kuaishouClient.loadSplash(activity, resolved.codeId, timeoutMs, new KuaishouMediationClient.LoadCallback() {
                @Override
                public void onLoaded(Object nativeAd) {
                    // createRecord stores the record under its token and scene key before the
                    // reply, so the token in record.toMap() can be used with show at once.
                    final AdRecord record = createRecord(sceneId, "splash", resolved.network, nativeAd);
                    emit("ad_load_success", sceneId, "splash", record.network, 0, "Loaded from " + resolved.network + " (attempt " + (index + 1) + ")");
                    Map payload = new HashMap();
                    payload.put("success", true);
                    payload.put("ad", record.toMap());
                    result.success(payload);
                }
                @Override
                public void onFailed(int code, String message) {
                    emit("ad_load_failed_attempt", sceneId, "splash", resolved.network, code, resolved.network + " failed: " + message + ", trying next...");
                    loadSplashWithFallback(sceneId, waterfall, index + 1, defaultTimeoutMs, heightRatio, result);
                }
            });
        } else {
            // Only the pangle client receives heightRatio. The kuaishou branch above passes no
            // ratio.
            pangleClient.loadSplash(activity, resolved.codeId, timeoutMs, heightRatio, new PangleMediationClient.LoadCallback() {
                @Override
                public void onLoaded(Object nativeAd) {
                    // The record is labelled "pangle" regardless of the resolution's network
                    // string, matching how show and destroy route non-kuaishou records.
                    final AdRecord record = createRecord(sceneId, "splash", "pangle", nativeAd);
                    emit("ad_load_success", sceneId, "splash", record.network, 0, "Loaded from pangle (attempt " + (index + 1) + ")");
                    Map payload = new HashMap();
                    payload.put("success", true);
                    payload.put("ad", record.toMap());
                    result.success(payload);
                }
                @Override
                public void onFailed(int code, String message) {
                    emit("ad_load_failed_attempt", sceneId, "splash", "pangle", code, "pangle failed: " + message + ", trying next...");
                    loadSplashWithFallback(sceneId, waterfall, index + 1, defaultTimeoutMs, heightRatio, result);
                }
            });
        }
    }

    /**
     * Follows the same callback-driven fallback as the splash loader, but passes no timeout or
     * height ratio, so an entry's timeoutMs has no effect for rewarded video.
     */
    @SuppressWarnings("unchecked")
    public final void loadRewardWithFallback(final String sceneId, final List waterfall, final int index, final MethodChannel.Result result) {
        if (index >= waterfall.size()) {
            emit("ad_load_failed", sceneId, "rewardedVideo", null, -24, "All networks in waterfall failed.");
            result.success(failed("all_failed", "All networks failed."));
            return;
        }
        final NetworkResolution resolved = (NetworkResolution) waterfall.get(index);
        emit("ad_load_attempt", sceneId, "rewardedVideo", resolved.network, index, "Trying network " + resolved.network + " (" + (index + 1) + "/" + waterfall.size() + ")");

        if ("kuaishou".equals(resolved.network)) {
            // A kuaishou entry loads through the kuaishou client. Its failure continues the chain
            // at index + 1, exactly like the pangle branch.
            kuaishouClient.loadReward(activity, resolved.codeId, new KuaishouMediationClient.LoadCallback() {
                @Override
                public void onLoaded(Object nativeAd) {
                    final AdRecord record = createRecord(sceneId, "rewardedVideo", resolved.network, nativeAd);
                    emit("ad_load_success", sceneId, "rewardedVideo", record.network, 0, "Loaded from " + resolved.network + " (attempt " + (index + 1) + ")");
                    Map payload = new HashMap();
                    payload.put("success", true);
                    payload.put("ad", record.toMap());
                    result.success(payload);
                }
                @Override
                public void onFailed(int code, String message) {
                    emit("ad_load_failed_attempt", sceneId, "rewardedVideo", resolved.network, code, resolved.network + " failed: " + message + ", trying next...");
                    loadRewardWithFallback(sceneId, waterfall, index + 1, result);
                }
            });
        } else {
            pangleClient.loadReward(activity, resolved.codeId, new PangleMediationClient.LoadCallback() {
                @Override
                public void onLoaded(Object nativeAd) {
                    final AdRecord record = createRecord(sceneId, "rewardedVideo", "pangle", nativeAd);
                    emit("ad_load_success", sceneId, "rewardedVideo", record.network, 0, "Loaded from pangle (attempt " + (index + 1) + ")");
                    Map payload = new HashMap();
                    payload.put("success", true);
                    payload.put("ad", record.toMap());
                    result.success(payload);
                }
                @Override
                public void onFailed(int code, String message) {
                    emit("ad_load_failed_attempt", sceneId, "rewardedVideo", "pangle", code, "pangle failed: " + message + ", trying next...");
                    loadRewardWithFallback(sceneId, waterfall, index + 1, result);
                }
            });
        }
    }

    /**
     * Looks up the record by adToken first, then by sceneId. Only splash records reach a client,
     * and any other record format is answered with -23 after it is marked SHOWING.
     */
    @SuppressWarnings("unchecked")
    public void show(Map args, MethodChannel.Result result) {
        final String adToken = stringValue(args.get("adToken"), "");
        // sceneId defaults to the token, so a call with only {adToken:"abc"} tries the key "abc"
        // twice.
        final String sceneId = stringValue(args.get("sceneId"), adToken);
        final String type = stringValue(args.get("format"), "splash");
        final AdRecord record = findRecord(adToken, sceneId);
        if (record == null) {
            emit("ad_show_failed", sceneId, type, null, -3, "ad not loaded");
            result.success(buildResult(false, null, -3, "Ad is not loaded."));
            return;
        }
        // SHOWING is set before any client call. That makes isReady report false for this record
        // from now on.
        record.state = AdLifecycleState.SHOWING;
        emit("ad_show_start", record.sceneId, record.format, record.network, 0, "show");

        if ("splash".equals(record.format)) {
            // heightRatio defaults to 1 and topMarginRatio defaults to 0, and only the pangle
            // branch uses them.
            final float ratio = floatValue(args.get("heightRatio"), 1f);
            final float marginRatio = floatValue(args.get("topMarginRatio"), 0f);

            if ("kuaishou".equals(record.network)) {
                // provideKuaishouRootContainer adds a new full-size FrameLayout to the activity's
                // content view on every call, and returns null when there is no activity.
                kuaishouClient.showSplashInContainer(activity, (KsSplashScreenAd) record.nativeAd, provideKuaishouRootContainer(), new KuaishouMediationClient.ShowCallback() {
                    @Override
                    public void onFinished(boolean success, int code, String message, Map data) {
                        // Splash records are marked CLOSED but kept in records, unlike rewarded
                        // ones. A later isReady still finds them and reports false because their
                        // state is not LOADED.
                        record.state = AdLifecycleState.CLOSED;
                        emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message);
                        Map payload = buildResult(success, record.network, code, message);
                        // A null data value becomes an empty map, so the Flutter side always
                        // receives a map under "data".
                        payload.put("data", data == null ? new HashMap() : data);
                        result.success(payload);
                    }
                });
            } else {
                pangleClient.showSplash(activity, (CSJSplashAd) record.nativeAd, ratio, marginRatio, new PangleMediationClient.ShowCallback() {
                    @Override
                    public void onFinished(boolean success, int code, String message, Map data) {
                        record.state = AdLifecycleState.CLOSED;
                        emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message);
                        Map payload = buildResult(success, record.network, code, message);
                        payload.put("data", data == null ? new HashMap() : data);
                        result.success(payload);
                    }
                });
            }
            return;
        }
        // Reached for any non-splash record, for example a rewardedVideo token passed here instead
        // of to showReward.
        result.success(buildResult(false, record.network, -23, "Format is not supported."));
    }

    /**
     * Every reply, including the failure replies, carries a "reward" map, which falls back to
     * emptyReward when no reward data exists.
     */
    @SuppressWarnings("unchecked")
    public void showReward(Map args, MethodChannel.Result result) {
        final String adToken = stringValue(args.get("adToken"), "");
        final String sceneId = stringValue(args.get("sceneId"), adToken);
        final String type = stringValue(args.get("format"), "rewardedVideo");
        final AdRecord record = findRecord(adToken, sceneId);
        if (record == null) {
            emit("ad_show_failed", sceneId, type, null, -3, "ad not loaded");
            Map payload = buildResult(false, null, -3, "Ad is not loaded.");
            payload.put("reward", emptyReward());
            result.success(payload);
            return;
        }
        // A splash record found through the scene key is rejected here with -23, without changing
        // its state.
        if (!"rewardedVideo".equals(record.format)) {
            emit("ad_show_failed", sceneId, record.format, record.network, -23, "Format is not rewardedVideo.");
            Map payload = buildResult(false, record.network, -23, "Format is not rewardedVideo.");
            payload.put("reward", emptyReward());
            result.success(payload);
            return;
        }
        record.state = AdLifecycleState.SHOWING;
        emit("ad_show_start", record.sceneId, record.format, record.network, 0, "show");

        if ("kuaishou".equals(record.network)) {
            kuaishouClient.showReward(activity, (KsRewardVideoAd) record.nativeAd, new KuaishouMediationClient.ShowCallback() {
                @Override
                public void onFinished(boolean success, int code, String message, Map data) {
                    record.state = AdLifecycleState.CLOSED;
                    // Once shown, the record leaves records, so a later lookup by its token
                    // misses.
                    records.remove(record.adToken);
                    // The scene key may already hold a newer load for the same scene.
                    records.remove(record.sceneId, record);
                    // The SDK's data is passed into the event too, so event listeners see the same
                    // data as the Result.
                    emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message, data);
                    Map payload = buildResult(success, record.network, code, message);
                    // The reward is taken from data.reward only when that value is a non-empty
                    // Map. Otherwise the zeroed emptyReward is used.
                    Map reward = mapValue(data == null ? null : data.get("reward"));
                    payload.put("reward", reward.isEmpty() ? emptyReward() : reward);
                    payload.put("data", data == null ? new HashMap() : data);
                    result.success(payload);
                }
            }, new KuaishouMediationClient.EventCallback() {
                // Events the client reports before it finishes are forwarded under this record's
                // scene, format and network.
                @Override
                public void onEvent(String event, int code, String message, Map data) {
                    emit(event, record.sceneId, record.format, record.network, code, message, data);
                }
            });
        } else {
            pangleClient.showReward(activity, (TTRewardVideoAd) record.nativeAd, new PangleMediationClient.ShowCallback() {
                @Override
                public void onFinished(boolean success, int code, String message, Map data) {
                    record.state = AdLifecycleState.CLOSED;
                    // The pangle branch drops the token key the same way, so both networks leave
                    // records in the same state after closing.
                    records.remove(record.adToken);
                    // The scene key may already hold a newer load for the same scene.
                    records.remove(record.sceneId, record);
                    emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message, data);
                    Map payload = buildResult(success, record.network, code, message);
                    Map reward = mapValue(data == null ? null : data.get("reward"));
                    payload.put("reward", reward.isEmpty() ? emptyReward() : reward);
                    payload.put("data", data == null ? new HashMap() : data);
                    result.success(payload);
                }
            }, new PangleMediationClient.EventCallback() {
                @Override
                public void onEvent(String event, int code, String message, Map data) {
                    emit(event, record.sceneId, record.format, record.network, code, message, data);
                }
            });
        }
    }

    /**
     * Uses placementId (or sceneId if it is absent) as both the token key and the scene key. Only
     * a record in the LOADED state that has not passed its expiry counts as ready.
     */
    public boolean isReady(Map args) {
        // Example: {sceneId:"home"} with no placementId gives the key "home", which is tried first
        // as a token and then as a scene key.
        String placementId = stringValue(args.get("placementId"), stringValue(args.get("sceneId"), ""));
        AdRecord record = findRecord(placementId, placementId);
        // expireAt is set 30 minutes after creation by createRecord. At exactly expireAt the
        // record already counts as expired.
        return record != null && record.state == AdLifecycleState.LOADED
                && System.currentTimeMillis() < record.expireAt;
    }

    /**
     * Accepts either a token or a scene key. It removes that key, then the record's token key and
     * its scene key where that still holds this record, and destroys the native ad. An unknown key
     * is ignored and still returns true.
     */
    public boolean disposeAd(Map args) {
        // adToken is preferred over placementId. When neither is a string, the empty-string key is
        // used.
        String token = stringValue(args.get("adToken"), stringValue(args.get("placementId"), ""));
        AdRecord record = (AdRecord) records.remove(token);
        if (record != null) {
            record.state = AdLifecycleState.DISPOSED;
            // If the caller passed the scene key, this drops the token key. If the caller passed
            // the token, this finds nothing and the next line clears the scene key.
            records.remove(record.adToken);
            records.remove(record.sceneId, record);
            destroyNativeAd(record);
            emit("ad_dispose", record.sceneId, record.format, record.network, 0, "dispose");
        }
        return true;
    }

    /**
     * Destroys every stored native ad and clears records, then releases every adapter. The privacy
     * flag and the init flags are left as they are.
     */
    @SuppressWarnings("unchecked")
    public void dispose() {
        for (AdRecord record : (Collection<AdRecord>) records.values()) {
            record.state = AdLifecycleState.DISPOSED;
            destroyNativeAd(record);
        }
        // Clearing happens after the loop, because removing entries while iterating values() would
        // throw ConcurrentModificationException.
        records.clear();
        for (AdNetworkAdapter adapter : (Collection<AdNetworkAdapter>) adapters.values()) {
            adapter.releaseAll();
        }
    }

    /** 销毁 native 广告对象（AdRecord 按 network 交给对应 client 的 destroyAd） */
    public void destroyNativeAd(Object nativeAd) {
        // A call whose static type is AdRecord binds straight to the other overload. This one
        // catches AdRecord values passed as Object and re-dispatches them by runtime type.
        if (nativeAd instanceof AdRecord) {
            destroyNativeAd((AdRecord) nativeAd);
        } else {
            // 直接传了 nativeAd 对象，交给两个 client 各自销毁
            pangleClient.destroyAd(nativeAd);
            kuaishouClient.destroyAd(nativeAd);
        }
    }

    /**
     * A null record or a null native ad is ignored. Any network other than "kuaishou" is destroyed
     * by the pangle client.
     */
    public final void destroyNativeAd(AdRecord record) {
        if (record != null && record.nativeAd != null) {
            if ("kuaishou".equals(record.network)) {
                kuaishouClient.destroyAd(record.nativeAd);
            } else {
                pangleClient.destroyAd(record.nativeAd);
            }
        }
    }

    /**
     * Uses only the first entry of the configured waterfall: there is no request waterfall and no
     * fallback to later entries. Outcomes are reported only as events. The platform-view event is
     * emitted before any check, with "pangle" as the network name when nothing resolves.
     */
    public void loadBannerInto(final String sceneId, int viewId, FrameLayout container, float width, float height) {
        final NetworkResolution resolution = resolveWaterfall(sceneId, "banner");
        final String network = resolution == null ? "pangle" : resolution.network;
        emit("ad_platform_view_created", sceneId, "banner", network, viewId, "banner view created");
        if (!privacyAccepted) {
            emit("ad_load_failed", sceneId, "banner", network, -2, "privacy not accepted");
            return;
        }
        if (resolution == null) {
            emit("ad_load_failed", sceneId, "banner", network, -22, "Ad codeId is empty.");
            return;
        }
        // resolveFullWaterfall can include a network that has an appId but failed or never
        // finished init. This check stops it with code -12.
        if (!isNetworkReady(resolution.network)) {
            emit("ad_load_failed", sceneId, "banner", resolution.network, -12, "Ad SDK is not initialized.");
            return;
        }
        if ("kuaishou".equals(resolution.network)) {
            // The kuaishou banner receives no size. Its events go through the shared forwarding
            // callback bound to this scene.
            kuaishouClient.loadBannerInto(activity, resolution.codeId, container, buildEventCallbackForKs(sceneId, "banner", resolution.network));
        } else {
            // A non-positive width or height falls back to the extras pixel defaults, 600 by 150.
            // Example: width 0 with extras bannerImageWidthPx 720 gives 720.
            float imageWidth = width > 0 ? width : intExtra("bannerImageWidthPx", 600);
            float imageHeight = height > 0 ? height : intExtra("bannerImageHeightPx", 150);
            pangleClient.loadBannerInto(activity, resolution.codeId, imageWidth, imageHeight, container, new PangleMediationClient.EventCallback() {
                @Override
                public void onEvent(String event, int code, String message, Map data) {
                    emit(event, sceneId, "banner", "pangle", code, message, data);
                }
            });
        }
    }

    /**
     * The waterfall is resolved from sceneId, but every event is labelled with placementId as its
     * scene.
     */
    public void loadNativeFeedInto(final String sceneId, final String placementId, int viewId, FrameLayout container, float width, float height) {
        final NetworkResolution resolution = resolveWaterfall(sceneId, "nativeFeed");
        final String network = resolution == null ? "pangle" : resolution.network;
        emit("ad_platform_view_created", placementId, "nativeFeed", network, viewId, "native feed view created");
        if (!privacyAccepted) {
            emit("ad_load_failed", placementId, "nativeFeed", network, -2, "privacy not accepted");
            return;
        }
        if (resolution == null) {
            emit("ad_load_failed", placementId, "nativeFeed", network, -22, "Ad codeId is empty.");
            return;
        }
        if (!isNetworkReady(resolution.network)) {
            emit("ad_load_failed", placementId, "nativeFeed", resolution.network, -12, "Ad SDK is not initialized.");
            return;
        }
        if ("kuaishou".equals(resolution.network)) {
            // The kuaishou client receives only a width, falling back to extras
            // nativeFeedImageWidthPx or 600.
            float imageWidth = width > 0 ? width : intExtra("nativeFeedImageWidthPx", 600);
            kuaishouClient.loadNativeFeedInto(activity, resolution.codeId, imageWidth, container, new KuaishouMediationClient.EventCallback() {
                @Override
                public void onEvent(String event, int code, String message, Map data) {
                    emit(event, placementId, "nativeFeed", "kuaishou", code, message, data);
                }
            });
        } else {
            float imageWidth = width > 0 ? width : intExtra("nativeFeedImageWidthPx", 600);
            // The height default is 320 unless extras nativeFeedImageHeightPx overrides it.
            float imageHeight = height > 0 ? height : intExtra("nativeFeedImageHeightPx", 320);
            pangleClient.loadNativeFeedInto(activity, resolution.codeId, imageWidth, imageHeight, container, new PangleMediationClient.EventCallback() {
                @Override
                public void onEvent(String event, int code, String message, Map data) {
                    emit(event, placementId, "nativeFeed", "pangle", code, message, data);
                }
            });
        }
    }

    /**
     * Shows a loaded splash ad inside a caller-supplied container and reports the outcome only as
     * events, since there is no Result. The record is looked up by token first, then by scene, and
     * stays in records after closing.
     */
    public void showSplashInto(String sceneId, String adToken, int viewId, FrameLayout container) {
        final AdRecord record = findRecord(adToken, sceneId);
        // The network is null in this event when no record is found.
        emit("ad_platform_view_created", sceneId, "splash", record == null ? null : record.network, viewId, "splash view created");
        if (record == null) {
            emit("ad_show_failed", sceneId, "splash", null, -3, "ad not loaded");
            return;
        }
        if (!"splash".equals(record.format)) {
            emit("ad_show_failed", sceneId, record.format, record.network, -23, "Format is not splash.");
            return;
        }
        record.state = AdLifecycleState.SHOWING;
        emit("ad_show_start", record.sceneId, record.format, record.network, 0, "show");

        if ("kuaishou".equals(record.network)) {
            kuaishouClient.showSplashInContainer(activity, (KsSplashScreenAd) record.nativeAd, container, new KuaishouMediationClient.ShowCallback() {
                @Override
                public void onFinished(boolean success, int code, String message, Map data) {
                    record.state = AdLifecycleState.CLOSED;
                    emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message, data);
                }
            });
        } else {
            pangleClient.showSplashInContainer(activity, (CSJSplashAd) record.nativeAd, container, new PangleMediationClient.ShowCallback() {
                @Override
                public void onFinished(boolean success, int code, String message, Map data) {
                    record.state = AdLifecycleState.CLOSED;
                    emit(success ? "ad_close" : "ad_show_failed", record.sceneId, record.format, record.network, code, message, data);
                }
            });
        }
    }

    /** 构建将快手事件转发到 emit 的回调 */
    public final KuaishouMediationClient.EventCallback buildEventCallbackForKs(final String sceneId, final String format, final String network) {
        // Binds the scene, format and network once, so every kuaishou event the client raises is
        // re-emitted with those labels.
        return new KuaishouMediationClient.EventCallback() {
            @Override
            public void onEvent(String event, int code, String message, Map data) {
                emit(event, sceneId, format, network, code, message, data);
            }
        };
    }

    /**
     * Returns null without an activity. When the content view is missing, the container is
     * returned without being attached to anything.
     */
    public final FrameLayout provideKuaishouRootContainer() {
        if (activity == null) return null;
        FrameLayout container = new FrameLayout(activity);
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            // The container becomes the last child of the content view and fills it with
            // MATCH_PARENT in both directions.
            contentView.addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return container;
    }

    public final void registerAdapter(AdNetworkAdapter adapter) {
        // A second adapter with the same network() replaces the first one under that key.
        adapters.put(adapter.network(), adapter);
    }

    public final AdRecord findRecord(String first, String second) {
        // The first key wins. Example: when "tok-1" is absent, the record stored under scene
        // "home" is returned. Two misses give null.
        AdRecord record = (AdRecord) records.get(first);
        if (record == null) {
            record = (AdRecord) records.get(second);
        }
        return record;
    }

    public final AdRecord createRecord(String sceneId, String format, String network, Object nativeAd) {
        // A fresh random UUID keeps each load's token key distinct.
        String token = UUID.randomUUID().toString();
        // Expiry is the current time plus 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        AdRecord record = new AdRecord(token, sceneId, format, network, System.currentTimeMillis() + 30L * 60L * 1000L, nativeAd);
        record.state = AdLifecycleState.LOADED;
        records.put(token, record);
        // Storing under the scene key overwrites any earlier record for this scene. That earlier
        // record is then reachable only through its token.
        records.put(sceneId, record);
        return record;
    }

    public final boolean isNetworkReady(String network) {
        // Any network name other than "kuaishou" is judged by the pangle init flag.
        if ("kuaishou".equals(network)) return kuaishouInitialized;
        return pangleInitialized;
    }

    /**
     * Used by load replies: the code is a string, and there is no network field.
     */
    public final Map failed(String code, String message) {
        Map payload = new HashMap();
        payload.put("success", false);
        payload.put("code", code);
        payload.put("message", message);
        payload.put("data", new HashMap());
        return payload;
    }

    /**
     * Used by show replies: the code is an int, and the network field may be null. Callers may
     * replace "data" afterwards.
     */
    public final Map buildResult(boolean success, String network, int code, String message) {
        Map payload = new HashMap();
        payload.put("success", success);
        payload.put("network", network);
        payload.put("code", code);
        payload.put("message", message);
        payload.put("data", new HashMap());
        return payload;
    }

    /**
     * The reward shape sent to Flutter when no reward data is available: unverified, an empty name
     * and amount 0.
     */
    public final Map emptyReward() {
        Map reward = new HashMap();
        reward.put("verified", false);
        reward.put("rewardName", "");
        reward.put("rewardAmount", 0);
        reward.put("data", new HashMap());
        return reward;
    }

    /**
     * Sends an empty data map, so listeners never receive null for "data".
     */
    public final void emit(String event, String sceneId, String format, String network, int code, String message) {
        emit(event, sceneId, format, network, code, message, new HashMap());
    }

    /**
     * The scene value is written under both "placementId" and "sceneId" in the payload.
     */
    public final void emit(String event, String sceneId, String format, String network, int code, String message, Map data) {
        Map payload = new HashMap();
        payload.put("event", event);
        payload.put("placementId", sceneId);
        payload.put("sceneId", sceneId);
        payload.put("format", format);
        payload.put("network", network);
        payload.put("code", code);
        payload.put("message", message);
        payload.put("data", data == null ? new HashMap() : data);
        if (debug) {
            JPAdsLogger.d("Core", "event=" + event + ", sceneId=" + sceneId + ", format=" + format + ", network=" + network + ", code=" + code + ", message=" + message);
        }
        // The emitter is called synchronously on whichever thread invoked emit, including SDK
        // callback threads.
        eventEmitter.emit(payload);
    }

    /**
     * The appId resolves from extras.pangleAppId, then networks.pangle.appId, then
     * networks.csj.appId. personalizedAds is read from the top-level arguments, not from extras.
     * Every other flag is read from extras with the shown default.
     */
    public final PangleMediationClient.Config buildPangleConfig() {
        PangleMediationClient.Config config = new PangleMediationClient.Config();
        config.appId = findNetworkAppId("pangle", "pangleAppId", "csj");
        config.appName = stringValue(extras.get("appName"), stringValue(configArgs.get("appName"), ""));
        config.debug = debug;
        config.useMediation = booleanValue(extras.get("useMediation"), true);
        config.supportMultiProcess = booleanValue(extras.get("supportMultiProcess"), false);
        config.canUseLocation = booleanValue(extras.get("canUseLocation"), false);
        config.canUsePhoneState = booleanValue(extras.get("canUsePhoneState"), false);
        config.canUseWifiState = booleanValue(extras.get("canUseWifiState"), false);
        config.canUseWriteExternal = booleanValue(extras.get("canUseWriteExternal"), false);
        config.canUseAndroidId = booleanValue(extras.get("canUseAndroidId"), false);
        config.personalizedAds = booleanValue(configArgs.get("personalizedAds"), true);
        config.programmaticRecommend = booleanValue(extras.get("programmaticRecommend"), true);
        config.themeStatus = intValue(extras.get("themeStatus"), 0);
        return config;
    }

    /**
     * Some extras keys differ from the field names: canUseLocation fills canReadLocation, and
     * canUseInstalledPackages fills canReadInstalledPackages. The keys canUseLocation and
     * canUsePhoneState also drive the pangle config.
     */
    public final KuaishouMediationClient.Config buildKuaishouConfig() {
        KuaishouMediationClient.Config config = new KuaishouMediationClient.Config();
        config.appId = findNetworkAppId("kuaishou", "kuaishouAppId", null);
        config.appName = stringValue(extras.get("appName"), stringValue(configArgs.get("appName"), ""));
        config.debug = debug;
        config.showNotification = booleanValue(extras.get("kuaishouShowNotification"), true);
        config.canReadLocation = booleanValue(extras.get("canUseLocation"), false);
        config.canUsePhoneState = booleanValue(extras.get("canUsePhoneState"), false);
        config.canUseOaid = booleanValue(extras.get("canUseOaid"), true);
        config.canUseMacAddress = booleanValue(extras.get("canUseMacAddress"), false);
        config.canReadInstalledPackages = booleanValue(extras.get("canUseInstalledPackages"), false);
        config.canUseStoragePermission = booleanValue(extras.get("canUseStoragePermission"), false);
        config.canUseNetworkState = booleanValue(extras.get("canUseNetworkState"), true);
        return config;
    }

    /**
     * 网络类型 -> SDK appId 映射。
     * 优先从 extras[extrasKey] 读取，其次 configArgs.networks[networkKey].appId，
     * 最后（若给出）configArgs.networks[legacyNetworkKey].appId。
     */
    public final String findNetworkAppId(String networkKey, String extrasKey, String legacyNetworkKey) {
        // A non-string or empty extras value falls through to the networks map.
        String extrasValue = stringValue(extras.get(extrasKey), "");
        if (extrasValue.length() > 0) {
            return extrasValue;
        }
        Map networks = mapValue(configArgs.get("networks"));
        Map networkConfig = mapValue(networks.get(networkKey));
        String networkValue = stringValue(networkConfig.get("appId"), "");
        if (networkValue.length() > 0) {
            return networkValue;
        }
        // Example: networks.pangle.appId is empty and networks.csj.appId is "123", so the result
        // is "123".
        if (legacyNetworkKey != null) {
            networkConfig = mapValue(networks.get(legacyNetworkKey));
            return stringValue(networkConfig.get("appId"), "");
        }
        // Reached only without a legacy key, and networkValue is empty here.
        return networkValue;
    }

    public final NetworkResolution resolveWaterfall(String sceneId, String type) {
        // Returns the first configured entry, or null when nothing resolves. Banner and native
        // feed loading use this.
        List waterfall = resolveFullWaterfall(sceneId, type);
        if (waterfall.isEmpty()) return null;
        return (NetworkResolution) waterfall.get(0);
    }

    /**
     * 从请求参数中直接构建 waterfall（包含 adUnitId）。
     * 网络需已初始化或已配置 appId 才加入 waterfall。
     */
    @SuppressWarnings("unchecked")
    public final List resolveRequestWaterfall(Map args) {
        List result = new ArrayList();
        Object value = args.get("waterfall");
        // A missing or non-List value yields an empty list, which load treats as "use the
        // configured waterfall".
        if (!(value instanceof List)) return result;
        List items = (List) value;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Entries that are not maps are skipped silently, and the remaining entries keep their
            // request order.
            if (!(item instanceof Map)) continue;
            Map entry = (Map) item;
            String network = stringValue(entry.get("network"), "");
            String adUnitId = stringValue(entry.get("adUnitId"), "");
            if (adUnitId.length() == 0) continue;
            // A missing timeoutMs becomes 0, meaning the default applies. Unknown network names
            // come back null and are dropped.
            NetworkResolution resolved = createResolution(network, adUnitId, intValue(entry.get("timeoutMs"), 0));
            if (resolved != null) {
                result.add(resolved);
            }
        }
        JPAdsLogger.d("Core", "resolveRequestWaterfall: size=" + result.size());
        return result;
    }

    /**
     * 根据网络类型是否已初始化，决定是否加入 waterfall。
     * 只有已初始化的网络或配置了 appId 的网络才允许加入。
     */
    public final NetworkResolution createResolution(String network, String adUnitId, int timeoutMs) {
        // "csj" is accepted as an alias and stored as "pangle", so routing and isNetworkReady only
        // ever see "pangle".
        if ("pangle".equals(network) || "csj".equals(network)) {
            // Having an appId is enough to add the entry, even before init succeeds. The load
            // attempt then goes to the client regardless of init state, and a failure moves on to
            // the next entry.
            if (!pangleInitialized && !pangleClientHasAppId()) {
                return null;
            }
            return new NetworkResolution("pangle", adUnitId, timeoutMs);
        }
        if ("kuaishou".equals(network)) {
            if (!kuaishouInitialized && !kuaishouClientHasAppId()) {
                JPAdsLogger.w("Core", "createResolution: kuaishou SKIPPED - not initialized and no appId");
                return null;
            }
            return new NetworkResolution("kuaishou", adUnitId, timeoutMs);
        }
        // Any other network name, including an empty one, is excluded.
        return null;
    }

    /**
     * 解析完整的瀑布流列表。
     * 优先使用 extras.adUnits[sceneId] = adUnitId，直接构建 pangle resolution；
     * 否则解析 configArgs.strategyJson → scenes[sceneId].waterfall 数组。
     * 网络需已初始化或已配置 appId 才加入 waterfall。
     */
    @SuppressWarnings("unchecked")
    public final List resolveFullWaterfall(String sceneId, String type) {
        JPAdsLogger.d("Core", "resolveFullWaterfall START: sceneId=" + sceneId + ", format=" + type);
        List result = new ArrayList();

        // 1. 直接从 adUnits 构建
        Map adUnits = mapValue(extras.get("adUnits"));
        // A direct adUnit ignores the requested format. Example: extras.adUnits {"home":"8891"}
        // gives [pangle, 8891, 0] even for rewardedVideo.
        String adUnitId = stringValue(adUnits.get(sceneId), "");
        if (adUnitId.length() > 0) {
            JPAdsLogger.d("Core", "resolveFullWaterfall: using direct adUnit (pangle): " + adUnitId);
            result.add(new NetworkResolution("pangle", adUnitId, 0));
            return result;
        }

        // 2. 从策略JSON解析
        String json = stringValue(configArgs.get("strategyJson"), "");
        JPAdsLogger.d("Core", "resolveFullWaterfall: strategyJson length=" + json.length());
        if (json.length() == 0) {
            JPAdsLogger.w("Core", "resolveFullWaterfall: no strategyJson, returning empty waterfall");
            return result;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject scenes = root.optJSONObject("scenes");
            if (scenes == null) return result;
            JSONObject scene = scenes.optJSONObject(sceneId);
            // A scene with no "type" passes, because the default is the requested type. A scene
            // typed "splash" requested as "rewardedVideo" yields an empty list.
            if (scene == null || !type.equals(scene.optString("type", type))) return result;
            JSONArray waterfallArray = scene.optJSONArray("waterfall");
            if (waterfallArray == null || waterfallArray.length() == 0) {
                return result;
            }
            for (int i = 0; i < waterfallArray.length(); i++) {
                JSONObject item = waterfallArray.optJSONObject(i);
                if (item == null) continue;
                String network = item.optString("network", "");
                String codeId = item.optString("adUnitId", "");
                int timeoutMs = item.optInt("timeoutMs", 0);
                if (codeId.length() == 0) continue;
                // Entries for any other network are skipped silently.
                if ("pangle".equals(network) || "csj".equals(network)) {
                    NetworkResolution res = createResolution(network, codeId, timeoutMs);
                    if (res != null) result.add(res);
                } else if ("kuaishou".equals(network)) {
                    // These two values only feed the log line. createResolution repeats the same
                    // check.
                    boolean isKsInit = this.kuaishouInitialized;
                    boolean isKsHasAppId = kuaishouClientHasAppId();
                    JPAdsLogger.d("Core", "resolveFullWaterfall: kuaishou check - initialized=" + isKsInit + ", hasAppId=" + isKsHasAppId + ", adUnitId=" + codeId);
                    NetworkResolution res = createResolution(network, codeId, timeoutMs);
                    if (res != null) {
                        result.add(res);
                        JPAdsLogger.d("Core", "resolveFullWaterfall: kuaishou ADDED to waterfall");
                    }
                }
            }
        } catch (Exception e) {
            JPAdsLogger.e("Core", "resolveFullWaterfall error", e);
        }
        JPAdsLogger.d("Core", "resolveFullWaterfall END: waterfall size=" + result.size());
        for (int i = 0; i < result.size(); i++) {
            NetworkResolution r = (NetworkResolution) result.get(i);
            JPAdsLogger.d("Core", "  waterfall[" + i + "]: network=" + r.network + ", codeId=" + r.codeId);
        }
        return result;
    }

    public final boolean kuaishouClientHasAppId() {
        // Recomputed on each call from the current extras and configArgs, so a later init changes
        // the answer.
        return findNetworkAppId("kuaishou", "kuaishouAppId", null).length() > 0;
    }

    public final boolean pangleClientHasAppId() {
        return findNetworkAppId("pangle", "pangleAppId", "csj").length() > 0;
    }

    public final Map mapValue(Object value) {
        // A non-map value yields a new empty map each time, so writes to it are discarded.
        if (value instanceof Map) return (Map) value;
        return new HashMap();
    }

    public final boolean booleanValue(Object value, boolean defaultValue) {
        // Only Boolean instances count. The string "true" returns the default.
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        return defaultValue;
    }

    public final int intExtra(String key, int defaultValue) {
        return intValue(extras.get(key), defaultValue);
    }

    public final int intValue(Object value, int defaultValue) {
        if (value instanceof Integer) return ((Integer) value).intValue();
        // A Double such as 3500.9 becomes 3500. A Long is narrowed to its low 32 bits.
        if (value instanceof Number) return ((Number) value).intValue();
        return defaultValue;
    }

    public final float floatValue(Object value, float defaultValue) {
        if (value instanceof Float) return ((Float) value).floatValue();
        // Any Number is converted. For example, a Double 0.8 becomes 0.8f.
        if (value instanceof Number) return ((Number) value).floatValue();
        return defaultValue;
    }

    public final String stringValue(Object value, String defaultValue) {
        // Non-string values, numbers included, give the default. A sceneId of 5 becomes "".
        if (value instanceof String) return (String) value;
        return defaultValue;
    }

    /**
     * Receives each event payload built by emit.
     */
    public interface EventEmitter {
        void emit(Map event);
    }

    /**
     * One waterfall step. timeoutMs 0 means the caller's default, and only the splash loader reads
     * it.
     */
    public static class NetworkResolution {
        public final String network;
        public final String codeId;
        public final int timeoutMs;

        public NetworkResolution(String network, String codeId, int timeoutMs) {
            this.network = network;
            this.codeId = codeId;
            this.timeoutMs = timeoutMs;
        }
    }
}
