/*
 * Base for the three location sources: subclasses start and stop platform tracking and report
 * fixes through onCurrentLocationChange, which caches the latest fix and forwards it to one
 * optional listener. getBest chooses Baidu when VuezoneModel says so, otherwise Google when Play
 * Services are available, otherwise the native LocationManager. Subclasses read min time and
 * distance when tracking starts, so those settings need to be made before start.
 */
package com.torvilor.android.geo.location.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.annimon.stream.function.Consumer;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public abstract class LocationClient {

    protected int getMinTime() {
        return minTime;
    }

    protected float getMinDistance() {
        return minDistance;
    }

    /**
     * Fixes are dropped when no listener is set.
     */
    protected void notifyLocationUpdate(Location location) {
        if (listener != null) {
            listener.onCurrentLocationUpdate(location);
        }
    }

    private static final int DEFAULT_MIN_TIME = 1000;
    private static final float DEFAULT_MIN_DISTANCE = 1;

    private int minTime = DEFAULT_MIN_TIME;
    private float minDistance = DEFAULT_MIN_DISTANCE;

    /**
     * Latest fix, filled lazily from getInitialLastKnownLocation or by each reported update.
     */
    private Location lastKnownLocation;

    private Context context;
    private LocationUpdateListener listener;

    protected abstract void startTracking();
    protected abstract void stopTracking();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setLocationUpdateListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Without either location permission nothing starts and no error is raised; with it, a cached
     * or initial fix is delivered right away so the listener need not wait for the first update.
     */
    public void start() {
        if(isPermissionGranted(context)) {
            startTracking();
            if(this.getLastKnownLocation() != null) {
                notifyLocationUpdate(this.getLastKnownLocation());
            }
        }
    }

    public void stop() {
        stopTracking();
    }

    protected Context getContext() {
        return context;
    }

    public Location getLastKnownLocation() {
        // A null answer from the subclass is not cached, so the lookup repeats on the next call.
        if(lastKnownLocation == null && isPermissionGranted(context)) {
            lastKnownLocation = getInitialLastKnownLocation();
        }
        return lastKnownLocation;
    }

    protected abstract Location getInitialLastKnownLocation();
    protected abstract void getNewLastKnownLocation(Consumer<Location> callback);

    /**
     * Unlike the no-argument getter, the fetched result is handed to the callback but not stored.
     */
    public void getLastKnownLocation(Consumer<Location> callback) {
        if(lastKnownLocation != null) {
            callback.accept(lastKnownLocation);
        } else {
            getNewLastKnownLocation(callback);
        }
    }

    protected void onCurrentLocationChange(Location location) {
        lastKnownLocation = location;
        notifyLocationUpdate(lastKnownLocation);
    }

    protected boolean isPermissionGranted(Context context) {
        // Either fine or coarse permission is enough.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static LocationClient getBest(Context context) {
        if(VuezoneModel.useBaidu()) {
            return new BaiduLocationClient(context);
        } else if(AppSingleton.getInstance().isGooglePlayServicesAvailable()) {
            return new GoogleLocationClient(context);
        }
        return new NativeLocationClient(context);
    }
}
