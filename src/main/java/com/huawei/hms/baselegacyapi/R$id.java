package com.huawei.hms.baselegacyapi;

/**
 * Resource ids for views; the value must match the packaged resource table.
 */
public final class R$id {
    private R$id() {
    }

    public static int enable_service_text = 2131230823;
}
