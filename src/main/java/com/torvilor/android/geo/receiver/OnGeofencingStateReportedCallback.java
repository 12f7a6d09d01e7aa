package com.torvilor.android.geo.receiver;

/**
 * Told when the report of this phone entering or leaving a geofenced location has finished. code
 * is the HTTP status, or -1 when no answer came.
 */
public interface OnGeofencingStateReportedCallback {
    void onStateReportCompleted(String locationId, boolean enter, int code);
}
