/*
 * Implemented by listeners that LocationProviderReceiver notifies with the changed mode.
 */
package com.torvilor.android.geo;

public interface LocationsProviderChangeListener {
    void onLocationProviderEnabled(LocationMode locationMode);
}
