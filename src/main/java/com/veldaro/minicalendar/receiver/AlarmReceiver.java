/*
 * Broadcast receiver that opens FloatingRingActivity, handing on the received intent, only for the
 * ACTION_RING_PAGE action.
 */
package com.veldaro.minicalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldaro.minicalendar.FloatingRingActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing. Every other action is
        // ignored.
        if ("ACTION_RING_PAGE".equals(action)) {
            // 触发悬浮窗口显示
            FloatingRingActivity.startActivity(context, intent);
        }
    }
}
