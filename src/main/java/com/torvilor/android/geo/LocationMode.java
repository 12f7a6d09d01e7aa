/*
 * Location setting states passed from AppSingleton to provider-change listeners.
 */
package com.torvilor.android.geo;

public enum LocationMode {
    ENABLED, DISABLED, GPS_ONLY
}
