/*
 * Holds the app-wide REGULAR, BOLD, ITALIC and MEDIUM typefaces, which stay null until initFonts
 * runs. Alert reads REGULAR directly. Each family lookup has a fallback, and MEDIUM uses its own
 * family only on Lollipop and later.
 */
package com.torvilor.android.utils;

import android.graphics.Typeface;
import android.os.Build;

/**
 * Single global App typefaces
 */
public abstract class AppTypeface {

    /**
     * Null until initFonts is called; Alert passes REGULAR to setTypeface without checking.
     */
    public static Typeface REGULAR;
    public static Typeface BOLD;
    public static Typeface ITALIC;
    public static Typeface MEDIUM;

    public static void initFonts() {
        REGULAR = Typeface.SANS_SERIF;
        try {
            BOLD = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        } catch (final Exception e) {
            BOLD = Typeface.DEFAULT_BOLD;
        }

        try {
            ITALIC = Typeface.create("sans-serif-light", Typeface.ITALIC);
        } catch (final Exception e) {
            ITALIC = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
        }

        // Below API 21, MEDIUM is plain sans-serif instead of the named medium family.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            } catch (final Exception e) {
                MEDIUM = Typeface.SANS_SERIF;
            }
        } else {
            MEDIUM = Typeface.SANS_SERIF;
        }
    }

}
