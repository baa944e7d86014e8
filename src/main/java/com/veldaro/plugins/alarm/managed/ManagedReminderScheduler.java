/*
 * Stores reminder groups per owner in device-protected preferences and keeps at most one exact
 * wake-up alarm per owner, set for the soonest upcoming entry. A group is JSON with an owner, an
 * enabled flag, an optional oneShot flag and an entries array whose items carry an id, weekdays,
 * hour and minute. sync saves or clears a group and calls scheduleNext, which runs findNext over
 * nextOccurrence and hands the winner to scheduleAt, whose alarm broadcasts to
 * ManagedReminderReceiver. restoreAll re-arms every stored group.
 */
package com.veldaro.plugins.alarm.managed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.veldaro.plugins.alarm.utils.AlarmUtil;
import com.veldaro.plugins.alarm.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ManagedReminderScheduler {

  /**
   * Each group is stored as raw JSON under the key group: followed by its owner.
   */
  private static final String PREFS_NAME = "jp_alarm_managed_reminders";
  /**
   * Shared by buildPendingIntent and cancelPending so both build matching intents.
   */
  private static final String ACTION_MANAGED_REMINDER = "com.veldaro.plugins.alarm.MANAGED_REMINDER";
  public static final String EXTRA_OWNER = "owner";
  public static final String EXTRA_ENTRY_ID = "entryId";

  /**
   * A blank owner or bad JSON returns false, and a disabled group or a missing or empty entries
   * array is handled as removal through cancel. Otherwise the JSON is stored before scheduling, so
   * it stays saved even when scheduleNext returns false.
   */
  public static boolean sync(Context context, String groupJson) {
    try {
      JSONObject group = new JSONObject(groupJson);
      String owner = group.optString(EXTRA_OWNER, "").trim();
      if (owner.isEmpty()) return false;
      if (!group.optBoolean("enabled", false) || group.optJSONArray("entries") == null || group.optJSONArray("entries").length() == 0) {
        return cancel(context, owner);
      }
      preferences(context).edit().putString("group:" + owner, groupJson).apply();
      return scheduleNext(context, group);
    } catch (Exception e) {
      LogUtil.e("ManagedReminderScheduler::sync => " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Returns true in every case, even for an owner that was never scheduled.
   */
  public static boolean cancel(Context context, String owner) {
    cancelPending(context, owner);
    preferences(context).edit().remove("group:" + owner).apply();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(notificationId(owner));
    return true;
  }

  /**
   * Arms a one-shot, single-entry group under a fixed owner directly with scheduleAt, so weekdays
   * and time of day play no part; any failure cancels that owner again.
   */
  public static boolean scheduleTest(
    Context context,
    int delaySeconds,
    String title,
    List<?> soundPaths,
    double volume,
    boolean useAlarmChannel,
    boolean vibrate,
    String presentation
  ) {
    try {
      JSONObject entry = new JSONObject();
      entry.put("id", "00:00");
      entry.put("title", title);
      entry.put("body", "00:00");
      entry.put("soundPaths", new JSONArray(soundPaths));
      entry.put("volume", Math.max(0.0, Math.min(1.0, volume)));
      entry.put("useAlarmChannel", useAlarmChannel);
      entry.put("vibrate", vibrate);
      entry.put("presentation", presentation);

      JSONObject group = new JSONObject();
      group.put(EXTRA_OWNER, "debug_hourly_chime");
      group.put("enabled", true);
      group.put("oneShot", true);
      group.put("entries", new JSONArray().put(entry));

      SharedPreferences preferences = preferences(context);
      // commit, unlike apply, reports a failed write, and in that case nothing is scheduled.
      if (!preferences.edit().putString("group:debug_hourly_chime", group.toString()).commit()) return false;
      // At least one second ahead: delaySeconds 0 gives now + 1000 ms.
      long trigger = System.currentTimeMillis() + Math.max(1, delaySeconds) * 1000L;
      boolean scheduled = scheduleAt(context, "debug_hourly_chime", entry.optString("id"), trigger);
      if (!scheduled) cancel(context, "debug_hourly_chime");
      return scheduled;
    } catch (Exception e) {
      LogUtil.e("ManagedReminderScheduler::scheduleTest => " + e.getMessage(), e);
      cancel(context, "debug_hourly_chime");
      return false;
    }
  }

  public static void restoreAll(Context context) {
    try {
      SharedPreferences preferences = preferences(context);
      for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
        if (!item.getKey().startsWith("group:") || !(item.getValue() instanceof String)) continue;
        JSONObject group = new JSONObject((String) item.getValue());
        scheduleNext(context, group);
      }
    } catch (Exception e) {
      LogUtil.e("ManagedReminderScheduler::restoreAll => " + e.getMessage(), e);
    }
  }

  /**
   * Null both when nothing is stored for the owner and when the stored text does not parse.
   */
  public static JSONObject loadGroup(Context context, String owner) {
    try {
      String raw = preferences(context).getString("group:" + owner, null);
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception e) {
      LogUtil.e("ManagedReminderScheduler::loadGroup => " + e.getMessage(), e);
      return null;
    }
  }

  /**
   * The first match wins among duplicate ids, and entryId must not be null.
   */
  public static JSONObject findEntry(JSONObject group, String entryId) {
    JSONArray entries = group.optJSONArray("entries");
    if (entries == null) return null;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      if (entry != null && entryId.equals(entry.optString("id"))) return entry;
    }
    return null;
  }

  public static boolean scheduleNext(Context context, JSONObject group) {
    return scheduleNext(context, group, System.currentTimeMillis());
  }

  /**
   * referenceMillis lets the service count from the fired alarm's scheduled time instead of now.
   * Returns false for a blank owner, a disabled group, or no entry with a valid upcoming time.
   */
  public static boolean scheduleNext(Context context, JSONObject group, long referenceMillis) {
    String owner = group.optString(EXTRA_OWNER, "").trim();
    if (owner.isEmpty() || !group.optBoolean("enabled", false)) return false;
    ScheduledEntry next = findNext(group, referenceMillis);
    if (next == null) {
      LogUtil.w("ManagedReminderScheduler::scheduleNext => no candidate for " + owner);
      return false;
    }
    return scheduleAt(context, owner, next.entry.optString("id"), next.triggerMillis);
  }

  public static boolean scheduleAt(Context context, String owner, String entryId, long triggerMillis) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return false;
    // Returns before cancelling anything, so a denied permission leaves the owner's existing alarm
    // in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
      LogUtil.e("ManagedReminderScheduler::scheduleNext => exact alarm permission missing, owner=" + owner);
      return false;
    }
    // cancelPending also cancels the PendingIntent itself, so it must run before
    // buildPendingIntent creates the new one with fresh extras.
    cancelPending(context, owner);
    PendingIntent pendingIntent = buildPendingIntent(context, owner, entryId, triggerMillis);
    try {
      // A wall-clock trigger that wakes the device and also fires during Doze idle.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pendingIntent);
      LogUtil.i("ManagedReminderScheduler::scheduleNext => owner=" + owner + ", entry=" + entryId + ", trigger=" + triggerMillis);
      return true;
    } catch (SecurityException e) {
      LogUtil.e("ManagedReminderScheduler::scheduleNext => exact alarm denied, owner=" + owner
        + ", canSchedule=" + AlarmUtil.canScheduleExactAlarms(context), e);
      return false;
    }
  }

  /**
   * Keeps the earliest trigger over all entries, each measured from the same reference; on equal
   * triggers the earlier array entry stays, since the comparison is strict.
   */
  public static ScheduledEntry findNext(JSONObject group, long referenceMillis) {
    JSONArray entries = group.optJSONArray("entries");
    if (entries == null) return null;
    Calendar reference = Calendar.getInstance();
    reference.setTimeInMillis(referenceMillis);
    ScheduledEntry next = null;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      if (entry == null) continue;
      Long trigger = nextOccurrence(entry, reference);
      if (trigger == null) continue;
      if (next == null || trigger < next.triggerMillis) next = new ScheduledEntry(entry, trigger);
    }
    return next;
  }

  /**
   * Null when weekdays are missing or empty, or when hour or minute is missing or outside 0..23
   * and 0..59. Times use the device's default time zone.
   */
  public static Long nextOccurrence(JSONObject entry, Calendar reference) {
    JSONArray weekdays = entry.optJSONArray("weekdays");
    if (weekdays == null || weekdays.length() == 0) return null;
    int hour = entry.optInt("hour", -1);
    int minute = entry.optInt("minute", -1);
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
    // Offsets 0..7 cover eight days, so a weekday whose time has already passed today is reached
    // again a week later. For a reference of Monday 10:00 with weekdays [1] at 09:00, offset 0
    // fails and offset 7 returns next Monday 09:00.
    for (int offset = 0; offset <= 7; offset++) {
      Calendar candidate = (Calendar) reference.clone();
      candidate.add(Calendar.DAY_OF_YEAR, offset);
      int weekday = candidate.get(Calendar.DAY_OF_WEEK);
      // Stored weekdays run from Monday = 1 to Sunday = 7.
      int isoWeekday = weekday == Calendar.SUNDAY ? 7 : weekday - 1;
      if (!contains(weekdays, isoWeekday)) continue;
      candidate.set(Calendar.HOUR_OF_DAY, hour);
      candidate.set(Calendar.MINUTE, minute);
      candidate.set(Calendar.SECOND, 0);
      candidate.set(Calendar.MILLISECOND, 0);
      // The candidate must be strictly later, so rescheduling from a fired alarm's own trigger
      // time moves on to the following occurrence instead of the same instant.
      if (candidate.getTimeInMillis() > reference.getTimeInMillis()) {
        return candidate.getTimeInMillis();
      }
    }
    return null;
  }

  /**
   * optInt turns unreadable items into -1, which never matches a weekday.
   */
  public static boolean contains(JSONArray array, int value) {
    for (int i = 0; i < array.length(); i++) {
      if (array.optInt(i, -1) == value) return true;
    }
    return false;
  }

  /**
   * The data URI holds the owner, so intents for different owners never match even if their
   * request codes collide. Extras are ignored in matching, which lets cancelPending find this
   * PendingIntent without them.
   */
  public static PendingIntent buildPendingIntent(Context context, String owner, String entryId, long triggerMillis) {
    Intent intent = new Intent(context, ManagedReminderReceiver.class)
      .setAction(ACTION_MANAGED_REMINDER)
      .setData(new Uri.Builder().scheme("jp-alarm").authority("managed").appendPath(Uri.encode(owner)).build())
      .putExtra(EXTRA_OWNER, owner)
      .putExtra(EXTRA_ENTRY_ID, entryId)
      .putExtra("scheduledTriggerMillis", triggerMillis);
    return PendingIntent.getBroadcast(context, stableRequestCode(owner), intent, pendingIntentFlags());
  }

  /**
   * If no matching PendingIntent exists, getBroadcast creates one, and it is cancelled at once.
   */
  public static void cancelPending(Context context, String owner) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    Intent intent = new Intent(context, ManagedReminderReceiver.class)
      .setAction(ACTION_MANAGED_REMINDER)
      .setData(new Uri.Builder().scheme("jp-alarm").authority("managed").appendPath(Uri.encode(owner)).build());
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, stableRequestCode(owner), intent, pendingIntentFlags());
    alarmManager.cancel(pendingIntent);
    pendingIntent.cancel();
  }

  /**
   * Device-protected storage can be read before the user first unlocks after a reboot.
   */
  public static SharedPreferences preferences(Context context) {
    return context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The result depends only on the owner's UTF-8 bytes, with seed 17 and factor 31; overflow wraps
   * and the mask clears the sign bit. Example: "a" is byte 97, so 31 * 17 + 97 = 624.
   */
  public static int stableRequestCode(String owner) {
    int hash = 17;
    for (byte value : owner.getBytes(StandardCharsets.UTF_8)) {
      hash = 31 * hash + value;
    }
    return hash & Integer.MAX_VALUE;
  }

  /**
   * Ids fall in 20000..29999: "a" gives 20624, and a null owner hashes as the empty string, giving
   * 20017.
   */
  public static int notificationId(String owner) {
    return 20000 + (stableRequestCode(owner == null ? "" : owner) % 10000);
  }

  /**
   * Android 12 and later require a mutability flag on every PendingIntent.
   */
  public static int pendingIntentFlags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }

  /**
   * Only deletes the stored group; a later alarm for this owner finds no group, and the service
   * stops.
   */
  public static void completeOneShot(Context context, String owner) {
    preferences(context).edit().remove("group:" + owner).apply();
  }

  public static final class ScheduledEntry {
    public final JSONObject entry;
    public final long triggerMillis;

    public ScheduledEntry(JSONObject entry, long triggerMillis) {
      this.entry = entry;
      this.triggerMillis = triggerMillis;
    }
  }
}
