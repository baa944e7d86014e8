package com.huawei.hms.base.log;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogRecordTest {

  @Test
  public void headerCarriesLevelTagAndCaller() {
    // Frames: getStackTrace, b(), the constructor, then this test.
    e record = new e(3, "push", 5, "HmsTag").a("token refreshed");
    String header = record.c();
    assertTrue(header, header.contains(" W/HmsTag/push "));
    // This relies on the frame order noted above. The record must be built directly in the test
    // method, or the header would name another file.
    assertTrue(header, header.contains(" LogRecordTest.java:"));
    assertTrue(record.toString(), record.toString().endsWith("] token refreshed"));
    // A second record with a null tag and a different level checks the other header shape.
    assertTrue(new e(3, "push", 9, null).c().contains(" 9/HMS/push "));
  }
}
