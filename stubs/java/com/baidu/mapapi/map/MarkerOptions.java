// Stand-in for the Baidu map SDK's MarkerOptions: position, icon, draggability and z-index of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Records position, icon, draggability and z-index; create copies them onto a new Marker bound to
 * the given map.
 */
public class MarkerOptions extends OverlayOptions {

    private LatLng mPosition;
    private boolean mDraggable;
    private int mZIndex;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        Marker marker = new Marker(map, mIcon);
        marker.setPosition(mPosition);
        marker.setDraggable(mDraggable);
        marker.setZIndex(mZIndex);
        return marker;
    }
}
