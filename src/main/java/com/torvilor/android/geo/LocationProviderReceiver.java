/*
 * Forwards location-provider change broadcasts to registered listeners, but only when
 * AppSingleton.getCurrentLocationMode() differs from the last mode passed on. The last mode and
 * the listener list are static. They are therefore shared by every receiver instance and kept
 * between broadcasts, while listeners join and leave through the static methods.
 */
package com.torvilor.android.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver for locations providers change.
 */
public class LocationProviderReceiver extends BroadcastReceiver {

    private static final String TAG = LocationProviderReceiver.class.getSimpleName();

    private static LocationMode locationMode;

    /**
     * Duplicates are allowed and notified twice. remove drops one matching entry.
     */
    private static List<LocationsProviderChangeListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "RECEIVED LOCATION PROVIDERS CHANGE: " + action);

        LocationMode currentLocationMode = AppSingleton.getInstance().getCurrentLocationMode();
        // The first broadcast always notifies. For example, ENABLED, ENABLED, GPS_ONLY notifies
        // twice. A null current mode keeps locationMode null, so every broadcast notifies.
        if (locationMode == null || currentLocationMode != locationMode) {
            // only notify listeners if location mode has really changed
            for (LocationsProviderChangeListener listener : listeners) {
                listener.onLocationProviderEnabled(currentLocationMode);
            }
            locationMode = currentLocationMode;
        }
    }


    public static void addLocationsProviderChangeListener(LocationsProviderChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeLocationsProviderChangeListener(LocationsProviderChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null until the first broadcast arrives.
     */
    public static LocationMode getLocationMode() {
        return locationMode;
    }
}
