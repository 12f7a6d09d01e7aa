/*
 * Shows a geofence editor on a map: a draggable marker at the center, a circle sized from the
 * selected radius enum, a radius label and button, and a current-location button. The center and
 * radius are kept in fields and drawn only once the inner map widget is ready; onMapReady replays
 * the stored state. A map click or marker drag moves the center, and a radius entered in the
 * radius fragment updates the label and circle. The owning screen learns of each change through
 * the matching listener, and lifecycle calls are forwarded to the inner map widget.
 */
package com.torvilor.android.geo.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.view.GeoNewRadiusFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.NestedRelativeLayout;

public class GeoMapWidget extends NestedRelativeLayout
        implements GeoNewRadiusFragment.OnRadiusEnteredListener, OnMapReadyListener, OnMapClickListener {

    private static final String TAG = GeoMapWidget.class.getSimpleName();
    private static final int MARKER_Z_INDEX = 90;
    private static final int CIRCLE_STROKE_WIDTH = 3;

    private UniversalMapWidget mMapWidget;
    private View mCurrentLocationButton;
    private View mRadiusButton;
    private TextView mRadiusText;
    private Location mCenter;
    /**
     * Defaults to SMALL, so a circle drawn before any radius is chosen uses the small size.
     */
    private GeoLocation.GEOFENCE_RADIUS mRadius = GeoLocation.GEOFENCE_RADIUS.SMALL;
    /**
     * Both overlays are created lazily and then reused for every later update. The map widget
     * therefore sees the same model object each time and updates the existing overlay instead of
     * adding another one.
     */
    private MapCircle mCircle;
    private MapMarker mMarker;

    private OnRadiusButtonClickListener mRadiusButtonClickListener;
    private OnCurrentLocationButtonClickListener mCurrentLocationButtonClickListener;
    private OnGeolocationCenterChanged mGeolocationCenterChangedListener;
    private OnRadiusChangedListener mRadiusChangedListener;

    public GeoMapWidget(Context context) {
        super(context);
        setup();
    }

    public GeoMapWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.geo_map_widget, GeoMapWidget.this, true);

        mMapWidget = findViewById(R.id.map_widget);
        // Registering for readiness here lets onMapReady draw a center that was set before the map
        // was ready.
        mMapWidget.addOnMapReadyListener(this);
        mMapWidget.addOnMapClickListener(this);
        mMapWidget.addOnMarkerDragListener(mMarkerDragListener);

        mCurrentLocationButton = findViewById(R.id.button_location);
        mCurrentLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentLocationButtonClickListener != null) {
                    mCurrentLocationButtonClickListener.onCurrentLocationButtonClick();
                }
            }
        });

        mRadiusButton = findViewById(R.id.radius_container);
        mRadiusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRadiusButtonClickListener != null) {
                    // Reports the drawn circle's radius in meters, or the stored radius in meters
                    // when no circle has been drawn yet.
                    double radius = mCircle != null ? mCircle.getRadius()
                            : AppSingleton.getInstance().getGeofenceRadiusInt(mRadius);
                    mRadiusButtonClickListener.onRadiusButtonClick(radius);
                }
            }
        });

        mRadiusText = findViewById(R.id.text_radius);
    }

    @Override
    public void onRadiusEntered(GeoLocation.GEOFENCE_RADIUS radius) {
        setRadius(radius);
        if (mRadiusChangedListener != null) {
            mRadiusChangedListener.onRadiusChanged(radius);
        }
    }

    /**
     * A null radius falls back to SMALL for drawing only; mRadius itself is left unchanged. The
     * enum is converted to an int size by the app singleton and set on the shared circle model.
     */
    private void setCircle(@NonNull Location center, GeoLocation.GEOFENCE_RADIUS radius) {
        if (mCircle == null) {
            mCircle = createCircle();
        }

        if (radius == null) {
            radius = GeoLocation.GEOFENCE_RADIUS.SMALL;
        }

        int geofenceRadius = AppSingleton.getInstance().getGeofenceRadiusInt(radius);

        mCircle.setRadius(geofenceRadius);
        mCircle.setLocation(center);
        mMapWidget.setCircle(mCircle);
    }

    private MapCircle createCircle() {
        MapCircle circle = new MapCircle();
        circle.setStrokeColor(ContextCompat.getColor(getContext(), R.color.arlo_green));
        circle.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        circle.setFillColor(ContextCompat.getColor(getContext(), R.color.geo_circle_fill));
        return circle;
    }

    private void setMarker(Location location) {
        // location must not be null, because toString is called on it for the debug log.
        Log.d(TAG, "setMarker: " + location.toString());
        if (mMarker == null) {
            mMarker = createMarker();
        }
        mMarker.setLocation(location);
        mMapWidget.setMarker(mMarker);
    }

    private MapMarker createMarker() {
        MapMarker marker = new MapMarker();
        marker.setDraggable(true);
        // The icon bitmap is decoded once, when the marker model is first created.
        marker.setBitmapIcon(BitmapFactory
                .decodeResource(this.getResources(), R.drawable.ic_position_marker));
        marker.setZIndex(MARKER_Z_INDEX);
        return marker;
    }

    private void setRadius(GeoLocation.GEOFENCE_RADIUS radius) {
        mRadius = radius;
        // The label is the localized radius caption, then ": ", then the singleton's text for the
        // enum.
        String text = getContext().getString(R.string.geo_setup_geofencing_pg_button_label_radius)
                + ": " + AppSingleton.getInstance().getGeofenceRadiusText(radius);
        mRadiusText.setText(text);

        // Before the map is ready or a center is set, only the field and the label change. The
        // circle is drawn later.
        if (mMapWidget.isMapReady() && mCenter != null) {
            setCircle(mCenter, radius);
        }
    }

    /**
     * Sets the center and all the overlays (marker, circle) around it
     *
     * @param center center to be set
     */
    public void setCenter(Location center, boolean moveCamera) {
        mCenter = center; // stored even if the map is not ready yet
        // When the map is not ready, only mCenter changes, and onMapReady later calls this method
        // again with a camera move. The marker is placed before the circle, both around the same
        // center, and the camera uses zoom 15.
        if (mMapWidget.isMapReady()) {
            setMarker(center);
            setCircle(mCenter, mRadius);
            if (moveCamera) {
                mMapWidget.moveCamera(center, 15f, true);
            }
        }
    }

    /**
     * Null arguments are skipped, so either part can be updated alone. The center is set first.
     * For example, a new center with LARGE first draws the circle at the old mRadius around the
     * new center, then setRadius redraws it at LARGE when the map is ready.
     */
    public void setGeolocationParameters(Location center, GeoLocation.GEOFENCE_RADIUS radius) {
        if (center != null) {
            setCenter(center, true);
        }
        if (radius != null) {
            setRadius(radius);
        }
    }

    public void setGeolocationCenterChangedListener(OnGeolocationCenterChanged listener) {
        mGeolocationCenterChangedListener = listener;
    }

    public void setRadiusChangedListener(OnRadiusChangedListener listener) {
        mRadiusChangedListener = listener;
    }

    public void onPause() {
        // The null checks skip forwarding if no inner map widget was found during setup.
        if (mMapWidget != null) {
            mMapWidget.onPause();
        }
    }

    public void onResume() {
        if (mMapWidget != null) {
            mMapWidget.onResume();
        }
    }

    public void onDestroy() {
        if (mMapWidget != null) {
            mMapWidget.onDestroy();
        }
    }

    public void onLowMemory() {
        if (mMapWidget != null) {
            mMapWidget.onLowMemory();
        }
    }

    public interface OnRadiusButtonClickListener {
        void onRadiusButtonClick(double currentRadiusInMeters);
    }

    public void setOnRadiusButtonClickListener(OnRadiusButtonClickListener listener) {
        mRadiusButtonClickListener = listener;
    }

    public interface OnCurrentLocationButtonClickListener {
        void onCurrentLocationButtonClick();
    }

    public void setOnCurrentLocationButtonClickListener(OnCurrentLocationButtonClickListener listener) {
        mCurrentLocationButtonClickListener = listener;
    }

    @Override
    public void onMapReady() {
        // Replays the stored state: setCenter draws the marker and circle and moves the camera,
        // then setRadius refreshes the label and redraws the circle. Without a stored center,
        // nothing is drawn.
        if (mCenter != null) {
            setCenter(mCenter, true);
            if (mRadius != null) {
                setRadius(mRadius);
            }
        }
    }

    public void setCurrentLocationButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        mCurrentLocationButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRadiusButtonVisible(boolean visible) {
        mRadiusButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onMapClick(Location location) {
        setCenter(location, true);
        if (mGeolocationCenterChangedListener != null) {
            mGeolocationCenterChangedListener.onGeolocationCenterChanged(location);
        }
    }

    public void showLocation(Location location) {
        // Moves the camera only; the center, marker and circle stay where they are.
        mMapWidget.moveCamera(location, 15f, true);
    }

    public void setMyLocation(Location location) {
        mMapWidget.setMyLocation(location);
    }

    /**
     * Drag start and drag move redraw the marker and circle at the dragged point without moving
     * the camera, and only for this widget's own marker. Finishing a drag reports the final
     * location to the center listener without redrawing.
     */
    private OnMarkerDragListener mMarkerDragListener = new OnMarkerDragListener() {

        @Override
        public void onMarkerDragStarted(MapMarker marker, Location location) {
            if (marker.equals(mMarker)) {
                setCenter(location, false);
            }
        }

        @Override
        public void onMarkerDragMoved(MapMarker marker, Location location) {
            if (marker.equals(mMarker)) {
                setCenter(location, false);
            }
        }

        @Override
        public void onMarkerDragFinished(MapMarker marker, Location location) {
            if (mGeolocationCenterChangedListener != null) {
                mGeolocationCenterChangedListener.onGeolocationCenterChanged(location);
            }
        }
    };
}
