package com.huawei.hms.baselegacyapi;

/**
 * Resource ids for layouts; the value must match the packaged resource table.
 */
public final class R$layout {
    private R$layout() {
    }

    public static int activity_endisable_service = 2131427356;
}
