package com.huawei.android.hms.push;

/**
 * Resource ids for colors; each value must match the id assigned in the packaged resource table.
 */
public final class R$color {
    private R$color() {
    }

    public static int emui_color_gray_1 = 2131034167;

    public static int emui_color_gray_10 = 2131034168;

    public static int emui_color_gray_7 = 2131034169;
}
