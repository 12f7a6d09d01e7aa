/*
 * Adapts the Baidu SDK location client to LocationClient, reporting every fix as a Baidu-type
 * Location. Updates flow from the SDK listener into onCurrentLocationChange, which caches the fix
 * and notifies the base class listener.
 */
package com.torvilor.android.geo.location.client;

import android.content.Context;

import com.annimon.stream.function.Consumer;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.torvilor.android.geo.location.Location;

public class BaiduLocationClient extends LocationClient {

    private com.baidu.location.LocationClient client;

    public BaiduLocationClient(Context context) {
        super(context);
        client = new com.baidu.location.LocationClient(context);
        // The listener field is initialised before this constructor body runs, so it is already
        // non-null here.
        client.registerLocationListener(locationListener);
    }

    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            onCurrentLocationChange(new Location(location.getLatitude(), location.getLongitude(), Location.CoordinatesType.Baidu));
        }
    };

    @Override
    protected void startTracking() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // The update period comes from the base min time, so setMinTime must be called before
        // start to take effect.
        option.setScanSpan(getMinTime());
        option.setOpenGps(true);
        client.setLocOption(option);
        client.start();
    }

    @Override
    protected void stopTracking() {
        client.stop();
    }

    @Override
    protected Location getInitialLastKnownLocation() {
        BDLocation last = client.getLastKnownLocation();
        return (last != null) ? new Location(
                last.getLatitude(), last.getLongitude(), Location.CoordinatesType.Baidu
        ) : null;
    }

    @Override
    protected void getNewLastKnownLocation(Consumer<Location> callback) {
        // Synchronous: the callback gets the SDK's last fix, or null, before this method returns.
        callback.accept(getInitialLastKnownLocation());
    }
}
