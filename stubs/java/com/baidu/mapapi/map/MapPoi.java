// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. This map shows
// no points of interest, so none is ever handed out.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {

    private final String mName;
    private final LatLng mPosition;

    MapPoi(String name, LatLng position) {
        mName = name;
        mPosition = position;
    }

    public String getName() {
        return mName;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
