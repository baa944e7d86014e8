// Stand-in for the Alipay SDK, a billing service that is not rebuilt here: every payment answers
// unpaid (resultStatus 6001); only a test's own call makes it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public static final String UNPAID = "6001";
  private static String testResultStatus = UNPAID;

  public PayTask(Activity activity) {
  }

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", testResultStatus);
    result.put("memo", UNPAID.equals(testResultStatus) ? "用户中途取消" : "");
    result.put("result", "");
    return result;
  }

  /** Tests only: the resultStatus that the next payments answer. */
  public static void setTestResultStatus(String resultStatus) {
    testResultStatus = resultStatus;
  }
}
