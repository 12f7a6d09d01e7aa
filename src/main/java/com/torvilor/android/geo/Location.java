/*
 * Holds one point in either the CoordinatesType.Baidu or the WGS84 system and converts to the
 * other only when asked. The constructor fills just the field matching its type. Each getter
 * converts through CoordinatesConverter on its first call and caches the result in the empty
 * field. toString prints only what has been filled so far, so its output changes after a getter
 * call.
 */
package com.torvilor.android.geo;

import com.torvilor.android.utils.CoordinatesConverter;

public class Location {

    /**
     * At most one of the two is set at construction. The other stays null until its getter runs.
     */
    private android.location.Location locationBaidu;
    private android.location.Location locationWGS84;
    private CoordinatesType coordinatesType;

    public CoordinatesType getCoordinatesType() {
        return coordinatesType;
    }

    public Location(double lat, double lng, CoordinatesType coordinatesType) {

        this.coordinatesType = coordinatesType;
        android.location.Location location = new android.location.Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);

        // A null coordinatesType leaves both fields null, so both getters then return null.
        if (coordinatesType == CoordinatesType.Baidu) {
            locationBaidu = location;

        } else if (coordinatesType == CoordinatesType.WGS84) {
            locationWGS84 = location;
        }
    }

    public android.location.Location getLocationWGS84() {

        if (locationWGS84 == null && locationBaidu != null) {
            locationWGS84 = CoordinatesConverter.baiduToWGS(locationBaidu);
        }

        return locationWGS84;
    }

    public android.location.Location getLocationBaidu() {

        if (locationBaidu == null && locationWGS84 != null) {
            locationBaidu = CoordinatesConverter.WGSToBaidu(locationWGS84);
        }

        return locationBaidu;
    }

    public enum CoordinatesType {
        Baidu,
        WGS84
    }

    @Override
    public String toString() {

        String description = "Location[";

        description += "WGS84: ";
        if (locationWGS84 != null) {
            description += locationWGS84.getLatitude() + " | " + locationWGS84.getLongitude();
        } else {
            description += "null";
        }

        description += "; Baidu: ";
        if (locationBaidu != null) {
            description += locationBaidu.getLatitude() + " | " + locationBaidu.getLongitude();
        } else {
            description += "null";
        }

        description += "]";

        return description;
    }
}
