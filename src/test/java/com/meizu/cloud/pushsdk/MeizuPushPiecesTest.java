package com.meizu.cloud.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meizu.cloud.pushsdk.executor.IoTaskExecutor;
import com.meizu.cloud.pushsdk.executor.ResponseTaskExecutor;
import com.meizu.cloud.pushsdk.prefs.PushPrefs;
import com.meizu.cloud.pushsdk.reflect.SystemPropertiesReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeizuPushPiecesTest {

  @Test
  public void pushIdIsStoredUnderTheStoredAppIdWhenNoneIsGiven() {
    Context context = RuntimeEnvironment.getApplication();
    PushPrefs.setAppId(context, "110001");
    // An empty app id makes the push id go under the app id stored by setAppId just above.
    PushPrefs.setPushId(context, "", "push-1");
    assertEquals("push-1", PushPrefs.getPushId(context, "110001"));
    PushPrefs.setPushId(context, "220002", "push-2");
    assertEquals("push-2", PushPrefs.getPushId(context, "220002"));
    // Storing a push id for another app id leaves the first app's entry untouched.
    assertEquals("push-1", PushPrefs.getPushId(context, "110001"));
    // Reading with an empty app id falls back to the stored app id as well.
    assertEquals("push-1", PushPrefs.getPushId(context, ""));
    // The expiry time follows the same empty-id fallback as the push id.
    PushPrefs.setPushIdExpireTime(context, "", 3600);
    assertEquals(3600, PushPrefs.getPushIdExpireTime(context, ""));
  }

  @Test
  public void ioTaskExecutorRunsTasksOffTheCallingThread() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    String[] thread = new String[1];
    IoTaskExecutor.getInstance().execute(() -> {
      thread[0] = Thread.currentThread().getName();
      done.countDown();
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
    // Worker threads carry an "IOTask#" name prefix. Renaming them breaks this check.
    assertTrue(thread[0].startsWith("IOTask#"));
  }

  @Test
  public void responseTaskExecutorRunsTasksOneAtATimeInOrder() throws Exception {
    List<Integer> order = Collections.synchronizedList(new ArrayList<>());
    // Twenty tasks make a reordering likely to show if tasks ran in parallel.
    CountDownLatch done = new CountDownLatch(20);
    for (int i = 0; i < 20; i++) {
      int index = i;
      ResponseTaskExecutor.getInstance().execute(() -> {
        order.add(index);
        done.countDown();
      });
    }
    assertTrue(done.await(5, TimeUnit.SECONDS));
    List<Integer> expected = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      expected.add(i);
    }
    // Any parallel run could shuffle the list, so an exact match shows the tasks ran one by one in
    // submission order.
    assertEquals(expected, order);
  }

  @Test
  public void systemPropertiesReaderReadsAProperty() {
    // The expected value is the SDK level the Robolectric runner is set to. An unknown property
    // must not come back with that same value.
    assertEquals("35", SystemPropertiesReader.getSystemProperty("ro.build.version.sdk"));
    assertNotEquals("35", SystemPropertiesReader.getSystemProperty("ro.no.such.property"));
  }
}
