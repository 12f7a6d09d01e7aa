/*
 * Looks up an address with GoogleGeocodingApi in doInBackground and passes the resulting list to
 * the callback in onPostExecute.
 */
package com.torvilor.android.geo;

import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.geo.geocoder.GeocodingLocation;

import java.util.ArrayList;
import java.util.List;

public class FetchLocationsForAddressTask extends AsyncTask<String, Void, List<GeocodingLocation>> {

    private OnLocationsFetchedCallback callback;

    public FetchLocationsForAddressTask(OnLocationsFetchedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<GeocodingLocation> doInBackground(String... params) {
        // The returned list is never null: a null or blank address skips the lookup and leaves it
        // empty. Only the first parameter is used.
        List<GeocodingLocation> locations = new ArrayList<>();
        String address = params[0];
        if(address != null && !address.trim().isEmpty()){
            List<GeocodingLocation> fetchedLocations = GoogleGeocodingApi.getInstance().fetchLocationsForAddress(address);
            locations.addAll(fetchedLocations);
        }
        return locations;
    }

    @Override
    protected void onPostExecute(List<GeocodingLocation> result) {
        callback.onLocationsFetched(result);
    }
}
