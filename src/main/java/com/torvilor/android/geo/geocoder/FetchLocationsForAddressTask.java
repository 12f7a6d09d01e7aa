/*
 * Runs a forward lookup through GoogleGeocoder off the main thread and hands the resulting list to
 * the callback from onPostExecute.
 */
package com.torvilor.android.geo.geocoder;

import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.OnLocationsFetchedCallback;

import java.util.ArrayList;
import java.util.List;

public class FetchLocationsForAddressTask extends AsyncTask<String, Void, List<GeocodingLocation>> {
    private OnLocationsFetchedCallback callback;
    private String language;

    public FetchLocationsForAddressTask(String language, OnLocationsFetchedCallback callback) {
        this.callback = callback;
        this.language = language;
    }

    @Override
    protected List<GeocodingLocation> doInBackground(String... addresss) {
        List<GeocodingLocation> locations = new ArrayList<GeocodingLocation>();
        String address = addresss[0];
        // Blank or null input skips the network call, so the callback gets an empty list; only the
        // first parameter is read.
        if (address != null && !address.trim().isEmpty()) {
            GoogleGeocoder geocoder = new GoogleGeocoder(language);
            List<GeocodingLocation> l = geocoder.fetchLocationsForAddress(address);
            locations.addAll(l);
        }

        return locations;
    }

    @Override
    protected void onPostExecute(List<GeocodingLocation> locations) {
        // The callback is called without a null check, so callers have to supply one.
        callback.onLocationsFetched(locations);
    }
}
