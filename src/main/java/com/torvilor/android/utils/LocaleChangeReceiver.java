package com.torvilor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Keeps the phone's current locale for the Accept-Language headers and the localized web links.
 * Registered for ACTION_LOCALE_CHANGED, it takes the new locale when the user changes the
 * language.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {

    private static Locale locale = Locale.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            locale = Locale.getDefault();
        }
    }

    public static Locale getLocale() {
        return locale;
    }

    /**
     * The language code alone, for example "en" or "de".
     */
    public static String getLanguage() {
        return locale.getLanguage();
    }

    /**
     * Language and country joined by a dash, for example "zh-HK"; the language alone when the
     * locale has no country.
     */
    public static String getLanguageCountryString() {
        String country = locale.getCountry();
        if (country == null || country.isEmpty()) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + country;
    }
}
