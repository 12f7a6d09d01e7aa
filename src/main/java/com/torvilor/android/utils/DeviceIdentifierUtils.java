package com.torvilor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifiers of this phone towards the service: the device identifier that smart devices,
 * geofencing and push registration are keyed by, and the app id that certificates are issued
 * for.
 */
public class DeviceIdentifierUtils {

    private static final String PREFERENCES_NAME = "Phoenix";
    private static final String PERMANENT_APP_ID = "com.torvilor.android.PERMANENT_APP_ID";

    private static String deviceIdentifier;

    /**
     * Reads the phone's identifier (Settings.Secure.ANDROID_ID, stable per device, user and app
     * signing key), or the permanent app id where the phone gives none. Until this has run
     * getDeviceIdentifier returns null.
     */
    public static void init(Context context) {
        if (deviceIdentifier == null) {
            deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceIdentifier == null || deviceIdentifier.isEmpty()) {
                deviceIdentifier = getPermanentAppId(context);
            }
        }
    }

    public static String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    /**
     * A random id made on first use and kept in the app's settings, so it lasts until the app's
     * data is cleared.
     */
    public static synchronized String getPermanentAppId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String appId = preferences.getString(PERMANENT_APP_ID, null);
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            preferences.edit().putString(PERMANENT_APP_ID, appId).apply();
        }
        return appId;
    }
}
