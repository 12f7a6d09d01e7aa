/*
 * Holds one point in two coordinate systems, WGS84 and Baidu, starting from whichever system the
 * constructor was given. The other system's android Location is produced on first request through
 * CoordinatesConverter and cached in its field, so later calls return that same object. toString
 * reports whichever of the two has been filled so far.
 */
package com.torvilor.android.geo.location;

import com.torvilor.android.utils.CoordinatesConverter;

/**
 * Wraps two instances of android {@link android.location.Location}.
 * One of which is coordinates provided by WGS84 and the other with Baidu.
 */
public class Location {

    private android.location.Location locationWGS84;

    private android.location.Location locationBaidu;

    private CoordinatesType coordinatesType;

    public CoordinatesType getCoordinatesType() {
        return coordinatesType;
    }

    /**
     * Only the field matching coordinatesType is set; a null type leaves both fields null, and
     * both getters then return null.
     */
    public Location(double latitude, double longitude, CoordinatesType coordinatesType) {
        this.coordinatesType = coordinatesType;
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if(coordinatesType == CoordinatesType.Baidu) {
            this.locationBaidu = location;
        } else if(coordinatesType == CoordinatesType.WGS84) {
            this.locationWGS84 = location;
        }
    }

    public android.location.Location getLocationWGS84() {
        // Converts only when the other system is present, then keeps the result so the conversion
        // runs once.
        if(this.locationWGS84 == null && this.locationBaidu != null) {
            this.locationWGS84 = CoordinatesConverter.baiduToWGS(this.locationBaidu);
        }
        return locationWGS84;
    }

    public android.location.Location getLocationBaidu() {
        if(this.locationBaidu == null && this.locationWGS84 != null) {
            this.locationBaidu = CoordinatesConverter.WGSToBaidu(this.locationWGS84);
        }
        return locationBaidu;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Location[");
        b.append("WGS84: ");
        // Prints null for a system that has not been requested yet.
        if(locationWGS84 != null) {
            b.append(locationWGS84.getLatitude()).append(" | ").append(locationWGS84.getLongitude());
        } else {
            b.append("null");
        }
        b.append("; Baidu: ");
        if(locationBaidu != null) {
            b.append(locationBaidu.getLatitude()).append(" | ").append(locationBaidu.getLongitude());
        } else {
            b.append("null");
        }
        b.append(']');
        return b.toString();
    }

    public enum CoordinatesType {
        Baidu,
        WGS84
    }
}
