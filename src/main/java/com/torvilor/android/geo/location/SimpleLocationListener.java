/*
 * Picks a location client through LocationClient.getBest, configures it for updates at most every
 * second and one distance unit, and registers itself as the client's single listener. Each update
 * the client reports is then forwarded to every listener added here, while start and stop pass
 * straight to the client.
 */
package com.torvilor.android.geo.location;

import android.content.Context;

import com.torvilor.android.geo.location.client.LocationClient;
import com.torvilor.android.geo.map.LocationUpdateListener;

import java.util.HashSet;

public class SimpleLocationListener implements LocationUpdateListener {

    private static final int UPDATE_MIN_TIME_MILLIS = 1000;
    private static final float UPDATE_MIN_DISTANCE = 1;

    private LocationClient client;

    /**
     * A set, so adding the same listener twice still notifies it once per update.
     */
    private HashSet<LocationUpdateListener> mListeners = new HashSet<>();

    public SimpleLocationListener(Context context) {
        this.client = LocationClient.getBest(context);
        client.setMinTime(UPDATE_MIN_TIME_MILLIS);
        client.setMinDistance(UPDATE_MIN_DISTANCE);
        client.setLocationUpdateListener(this);
    }

    /**
     * May return null when no location is cached or location permission is missing.
     */
    public Location getLastKnownLocation() {
        return client.getLastKnownLocation();
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }

    private void notifyLocationUpdate(Location location) {
        for (LocationUpdateListener locationListener : mListeners) {
            locationListener.onCurrentLocationUpdate(location);
        }
    }

    public void addLocationUpdateListener(LocationUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeLocationUpdateListener(LocationUpdateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onCurrentLocationUpdate(Location location) {
        notifyLocationUpdate(location);
    }
}
