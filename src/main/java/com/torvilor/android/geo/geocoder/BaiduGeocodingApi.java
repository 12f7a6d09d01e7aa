/*
 * Wraps the Baidu map SDK's GeoCoder for one-shot address lookups in both directions. Each call
 * builds a fresh GeoCoder and registers a listener that turns the SDK's single result into a
 * GeocodingLocation list for the callback. It then starts the request and hands the GeoCoder back
 * so the caller can destroy it to abandon the request. The listener destroys the GeoCoder itself
 * once it has delivered its result, and the shared instance carries no state between calls.
 */
package com.torvilor.android.geo.geocoder;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class BaiduGeocodingApi {
    private static final String TAG = "BaiduGeocodingApi";

    /**
     * Created on the first getInstance call; it holds no per-request state, so every call gets its
     * own GeoCoder instead of sharing one.
     */
    private static BaiduGeocodingApi instance;

    public static BaiduGeocodingApi getInstance() {
        if (instance == null) {
            instance = new BaiduGeocodingApi();
        }
        return instance;
    }

    /**
     * Reverse-geocodes a location that is already in Baidu coordinates. The callback gets a
     * one-element list with Baidu's address, or an empty list when Baidu finds no location. Only
     * the reverse listener method does any work.
     */
    public GeoCoder fetchLocationsForLocation(final Location location, final OnLocationsFetchedCallback callback) {
        Log.d(TAG, "fetchLocationsForLocation: " + location.toString());
        // A new GeoCoder per request keeps the listeners of overlapping requests apart, and the
        // returned reference lets the caller destroy it early.
        final GeoCoder geocoder = GeoCoder.newInstance();
        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                if (callback != null) {
                    // A null location means Baidu matched nothing; the callback then gets an empty
                    // list, not null.
                    if (reverseGeoCodeResult.getLocation() != null) {
                        GeocodingLocation l = new GeocodingLocation(reverseGeoCodeResult.getAddress(),
                                reverseGeoCodeResult.getLocation().latitude, reverseGeoCodeResult.getLocation().longitude);
                        callback.onLocationsFetched(Arrays.asList(l));
                    } else {
                        callback.onLocationsFetched(new ArrayList<GeocodingLocation>());
                    }
                }

                // Runs whether or not a callback was given, so the SDK object is released after
                // its one result.
                geocoder.destroy();
            }
        });
        geocoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
        // Returned before the listener fires; the result arrives later through the callback.
        return geocoder;
    }

    public GeoCoder fetchLocationsForAddress(String address, final OnLocationsFetchedCallback callback) {
        final GeoCoder geocoder = GeoCoder.newInstance();
        geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                if (callback != null) {
                    if (geoCodeResult.getLocation() != null) {
                        GeocodingLocation l = new GeocodingLocation(geoCodeResult.getAddress(),
                                geoCodeResult.getLocation().latitude, geoCodeResult.getLocation().longitude);
                        callback.onLocationsFetched(Arrays.asList(l));
                    } else {
                        // Unlike the reverse lookup, a miss here passes null instead of an empty
                        // list, so callbacks have to handle both.
                        callback.onLocationsFetched(null);
                    }
                }

                geocoder.destroy();
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            }
        });
        geocoder.geocode(new GeoCodeOption().address(address).city(""));
        return geocoder;
    }
}
