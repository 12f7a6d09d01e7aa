// Stand-in for the Baidu map SDK's Circle: a circle kept by its BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Circle extends Overlay {

    private LatLng mCenter;
    private int mRadius;
    private Stroke mStroke;
    private int mFillColor;

    Circle(BaiduMap map) {
        super(map);
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }

    public void setStroke(Stroke stroke) {
        mStroke = stroke;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
    }
}
