/*
 * Placeholder activity that finishes itself as soon as it is created, so it shows nothing.
 */
package com.veldaro.plugins.ads.core;

import android.app.Activity;
import android.os.Bundle;

/** 快手返回占位 Activity，创建后立即结束 */
public class KsReturnBackActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
