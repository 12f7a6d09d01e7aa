/*
 * Reverse-geocodes device locations with GoogleGeocodingApi in doInBackground and passes the
 * combined list to the callback in onPostExecute.
 */
package com.torvilor.android.geo;

import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.geocoder.GeocodingLocation;

import java.util.ArrayList;
import java.util.List;

public class FetchLocationsForLocationTask extends AsyncTask<android.location.Location, Void, List<GeocodingLocation>> {

    private OnLocationsFetchedCallback callback;

    public FetchLocationsForLocationTask(OnLocationsFetchedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<GeocodingLocation> doInBackground(android.location.Location... params) {
        // Results for each location are appended in parameter order. For example, two locations
        // that yield 2 and 1 addresses give a 3-element list, and no parameters give an empty
        // list.
        List<GeocodingLocation> locations = new ArrayList<>();
        for (android.location.Location location : params) {
            List<GeocodingLocation> fetchedLocations = GoogleGeocodingApi.getInstance().fetchLocationsForLocation(location);
            locations.addAll(fetchedLocations);
        }

        return locations;
    }

    @Override
    protected void onPostExecute(List<GeocodingLocation> result) {
        callback.onLocationsFetched(result);
    }
}
