/*
 * Converts Android Location values between WGS84 and BD-09 by way of GCJ-02. WGSToBaidu runs
 * wgsToGcj and then applies the BD-09 polar distortion and offset. baiduToWGS undoes those BD-09
 * steps in reverse order and then calls wgsToGcj once more to estimate the GCJ-02 shift it must
 * remove. Both return a new Location built by copy.
 */
package com.torvilor.android.utils;

import android.location.Location;

/**
 * Converts locations between WGS84, the GPS datum, and BD-09, the datum of Baidu maps in China.
 * BD-09 is the Chinese GCJ-02 datum shifted once more; outside China GCJ-02 equals WGS84. The
 * way back is the usual one-step inverse, good to a few metres.
 */
public class CoordinatesConverter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static Location WGSToBaidu(Location wgs) {
        double[] gcj = wgsToGcj(wgs.getLatitude(), wgs.getLongitude());
        // The BD-09 step treats longitude as x and latitude as y, then distorts the radius and
        // angle around the origin.
        double x = gcj[1];
        double y = gcj[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        // The fixed offsets of 0.006 to latitude and 0.0065 to longitude are added last, so
        // baiduToWGS removes them first.
        return copy(wgs, z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    public static Location baiduToWGS(Location baidu) {
        double x = baidu.getLongitude() - 0.0065;
        double y = baidu.getLatitude() - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gcjLat = z * Math.sin(theta);
        double gcjLon = z * Math.cos(theta);
        // GCJ-02 to WGS84: subtract the offset that WGS84 to GCJ-02 adds at this point.
        double[] shifted = wgsToGcj(gcjLat, gcjLon);
        // With gcjLat 39.9000 and shifted[0] 39.9013, the shift is 0.0013, so the result is
        // 39.9000 - 0.0013 = 39.8987.
        return copy(baidu, gcjLat * 2 - shifted[0], gcjLon * 2 - shifted[1]);
    }

    private static double[] wgsToGcj(double lat, double lon) {
        // Outside the box no shift is applied, so WGS84 and GCJ-02 coincide there.
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The raw offsets are scaled into degrees using the meridian radius here and, for
        // longitude, the parallel radius at this latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    private static boolean outOfChina(double lat, double lon) {
        // The box is a plain latitude and longitude rectangle.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * The copy constructor carries over the source's other fields and leaves the source unchanged.
     */
    private static Location copy(Location source, double latitude, double longitude) {
        Location location = new Location(source);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
