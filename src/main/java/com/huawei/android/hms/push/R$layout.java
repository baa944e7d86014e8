package com.huawei.android.hms.push;

/**
 * Resource ids for layouts; values must match the packaged resource table.
 */
public final class R$layout {
    private R$layout() {
    }

    public static int activity_endisable_service = 2131427356;

    public static int hwpush_trans_activity = 2131427365;
}
