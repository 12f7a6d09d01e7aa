package com.torvilor.android.geo;

import com.torvilor.android.geo.geocoder.GeocodingLocation;

import java.util.List;

/**
 * Receives geocoding results, possibly several candidate locations.
 */
public interface OnLocationsFetchedCallback {

    /**
     * Notifies that the locations have been fetched.
     */
    void onLocationsFetched(List<GeocodingLocation> foundlocations);
}
