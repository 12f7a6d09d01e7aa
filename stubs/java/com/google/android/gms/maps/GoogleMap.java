// Stand-in for Google Maps' GoogleMap: keeps the camera, the my-location flag, the listeners and the
// markers and circles added to it. Nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoom is kept as given, unlike Google Maps, which holds it within the map's zoom range;
 * setMyLocationEnabled skips the location-permission check that throws SecurityException there,
 * and the drag listener is never called.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Object> mObjects = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mObjects);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, mObjects);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        mZoom = update.zoom;
    }

    /** No animation is drawn: the camera is where it ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    LatLng getTarget() {
        return mTarget;
    }

    float getZoom() {
        return mZoom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    void performMapClick(LatLng latLng) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(latLng);
        }
    }

    void clear() {
        mObjects.clear();
    }
}
