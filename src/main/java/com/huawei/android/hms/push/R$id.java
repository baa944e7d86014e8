package com.huawei.android.hms.push;

/**
 * Resource ids for views; the value must match the id in the packaged resource table.
 */
public final class R$id {
    private R$id() {
    }

    public static int enable_service_text = 2131230823;
}
