package com.huawei.hms.baselegacyapi;

/**
 * Resource ids for colors; these share values with the push package ids and must match the
 * packaged resource table.
 */
public final class R$color {
    private R$color() {
    }

    public static int emui_color_gray_1 = 2131034167;

    public static int emui_color_gray_10 = 2131034168;

    public static int emui_color_gray_7 = 2131034169;
}
