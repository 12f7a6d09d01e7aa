// Stand-in for Google Maps' Marker: a marker kept by the GoogleMap it was added to until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private Collection<Object> mOwner;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private boolean mDraggable;
    private float mZIndex;

    /** Made by GoogleMap.addMarker, which passes the collection it keeps its objects in. */
    public Marker(MarkerOptions options, Collection<Object> owner) {
        mOwner = owner;
        mIcon = options.icon;
        mPosition = options.position;
        mDraggable = options.draggable;
        mZIndex = options.zIndex;
        owner.add(this);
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
