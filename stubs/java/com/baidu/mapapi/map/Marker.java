// Stand-in for the Baidu map SDK's Marker: a marker kept by its BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private boolean mDraggable;

    Marker(BaiduMap map, BitmapDescriptor icon) {
        super(map);
        mIcon = icon;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }
}
