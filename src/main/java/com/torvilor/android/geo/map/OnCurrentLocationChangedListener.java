/*
 * Callback interface that receives a platform Location whenever the current location changes.
 */
package com.torvilor.android.geo.map;

import android.location.Location;

public interface OnCurrentLocationChangedListener {
    void onCurrentLocationChanged(Location location);
}
