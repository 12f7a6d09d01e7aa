/*
 * Callback that receives transitions as location ids plus an enter flag.
 */
package com.torvilor.android.geo.processor;

import java.util.List;

public interface GeoLocationStatusChangedListener {

	void onGeoLocationStatusChanged(List<String> locationIds, boolean enter);

}
