/*
 * Tracks the device location through one of two sources, chosen once in the constructor: Baidu's
 * LocationClient when VuezoneModel.useBaidu() is true, or Android's LocationManager otherwise.
 * Each fix is converted into the app's own Location type, tagged with Baidu or WGS84 coordinates,
 * kept as the last known location and pushed to every registered LocationUpdateListener. The
 * constructor seeds that last location from the chosen source when location permission is held.
 * start() begins updates and immediately replays the cached value, and stop() ends them; start()
 * checks the same useBaidu() flag to pick the source.
 */
package com.torvilor.android.geo.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.torvilor.android.geo.Location;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashSet;

/**
 * Extends the Baidu listener base and implements the platform LocationListener, so the same object
 * can be registered with whichever source the constructor picked.
 */
public class SimpleLocationListener extends BDAbstractLocationListener implements LocationListener {

    private LocationManager mLocationManager;
    private LocationClient mBaiduLocationClient;

    private Location mLastKnownLocation = null;
    /**
     * Stays "" on the Baidu path; on the platform path it holds getBestProvider()'s result, which
     * is null when no provider is enabled.
     */
    private String mProvider = "";
    /**
     * A HashSet, so adding the same listener twice has no effect, and the notification order is
     * unspecified.
     */
    private HashSet<LocationUpdateListener> mListeners = new HashSet<>();

    private Context mContext;

    public SimpleLocationListener(Context context) {
        mContext = context;

        if(VuezoneModel.useBaidu()) {
            mBaiduLocationClient = new LocationClient(mContext);
            mBaiduLocationClient.registerLocationListener(this);

            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // Asks Baidu for periodic fixes every 1000 ms, with GPS allowed, in high-accuracy
            // mode.
            option.setScanSpan(1000);
            option.setOpenGps(true);
            mBaiduLocationClient.setLocOption(option);

            if(isPermissionGranted(context)){
                BDLocation bdLocation = mBaiduLocationClient.getLastKnownLocation();
                if(bdLocation != null) {
                    mLastKnownLocation = new Location(bdLocation.getLatitude(), bdLocation.getLongitude(), Location.CoordinatesType.Baidu);
                }
            }
        } else {
            mLocationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            mProvider = getBestProvider();

            // Reading the last known location needs fine or coarse permission, and with a null
            // provider there is nothing to query, so the cache stays null.
            if(mProvider != null && isPermissionGranted(context)){
                android.location.Location l = mLocationManager.getLastKnownLocation(mProvider);
                if(l != null) {
                    mLastKnownLocation = new Location(l.getLatitude(), l.getLongitude(), Location.CoordinatesType.WGS84);
                }
            }
        }
    }

    private boolean isPermissionGranted(Context context) {
        // Either permission is enough; coarse alone still lets updates start.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers network, then GPS, then passive. It returns null when none is enabled, and always on
     * the Baidu path, where mLocationManager is never set.
     */
    private String getBestProvider() {
        if(mLocationManager != null) {
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return LocationManager.NETWORK_PROVIDER;
            } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            } else if (mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                return LocationManager.PASSIVE_PROVIDER;
            }
        }
        return null;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Platform fixes are WGS84 and are stored before listeners run, so getLastKnownLocation()
        // already returns the new value inside a callback.
        mLastKnownLocation = new Location(location.getLatitude(), location.getLongitude(), Location.CoordinatesType.WGS84);
        notifyLocationUpdate(mLastKnownLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //not implemented
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-ranks providers each time one is enabled. For example, running on gps when network
        // turns on makes network the best provider, so updates restart on it. If the best provider
        // is unchanged, or none is enabled, nothing happens.
        String newProvider = getBestProvider();

        if(newProvider != null && !newProvider.equalsIgnoreCase(mProvider)){
            stop();
            mProvider = newProvider;
            // Restarting also replays the cached location to listeners.
            start();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        //not implemented
    }

    public void start() {
        if(isPermissionGranted(mContext)) {
            if (VuezoneModel.useBaidu()) {
                mBaiduLocationClient.start();
            } else {
                if (mProvider != null) {
                    // Requests updates no more often than every 1000 ms and only after at least 1
                    // m of movement.
                    mLocationManager.requestLocationUpdates(mProvider, 1000, 1, this);
                }
            }
        }
        // Runs even without permission, so listeners receive the cached value at once even when no
        // updates were started.
        if(mLastKnownLocation != null){
            notifyLocationUpdate(mLastKnownLocation);
        }
    }

    public void stop() {
        // Only one of the two sources is ever created, so this branch stops whichever one the
        // constructor set up.
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        } else if(mBaiduLocationClient != null) {
            mBaiduLocationClient.stop();
        }
    }

    private void notifyLocationUpdate(Location location) {
        // Listeners must not add or remove listeners from inside this callback, because changing
        // the HashSet while iterating over it throws ConcurrentModificationException.
        for (LocationUpdateListener listener : mListeners) {
            listener.onCurrentLocationUpdate(location);
        }
    }

    public void addLocationUpdateListener(LocationUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeLocationUpdateListener(LocationUpdateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Baidu fixes keep Baidu coordinates; they are not converted to WGS84 here.
        mLastKnownLocation = new Location(bdLocation.getLatitude(), bdLocation.getLongitude(), Location.CoordinatesType.Baidu);
        notifyLocationUpdate(mLastKnownLocation);
    }
}
