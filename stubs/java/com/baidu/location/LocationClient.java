// Stand-in for the Baidu location SDK's LocationClient. The Baidu location service is not here, so
// it hands on to the platform LocationManager: fixes of the GPS provider (when setOpenGps) or the
// network provider are passed to the registered listeners as they come. Platform fixes are WGS84;
// no shift to Baidu's coordinate system is made.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager mLocationManager;
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only latitude and longitude are carried over. The Baidu BDLocation also reports
            // fields such as accuracy radius and address, which this stub's BDLocation lacks.
            BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude());
            for (BDAbstractLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(bdLocation);
            }
            if (mOption.mScanSpan <= 0) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (mStarted || mLocationManager == null) {
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(provider(), Math.max(mOption.mScanSpan, 0), 0,
                    mPlatformListener, Looper.getMainLooper());
            mStarted = true;
        } catch (SecurityException | IllegalArgumentException e) {
            mStarted = false;
        }
    }

    public void stop() {
        if (mStarted) {
            mLocationManager.removeUpdates(mPlatformListener);
            mStarted = false;
        }
    }

    public BDLocation getLastKnownLocation() {
        if (mLocationManager == null) {
            return null;
        }
        try {
            Location last = mLocationManager.getLastKnownLocation(provider());
            return last != null ? new BDLocation(last.getLatitude(), last.getLongitude()) : null;
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String provider() {
        return mOption.mOpenGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
