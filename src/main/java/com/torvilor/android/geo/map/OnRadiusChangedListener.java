/*
 * Callback interface that receives a new GeoLocation.GEOFENCE_RADIUS value.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.GeoLocation;

public interface OnRadiusChangedListener {
    void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS newRadius);
}
