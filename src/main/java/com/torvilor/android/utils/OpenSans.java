/*
 * Holds five shared Open Sans typefaces in static fields, loaded from the app's font assets. Every
 * field stays null until initFonts runs, so it must be called with a valid AssetManager before any
 * typeface is read.
 */
package com.torvilor.android.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public abstract class OpenSans {

    public static Typeface REGULAR;
    public static Typeface BOLD;
    public static Typeface SEMIBOLD;
    public static Typeface ITALIC;
    public static Typeface BOLD_ITALIC;

    /**
     * Each call creates new Typeface objects and overwrites all five fields.
     */
    public static void initFonts(AssetManager assetManager) {
        REGULAR = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Regular.ttf");
        BOLD = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Bold.ttf");
        SEMIBOLD = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Semibold.ttf");
        ITALIC = Typeface.createFromAsset(assetManager, "fonts/OpenSans-Italic.ttf");
        BOLD_ITALIC = Typeface.createFromAsset(assetManager, "fonts/OpenSans-BoldItalic.ttf");
    }
}
