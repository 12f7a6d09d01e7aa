package com.torvilor.android.geo.receiver;

/**
 * Told when the report of whether this phone's location services are on has finished. code is
 * the HTTP status, or -1 when no answer came.
 */
public interface OnLocationEnabledReportedCallback {
    void onLocationEnabledReportedCallback(int code);
}
