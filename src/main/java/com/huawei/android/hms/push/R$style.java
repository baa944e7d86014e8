package com.huawei.android.hms.push;

/**
 * Resource ids for styles; the value must match the packaged resource table.
 */
public final class R$style {
    private R$style() {
    }

    public static int Base_Translucent = 2131755173;
}
