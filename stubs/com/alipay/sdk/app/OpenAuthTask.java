// Stand-in for the Alipay SDK, a sign-in service that is not rebuilt here: Alipay is never
// installed, so every auth answers 4001; only a test's own call makes it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class OpenAuthTask {
  public static final int NOT_INSTALLED = 4001;
  private static int testRespCode = NOT_INSTALLED;
  private static Bundle testExtras = new Bundle();

  public enum BizType {
    AccountAuth
  }

  public interface Callback {
    void onResult(int respCode, String resultMessage, Bundle extras);
  }

  public OpenAuthTask(Activity activity) {
  }

  /** Answers on the main looper, as the SDK does once its page returns. */
  public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean showLoading) {
    int respCode = testRespCode;
    Bundle extras = testExtras;
    new Handler(Looper.getMainLooper()).post(() ->
        callback.onResult(respCode, respCode == NOT_INSTALLED ? "支付宝未安装" : "", extras));
  }

  /** Tests only: the answer that the next auths give. */
  public static void setTestAnswer(int respCode, Bundle extras) {
    testRespCode = respCode;
    testExtras = extras;
  }
}
