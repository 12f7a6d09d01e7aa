// Stand-in for Google Maps' CircleOptions: centre, radius in metres, stroke, fill and z-index.
package com.google.android.gms.maps.model;

/**
 * Unset stroke width and colour are 0, not Google Maps' 10-pixel black stroke.
 */
public final class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor;
    float strokeWidth;
    int fillColor;
    float zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
