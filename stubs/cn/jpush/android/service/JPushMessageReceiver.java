// Stand-in for the JPush SDK, a push service that is not rebuilt here: only what the app calls.
// Delivering pushes is the push service's part; it hands a custom message to this receiver as a
// broadcast with the extras "title", "message" and "extra" (JSON text), which onReceive passes on.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    CustomMessage message = new CustomMessage();
    message.title = intent.getStringExtra("title");
    message.message = intent.getStringExtra("message");
    message.extra = intent.getStringExtra("extra");
    onMessage(context, message);
  }

  public void onRegister(Context context, String registrationId) {
  }

  public void onConnected(Context context, boolean connected) {
  }

  public void onCommandResult(Context context, CmdMessage message) {
  }

  public void onAliasOperatorResult(Context context, JPushMessage message) {
  }

  public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
  }

  public void onNotifyMessageArrived(Context context, NotificationMessage message) {
  }

  public void onNotifyMessageOpened(Context context, NotificationMessage message) {
  }

  public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
  }

  public void onMessage(Context context, CustomMessage message) {
  }
}
