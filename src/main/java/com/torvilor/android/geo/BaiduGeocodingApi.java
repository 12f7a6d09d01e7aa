/*
 * Wraps the Baidu map SDK geocoder for address lookups in both directions. Each call creates its
 * own GeoCoder, registers a listener, starts the asynchronous query and returns that GeoCoder. The
 * listener reports the outcome through OnLocationsFetchedCallback and then destroys the GeoCoder,
 * so each instance serves exactly one query.
 */
package com.torvilor.android.geo;

import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class BaiduGeocodingApi {

    private static BaiduGeocodingApi instance;
    private static final String TAG = BaiduGeocodingApi.class.getSimpleName();

    /**
     * Creates the single instance on first use. The object keeps no state of its own.
     */
    public static BaiduGeocodingApi getInstance() {
        if (instance == null) {
            instance = new BaiduGeocodingApi();
        }
        return instance;
    }

    /**
     * Reverse-geocodes a device location into at most one GeocodingLocation built from the
     * result's address and coordinates.
     */
    public GeoCoder fetchLocationsForLocation(android.location.Location location, final OnLocationsFetchedCallback callback) {
        Log.d(TAG, "fetchLocationsForLocation: " + location.toString());
        final GeoCoder geoCoder = GeoCoder.newInstance();
        //establish location listener
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                // not needed
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // With a null callback the result is dropped, but the GeoCoder is still destroyed
                // below.
                if(callback != null){
                    // A one-element list when a location is found; otherwise an empty list.
                    if(result.getLocation() != null){
                        callback.onLocationsFetched(Arrays.asList(new GeocodingLocation(result.getAddress(), result.getLocation().latitude, result.getLocation().longitude)));
                    }else{
                        callback.onLocationsFetched(new ArrayList<GeocodingLocation>());
                    }
                }
                geoCoder.destroy();
            }
        });
        // The query is started only after the listener is registered, because the result is
        // delivered to that listener.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
        return geoCoder;
    }

    /**
     * Forward-geocodes a free-text address. Unlike the reverse lookup, a result without a location
     * yields null rather than an empty list, so callers must check for null.
     */
    public GeoCoder fetchLocationsForAddress(String address, final OnLocationsFetchedCallback callback) {
        final GeoCoder geoCoder = GeoCoder.newInstance();
        //establish location listener
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if(callback != null){
                    if(result.getLocation() != null){
                        callback.onLocationsFetched(Arrays.asList(new GeocodingLocation(result.getAddress(), result.getLocation().latitude, result.getLocation().longitude)));
                    }else{
                        callback.onLocationsFetched(null);
                    }

                }
                geoCoder.destroy();
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // not needed
            }
        });

        geoCoder.geocode(new GeoCodeOption().address(address).city(""));
        return geoCoder;
    }
}
