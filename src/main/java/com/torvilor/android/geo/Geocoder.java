/*
 * Shared geocoder that turns a coordinate or an address into a list of GeocodingLocation
 * candidates. It sends the lookup to Baidu's geocoder or to a background task, depending on the
 * model's useBaidu flag. Each fetch first calls cancelLoading, so at most one lookup is pending
 * and a superseded lookup is dropped.
 */
package com.torvilor.android.geo;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;

public class Geocoder {
    private static Geocoder mGeocoder;
    private AsyncTask mTask;
    private GeoCoder mBaiduGeocoder;

    /**
     * Created on first use and reused after that, so cancelLoading sees requests from every
     * caller.
     */
    public static Geocoder getInstance() {
        if (mGeocoder == null) {
            mGeocoder = new Geocoder();
        }

        return mGeocoder;
    }

    public void fetchLocationsForLocation(Location location, final OnLocationsFetchedCallback callback) {
        cancelLoading();

        // The Baidu path takes the Baidu-frame coordinate, and the task path takes the WGS84 one.
        if(VuezoneModel.useBaidu()) {
            mBaiduGeocoder = BaiduGeocodingApi.getInstance().fetchLocationsForLocation(location.getLocationBaidu(), callback);
        } else {
            mTask = new FetchLocationsForLocationTask(new OnLocationsFetchedCallback() {
                @Override
                public void onLocationsFetched(List<GeocodingLocation> locations) {
                    // Clears mTask before forwarding, so a later cancelLoading does not cancel a
                    // finished task. A null callback is allowed.
                    mTask = null;
                    if (callback != null) {
                        callback.onLocationsFetched(locations);
                    }
                }
            }).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, location.getLocationWGS84());
        }
    }

    public void fetchLocationsForAddress(String address, final OnLocationsFetchedCallback callback) {
        cancelLoading();

        if(VuezoneModel.useBaidu()) {
            mBaiduGeocoder = BaiduGeocodingApi.getInstance().fetchLocationsForAddress(address, callback);
        } else {
            mTask = new FetchLocationsForAddressTask(new OnLocationsFetchedCallback() {
                @Override
                public void onLocationsFetched(List<GeocodingLocation> locations) {
                    mTask = null;
                    if (callback != null) {
                        callback.onLocationsFetched(locations);
                    }
                }
            }).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, address);
        }
    }

    public void cancelLoading() {
        if(mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        // Destroying the Baidu geocoder handle stops its pending lookup and releases it.
        if(mBaiduGeocoder != null) {
            mBaiduGeocoder.destroy();
            mBaiduGeocoder = null;
        }
    }
}
