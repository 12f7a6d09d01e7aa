/*
 * Picks the Baidu SDK or the Google web service by VuezoneModel.useBaidu() and tracks one pending
 * lookup at a time. Every fetch first calls cancelLoading, then stores either the Baidu GeoCoder
 * or the AsyncTask so that a later call or cancelLoading can stop it. Baidu lookups use the
 * location's Baidu coordinates, and Google lookups use its WGS84 coordinates.
 */
package com.torvilor.android.geo.geocoder;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.VuezoneModel;

public class Geocoder {
    private static Geocoder mGeocoder;

    /**
     * Pending Google task; cleared when it finishes or is cancelled.
     */
    private AsyncTask mTask;
    /**
     * Pending Baidu GeoCoder, kept so cancelLoading can destroy it.
     */
    private GeoCoder mBaiduGeocoder;

    public static Geocoder getInstance() {
        if (mGeocoder == null) {
            mGeocoder = new Geocoder();
        }

        return mGeocoder;
    }

    public void fetchLocationsForLocation(Location location, OnLocationsFetchedCallback callback) {
        // The language defaults to the display locale's language code, e.g. "de" for a German
        // locale.
        fetchLocationsForLocation(location, LocaleUtils.getDefaultDisplayLocale().getLanguage(), callback);
    }

    public void fetchLocationsForLocation(Location location, String language, final OnLocationsFetchedCallback callback) {
        cancelLoading();
        if (VuezoneModel.useBaidu()) {
            mBaiduGeocoder = BaiduGeocodingApi.getInstance().fetchLocationsForLocation(location.getLocationBaidu(), callback);
        } else {
            mTask = new FetchLocationsForLocationTask(language, locations -> {
                // Cleared first so that a finished task is not cancelled by the next
                // cancelLoading.
                mTask = null;
                if (callback != null) {
                    callback.onLocationsFetched(locations);
                }
            }).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, location.getLocationWGS84());
        }
    }

    public void fetchLocationsForAddress(String address, OnLocationsFetchedCallback callback) {
        fetchLocationsForAddress(address, LocaleUtils.getDefaultDisplayLocale().getLanguage(), callback);
    }

    public void fetchLocationsForAddress(String address, String language, final OnLocationsFetchedCallback callback) {
        cancelLoading();
        if (VuezoneModel.useBaidu()) {
            mBaiduGeocoder = BaiduGeocodingApi.getInstance().fetchLocationsForAddress(address, callback);
        } else {
            mTask = new FetchLocationsForAddressTask(language, locations -> {
                mTask = null;
                if (callback != null) {
                    callback.onLocationsFetched(locations);
                }
            }).executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, address);
        }
    }

    public void cancelLoading() {
        if (mTask != null) {
            // Both fields are checked, since either path may have left a request pending.
            mTask.cancel(true);
            mTask = null;
        }

        if (mBaiduGeocoder != null) {
            mBaiduGeocoder.destroy();
            mBaiduGeocoder = null;
        }
    }
}
