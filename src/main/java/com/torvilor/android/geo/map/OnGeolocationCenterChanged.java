/*
 * Callback interface that receives a Location as the new center coordinates.
 */
package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

public interface OnGeolocationCenterChanged {
    void onGeolocationCenterChanged(Location centerCoords);
}
