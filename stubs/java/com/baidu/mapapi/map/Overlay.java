// Stand-in for the Baidu map SDK's Overlay: an object held by a BaiduMap until it is removed.
package com.baidu.mapapi.map;

public abstract class Overlay {

    BaiduMap mMap;
    int mZIndex;

    Overlay(BaiduMap map) {
        mMap = map;
    }

    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    public void remove() {
        if (mMap != null) {
            mMap.removeOverlay(this);
            mMap = null;
        }
    }
}
