/*
 * Implements the map widget on the Baidu map SDK. It initializes the SDK, fills itself with a
 * full-size MapView, and keeps two maps from the app's marker and circle models to the SDK
 * overlays drawn for them. setMarker and setCircle add an overlay the first time they see a model
 * and update the stored overlay afterwards; the remove methods drop both the entry and the
 * overlay. Map clicks and marker drags arrive in SDK coordinates, are wrapped as Baidu-type
 * Location objects and passed to the base class notify methods. Lifecycle calls go to the MapView,
 * and the my-location layer is switched off while paused.
 */
package com.torvilor.android.geo.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.torvilor.android.geo.location.Location;

import java.util.HashMap;
import java.util.Map;

public class BaiduMapWidget extends MapWidget implements BaiduMap.OnMapClickListener {

    private static final String TAG = BaiduMapWidget.class.getSimpleName();
    private MapView mMapView;
    private BaiduMap mMap;

    /**
     * Keyed by the model object, so lookups depend on MapMarker's equals and hashCode.
     * findMapMarker searches the values in the reverse direction, from SDK marker to model.
     */
    private HashMap<MapMarker, Marker> mMarkers = new HashMap<>();
    private HashMap<MapCircle, Circle> mCircles = new HashMap<>();

    public BaiduMapWidget(Context context) {
        super(context);
        setup();
    }

    public BaiduMapWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BaiduMapWidget(Context context, boolean isMyLocationEnabled) {
        super(context, isMyLocationEnabled);
        setup();
    }

    private void setup() {
        // The SDK is initialized with the application context before the MapView is created. setup
        // runs from every constructor, so each new widget repeats this call.
        SDKInitializer.initialize(getContext().getApplicationContext());
        mMapView = new MapView(getContext());
        this.addView(mMapView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMap = mMapView.getMap();

        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Applies the base class flag as it stands after the super constructor has run.
        mMap.setMyLocationEnabled(isMyLocationEnabled());
        mMap.setOnMapClickListener(this);
        // mOnMarkerDragListener is a field initializer, which runs after super() and before the
        // constructor body. It is therefore already non-null here, even though it is declared
        // further down.
        mMap.setOnMarkerDragListener(mOnMarkerDragListener);
        mMap.setBuildingsEnabled(true);

        // Readiness is set synchronously at the end of setup, so callers that check isMapReady can
        // draw overlays right after construction.
        setMapReady(true);
    }

    @Override
    public void moveCamera(Location location, float zoom, boolean animate) {
        // The camera target uses the Location's Baidu coordinates, the same form used here for
        // markers, circles and my-location data.
        LatLng latLng = new LatLng(location.getLocationBaidu().getLatitude(), location.getLocationBaidu().getLongitude());
        if (animate) {
            mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, zoom));
        } else {
            mMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, zoom));
        }
    }

    @Override
    public void setMarker(MapMarker mapMarker) {
        // A model seen before is updated in place. The icon is applied only when the overlay is
        // created, so changing a model's bitmap afterwards does not change the drawn marker.
        Marker marker = mMarkers.get(mapMarker);
        if (marker == null) {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(mapMarker.getLocation().getLocationBaidu().getLatitude(),
                    mapMarker.getLocation().getLocationBaidu().getLongitude()));
            options.draggable(mapMarker.isDraggable());
            options.zIndex(mapMarker.getZIndex());
            if (mapMarker.getBitmapIcon() != null) {
                options.icon(BitmapDescriptorFactory.fromBitmap(mapMarker.getBitmapIcon()));
            }
            // addOverlay returns a general overlay; it is cast to Marker because MarkerOptions
            // were passed in.
            mMarkers.put(mapMarker, (Marker) mMap.addOverlay(options));
        } else {
            marker.setPosition(new LatLng(mapMarker.getLocation().getLocationBaidu().getLatitude(),
                    mapMarker.getLocation().getLocationBaidu().getLongitude()));
            marker.setDraggable(mapMarker.isDraggable());
            marker.setZIndex(mapMarker.getZIndex());
        }
    }

    @Override
    public void removeMarker(MapMarker marker) {
        // The entry is removed from the map and the overlay from the SDK in one step, keeping the
        // two in step. An unknown model gives null, and nothing happens.
        Marker baiduMarker = mMarkers.remove(marker);
        if (baiduMarker != null) {
            baiduMarker.remove();
        }
    }

    @Override
    public void setCircle(MapCircle mapCircle) {
        // Same create-or-update pattern as setMarker, but an existing circle has every property
        // rewritten, including stroke and fill colour.
        Circle circle = mCircles.get(mapCircle);
        if (circle == null) {
            CircleOptions options = new CircleOptions();
            options.center(new LatLng(mapCircle.getLocation().getLocationBaidu().getLatitude(),
                    mapCircle.getLocation().getLocationBaidu().getLongitude()));
            options.radius(mapCircle.getRadius());
            options.stroke(new Stroke(mapCircle.getStrokeWidth(), mapCircle.getStrokeColor()));
            options.fillColor(mapCircle.getFillColor());
            options.zIndex(mapCircle.getZIndex());
            mCircles.put(mapCircle, (Circle) mMap.addOverlay(options));
        } else {
            circle.setCenter(new LatLng(mapCircle.getLocation().getLocationBaidu().getLatitude(),
                    mapCircle.getLocation().getLocationBaidu().getLongitude()));
            circle.setRadius(mapCircle.getRadius());
            circle.setStroke(new Stroke(mapCircle.getStrokeWidth(), mapCircle.getStrokeColor()));
            circle.setFillColor(mapCircle.getFillColor());
            circle.setZIndex(mapCircle.getZIndex());
        }
    }

    @Override
    public void removeCircle(MapCircle circle) {
        Circle baiduCircle = mCircles.remove(circle);
        if (baiduCircle != null) {
            baiduCircle.remove();
        }
    }

    @Override
    public void onPause() {
        // The null checks cover calls made before setup has created the view. Pausing also turns
        // off the my-location layer, and onResume restores it from the stored flag.
        if (mMapView != null) {
            mMapView.onPause();
            if (mMap != null) {
                mMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
            if (mMap != null) {
                mMap.setMyLocationEnabled(isMyLocationEnabled());
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The click position is already in the SDK's coordinates, so the Location is tagged as
        // Baidu type rather than converted.
        notifyMapClick(new Location(latLng.latitude, latLng.longitude, Location.CoordinatesType.Baidu));
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // Returning false leaves point-of-interest taps unhandled here, and they never reach
        // notifyMapClick.
        return false;
    }

    /**
     * All three callbacks map the SDK marker back to its model and report the marker's current
     * position. Drags of markers not held in mMarkers are ignored.
     */
    private BaiduMap.OnMarkerDragListener mOnMarkerDragListener = new BaiduMap.OnMarkerDragListener() {

        @Override
        public void onMarkerDrag(Marker baiduMarker) {
            MapMarker marker = findMapMarker(baiduMarker);
            if (marker != null) {
                Location location = new Location(baiduMarker.getPosition().latitude, baiduMarker.getPosition().longitude,
                        Location.CoordinatesType.Baidu);
                notifyMarkerDragMoved(marker, location);
            }
        }

        @Override
        public void onMarkerDragEnd(Marker baiduMarker) {
            MapMarker marker = findMapMarker(baiduMarker);
            if (marker != null) {
                Location location = new Location(baiduMarker.getPosition().latitude, baiduMarker.getPosition().longitude,
                        Location.CoordinatesType.Baidu);
                notifyMarkerDragFinished(marker, location);
            }
        }

        @Override
        public void onMarkerDragStart(Marker baiduMarker) {
            MapMarker marker = findMapMarker(baiduMarker);
            if (marker != null) {
                Location location = new Location(baiduMarker.getPosition().latitude, baiduMarker.getPosition().longitude,
                        Location.CoordinatesType.Baidu);
                notifyMarkerDragStarted(marker, location);
            }
        }
    };

    /**
     * Linear search by equals over the stored overlays; with n markers, each drag event costs up
     * to n comparisons. Returns null for a null or unknown marker.
     */
    private MapMarker findMapMarker(Marker marker) {
        if ((marker != null) && !mMarkers.isEmpty()) {
            for (Map.Entry<MapMarker, Marker> entry : mMarkers.entrySet()) {
                if (marker.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public void setMyLocation(Location location) {
        // Only latitude and longitude are given to the my-location layer, with no accuracy or
        // direction.
        MyLocationData locData = new MyLocationData.Builder()
                .latitude(location.getLocationBaidu().getLatitude())
                .longitude(location.getLocationBaidu().getLongitude()).build();
        mMap.setMyLocationData(locData);
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        super.setMyLocationEnabled(myLocationEnabled);
        // The ready check guards calls made before setup has created mMap. In that case only the
        // base flag is stored, and setup applies it when it runs.
        if (isMapReady()) {
            mMap.setMyLocationEnabled(myLocationEnabled);
        }
    }
}
