// Stand-in for the Baidu map SDK's CircleOptions: centre, radius in metres, stroke, fill and z-index.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Records centre, radius, stroke, fill and z-index; create copies them onto a new Circle bound to
 * the given map.
 */
public class CircleOptions extends OverlayOptions {

    private LatLng mCenter;
    private int mRadius;
    private Stroke mStroke;
    private int mFillColor;
    private int mZIndex;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        mStroke = stroke;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        mFillColor = fillColor;
        return this;
    }

    public CircleOptions zIndex(int zIndex) {
        mZIndex = zIndex;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        Circle circle = new Circle(map);
        circle.setCenter(mCenter);
        circle.setRadius(mRadius);
        circle.setStroke(mStroke);
        circle.setFillColor(mFillColor);
        circle.setZIndex(mZIndex);
        return circle;
    }
}
