package com.torvilor.android.utils;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The locales the app formats and shows text with.
 */
public class LocaleUtils {

    /**
     * Locale for dates, times and numbers.
     */
    public static Locale getDefaultFormatLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Locale.getDefault(Locale.Category.FORMAT);
        }
        return Locale.getDefault();
    }

    /**
     * Locale of the user interface language.
     */
    public static Locale getDefaultDisplayLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Locale.getDefault(Locale.Category.DISPLAY);
        }
        return Locale.getDefault();
    }

    /**
     * The first locale of the resources' configuration, the one the app's strings come from.
     */
    public static Locale getLocaleFromResources(Resources resources) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return resources.getConfiguration().getLocales().get(0);
        }
        return resources.getConfiguration().locale;
    }
}
