package com.veldaro.plugins.alarm.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.veldaro.plugins.alarm.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 闹铃音频播放：每个闹钟 id 一个 MediaPlayer，音频来自 Flutter 资源 flutter_assets/<assetAudioPath>
 */
public class AudioService {

    /**
     * Called after a non-looping sound ends and its player is released; looping sounds never call
     * it.
     */
    public interface OnAudioCompleteListener {
        void onAudioComplete();
    }

    /** Volume steps per second while fading in. */
    private static final int FADE_STEPS_PER_SECOND = 10;

    public final Context context;
    /**
     * Only players that were prepared successfully are ever stored here.
     */
    public final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending fade step per id, so stopAudio can cancel it before releasing the player.
     */
    public final Map<Integer, Runnable> fadeRunnables = new HashMap<>();
    public OnAudioCompleteListener onAudioCompleteListener;

    public AudioService(Context context) {
        this.context = context;
    }

    public void setOnAudioCompleteListener(OnAudioCompleteListener listener) {
        onAudioCompleteListener = listener;
    }

    /**
     * A second alarm with the same id replaces the first one's player. A sound that cannot be
     * opened is logged and leaves no player behind.
     */
    public void playAudio(int id, String assetAudioPath, boolean loopAudio, double fadeDuration) {
        // The old player for this id is stopped and released before a new one is made.
        stopAudio(id);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The descriptor is closed when the block ends; MediaPlayer no longer needs it once
        // setDataSource has returned.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd("flutter_assets/" + assetAudioPath)) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.setLooping(loopAudio);
            mediaPlayer.prepare();
        } catch (Exception e) {
            LogUtil.e("AudioService::playAudio => id['" + id + "'] cannot open '" + assetAudioPath + "'", e);
            mediaPlayer.release();
            return;
        }
        // A looping player never completes, so only one-shot sounds stop themselves and notify.
        if (!loopAudio) {
            mediaPlayer.setOnCompletionListener(player -> {
                stopAudio(id);
                if (onAudioCompleteListener != null) {
                    onAudioCompleteListener.onAudioComplete();
                }
            });
        }
        mediaPlayers.put(id, mediaPlayer);
        // The fade sets the volume to zero before start, so the first frames are silent.
        if (fadeDuration > 0) {
            fadeIn(id, mediaPlayer, fadeDuration);
        }
        mediaPlayer.start();
        LogUtil.d("AudioService::playAudio => id['" + id + "'] playing '" + assetAudioPath + "'");
    }

    /** Raises the player's volume from silent to full in even steps over fadeDuration seconds. */
    public final void fadeIn(int id, MediaPlayer mediaPlayer, double fadeDuration) {
        // 3 seconds gives 30 steps of 100 ms each; 0.04 seconds rounds to 0 and is raised to one
        // step, reaching full volume after 100 ms.
        int steps = Math.max(1, (int) Math.round(fadeDuration * FADE_STEPS_PER_SECOND));
        long stepMillis = 1000L / FADE_STEPS_PER_SECOND;
        mediaPlayer.setVolume(0f, 0f);
        Runnable step = new Runnable() {
            int done = 0;

            @Override
            public void run() {
                done++;
                // The last step lands on exactly 1.
                float volume = Math.min(1f, (float) done / steps);
                mediaPlayer.setVolume(volume, volume);
                if (done < steps) {
                    handler.postDelayed(this, stepMillis);
                } else {
                    // Once the fade is done there is nothing left for stopAudio to cancel.
                    fadeRunnables.remove(id);
                }
            }
        };
        fadeRunnables.put(id, step);
        handler.postDelayed(step, stepMillis);
    }

    public List<Integer> getPlayingMediaPlayersIds() {
        // Returns a copy, so cleanUp can stop players while iterating over it.
        return new ArrayList<>(mediaPlayers.keySet());
    }

    public void stopAudio(int id) {
        Runnable fade = fadeRunnables.remove(id);
        if (fade != null) {
            handler.removeCallbacks(fade);
        }
        MediaPlayer mediaPlayer = mediaPlayers.remove(id);
        if (mediaPlayer == null) {
            return;
        }
        try {
            // stop throws in some player states; that is logged and release still runs.
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            LogUtil.w("AudioService::stopAudio => id['" + id + "'] " + e.getMessage());
        }
        mediaPlayer.release();
    }

    public boolean isMediaPlayerEmpty() {
        return mediaPlayers.isEmpty();
    }

    public void cleanUp() {
        for (Integer id : getPlayingMediaPlayersIds()) {
            stopAudio(id);
        }
    }
}
