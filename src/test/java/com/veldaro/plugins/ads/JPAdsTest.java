package com.veldaro.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.kwad.sdk.api.KsAdSDK;
import com.veldaro.minicalendar.Events;
import com.veldaro.minicalendar.MainActivity;
import com.veldaro.minicalendar.MainApplication;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPAdsTest {
  /**
   * Both app ids are given, so init sets up both networks. The tests expect one core_init event
   * for each network.
   */
  private static final Map<String, Object> BOTH_NETWORKS = Map.of("privacyAccepted", true,
      "extras", Map.of("pangleAppId", "5001", "kuaishouAppId", "9001"));

  private MainActivity activity;
  private FlutterEngine engine;
  private Events events;

  @Before
  public void setUp() {
    // The no-fill switches are static on the SDK classes, so each test resets them before the
    // activity and its plug-ins start.
    TTAdSdk.setNoFill(false);
    KsAdSDK.setNoFill(false);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = activity.getFlutterEngine();
    // The listener is attached in setUp so that events from the first call are captured.
    events = Events.listen(engine, "jp_ads_events");
  }

  @After
  public void tearDown() {
    MainApplication.mainFlutterEngineProxy = null;
  }

  private DartExecutor.Reply call(String method, Object arguments) {
    DartExecutor.Reply reply = engine.getDartExecutor().invokeMethod("jp_ads_method", method, arguments);
    // Plug-in work may be posted to the main looper. Idling after each call lets it run before the
    // test asserts. Replies that wait for an ad to close stay pending.
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private List<String> eventNames() {
    List<String> names = new ArrayList<>();
    for (Object event : events.received) {
      // Every event on this channel is a map with an "event" key; anything else fails the cast.
      names.add((String) ((Map<?, ?>) event).get("event"));
    }
    return names;
  }

  /**
   * Waterfall order decides which network is tried first: pangle, then kuaishou.
   */
  private static Map<String, Object> splashLoad(String sceneId) {
    return Map.of("sceneId", sceneId, "format", "splash", "waterfall", List.of(
        Map.of("network", "pangle", "adUnitId", "887001"),
        Map.of("network", "kuaishou", "adUnitId", "1001")));
  }

  @Test
  public void initNeedsPrivacyConsentAndAnAppId() {
    assertEquals(false, call("init", Map.of("privacyAccepted", false)).value);
    assertEquals(List.of("ad_privacy_blocked"), eventNames());
    // Consent alone is not enough. Without any network app id, init still returns false.
    assertEquals(false, call("init", Map.of("privacyAccepted", true)).value);

    assertEquals(true, call("init", BOTH_NETWORKS).value);
    assertEquals(2, eventNames().stream().filter("core_init"::equals).count());

    assertEquals(true, call("updatePrivacy", Map.of("accepted", false)).value);
    Map<?, ?> last = (Map<?, ?>) events.received.get(events.received.size() - 1);
    assertEquals("privacy_updated", last.get("event"));
    assertEquals("false", last.get("message"));
    // Once consent is withdrawn, load answers an error map instead of an ad.
    Map<?, ?> blocked = (Map<?, ?>) call("load", splashLoad("launch")).value;
    assertEquals("privacy_not_granted", blocked.get("code"));
  }

  @Test
  public void splashFallsThroughTheWaterfallAndShows() {
    call("init", BOTH_NETWORKS);
    // Pangle finds no ad, so the load falls through to kuaishou and reports the failed attempt.
    TTAdSdk.setNoFill(true);
    Map<?, ?> loaded = (Map<?, ?>) call("load", splashLoad("launch")).value;
    assertEquals(true, loaded.get("success"));
    Map<?, ?> ad = (Map<?, ?>) loaded.get("ad");
    assertEquals("kuaishou", ad.get("network"));
    assertTrue(eventNames().contains("ad_load_failed_attempt"));
    assertEquals(true, call("isReady", Map.of("sceneId", "launch")).value);

    DartExecutor.Reply shown = call("show", Map.of("adToken", ad.get("adToken")));
    // The show reply is held until the ad closes, so right after the call it is not done.
    assertFalse(shown.done);
    // An ad that has been shown no longer counts as ready for its scene.
    assertEquals(false, call("isReady", Map.of("sceneId", "launch")).value);
    // Advancing the clock lets the ad close and the pending show reply complete.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(true, ((Map<?, ?>) shown.value).get("success"));
    assertTrue(eventNames().contains("ad_close"));

    KsAdSDK.setNoFill(true);
    Map<?, ?> none = (Map<?, ?>) call("load", splashLoad("launch2")).value;
    // With every network in the waterfall empty, the load fails with all_failed.
    assertEquals("all_failed", none.get("code"));

    TTAdSdk.setNoFill(false);
    Map<?, ?> again = (Map<?, ?>) ((Map<?, ?>) call("load", splashLoad("launch3")).value).get("ad");
    assertEquals("pangle", again.get("network"));
    // disposeAd drops only the ad for its token; dispose with no arguments drops every loaded ad.
    assertEquals(true, call("disposeAd", Map.of("adToken", again.get("adToken"))).value);
    assertEquals(false, call("isReady", Map.of("sceneId", "launch3")).value);
    call("load", splashLoad("launch4"));
    assertEquals(true, call("dispose", null).value);
    assertEquals(false, call("isReady", Map.of("sceneId", "launch4")).value);
  }

  @Test
  public void rewardedVideoPaysItsReward() {
    call("init", BOTH_NETWORKS);
    Map<String, Object> load = Map.of("sceneId", "bonus", "format", "rewardedVideo",
        "waterfall", List.of(Map.of("network", "pangle", "adUnitId", "887002")));
    Map<?, ?> ad = (Map<?, ?>) ((Map<?, ?>) call("load", load).value).get("ad");

    // The reward reply stays pending while the ad shows.
    DartExecutor.Reply shown = call("showReward", Map.of("adToken", ad.get("adToken")));
    // The next one for the scene loads while this one shows, and stays ready after it closes.
    call("load", load);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(true, call("isReady", Map.of("sceneId", "bonus")).value);
    Map<?, ?> reward = (Map<?, ?>) ((Map<?, ?>) shown.value).get("reward");
    assertEquals(true, reward.get("verified"));
    assertEquals(1, reward.get("rewardAmount"));
    assertTrue(eventNames().contains("ad_reward"));
    // A token is used up once shown, so showing it again is refused.
    Map<?, ?> gone = (Map<?, ?>) call("showReward", Map.of("adToken", ad.get("adToken"))).value;
    assertEquals(-3, gone.get("code"));
  }

  @Test
  public void legacyLoadAndShowUseThePlacementsAdUnit() {
    // With no waterfall, a placement is looked up in adUnits and loaded from pangle. A placement
    // missing from that map makes loadAd return false.
    call("init", Map.of("privacyAccepted", true,
        "extras", Map.of("pangleAppId", "5001", "adUnits", Map.of("home", "887003"))));
    assertEquals(true, call("loadAd", Map.of("placementId", "home")).value);
    DartExecutor.Reply shown = call("showAd", Map.of("placementId", "home"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(true, ((Map<?, ?>) shown.value).get("success"));
    assertEquals(false, call("loadAd", Map.of("placementId", "unknown")).value);
  }

  private View createView(String type, Map<String, Object> arguments) {
    // The view type strings are the ones the plug-in registers with the engine.
    PlatformView view = engine.getPlatformViewRegistry().createView(type, activity, arguments);
    // The view is attached to the activity, since a detached view never reports isShown.
    activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    shadowOf(Looper.getMainLooper()).idle();
    return view.getView();
  }

  /**
   * Depth-first search for the first image view that has a drawable. Returns null if none has one.
   */
  private static Object picture(View view) {
    if (view instanceof ImageView) {
      return ((ImageView) view).getDrawable();
    }
    // The loop condition ends at once for views that are not groups.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      Object found = picture(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static boolean shows(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      // isShown also requires every ancestor to be visible and attached, so a hidden container
      // counts as not shown.
      return view.isShown();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void platformViewsShowTheirAds() throws Exception {
    // The strategy defines the feed scene's type and waterfall, which the native feed view reads
    // by scene id.
    String strategy = "{\"scenes\":{\"feed\":{\"type\":\"nativeFeed\",\"waterfall\":"
        + "[{\"network\":\"kuaishou\",\"adUnitId\":\"2002\"}]}}}";
    call("init", Map.of("privacyAccepted", true, "strategyJson", strategy,
        "extras", Map.of("pangleAppId", "5001", "kuaishouAppId", "9001",
            "adUnits", Map.of("banner", "887004", "launch", "887005"))));

    View banner = createView("jp_ads/banner", Map.of("sceneId", "banner"));
    assertTrue(shows(banner, "横幅广告"));
    View feed = createView("jp_ads/native_feed", Map.of("sceneId", "feed"));
    assertTrue(shows(feed, "广告标题"));
    // The native ad's picture is fetched from its URL into the image view.
    for (int i = 0; i < 100 && picture(feed) == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(picture(feed));
    assertTrue(eventNames().contains("ad_show_success"));

    // The splash load gives no waterfall, so it uses the adUnits entry for its scene.
    Map<?, ?> ad = (Map<?, ?>) ((Map<?, ?>) call("load", Map.of("sceneId", "launch", "format", "splash")).value).get("ad");
    View splash = createView("jp_ads/splash", Map.of("sceneId", "launch", "adToken", ad.get("adToken")));
    // The view waits up to about a second for a layout size before it shows the ad.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(shows(splash, "开屏广告"));
    // After the ad's run time the splash is removed and ad_close is sent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(shows(splash, "开屏广告"));
    assertTrue(eventNames().contains("ad_close"));
  }
}
