/*
 * Feeds an ArrayAdapter-based list with the addresses of a GeocodingLocation list, while
 * getGeoHintLocation returns the full match for a position.
 */
package com.torvilor.android.geo.geocoder;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GeocodingLocationsAdapter extends ArrayAdapter<String> {

    private List<GeocodingLocation> mGeocodingLocations;

    public GeocodingLocationsAdapter(Context context, int textViewResourceId, List<GeocodingLocation> objects) {
        // No items go to the superclass; every override reads the stored list, which is kept by
        // reference.
        super(context, textViewResourceId);
        mGeocodingLocations = objects;
    }

    @Override
    public String getItem(int position) {
        return mGeocodingLocations.get(position).getAddress();
    }

    public GeocodingLocation getGeoHintLocation(int position) {
        return mGeocodingLocations.get(position);
    }

    @Override
    public int getCount() {
        return mGeocodingLocations.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPosition(String item) {
        // Finds the first entry whose address equals the text, or returns -1 when none does.
        for (int i = 0; i < mGeocodingLocations.size(); i++) {
            GeocodingLocation l = mGeocodingLocations.get(i);
            if (l.getAddress().equals(item)) {
                return i;
            }
        }

        return -1;

    }

}
