/*
 * Starts GeoLocationService when a broadcast arrives, but only if there is state to resume: at
 * least one stored geo location, plus a saved vuezoneUrl and token in the "Phoenix" preferences.
 */
package com.torvilor.android.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;

import java.util.HashSet;
import java.util.Set;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BOOT COMPLETED");
        SharedPreferences sharedPreferences = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        // A missing key reads as an empty set, which skips the start.
        Set<String> geoLocationsStrings = sharedPreferences.getStringSet(Constants.PREFERENCES_NAMES.geoLocations.name(), new HashSet<String>());
        Log.d(TAG, "BOOT COMPLETED: LOCATIONS IN SP: " + geoLocationsStrings.size());
        // The intent action is not checked, so any broadcast delivered here runs the same test.
        if(!geoLocationsStrings.isEmpty() && sharedPreferences.contains(Constants.PREFERENCES_NAMES.vuezoneUrl.name()) && sharedPreferences.contains(Constants.PREFERENCES_NAMES.token.name())){
            Log.d(TAG, "BOOT COMPLETED: STARTING SERVICE");
            Intent startServiceIntent = new Intent(context, GeoLocationService.class);
            context.startService(startServiceIntent);
        }
    }
}
