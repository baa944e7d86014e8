/*
 * Handles one fired reminder: it enters the foreground at once with a placeholder notification and
 * loads the owner's group and entry. It then replaces the notification, reschedules or retires the
 * group, optionally vibrates, and plays the entry's sounds one after another. The player, audio
 * focus, vibrator and wake lock live in fields and are freed together by releaseResources, which
 * finishService and onDestroy both call. Running past the last sound, whether it completed or
 * failed, stops the service.
 */
package com.veldaro.plugins.alarm.managed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground service that plays a managed reminder's sounds and shows its notification. */
public class ManagedReminderService extends Service {

  /**
   * Passed to stopForeground; only the notification presentation sets it false, so that
   * notification outlives the service.
   */
  public boolean removeNotificationOnStop = true;
  public MediaPlayer mediaPlayer;
  public AudioManager audioManager;
  public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
  public AudioFocusRequest audioFocusRequest;
  public Vibrator vibrator;
  public PowerManager.WakeLock wakeLock;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String owner = intent == null ? null : intent.getStringExtra(ManagedReminderScheduler.EXTRA_OWNER);
    String entryId = intent == null ? null : intent.getStringExtra(ManagedReminderScheduler.EXTRA_ENTRY_ID);
    long scheduledTriggerMillis = intent == null ? 0L : intent.getLongExtra("scheduledTriggerMillis", 0L);
    int notificationId = ManagedReminderScheduler.notificationId(owner);
    String pendingChannelId = "jp_alarm_managed_service";
    ensureNotificationChannel(pendingChannelId, false, false);
    // This must come before any lookup, since the service may have been started with
    // startForegroundService. The real notification later reuses the same id and replaces this
    // placeholder; a null owner gives id 20017.
    startForeground(notificationId, buildStartingNotification(pendingChannelId));
    JSONObject group = owner == null ? null : ManagedReminderScheduler.loadGroup(this, owner);
    JSONObject entry = group == null || entryId == null ? null : ManagedReminderScheduler.findEntry(group, entryId);
    // Any missing piece ends the run, and because removeNotificationOnStop is still true, the
    // placeholder is removed too.
    if (group == null || entry == null || !group.optBoolean("enabled", false)) {
      finishService();
      return START_NOT_STICKY;
    }

    acquireWakeLock();
    boolean useAlarmChannel = entry.optBoolean("useAlarmChannel", true);
    String presentation = entry.optString("presentation", "notification");
    // Only the notification presentation gets the high-importance alarm or media channel. Other
    // values, such as toast, show a low-importance service notification that is removed when
    // playback ends.
    String channelId = "notification".equals(presentation)
      ? (useAlarmChannel ? "jp_alarm_managed_alarm_v2" : "jp_alarm_managed_media_v2")
      : "jp_alarm_managed_service";
    removeNotificationOnStop = !"notification".equals(presentation);
    ensureNotificationChannel(channelId, useAlarmChannel, "notification".equals(presentation));
    startForeground(notificationId, buildNotification(channelId, entry, useAlarmChannel, "notification".equals(presentation), notificationId));
    if ("toast".equals(presentation)) {
      new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(this, entry.optString("title", "整点报时"), Toast.LENGTH_LONG).show()
      );
    }
    // Counting from the scheduled trigger rather than from now makes a late delivery still advance
    // exactly one occurrence; now is used when the extra is missing.
    if (group.optBoolean("oneShot", false)) {
      ManagedReminderScheduler.completeOneShot(this, owner);
    } else {
      long referenceMillis = scheduledTriggerMillis > 0L ? scheduledTriggerMillis : System.currentTimeMillis();
      ManagedReminderScheduler.scheduleNext(this, group, referenceMillis);
    }
    if (entry.optBoolean("vibrate", false)) vibrate();

    JSONArray soundPaths = entry.optJSONArray("soundPaths");
    if (soundPaths == null || soundPaths.length() == 0) {
      // Waits 500 ms so the 450 ms vibration is not cut short, since finishService cancels the
      // vibrator.
      if (entry.optBoolean("vibrate", false)) {
        new Handler(Looper.getMainLooper()).postDelayed(this::finishService, 500L);
      } else {
        finishService();
      }
      return START_NOT_STICKY;
    }
    // Volume defaults to 1.0 when the entry has none.
    playSequential(soundPaths, 0, entry.optDouble("volume", 1.0), useAlarmChannel);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Each step plays paths[index] from the app's flutter_assets. On completion, error or exception
   * it recurses to index + 1, so a missing file is skipped, and past the end it finishes the
   * service. Example with two paths, the first missing: index 0 throws, index 1 plays, and its
   * completion calls index 2, which finishes.
   */
  public final void playSequential(JSONArray paths, int index, double volume, boolean useAlarmChannel) {
    if (index >= paths.length()) {
      finishService();
      return;
    }
    try {
      releasePlayer();
      String asset = "flutter_assets/" + paths.optString(index, "");
      AssetFileDescriptor descriptor = getAssets().openFd(asset);
      mediaPlayer = new MediaPlayer();
      AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(useAlarmChannel ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
        .setContentType(useAlarmChannel ? AudioAttributes.CONTENT_TYPE_SONIFICATION : AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
      // requestAudioFocus sets audioManager, so focus is requested only for the first track of a
      // run.
      if (audioManager == null) requestAudioFocus(attributes, useAlarmChannel);
      mediaPlayer.setAudioAttributes(attributes);
      mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      // setDataSource keeps its own copy of the file descriptor, so closing the asset descriptor
      // here does not stop playback.
      descriptor.close();
      // Clamped to 0..1, so a stored 1.5 plays at full gain.
      float gain = (float) Math.max(0.0, Math.min(1.0, volume));
      mediaPlayer.setVolume(gain, gain);
      mediaPlayer.setOnCompletionListener(player -> playSequential(paths, index + 1, volume, useAlarmChannel));
      mediaPlayer.setOnErrorListener((player, what, extra) -> {
        playSequential(paths, index + 1, volume, useAlarmChannel);
        return true;
      });
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (Exception e) {
      playSequential(paths, index + 1, volume, useAlarmChannel);
    }
  }

  /**
   * The tap intent is the app's launch intent, or an empty one, carrying the entry's settings plus
   * each extraParameters value as a string. The entry's title and body appear only for the
   * notification presentation. The notification is silent because sound comes from MediaPlayer.
   */
  public final Notification buildNotification(String channelId, JSONObject entry, boolean useAlarmChannel, boolean useAppNotification, int notificationId) {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) launch = new Intent();
    launch.putExtra("managedOwner", "hourly_chime");
    launch.putExtra("title", entry.optString("title", ""));
    launch.putExtra("soundPaths", entry.optJSONArray("soundPaths") == null ? "[]" : entry.optJSONArray("soundPaths").toString());
    launch.putExtra("volume", entry.optDouble("volume", 1.0));
    launch.putExtra("useAlarmChannel", entry.optBoolean("useAlarmChannel", true));
    launch.putExtra("vibrate", entry.optBoolean("vibrate", false));
    launch.putExtra("presentation", entry.optString("presentation", "notification"));
    JSONObject extras = entry.optJSONObject("extraParameters");
    if (extras != null) {
      JSONArray names = extras.names();
      if (names != null) for (int index = 0; index < names.length(); index++) {
        String key = names.optString(index);
        launch.putExtra(key, extras.optString(key, ""));
      }
    }
    // The request code is the notification id, so each owner's notification keeps its own extras;
    // FLAG_UPDATE_CURRENT replaces them only for the same owner.
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      notificationId,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // An app icon of 0 means none is declared, so a platform alarm icon is used.
    int resourceId = getApplicationInfo().icon;
    if (resourceId == 0) resourceId = android.R.drawable.ic_lock_idle_alarm;
    return new NotificationCompat.Builder(this, channelId)
      .setSmallIcon(resourceId)
      .setContentTitle(useAppNotification ? entry.optString("title", "提醒") : "整点报时播放中")
      .setContentText(useAppNotification ? entry.optString("body", "") : "")
      .setPriority(useAppNotification ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
      .setCategory(useAlarmChannel ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .build();
  }

  public final Notification buildStartingNotification(String channelId) {
    int resourceId = getApplicationInfo().icon;
    if (resourceId == 0) resourceId = android.R.drawable.ic_lock_idle_alarm;
    return new NotificationCompat.Builder(this, channelId)
      .setSmallIcon(resourceId)
      .setContentTitle("提醒准备中")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSilent(true)
      .build();
  }

  /**
   * Channels have no sound or vibration because the service plays audio and vibrates itself; below
   * Android 8 there are no channels.
   */
  public final void ensureNotificationChannel(String channelId, boolean useAlarmChannel, boolean useAppNotification) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      channelId,
      useAppNotification
        ? (useAlarmChannel ? "整点报时（闹钟通道）" : "整点报时（媒体通道）")
        : "整点报时播放服务",
      useAppNotification ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW
    );
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  /**
   * Alarm use takes transient focus outright, while media use lets others duck. The listener and
   * request are kept so releaseResources can abandon the same one, and focus changes are ignored.
   */
  public final void requestAudioFocus(AudioAttributes attributes, boolean useAlarmChannel) {
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audioManager == null) return;
    int focus = useAlarmChannel ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    audioFocusChangeListener = focusChange -> {};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest = new AudioFocusRequest.Builder(focus)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(audioFocusChangeListener)
        .build();
      audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      audioManager.requestAudioFocus(audioFocusChangeListener,
        useAlarmChannel ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC, focus);
    }
  }

  /**
   * One 450 ms pulse; the vibrator is kept in a field so releaseResources can cancel it.
   */
  public final void vibrate() {
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(450L, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(450L);
    }
  }

  /**
   * Keeps the CPU awake during playback; the 5-minute timeout releases the lock even if the
   * service never finishes.
   */
  public final void acquireWakeLock() {
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager == null) return;
    // A start while an earlier one still plays releases that one's lock before replacing it.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jp_alarm:ManagedReminder");
    wakeLock.acquire(5 * 60 * 1000L);
  }

  /**
   * onDestroy runs releaseResources again afterwards, which does nothing because every field was
   * already nulled.
   */
  public final void finishService() {
    releaseResources();
    stopForeground(removeNotificationOnStop);
    stopSelf();
  }

  public final void releasePlayer() {
    if (mediaPlayer == null) return;
    // stop throws in some player states, such as a player that was never prepared; ignoring that
    // lets release still run.
    try { mediaPlayer.stop(); } catch (Exception ignored) {}
    mediaPlayer.release();
    mediaPlayer = null;
  }

  public final void releaseResources() {
    releasePlayer();
    if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    if (audioManager != null) {
      // Abandons focus with the same object used to request it: the AudioFocusRequest on Android 8
      // and later, the listener before that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
      } else if (audioFocusChangeListener != null) {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
      }
    }
    audioFocusRequest = null;
    audioFocusChangeListener = null;
    audioManager = null;
  }

  @Override
  public void onDestroy() {
    releaseResources();
    super.onDestroy();
  }
}
