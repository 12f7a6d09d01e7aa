/*
 * Rebuilds a color with a new alpha, keeping its red, green and blue channels.
 */
package com.torvilor.android.utils;

import android.graphics.Color;

public class Colors {

    public static int argb(int opacity, int color) {
        return Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color));
    }

}
