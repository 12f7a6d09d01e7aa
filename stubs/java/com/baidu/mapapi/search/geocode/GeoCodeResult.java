// Stand-in for the Baidu search SDK's GeoCodeResult: the address looked up and the point found for
// it, or no point when nothing was found.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {

    private final String mAddress;
    private final LatLng mLocation;

    GeoCodeResult(String address, LatLng location) {
        mAddress = address;
        mLocation = location;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
