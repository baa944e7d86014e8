package com.huawei.hms.baselegacyapi;

/**
 * Resource ids for strings; values must match the packaged resource table, and 2131689634 is
 * skipped here.
 */
public final class R$string {
    private R$string() {
    }

    public static int hms_apk_not_installed_hints = 2131689629;

    public static int hms_bindfaildlg_message = 2131689630;

    public static int hms_bindfaildlg_title = 2131689631;

    public static int hms_confirm = 2131689632;

    public static int hms_is_spoof = 2131689633;

    public static int hms_spoof_hints = 2131689635;
}
