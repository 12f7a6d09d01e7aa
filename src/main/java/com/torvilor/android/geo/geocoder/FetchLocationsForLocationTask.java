/*
 * Reverse-geocodes one or more Android locations through GoogleGeocoder on a background thread,
 * then delivers the combined results to the callback.
 */
package com.torvilor.android.geo.geocoder;

import android.location.Location;

import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.OnLocationsFetchedCallback;

import java.util.ArrayList;
import java.util.List;

public class FetchLocationsForLocationTask extends AsyncTask<Location, Void, List<GeocodingLocation>> {
    private OnLocationsFetchedCallback callback;
    private String language;

    public FetchLocationsForLocationTask(String language, OnLocationsFetchedCallback callback) {
        this.callback = callback;
        this.language = language;
    }

    @Override
    protected List<GeocodingLocation> doInBackground(Location... geoUtilsLocations) {
        List<GeocodingLocation> locations = new ArrayList<GeocodingLocation>();

        // Results for each location are appended in argument order, so two locations yielding 3
        // and 2 matches give one 5-element list.
        for (Location loc : geoUtilsLocations) {
            GoogleGeocoder geocoder = new GoogleGeocoder(language);
            List<GeocodingLocation> l = geocoder.fetchLocationsForLocation(loc);
            locations.addAll(l);
        }


        return locations;
    }

    @Override
    protected void onPostExecute(List<GeocodingLocation> locations) {
        // There is no null check here; the callback has to be non-null.
        callback.onLocationsFetched(locations);
    }
}
