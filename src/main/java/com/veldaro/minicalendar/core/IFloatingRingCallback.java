package com.veldaro.minicalendar.core;

import android.content.Context;
import android.content.Intent;

/**
 * Callback with two methods, each taking a Context and an Intent, for releasing or snoozing a
 * window.
 */
public interface IFloatingRingCallback {
  void onReleaseWindow(Context context, Intent intent);
  void onSnoozeWindow(Context context, Intent intent);
}
