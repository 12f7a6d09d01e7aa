package com.torvilor.android.geo.location;

/**
 * Describes different location modes
 */
public enum LocationMode {
    /**
     * Location mode is enabled
     */
    ENABLED,
    /**
     * Location mode is disabled
     */
    DISABLED,
    /**
     * Only GPS provider is enabled
     */
    GPS_ONLY;
}
