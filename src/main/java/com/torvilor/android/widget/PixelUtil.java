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
     * The result is truncated, as in the views' own getPixelsForDp: 15 dp at density 1.5 is 22.5,
     * which becomes 22.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
