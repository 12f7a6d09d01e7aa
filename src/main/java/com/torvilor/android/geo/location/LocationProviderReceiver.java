/*
 * Responds to broadcasts by reading the current location mode from AppSingleton and passing it to
 * every registered listener, but only when it differs from the mode seen last time. The listener
 * list and the last mode are static, so all receiver instances share them.
 */
package com.torvilor.android.geo.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for watching for changes in location mode, so they could be immediately notified
 */
public class LocationProviderReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationProviderReceiver";

    private static List<LocationsProviderChangeListener> listeners = new ArrayList<>();
    /**
     * Null until the first broadcast, so the first broadcast always notifies.
     */
    private static LocationMode locationMode;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "RECEIVED LOCATION PROVIDERS CHANGE: " + action);
        final LocationMode currentLocationMode = AppSingleton.getInstance().getCurrentLocationMode();
        if (locationMode == null || currentLocationMode != locationMode) {
            for (LocationsProviderChangeListener listener : listeners) {
                listener.onLocationProviderEnabled(currentLocationMode);
            }
            // Stored after the listeners run, so getLocationMode still returns the previous mode
            // during their callbacks.
            locationMode = currentLocationMode;
        }
    }

    public static void addLocationsProviderChangeListener(LocationsProviderChangeListener listener) {
        LocationProviderReceiver.listeners.add(listener);
    }

    public static void removeLocationsProviderChangeListener(LocationsProviderChangeListener listener) {
        LocationProviderReceiver.listeners.remove(listener);
    }

    public static LocationMode getLocationMode() {
        return locationMode;
    }
}
