/*
 * Turns geofencing events from Play services into an in-app broadcast. Null or failed events are
 * only logged. Enter, exit and dwell transitions collect the request ids of every triggering
 * geofence. It then sends "com.torvilor.android.geofence.change" to this package only, with the id
 * list under the GEOLOCATION extra and an enter flag under GEO_ENTER. Any other transition type is
 * logged and dropped.
 */
package com.torvilor.android.geo;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives geofence events and rebroadcasts them as "com.torvilor.android.geofence.change". Each
 * broadcast carries the triggering geofence ids and an enter flag.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static String TAG = GeofenceTransitionsIntentService.class.getSimpleName();

    /**
     * The name labels the service's worker thread.
     */
    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this one supplies the
     * thread name.
     */
    public GeofenceTransitionsIntentService() {
        super("GEOFENCE_TRANSITION_INTENT_SERVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            Log.d(TAG, "GeofencingEvent: null");
        } else if(geofencingEvent.hasError()) {
            String errorMessage = "Error: " + geofencingEvent.getErrorCode();
            Log.e(TAG, errorMessage);
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || Geofence.GEOFENCE_TRANSITION_DWELL == geofenceTransition) {

                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // Collect the ids of the triggering geofences.
                ArrayList<String> geofenceIds = new ArrayList<String>();
                for(Geofence geofence : triggeringGeofences) {
                    geofenceIds.add(geofence.getRequestId());
                }

                // Dwell is reported as enter, so receivers see only true for enter or dwell and
                // false for exit.
                boolean isEnter = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER;
                if(Geofence.GEOFENCE_TRANSITION_DWELL == geofenceTransition)
                    isEnter = true;

                String geofenceTransitionDetails = (isEnter ? "ENTER" : "EXIT") + " FOR " + TextUtils.join(",", geofenceIds);
                Intent localIntent = new Intent("com.torvilor.android.geofence.change");
                // Setting the package limits delivery to receivers inside this app.
                localIntent.setPackage(getPackageName());

                Log.d(TAG, "GET GEOFENCE CHANGE: " + geofenceTransitionDetails);
                localIntent.putExtra("com.torvilor.android.GEOLOCATION", geofenceIds);
                localIntent.putExtra("com.torvilor.android.GEO_ENTER",isEnter);
                sendBroadcast(localIntent);
            } else {
                // Log the error.
                Log.d(TAG, "Untrackable geofence transition: " + geofenceTransition);
            }
        }
    }
}
