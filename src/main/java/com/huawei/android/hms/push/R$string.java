package com.huawei.android.hms.push;

/**
 * Resource ids for strings; values must match the packaged resource table, and the gap before
 * push_cat_body skips ids belonging to other strings.
 */
public final class R$string {
    private R$string() {
    }

    public static int hms_apk_not_installed_hints = 2131689629;

    public static int hms_bindfaildlg_message = 2131689630;

    public static int hms_bindfaildlg_title = 2131689631;

    public static int hms_confirm = 2131689632;

    public static int hms_is_spoof = 2131689633;

    public static int hms_push_channel = 2131689634;

    public static int hms_spoof_hints = 2131689635;

    public static int push_cat_body = 2131689682;

    public static int push_cat_head = 2131689683;
}
