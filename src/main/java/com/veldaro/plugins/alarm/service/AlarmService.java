/*
 * Rings and stops alarms: each start intent either stops one alarm by id or starts one, which
 * shows a notification, sets volume, takes audio focus, plays audio, vibrates and broadcasts
 * ACTION_RING_PAGE within the app package. AudioService tracks players by alarm id, and the static
 * ringingAlarmIds list is shared across the process. Volume, focus and vibration are released
 * after the last player ends: in stopAlarm, in the completion listener for non-looping audio, or
 * in onDestroy.
 */
package com.veldaro.plugins.alarm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.veldaro.plugins.alarm.JPAlarm;
import com.veldaro.plugins.alarm.utils.LogUtil;
import com.veldaro.plugins.alarm.utils.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

public class AlarmService extends Service {

    public static List ringingAlarmIds = new ArrayList();
    public boolean showSystemUI = true;

    public AudioService audioService;
    public VibrationService vibrationService;
    public VolumeService volumeService;
    public PowerManager powerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("AlarmService::onCreate =>");
        audioService = new AudioService(this);
        vibrationService = new VibrationService(this);
        volumeService = new VolumeService(this);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onDestroy() {
        LogUtil.i("AlarmService::onDestroy =>");
        ringingAlarmIds.clear();
        audioService.cleanUp();
        vibrationService.stopVibrating();
        volumeService.restorePreviousVolume(showSystemUI);
        volumeService.abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to ring or stop, so the service ends itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationUtil.createNotificationChannel(this);
        String action = intent.getAction();
        int id = intent.getIntExtra("id", 0);
        LogUtil.i("AlarmService::onStartCommand => action['" + action + "']");

        if("ACTION_STOP_ALARM".equals(action)) {
            // Id 0 is the default for a missing extra, so a stop request without an id is ignored
            // and the service keeps running.
            if(id != 0) this.stopAlarm(id);
            return START_NOT_STICKY;
        }

        return this.startAlarm(intent);
    }

    public final int startAlarm(Intent intent) {
        int id = intent.getIntExtra("id", 0);
        LogUtil.i("AlarmService::startAlarm => id['" + id + "']");

        String assetAudioPath = intent.getStringExtra("assetAudioPath");

        // Without an audio path nothing is recorded, shown or played, and the start is dropped.
        if (assetAudioPath == null) {
            return START_NOT_STICKY;
        }
        recordLocalFiredIfNeeded(id, intent);

        boolean loopAudio = intent.getBooleanExtra("loopAudio", true);
        boolean vibrate = intent.getBooleanExtra("vibrate", true);
        double volume = intent.getDoubleExtra("volume", -1.0);
        double fadeDuration = intent.getDoubleExtra("fadeDuration", 0.0);

        String notificationTitle = intent.getStringExtra("notificationTitle");
        String notificationBody = intent.getStringExtra("notificationBody");
        boolean fullscreenIntent = intent.getBooleanExtra("notificationFullScreen", true);

        NotificationUtil.showNotification(
                this,
                "ACTION_RING_PAGE",
                id,
                notificationTitle,
                notificationBody,
                fullscreenIntent,
                intent
        );

        JPAlarm.notifyAlarmRing(id);

        // The default of -1.0, and any value above 1.0, fall outside this range, so the device
        // volume is then left as it is.
        if (volume >= 0.0 && volume <= 1.0) {
            volumeService.setVolume(volume, showSystemUI);
        }

        volumeService.requestAudioFocus();
        // A non-looping alarm releases vibration, volume and focus once playback ends and no
        // other alarm still plays.
        audioService.setOnAudioCompleteListener(() -> {
            if (!loopAudio && audioService.isMediaPlayerEmpty()) {
                vibrationService.stopVibrating();
                volumeService.restorePreviousVolume(showSystemUI);
                volumeService.abandonAudioFocus();
            }
        });
        audioService.playAudio(id, assetAudioPath, loopAudio, fadeDuration);
        ringingAlarmIds = audioService.getPlayingMediaPlayersIds();

        if (vibrate) {
            // Waveform timings alternate off and on, starting with off: 0 ms off, 500 ms on, 500
            // ms off. Repeat index 1 loops back to the second entry, so the device keeps buzzing
            // 500 ms on and 500 ms off until cancelled.
            long[] pattern = {0, 500, 500};
            vibrationService.startVibrating(pattern, 1);
        }

        PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:AlarmWakeLock");
        // The partial wake lock keeps the CPU running while the alarm starts and is released by
        // its own timeout of 300,000 ms.
        wakelock.acquire(5*60*1000L /*5 minutes*/);

        Intent ringPageIntent = new Intent("ACTION_RING_PAGE");
        // setPackage limits delivery to receivers in this app, and the start intent's extras
        // travel along so the ring page gets the same alarm data.
        ringPageIntent.setPackage(getApplicationContext().getPackageName());
        ringPageIntent.putExtras(intent);
        this.sendBroadcast(ringPageIntent);

        return START_NOT_STICKY;
    }

    /**
     * Records when a non-server alarm fired, under a key of the form 'local_fired_7|' followed by
     * the dateTime string for id 7, with the current epoch milliseconds as value. Non-positive
     * ids, a 'server' source and an empty dateTime are not recorded, and a repeat firing with the
     * same id and dateTime overwrites the earlier time.
     */
    public final void recordLocalFiredIfNeeded(int id, Intent intent) {
        if (id <= 0) return;

        String source = intent.getStringExtra("source");
        if ("server".equals(source)) return;

        String dateTime = intent.getStringExtra("dateTime");
        if (TextUtils.isEmpty(dateTime)) return;

        SharedPreferences prefs =
                getSharedPreferences("jp_cloud_alarm_native", MODE_PRIVATE);

        prefs.edit()
                .putLong("local_fired_" + id + "|" + dateTime,
                        System.currentTimeMillis())
                .apply();
    }

    public void stopAlarm(int id) {
        LogUtil.i("AlarmService::stopAlarm => id['" + id + "']");

        try {
            ringingAlarmIds = audioService.getPlayingMediaPlayersIds();
            audioService.stopAudio(id);
            // Volume, focus, vibration and the service are released only once no player remains.
            if(audioService.isMediaPlayerEmpty()) {
                volumeService.restorePreviousVolume(showSystemUI);
                volumeService.abandonAudioFocus();
                vibrationService.stopVibrating();
                stopSelf();
            }
            stopForeground(true);

        } catch (Exception e) {
            LogUtil.i("AlarmService::stopAlarm => Exception['" + e.getMessage() + "']");
        }
    }

}
