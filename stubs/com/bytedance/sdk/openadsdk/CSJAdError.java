// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here: only what the
// app calls, filling loads with plain placeholder ads.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
  private final int code;
  private final String msg;

  public CSJAdError(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }
}
