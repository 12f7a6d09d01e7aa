package com.torvilor.android.widget;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to screen pixels for the given context's display.
 */
public class PixelUtil {

    private PixelUtil() {
    }

    /**
     * Rounded to the nearest pixel, e.g. 10 dp on an xhdpi (2.0) screen gives 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
