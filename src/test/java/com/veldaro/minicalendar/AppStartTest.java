package com.veldaro.minicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.veldaro.appmatrix.alarm.AppMatrixAlarmPlugin;
import com.veldaro.plugins.ads.JPAds;
import com.veldaro.plugins.alarm.JPAlarm;
import com.veldaro.plugins.appmatrix.JPAppMatrix;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @After
  public void tearDown() {
    // The proxy is static. Clearing it after each test keeps one test's engine from leaking into
    // the next.
    MainApplication.mainFlutterEngineProxy = null;
  }

  @Test
  public void mainActivityStartsWithPluginsAndTheMainProxy() {
    // setup() takes the activity through create, start and resume, which is where the engine is
    // configured and the plug-ins are registered.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FlutterEngine engine = activity.getFlutterEngine();

    assertTrue(activity.getApplication() instanceof MainApplication);
    assertTrue(engine.getPlugins().has(JPAlarm.class));
    assertTrue(engine.getPlugins().has(AppMatrixAlarmPlugin.class));
    assertTrue(engine.getPlugins().has(JPAds.class));
    assertTrue(engine.getPlugins().has(JPAppMatrix.class));
    assertNotNull(MainApplication.mainFlutterEngineProxy);
    // The proxy must wrap this activity's own engine, not a separate one.
    assertSame(engine, MainApplication.mainFlutterEngineProxy.mFlutterEngine);
    Events events = Events.listen(engine, "main_app_channel_events");
    // The listener is attached first so the event has a sink to reach.
    assertTrue(MainApplication.mainFlutterEngineProxy.notifySinkEvent("hello"));
    assertEquals(List.of("hello"), events.received);
    // No handler is set on the main channel yet, so Dart's calls answer notImplemented.
    assertTrue(engine.getDartExecutor().invokeMethod("main_app_channel", "getInitialData", null).notImplemented);
  }

  @Test
  public void syncActivityAnswersInitialDataAndFinishes() {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric only records the start request. The activity is then built from that recorded
    // intent.
    assertTrue(SyncActivity.startSyncActivity(app, new Intent().putExtra("id", 5)));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(SyncActivity.class.getName(), started.getComponent().getClassName());

    SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, started).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    Map<?, ?> data = (Map<?, ?>) dart.invokeMethod("main_app_channel", "getInitialData", null).value;
    // The start extras come back through getInitialData, together with the simple name of the
    // class that asked.
    assertEquals(5, data.get("id"));
    assertEquals("SyncActivity", data.get("activity"));

    // finishActivity answers true and finishes the host activity.
    assertEquals(true, dart.invokeMethod("main_app_channel", "finishActivity", null).value);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void ringPageBroadcastOpensFloatingRingActivityWithTheAlarm() {
    Application app = RuntimeEnvironment.getApplication();
    // setPackage makes the broadcast explicit. Recent Android versions do not deliver implicit
    // custom broadcasts to manifest receivers.
    app.sendBroadcast(new Intent("ACTION_RING_PAGE").setPackage(app.getPackageName()).putExtra("id", 9));
    // Broadcasts are delivered on the main looper, so it is idled before the started activity is
    // read.
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(FloatingRingActivity.class.getName(), started.getComponent().getClassName());
    FloatingRingActivity page = Robolectric.buildActivity(FloatingRingActivity.class, started).setup().get();
    Map<?, ?> data = (Map<?, ?>) page.getFlutterEngine().getDartExecutor()
        .invokeMethod("main_app_channel", "getInitialData", null).value;
    assertEquals(9, data.get("id"));
    assertEquals("FloatingRingActivity", data.get("activity"));
  }
}
