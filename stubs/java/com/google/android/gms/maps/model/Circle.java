// Stand-in for Google Maps' Circle: a circle kept by the GoogleMap it was added to until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private Collection<Object> mOwner;
    private LatLng mCenter;
    private double mRadius;
    private int mStrokeColor;
    private float mStrokeWidth;
    private int mFillColor;
    private float mZIndex;

    /** Made by GoogleMap.addCircle, which passes the collection it keeps its objects in. */
    public Circle(CircleOptions options, Collection<Object> owner) {
        mOwner = owner;
        mCenter = options.center;
        mRadius = options.radius;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
        mFillColor = options.fillColor;
        mZIndex = options.zIndex;
        owner.add(this);
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void remove() {
        if (mOwner != null) {
            mOwner.remove(this);
            mOwner = null;
        }
    }
}
