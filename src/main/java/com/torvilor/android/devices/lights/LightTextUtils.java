/*
 * Turns the light's colour mode, pattern and flash enums into localised display strings from the
 * app's resources, and formats colour ints as hex text. Each enum method returns null for null
 * input.
 */
package com.torvilor.android.devices.lights;

import android.content.Context;

import com.torvilor.android.R;

public class LightTextUtils {
    /**
     * A null mode gives null before the switch runs, because a switch on a null enum would throw.
     */
    public static String getColorModeString(Context context, LightInfo.ColorMode colorMode) {
        if (colorMode == null) return null;
        switch (colorMode) {
            case white:
                return context.getString(R.string.common_word_color_white);
            case single:
                return context.getString(R.string.cwc_single_color);
            case multi:
                return context.getString(R.string.cwc_multi_color);
            default:
                return null;
        }
    }

    public static String getPatternString(Context context, LightInfo.Pattern pattern) {
        if (pattern == null) return null;
        switch (pattern) {
            case spot:
                return context.getString(R.string.lights_setting_label_spot);
            case flood:
                return context.getString(R.string.lights_setting_label_flood);
            default:
                return null;
        }
    }

    public static String getFlashString(Context context, LightInfo.Flash flash) {
        if (flash == null) return null;
        switch (flash) {
            case off:
                return context.getString(R.string.common_word_cap_off);
            case fast:
                return context.getString(R.string.cw_Fast);
            case slow:
                return context.getString(R.string.cw_Slow);
            default:
                return null;

        }
    }

    /**
     * Drops the alpha byte the same way getMultiJson does, so 0xFF00FF00 becomes "0x00FF00".
     */
    public static String formatColor(int color) {
        return String.format("0x%06X", (0xFFFFFF & color));
    }
}
