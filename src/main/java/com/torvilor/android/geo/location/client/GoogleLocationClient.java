/*
 * Adapts Google's fused location provider to LocationClient, converting every android Location it
 * delivers into a WGS84-type Location. The constructor asks once for the last location when
 * permission is held; when that asynchronous lookup succeeds with a fix, it is stored here and
 * pushed through onCurrentLocationChange. Live updates arrive through the callback field once
 * startTracking registers it, and stop after stopTracking removes that same callback.
 */
package com.torvilor.android.geo.location.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.annimon.stream.function.Consumer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class GoogleLocationClient extends LocationClient {

    private static final int MAX_INTERVAL_MILLIS = 5000;

    private FusedLocationProviderClient client;
    /**
     * Set only by the constructor's lookup, not by live updates, so getInitialLastKnownLocation
     * reflects that single answer.
     */
    private Location lastKnownLocation;

    @SuppressLint("MissingPermission")
    public GoogleLocationClient(Context context) {
        super(context);
        client = LocationServices.getFusedLocationProviderClient(context);
        if (isPermissionGranted(context)) {
            client.getLastLocation().addOnSuccessListener(
                    location -> {
                        if (location != null) {
                            lastKnownLocation = location;
                            onCurrentLocationChange(new com.torvilor.android.geo.location.Location(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), com.torvilor.android.geo.location.Location.CoordinatesType.WGS84));
                        }
                    }
            );
        }
    }

    private LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first location of a batch is reported; an empty or null result is ignored.
            if(locationResult != null && !locationResult.getLocations().isEmpty()) {
                Location location = locationResult.getLocations().get(0);
                onCurrentLocationChange(new com.torvilor.android.geo.location.Location(location.getLatitude(), location.getLongitude(), com.torvilor.android.geo.location.Location.CoordinatesType.WGS84));
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    protected void startTracking() {
        // The request is rebuilt on each start, so min time and distance changes made before start
        // are applied.
        client.requestLocationUpdates(createLocationRequest(), callback, null);
    }

    @Override
    protected void stopTracking() {
        client.removeLocationUpdates(callback);
    }

    private LocationRequest createLocationRequest() {
        // With the defaults this asks for updates no faster than every 1000 ms, preferably every
        // 5000 ms, and only after moving at least 1 metre.
        return LocationRequest.create()
                .setFastestInterval(getMinTime())
                .setSmallestDisplacement(getMinDistance())
                .setInterval(MAX_INTERVAL_MILLIS)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected com.torvilor.android.geo.location.Location getInitialLastKnownLocation() {
        // Returns null until the constructor's lookup has completed with a fix, because it reads
        // only this class's field.
        return (lastKnownLocation != null) ? new com.torvilor.android.geo.location.Location(
                lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), com.torvilor.android.geo.location.Location.CoordinatesType.WGS84
        ) : null;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void getNewLastKnownLocation(Consumer<com.torvilor.android.geo.location.Location> callback) {
        client.getLastLocation().addOnCompleteListener(task -> {
            // A failed task and a successful task with no fix both reach the callback as null.
            android.location.Location location = task.isSuccessful() ? task.getResult() : null;
            if(location != null) {
                callback.accept(new com.torvilor.android.geo.location.Location(location.getLatitude(), location.getLongitude(), com.torvilor.android.geo.location.Location.CoordinatesType.WGS84));
            } else {
                callback.accept(null);
            }
        });
    }
}
