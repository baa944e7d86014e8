package com.veldaro.plugins.appmatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.veldaro.minicalendar.MainActivity;
import com.veldaro.minicalendar.MainApplication;
import com.veldaro.plugins.alarm.service.AlarmService;

import cn.jpush.android.api.NotificationMessage;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric, so the Flutter engine, the main looper, the package manager and
 * notifications are all simulated within the test.
 */
@RunWith(RobolectricTestRunner.class)
public class JPAppMatrixTest {
  private Application app;
  private DartExecutor dart;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Uses the engine of a fully set-up MainActivity, so the calls below reach the channels that
    // activity registers.
    dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
  }

  @After
  public void tearDown() {
    // This field is static and would otherwise carry over from one test to the next.
    MainApplication.mainFlutterEngineProxy = null;
    // The stub keeps its answer in static fields, so it is reset to "not installed" after each
    // test.
    OpenAuthTask.setTestAnswer(OpenAuthTask.NOT_INSTALLED, new Bundle());
  }

  /**
   * Polls up to 100 times 20 ms, about 2 s. A reply still pending after that returns its unset
   * value.
   */
  private Object auth(String method, Object arguments) throws InterruptedException {
    DartExecutor.Reply reply = dart.invokeMethod("jp_appmatrix_auth_channel", method, arguments);
    // Pay and auth answer later, on the main looper.
    for (int i = 0; i < 100 && !reply.done; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply.value;
  }

  @Test
  public void platformVersion() {
    assertEquals("Android 15", dart.invokeMethod("jp_appmatrix", "getPlatformVersion", null).value);
  }

  @Test
  public void alipayAuthNeedsSetupAndAnInstalledAlipayAndPayAnswersUnpaid() throws Exception {
    // Auth before setup fails at once. After setup, it reaches the stub, which answers "not
    // installed" by default.
    assertEquals("err:未配置支付宝参数，请先调用setup", auth("openAlipayAuth", null));
    assertEquals(true, auth("setup", Map.of("alipayAppId", "2021000000000001", "alipayScheme", "minicalendar")));
    assertEquals("err:未安装支付宝客户端", auth("openAlipayAuth", null));
    // The pay stub answers 6001 unless a test sets another status.
    assertEquals("6001", auth("openAlipayPay", Map.of("orderInfo", "app_id=2021000000000001&biz_content={}")));

    Bundle granted = new Bundle();
    granted.putString("auth_code", "code-123");
    OpenAuthTask.setTestAnswer(9000, granted);
    assertEquals("code-123", auth("openAlipayAuth", null));

    // The simulated package manager has no Alipay package until one is installed here.
    assertEquals(false, auth("isAlipayInstalled", null));
    PackageInfo alipay = new PackageInfo();
    alipay.packageName = "com.eg.android.AlipayGphone";
    shadowOf(app.getPackageManager()).installPackage(alipay);
    assertEquals(true, auth("isAlipayInstalled", null));
  }

  private static NotificationMessage push(int notificationId, JSONObject extras) {
    NotificationMessage message = new NotificationMessage();
    message.notificationId = notificationId;
    message.notificationTitle = "云闹钟";
    message.notificationExtras = extras.toString();
    return message;
  }

  @Test
  public void serverAlarmPushStartsTheAlarmOnce() throws Exception {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posts notification 77 so the test can check that the receiver removes it.
    notifications.notify(77, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    JSONObject extras = new JSONObject().put("alarmId", 41).put("occurrenceId", "occ-41")
        .put("triggerAt", "2026-12-13 08:00:00").put("type", "birthday");
    CloudAlarmJPushReceiver receiver = new CloudAlarmJPushReceiver();

    receiver.onNotifyMessageArrived(app, push(77, extras));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
    assertEquals(41, started.getIntExtra("id", 0));
    assertEquals("server", started.getStringExtra("source"));
    assertEquals("birthday", started.getStringExtra("alarmRingType"));
    assertEquals("2026/12/13", started.getStringExtra("alarmDate"));
    // The arrived push's own notification is removed once the alarm starts.
    assertNull(shadowOf(notifications).getNotification(77));

    // Opening the same occurrence must not start the alarm a second time.
    receiver.onNotifyMessageOpened(app, push(78, extras));
    assertNull(shadowOf(app).getNextStartedService());

    // A new occurrence marked with source "client" starts nothing either.
    receiver.onNotifyMessageArrived(app, push(79, new JSONObject(extras.toString())
        .put("occurrenceId", "occ-41b").put("source", "client")));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void pushForAnAlarmThatRangLocallyIsSkipped() throws Exception {
    Intent local = new Intent().putExtra("id", 42).putExtra("dateTime", "2026-12-13 09:00:00")
        .putExtra("assetAudioPath", "assets/audio/gentle.ogg");
    // Rings alarm 42 locally at 09:00 first, so the push for that alarm and time counts as already
    // handled.
    Robolectric.buildService(AlarmService.class, local).create().startCommand(0, 1);

    new CloudAlarmJPushReceiver().onNotifyMessageArrived(app, push(80, new JSONObject()
        .put("alarmId", 42).put("occurrenceId", "occ-42").put("triggerAt", "2026-12-13 09:00:00")));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
