/*
 * After the device boots, reads the private "Phoenix" preferences and restarts the geolocation
 * foreground service only when at least one geolocation is stored and both the vuezoneUrl and
 * token entries exist.
 */
package com.torvilor.android.geo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torvilor.android.geo.GeoLocationService;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.compat.ServiceCompat;

import java.util.HashSet;
import java.util.Set;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BOOT COMPLETED");
        SharedPreferences sp = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // A missing key yields the empty default set, so the size logged below is 0 and the
        // emptiness check fails instead of hitting null.
        Set<String> geoLocationsSet = sp.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<>());

        Log.d(TAG, "BOOT COMPLETED: LOCATIONS IN SP: " + geoLocationsSet.size());

        // contains only checks that the keys exist, not that their values are usable; if any of
        // the three conditions fails, nothing is started.
        if (!geoLocationsSet.isEmpty() && sp.contains(Constants.PREFERENCES_NAMES.vuezoneUrl.name()) && sp.contains(Constants.PREFERENCES_NAMES.token.name())) {
            Log.d(TAG, "BOOT COMPLETED: STARTING SERVICE");
            ServiceCompat.startForegroundService(context, new Intent(context, GeoLocationService.class));
        }
    }
}
