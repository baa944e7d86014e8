package com.veldaro.plugins.alarm.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.veldaro.plugins.alarm.utils.LogUtil;

/**
 * 闹铃音量与音频焦点：调节闹钟音量流，结束时恢复原音量
 */
public class VolumeService {
    public final AudioManager audioManager;
    /** The alarm stream's volume before the first change; null while nothing was changed. */
    public Integer previousVolume;
    public AudioFocusRequest focusRequest;
    /**
     * The same listener instance must reach abandonAudioFocus on releases before O, where focus is
     * abandoned by listener.
     */
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {};

    public VolumeService(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param volume share of the alarm stream's maximum, 0 to 1
     */
    public void setVolume(double volume, boolean showSystemUI) {
        // Saved only on the first change, so repeated calls still restore the level the user had.
        if (previousVolume == null) {
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // 0.5 of a maximum of 7 rounds 3.5 up to 4.
        int newVolume = (int) Math.round(volume * maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, showSystemUI ? AudioManager.FLAG_SHOW_UI : 0);
        LogUtil.d("VolumeService::setVolume => " + previousVolume + " -> " + newVolume + " of " + maxVolume);
    }

    /**
     * Does nothing unless setVolume ran since the last restore; clearing the saved value makes a
     * second call a no-op.
     */
    public void restorePreviousVolume(boolean showSystemUI) {
        if (previousVolume == null) {
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, showSystemUI ? AudioManager.FLAG_SHOW_UI : 0);
        previousVolume = null;
    }

    public void requestAudioFocus() {
        // On O and later the request object is kept, because abandoning focus needs that same
        // object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Null when focus was never requested or has already been abandoned.
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
