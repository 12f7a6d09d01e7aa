package com.torvilor.android.asyncbitmaps;

/**
 * Small helpers of the image loading code.
 */
public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
