package com.veldaro.plugins.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.veldaro.minicalendar.Events;
import com.veldaro.minicalendar.FloatingRingActivity;
import com.veldaro.minicalendar.MainActivity;
import com.veldaro.minicalendar.MainApplication;
import com.veldaro.minicalendar.SyncService;
import com.veldaro.minicalendar.utils.TimeUtil;
import com.veldaro.plugins.alarm.managed.ManagedReminderReceiver;
import com.veldaro.plugins.alarm.managed.ManagedReminderService;
import com.veldaro.plugins.alarm.receiver.AlarmReceiver;
import com.veldaro.plugins.alarm.service.AlarmService;
import com.veldaro.plugins.alarm.storage.AlarmStorage;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class JPAlarmTest {
  private Application app;
  private FlutterEngine engine;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The app declares USE_EXACT_ALARM, which Android grants an alarm app at install.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // Every data source reports a 1000 ms length and no prepare delay, so playback works without a
    // real audio file.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
  }

  @After
  public void tearDown() {
    MainApplication.mainFlutterEngineProxy = null;
    // ringingAlarmIds is static, so ids left over from one test would make isRinging true in the
    // next.
    AlarmService.ringingAlarmIds.clear();
  }

  private DartExecutor.Reply call(String channel, String method, Map<String, Object> arguments) {
    DartExecutor.Reply reply = engine.getDartExecutor().invokeMethod(channel, method, arguments);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  private static Map<String, Object> alarm(int id, int secondsAhead) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("id", id);
    // dateTime is the local time secondsAhead seconds from now. A negative value gives a past
    // time.
    arguments.put("dateTime", TimeUtil.getNextAlarmDate(secondsAhead));
    arguments.put("assetAudioPath", "assets/audio/gentle.ogg");
    arguments.put("loopAudio", true);
    arguments.put("vibrate", true);
    arguments.put("volume", 0.5);
    return arguments;
  }

  /** Plays Android's part: starts the service the app asked for. */
  @SuppressWarnings("unchecked")
  private <T extends android.app.Service> ServiceController<T> startRequested(Class<T> type) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull(type.getSimpleName() + " was asked for", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    ServiceController<T> controller = Robolectric.buildService(type, intent).create();
    controller.startCommand(0, 1);
    return controller;
  }

  @Test
  public void setAlarmFiresSoonOnesAtOnceAndSchedulesAndStoresLaterOnes() throws Exception {
    assertEquals(true, call("jp_alarm_method", "setAlarm", alarm(1, 2)).value);
    // An alarm due within seconds is not handed to AlarmManager. It fires from a main-looper
    // delay, which the two-second idle below runs.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    startRequested(AlarmService.class);

    assertEquals(true, call("jp_alarm_method", "setAlarm", alarm(2, 3600)).value);
    ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
    Intent fired = shadowOf(scheduled.operation).getSavedIntent();
    assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
    assertEquals(2, fired.getIntExtra("id", 0));
    // Compared in whole seconds, since dateTime carries no milliseconds.
    assertEquals(System.currentTimeMillis() / 1000 + 3600, scheduled.getTriggerAtMs() / 1000);
    List<JSONObject> stored = new AlarmStorage(app).loadAllAlarms();
    // Only the alarm handed to AlarmManager is stored; the soon one that fired directly is not.
    assertEquals(1, stored.size());
    assertEquals(2, stored.get(0).getInt("id"));

    Map<String, Object> noId = alarm(3, 60);
    noId.remove("id");
    // Without an id, setAlarm answers an error code instead of a value.
    assertEquals("INVALID_ID", call("jp_alarm_method", "setAlarm", noId).errorCode);

    assertEquals(true, call("jp_alarm_method", "stopAlarm", Map.of("id", 2)).value);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // stopAlarm cancels the pending alarm and removes its stored copy.
    assertTrue(new AlarmStorage(app).loadAllAlarms().isEmpty());
  }

  @Test
  public void anAlarmRingsEndToEndAndStops() {
    Events events = Events.listen(engine, "jp_alarm_events");
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // The volume is set low first, so the checks below can show the service raised it and later
    // restored it.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
    call("jp_alarm_method", "setAlarm", alarm(7, 0));
    shadowOf(Looper.getMainLooper()).idle();
    ServiceController<AlarmService> service = startRequested(AlarmService.class);

    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    assertEquals(List.of(Map.of("event", "AlarmRing", "id", 7)), events.received);
    assertEquals(true, call("jp_alarm_method", "isRinging", Map.of("id", 7)).value);
    Intent ringPage = shadowOf(app).getNextStartedActivity();
    assertEquals(FloatingRingActivity.class.getName(), ringPage.getComponent().getClassName());
    assertEquals(7, ringPage.getIntExtra("id", 0));

    // A second alarm rings with it; the service's own stop of that one keeps this one's volume.
    call("jp_alarm_method", "setAlarm", alarm(8, 0));
    // The second alarm's start request is delivered to the running service as start id 2.
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    int ringVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
    // Alarm 8 is stopped with the service's own action while alarm 7 still rings.
    service.withIntent(new Intent("ACTION_STOP_ALARM").putExtra("id", 8)).startCommand(0, 3);
    assertEquals(ringVolume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    // The volume read before stopping alarm 8 must be above the pre-ring level of 1.
    assertTrue(ringVolume > 1);

    call("jp_alarm_method", "stopAlarm", Map.of("id", 7));
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(AlarmService.class.getName(), stopped.getComponent().getClassName());
    service.destroy();
    // Destroying the service puts back the volume from before ringing.
    assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertEquals(false, call("jp_alarm_method", "isRinging", Map.of("id", 7)).value);
  }

  @Test
  public void reliabilityStatusAndSettingsFallBackToAppDetails() {
    Map<?, ?> status = (Map<?, ?>) call("jp_alarm_method", "getReliabilityStatus", null).value;
    assertEquals(true, status.get("canScheduleExactAlarms"));
    assertEquals("UNKNOWN", status.get("vendor"));
    // This matches the SDK level the Robolectric runner is set to.
    assertEquals(35, status.get("sdkInt"));
    // Only the key's presence is checked, since its value depends on the runner's permission
    // state.
    assertTrue(status.containsKey("hasNotificationPermission"));

    // A device of no known vendor has no auto-start page, so the app details page opens.
    Map<?, ?> opened = (Map<?, ?>) call("jp_alarm_method", "openAutoStartSettings", null).value;
    assertEquals(true, opened.get("fallback"));
    Intent page = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
    assertEquals("package:" + app.getPackageName(), page.getDataString());
  }

  @Test
  public void managedReminderGroupsScheduleRingAndCancel() throws Exception {
    // One entry at 09:00 on weekdays 1 through 7, so the group repeats every day.
    String group = new JSONObject()
        .put("owner", "hourly_chime").put("enabled", true)
        .put("entries", new org.json.JSONArray().put(new JSONObject()
            .put("id", "e1").put("hour", 9).put("minute", 0).put("title", "九点")
            .put("weekdays", new org.json.JSONArray(List.of(1, 2, 3, 4, 5, 6, 7)))
            .put("soundPaths", new org.json.JSONArray(List.of("assets/audio/gentle.ogg")))))
        .toString();
    assertEquals(true, call("jp_alarm_method", "syncManagedReminderGroup", Map.of("group", group)).value);
    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
    assertEquals(ManagedReminderReceiver.class.getName(),
        shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

    alarms.fireAlarm(next);
    // fireAlarm sends the pending intent; idling lets the receiver run and ask for the service.
    shadowOf(Looper.getMainLooper()).idle();
    ServiceController<ManagedReminderService> service = startRequested(ManagedReminderService.class);
    assertEquals("九点", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
    // The recurring group has its next alarm set a day on.
    assertEquals(next.getTriggerAtMs() + 24 * 3600 * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    assertEquals(true, call("jp_alarm_method", "cancelManagedReminderGroup", Map.of("owner", "hourly_chime")).value);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // An owner that is only whitespace is rejected.
    assertEquals("INVALID_OWNER", call("jp_alarm_method", "cancelManagedReminderGroup", Map.of("owner", " ")).errorCode);

    // The map is a mutable copy so the title can be removed further down.
    Map<String, Object> test = new HashMap<>(Map.of("delaySeconds", 5, "title", "测试", "volume", 0.8,
        "soundPaths", List.of("assets/audio/gentle.ogg"), "useAlarmChannel", true, "vibrate", false,
        "presentation", "notification"));
    long before = System.currentTimeMillis();
    assertEquals(true, call("jp_alarm_method", "scheduleTestReminder", test).value);
    // The trigger must be within 100 ms of five seconds after the call.
    assertEquals(before + 5000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 100);
    test.remove("title");
    assertEquals("INVALID_TEST_REMINDER", call("jp_alarm_method", "scheduleTestReminder", test).errorCode);
  }

  @Test
  public void managedRemindersNeedTheExactAlarmPermission() {
    // Without exact-alarm permission, scheduleTestReminder returns false and schedules nothing.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    Map<String, Object> test = Map.of("delaySeconds", 5, "title", "测试", "volume", 0.8,
        "soundPaths", List.of(), "useAlarmChannel", true, "vibrate", false, "presentation", "toast");
    assertEquals(false, call("jp_alarm_method", "scheduleTestReminder", test).value);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void bootReschedulesStoredFutureAlarmsAndSkipsPastOnes() throws Exception {
    AlarmStorage storage = new AlarmStorage(app);
    storage.saveAlarm(new JSONObject().put("id", 11).put("dateTime", TimeUtil.getNextAlarmDate(600)));
    // A stored alarm ten minutes in the past must not be rescheduled at boot.
    storage.saveAlarm(new JSONObject().put("id", 12).put("dateTime", TimeUtil.getNextAlarmDate(-600)));

    // setPackage makes the boot broadcast reach this app's receiver.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();

    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(11, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", 0));
  }

  @Test
  public void appMatrixPluginSetsAndStopsAlarms() {
    assertEquals(true, call("appmatrix_alarm_method", "setAlarm", alarm(21, 600)).value);
    // The appmatrix channel schedules the same kind of alarm intent, carrying the id.
    assertEquals(21, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));
    assertEquals(true, call("appmatrix_alarm_method", "stopAlarm", Map.of("id", 21)).value);
    assertNull(alarms.peekNextScheduledAlarm());
    assertEquals(false, call("appmatrix_alarm_method", "isRinging", Map.of("id", 21)).value);
  }

  @Test
  public void syncServiceAnswersItsStartExtrasAndForwardsUpdatesToTheMainEngine() {
    Events mainEvents = Events.listen(engine, "main_app_channel_events");
    assertTrue(SyncService.startService(app, new Intent().putExtra("id", 31)));
    ServiceController<SyncService> service = startRequested(SyncService.class);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    // A restart after the system kills it gets the intent again instead of null.
    assertEquals(android.app.Service.START_REDELIVER_INTENT,
        service.get().onStartCommand(new Intent().putExtra("id", 31), 0, 2));
    // The service runs its own engine, separate from the main activity's engine.
    DartExecutor serviceDart = service.get().flutterEngine.getDartExecutor();

    Map<?, ?> data = (Map<?, ?>) serviceDart.invokeMethod("main_app_channel", "getInitialData", null).value;
    assertEquals(31, data.get("id"));
    assertEquals("SyncService", data.get("activity"));

    // With the main proxy set, the update goes out on the main app's event channel.
    assertEquals(true, serviceDart.invokeMethod("main_app_channel", "notifyAlarmUpdate", Map.of("id", 31)).value);
    assertEquals(List.of(Map.of("event", "AlarmUpdate", "id", 31)), mainEvents.received);

    // Without the main engine's proxy the update goes to JPAlarm's own event channel.
    MainApplication.mainFlutterEngineProxy = null;
    Events alarmEvents = Events.listen(engine, "jp_alarm_events");
    serviceDart.invokeMethod("main_app_channel", "notifyAlarmUpdate", Map.of("id", 32));
    assertEquals(List.of(Map.of("event", "AlarmUpdate", "id", 32)), alarmEvents.received);

    serviceDart.invokeMethod("main_app_channel", "finishActivity", null);
    // In a service, finishActivity stops the service itself.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
