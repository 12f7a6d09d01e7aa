/*
 * Called by LocationProviderReceiver with the new location mode when it changes.
 */
package com.torvilor.android.geo.location;

public interface LocationsProviderChangeListener {
    void onLocationProviderEnabled(LocationMode locationMode);
}
