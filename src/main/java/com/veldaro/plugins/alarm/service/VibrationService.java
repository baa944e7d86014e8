/*
 * Wraps the system Vibrator to play a pattern, using VibrationEffect from API 26 and the older
 * pattern call below that; repeat is an index into the pattern where looping restarts, and -1
 * plays the pattern once.
 */
package com.veldaro.plugins.alarm.service;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationService {
    public final Vibrator vibrator;

    public VibrationService(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void startVibrating(long[] pattern, int repeat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    public void stopVibrating() {
        vibrator.cancel();
    }
}
