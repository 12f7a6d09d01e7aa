/*
 * Adapts Android's LocationManager to LocationClient, reporting every fix as a WGS84-type
 * Location. A provider is chosen by preference, network before GPS before passive, and enable or
 * disable events move the update request to the best provider then available. Without any enabled
 * provider, startTracking does nothing and the last-known lookup returns null.
 */
package com.torvilor.android.geo.location.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.annimon.stream.function.Consumer;
import com.torvilor.android.geo.location.Location;

public class NativeLocationClient extends LocationClient implements LocationListener {

    private LocationManager locationManager;
    private String provider;

    public NativeLocationClient(Context context) {
        super(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is chosen here and is null if no provider was enabled at that moment.
        // A null provider is looked up again when tracking starts.
        this.provider = getBestProvider();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void startTracking() {
        if (provider == null) {
            provider = getBestProvider();
        }
        // Still no provider, so no updates are requested and start ends silently.
        if (provider == null) {
            return;
        }
        // Min time and distance are taken from the base class at this moment.
        locationManager.requestLocationUpdates(provider, this.getMinTime(), this.getMinDistance(), this);
    }

    @Override
    protected void stopTracking() {
        locationManager.removeUpdates(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected Location getInitialLastKnownLocation() {
        // A provider found here is used for this lookup only and is not stored in the field.
        String current = (provider != null) ? provider : getBestProvider();
        if (current == null) {
            return null;
        }
        android.location.Location last = locationManager.getLastKnownLocation(current);
        return (last != null) ? new Location(
                last.getLatitude(), last.getLongitude(), Location.CoordinatesType.WGS84
        ) : null;
    }

    @Override
    protected void getNewLastKnownLocation(Consumer<Location> callback) {
        callback.accept(getInitialLastKnownLocation());
    }

    private String getBestProvider() {
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return LocationManager.NETWORK_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                return LocationManager.PASSIVE_PROVIDER;
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Each platform fix replaces the cached fix and reaches the listener.
        onCurrentLocationChange(new Location(location.getLatitude(), location.getLongitude(), Location.CoordinatesType.WGS84));
    }

    /**
     * Status changes are ignored; only enable and disable events can switch the provider.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
        onProvidersChanged();
    }

    @Override
    public void onProviderDisabled(String s) {
        onProvidersChanged();
    }

    private void onProvidersChanged() {
        String bestProvider = getBestProvider();
        // Switches only to a different provider, and keeps the current one if none is enabled. For
        // example, when tracking on gps and network becomes enabled, gps updates stop and tracking
        // restarts on network.
        if(bestProvider != null && !bestProvider.equalsIgnoreCase(this.provider)) {
            stopTracking();
            this.provider = bestProvider;
            startTracking();
        }
    }
}
