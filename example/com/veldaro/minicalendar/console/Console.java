package com.veldaro.minicalendar.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import com.veldaro.minicalendar.MainActivity;
import com.veldaro.minicalendar.SyncActivity;
import com.veldaro.minicalendar.SyncService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program's start: launches MainActivity under Robolectric and plays Dart's part from standard
 * input, one line each (see README). It also plays Android's part that Robolectric leaves undone:
 * due alarms fire, the services and activities the app asks for start, its notifications show.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
  /**
   * Per engine's executor, the event channels already subscribed, so listenToAll, which runs on
   * every settle pass, adds one listener per channel and no more.
   */
  private final Map<DartExecutor, Set<String>> listening = new HashMap<>();
  /**
   * Replies that were not done when their call returned; settle prints each as "reply (late)" once
   * it is done and then drops it.
   */
  private final List<DartExecutor.Reply> pending = new ArrayList<>();
  /**
   * One controller per service class name, in start order; a second start of the same class reuses
   * it and only runs startCommand again.
   */
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * Live activity controllers, oldest first; "view" uses the last one.
   */
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  /**
   * "wait" sleeps and idles in slices of this size, so an alarm due inside a wait fires within one
   * slice of its time.
   */
  private static final long STEP_MS = 100;
  /**
   * Notification id to the quoted title and text last printed; each pass compares the new snapshot
   * against it.
   */
  private Map<Integer, String> notifications = new HashMap<>();
  private Application app;
  /**
   * Passed to startCommand; starts at 1 and grows by one per start, across all services.
   */
  private int startId = 1;

  /**
   * Runs the one test; prints only the first failure's trace and exits 1, or exits 0 when there is
   * none.
   */
  public static void main(String[] args) {
    for (Failure failure : new JUnitCore().run(Console.class).getFailures()) {
      System.out.println(failure.getTrace());
      System.exit(1);
    }
    System.exit(0);
  }

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Android grants the app's USE_EXACT_ALARM at install; Robolectric's player needs to be told
    // how long a sound lasts (the bundled tone, one second).
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    activities.add(Robolectric.buildActivity(MainActivity.class).setup());
    say("started MainActivity");
    // Settling before reading input prints what the launch itself caused (alarms, starts, events)
    // ahead of the first command.
    settle();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      try {
        handle(line);
      } catch (Exception e) {
        say("! " + e);
      }
      settle();
    }
  }

  private void handle(String line) throws Exception {
    // At most three words: command, name and the rest, so JSON arguments that contain spaces stay
    // whole.
    String[] words = line.split("\\s+", 3);
    if (words[0].equals("wait")) {
      // The time really passes: the app sets its alarms by the wall clock, the looper keeps pace.
      for (long left = Long.parseLong(words[1]), step; left > 0; left -= step) {
        // The last slice is shorter: "wait 250" sleeps 100, 100, then 50. Zero or a negative
        // number waits not at all.
        step = Math.min(STEP_MS, left);
        Thread.sleep(step);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        settle();
      }
    } else if (words[0].equals("reboot")) {
      // A reboot loses every alarm, so after this the app has only its boot receiver to set them
      // again.
      app.getSystemService(AlarmManager.class).cancelAll();
      say("reboot: every alarm dropped, BOOT_COMPLETED sent");
      // setPackage keeps the broadcast to this app's receivers.
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    } else if (words[0].equals("push")) {
      // What the push service hands the app's push receiver: a custom message.
      JSONObject push = new JSONObject(line.substring(4).trim());
      app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVER_MESSAGE")
          .setPackage(app.getPackageName())
          .addCategory(app.getPackageName())
          .putExtra("title", push.optString("title"))
          .putExtra("message", push.optString("message"))
          .putExtra("extra", String.valueOf(push.optJSONObject("extras"))));
    } else if (words[0].equals("start")) {
      Intent intent = new Intent();
      // With no JSON after the name, the intent gets no extras.
      JSONObject extras = new JSONObject(words.length > 2 ? words[2] : "{}");
      for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = extras.get(key);
        // Whole numbers that fit an int go in as int extras, other numbers as double, booleans as
        // boolean, and strings, objects and arrays as text.
        if (value instanceof Integer number) {
          intent.putExtra(key, (int) number);
        } else if (value instanceof Boolean flag) {
          intent.putExtra(key, (boolean) flag);
        } else if (value instanceof Number number) {
          intent.putExtra(key, number.doubleValue());
        } else {
          intent.putExtra(key, String.valueOf(value));
        }
      }
      // A line with no name fails here and is printed with "!".
      boolean started = switch (words[1]) {
        case "SyncService" -> SyncService.startService(app, intent);
        case "SyncActivity" -> SyncActivity.startSyncActivity(app, intent);
        default -> throw new IllegalArgumentException("start SyncService or SyncActivity");
      };
      say("start " + words[1] + ": " + started);
    } else if (words[0].equals("view")) {
      // The view goes into the newest activity, on the engine of that activity's class; no live
      // engine of that class throws.
      Activity activity = activities.get(activities.size() - 1).get();
      FlutterEngine engine = engineOf(activity.getClass().getSimpleName());
      PlatformView view = engine.getPlatformViewRegistry()
          .createView(words[1], activity, words.length > 2 ? parse(words[2]) : null);
      activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Idling lets posted layout work run before the view is described.
      shadowOf(Looper.getMainLooper()).idle();
      say("view " + words[1] + " shows " + describe(view.getView()));
    } else {
      // Otherwise the first two words and the parsed JSON go to invokeMethod on MainActivity's
      // engine, or on the named one's with a leading "@Component".
      String component = "MainActivity";
      if (words[0].startsWith("@")) {
        component = words[0].substring(1);
        // Split again into four so the JSON stays whole behind the extra word, then rebuilt into
        // the same three slots, with null for no arguments.
        words = line.split("\\s+", 4);
        words = new String[] {words[1], words[2], words.length > 3 ? words[3] : null};
      }
      Object arguments = words.length > 2 && words[2] != null ? parse(words[2]) : null;
      DartExecutor.Reply reply = engineOf(component).getDartExecutor().invokeMethod(words[0], words[1], arguments);
      // Idling first lets a reply answered on the main looper count as done below.
      shadowOf(Looper.getMainLooper()).idle();
      if (reply.done) {
        say("reply " + words[1] + ": " + reply);
      } else {
        pending.add(reply);
        say("reply " + words[1] + ": pending");
      }
    }
  }

  /** Plays Android's part until nothing more is due. */
  private void settle() {
    // Repeats until a pass fires no alarm, starts nothing and ends nothing, since each of these
    // can cause the others.
    for (boolean busy = true; busy; ) {
      shadowOf(Looper.getMainLooper()).idle();
      // The non-short-circuit | runs all three steps on every pass; with || a fired alarm would
      // skip the starts and stops until the next pass.
      busy = fireDueAlarms() | startRequested() | stopEnded();
      listenToAll();
      showNotifications();
    }
    // Only replies that finished during settling are printed, each once.
    for (Iterator<DartExecutor.Reply> it = pending.iterator(); it.hasNext(); ) {
      DartExecutor.Reply reply = it.next();
      if (reply.done) {
        say("reply (late): " + reply);
        it.remove();
      }
    }
  }

  private boolean fireDueAlarms() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    boolean fired = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      // RTC alarms are compared with the wall clock, the others with elapsedRealtime, which
      // idleFor moves forward.
      boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
      long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
      if (alarm.getTriggerAtMs() <= now) {
        // A null operation means the alarm was set with a listener.
        say("alarm fires: " + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : "listener"));
        alarms.fireAlarm(alarm);
        fired = true;
      }
    }
    return fired;
  }

  @SuppressWarnings("unchecked")
  private boolean startRequested() throws RuntimeException {
    boolean started = false;
    try {
      // Drains every queued start; the update clause marks the pass busy after each one taken.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // The first start builds and creates the service; later starts only deliver another
        // startCommand to the same instance.
        if (controller == null) {
          controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
          services.put(name, controller);
        }
        say("service starts: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        controller.withIntent(intent).startCommand(0, startId++);
      }
      for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; started = true) {
        // An intent with no component, such as a settings page, is printed but no activity is
        // built for it.
        if (intent.getComponent() == null) {
          // A system page (settings and the like): only the app's own activities are built.
          say("activity starts: " + intent.getAction() + " " + intent.getData());
          continue;
        }
        say("activity starts: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        activities.add(Robolectric.buildActivity(
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
      }
    } catch (ClassNotFoundException e) {
      // A start for a class that cannot be loaded ends the run, unless it happens inside a "wait".
      throw new IllegalStateException(e);
    }
    return started;
  }

  private boolean stopEnded() {
    boolean ended = false;
    // A stop for a service not held here is drained without output.
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
      if (controller != null) {
        controller.destroy();
        say("service stops: " + intent.getComponent().getShortClassName());
        ended = true;
      }
    }
    for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
      ServiceController<? extends Service> controller = it.next();
      // A service that called stopSelf is torn down the same way as one stopped from outside.
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        it.remove();
        controller.destroy();
        say("service stops: " + controller.get().getClass().getSimpleName());
        ended = true;
      }
    }
    for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
      ActivityController<? extends Activity> controller = it.next();
      // An activity that called finish is taken through pause, stop and destroy in that order.
      if (controller.get().isFinishing()) {
        it.remove();
        controller.pause().stop().destroy();
        say("activity finishes: " + controller.get().getClass().getSimpleName());
        ended = true;
      }
    }
    return ended;
  }

  /** Prints each notification the app posts (title and text) or changes, and each it removes. */
  private void showNotifications() {
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Bundle extras = posted.getNotification().extras;
      // A missing title or text prints as "null" inside the quotes.
      String text = "\"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"";
      now.put(posted.getId(), text);
      // Only new ids and changed text print; reposting the same text stays silent.
      if (!text.equals(notifications.get(posted.getId()))) {
        say("notification " + posted.getId() + " shows: " + text);
      }
    }
    // Ids absent from this snapshot were cancelled since the last pass.
    for (Integer id : notifications.keySet()) {
      if (!now.containsKey(id)) {
        say("notification " + id + " removed");
      }
    }
    notifications = now;
  }

  /** Subscribes to every event channel of every live engine, printing each event. */
  private void listenToAll() {
    for (FlutterEngine engine : FlutterEngine.getLiveEngines()) {
      DartExecutor dart = engine.getDartExecutor();
      Set<String> done = listening.computeIfAbsent(dart, d -> new HashSet<>());
      String owner = engine.getContext().getClass().getSimpleName();
      // Iterates a copy, so a channel added while subscribing does not break the loop; the next
      // pass picks it up.
      for (String channel : new ArrayList<>(dart.getEventChannels())) {
        // add returns false for a channel already subscribed.
        if (done.add(channel)) {
          dart.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
              say("event " + owner + " " + channel + ": " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
              say("event " + owner + " " + channel + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
              say("event " + owner + " " + channel + ": end");
            }
          });
        }
      }
    }
  }

  /** The newest live engine made by the named component (MainActivity, SyncService, ...). */
  private static FlutterEngine engineOf(String component) {
    // The last match in getLiveEngines' order wins.
    FlutterEngine found = null;
    for (FlutterEngine engine : FlutterEngine.getLiveEngines()) {
      if (engine.getContext().getClass().getSimpleName().equals(component)) {
        found = engine;
      }
    }
    if (found == null) {
      // Names are simple class names; an unknown name or a destroyed engine ends up here.
      throw new IllegalArgumentException("no live engine of " + component);
    }
    return found;
  }

  /**
   * A one-line tree, e.g. LinearLayout[TextView "Hi", Button "OK"]; Button prints its text because
   * it is a TextView.
   */
  private static String describe(android.view.View view) {
    String text = view.getClass().getSimpleName();
    if (view instanceof android.widget.TextView) {
      text += " \"" + ((android.widget.TextView) view).getText() + "\"";
    }
    if (view instanceof ViewGroup) {
      List<String> children = new ArrayList<>();
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        children.add(describe(((ViewGroup) view).getChildAt(i)));
      }
      text += children;
    }
    return text;
  }

  /** Dart's values as plain Java: maps, lists, strings, numbers, booleans, null. */
  private static Object parse(String json) throws Exception {
    // Only the first JSON value is read; anything after it is ignored.
    return plain(new JSONTokener(json).nextValue());
  }

  private static Object plain(Object value) throws Exception {
    if (value instanceof JSONObject object) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    } else if (value instanceof JSONArray array) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(plain(array.get(i)));
      }
      return list;
    }
    // JSON null becomes Java null; numbers stay as org.json read them (Integer, Long or Double).
    return value == JSONObject.NULL ? null : value;
  }

  private static void say(String text) {
    // Flushing after each line lets a pipe see output as it happens.
    System.out.println(text);
    System.out.flush();
  }
}
