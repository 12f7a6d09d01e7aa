/*
 * ArrayAdapter that reads from an outside list of GeocodingLocation and shows each entry's address
 * as its item string. It is built with no objects of its own, so getCount, getItem and getPosition
 * all work on that outside list.
 */
package com.torvilor.android.geo;

import com.torvilor.android.geo.geocoder.GeocodingLocation;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GeocodingLocationsAdapter extends ArrayAdapter<String> {
    private List<GeocodingLocation> mGeocodingLocations;

    public GeocodingLocationsAdapter(Context context, int resource, List<GeocodingLocation> geocodingLocations) {
        super(context, resource);
        mGeocodingLocations = geocodingLocations;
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
        // Linear search by address text; the first match wins if addresses repeat, and -1 means no
        // match.
        for(int i = 0; i < mGeocodingLocations.size(); i++) {
            if(mGeocodingLocations.get(i).getAddress().equals(item)) {
                return i;
            }
        }

        return -1;
    }

}
