package com.huawei.android.hms.push;

/**
 * Resource ids of the library's packaged resources, one nested class per resource type.
 */
public final class R {
    private R() {
    }

    /**
     * Resource ids for colors; each value must match the id assigned in the packaged resource table.
     */
    public static final class color {
        private color() {
        }

        public static int emui_color_gray_1 = 2131034167;

        public static int emui_color_gray_10 = 2131034168;

        public static int emui_color_gray_7 = 2131034169;
    }

    /**
     * Resource ids for views; the value must match the id in the packaged resource table.
     */
    public static final class id {
        private id() {
        }

        public static int enable_service_text = 2131230823;
    }

    /**
     * Resource ids for layouts; values must match the packaged resource table.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_endisable_service = 2131427356;

        public static int hwpush_trans_activity = 2131427365;
    }

    /**
     * Resource ids for strings; values must match the packaged resource table, and the gap before
     * push_cat_body skips ids belonging to other strings.
     */
    public static final class string {
        private string() {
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

    /**
     * Resource ids for styles; the value must match the packaged resource table.
     */
    public static final class style {
        private style() {
        }

        public static int Base_Translucent = 2131755173;
    }
}
