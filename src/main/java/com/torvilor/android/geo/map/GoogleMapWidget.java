/*
 * Shows a Google Maps MapView inside the widget and maps the generic MapWidget calls for camera,
 * markers, circles, lifecycle and my-location onto it. setup builds the MapView, optionally in
 * lite mode, and asks for the map asynchronously; onMapReady stores the GoogleMap, wires click and
 * drag listeners and only then reports readiness. Until that point mMap is null, so camera, marker
 * and circle calls made earlier are dropped rather than queued. The marker and circle maps pair
 * each caller object with the drawn SDK object, so later calls update or remove what was drawn,
 * and drag events are traced back to the caller's MapMarker.
 */
package com.torvilor.android.geo.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torvilor.android.geo.location.Location;

import java.util.HashMap;
import java.util.Map;

public class GoogleMapWidget extends MapWidget implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
	private static final String TAG = "GoogleMapWidget";
	
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * Pairs each caller's MapMarker with the Marker drawn for it. MapMarker does not override
	 * equals or hashCode, so lookups match by instance, and the same object must be passed to
	 * setMarker and removeMarker to update or remove its marker.
	 */
	private HashMap<MapMarker, Marker> mMarkers = new HashMap<>();
	/**
	 * Same pairing for circles, keyed by the caller's MapCircle object.
	 */
	private HashMap<MapCircle, Circle> mCircles = new HashMap<>();
	
	public GoogleMapWidget(@NonNull Context context) {
		super(context);
		
		setup();
	}
	
	public GoogleMapWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		
		setup();
	}
	
	public GoogleMapWidget(@NonNull Context context, boolean lite) {
		super(context, lite);
		
		setup();
	}
	
	/**
	 * Lite mode can only be chosen through GoogleMapOptions when the MapView is built.
	 * onCreate(null) must run before getMapAsync and before the lifecycle forwards in onResume and
	 * onPause, and the map arrives later in onMapReady.
	 */
	private void setup() {
		if (isLiteMode()) {
			GoogleMapOptions googleMapOptions = new GoogleMapOptions();
			googleMapOptions.liteMode(true);
			
			mMapView = new MapView(getContext(), googleMapOptions);
		} else {
			mMapView = new MapView(getContext());
		}
		mMapView.onCreate(null);
		
		addView(mMapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mMapView.getMapAsync(this);
	}
	
	/**
	 * Builds the LatLng from the location's WGS84 form, and animate chooses between animateCamera
	 * and an instant jump to the same target and zoom; does nothing before onMapReady.
	 */
	@Override
	public void moveCamera(Location location, float zoom, boolean animate) {
		if (mMap != null) {
			LatLng target = new LatLng(location.getLocationWGS84().getLatitude(), location.getLocationWGS84().getLongitude());
			if (animate) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
			}
		}
	}
	
	/**
	 * Creates the marker on the first call for a MapMarker and updates it on later calls. The icon
	 * is read only on creation, so later calls change position, draggability and z-index only. A
	 * null bitmap leaves the default icon, and the MapMarker's location must be set or the WGS84
	 * lookup throws NullPointerException.
	 */
	@Override
	public void setMarker(MapMarker marker) {
		if (mMap == null) return;
		
		Marker googleMapMarker = mMarkers.get(marker);
		if (googleMapMarker == null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(marker.getLocation().getLocationWGS84().getLatitude(), marker.getLocation().getLocationWGS84().getLongitude()));
			markerOptions.draggable(marker.isDraggable());
			markerOptions.zIndex(marker.getZIndex());
			if (marker.getBitmapIcon() != null) {
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(marker.getBitmapIcon()));
			}
			
			mMarkers.put(marker, mMap.addMarker(markerOptions));
		} else {
			googleMapMarker.setPosition(new LatLng(marker.getLocation().getLocationWGS84().getLatitude(), marker.getLocation().getLocationWGS84().getLongitude()));
			googleMapMarker.setDraggable(marker.isDraggable());
			googleMapMarker.setZIndex(marker.getZIndex());
		}
	}
	
	/**
	 * Works even before the map is ready; a MapMarker never added, or already removed, finds no
	 * entry and nothing happens.
	 */
	@Override
	public void removeMarker(MapMarker marker) {
		Marker googleMapMarker = mMarkers.remove(marker);
		if (googleMapMarker != null) {
			googleMapMarker.remove();
		}
	}
	
	/**
	 * Same create-or-update pattern as setMarker, but every circle property, including radius and
	 * colours, is copied on update as well.
	 */
	@Override
	public void setCircle(MapCircle circle) {
		if (mMap == null) return;
		
		Circle googleMapCircle = mCircles.get(circle);
		if (googleMapCircle == null) {
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(new LatLng(circle.getLocation().getLocationWGS84().getLatitude(), circle.getLocation().getLocationWGS84().getLongitude()));
			circleOptions.radius(circle.getRadius());
			circleOptions.strokeColor(circle.getStrokeColor());
			circleOptions.strokeWidth(circle.getStrokeWidth());
			circleOptions.fillColor(circle.getFillColor());
			circleOptions.zIndex(circle.getZIndex());
			
			mCircles.put(circle, mMap.addCircle(circleOptions));
		} else {
			googleMapCircle.setCenter(new LatLng(circle.getLocation().getLocationWGS84().getLatitude(), circle.getLocation().getLocationWGS84().getLongitude()));
			googleMapCircle.setRadius(circle.getRadius());
			googleMapCircle.setStrokeColor(circle.getStrokeColor());
			googleMapCircle.setStrokeWidth(circle.getStrokeWidth());
			googleMapCircle.setFillColor(circle.getFillColor());
			googleMapCircle.setZIndex(circle.getZIndex());
		}
	}
	
	@Override
	public void removeCircle(MapCircle circle) {
		Circle googleMapCircle = mCircles.remove(circle);
		if (googleMapCircle != null) {
			googleMapCircle.remove();
		}
	}
	
	/**
	 * Turns the my-location layer off while paused without changing the stored flag, so onResume
	 * can restore the state the caller asked for.
	 */
	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();

			if (mMap != null) {
				setMyLocationEnabledInternal(false);
			}
		}
	}
	
	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();

			if (mMap != null) {
				setMyLocationEnabledInternal(isMyLocationEnabled());
			}
		}
	}
	
	/**
	 * Clearing mMapView makes later onPause, onResume and onLowMemory calls do nothing.
	 */
	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
	}
	
	@Override
	public void onLowMemory() {
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}
	
	/**
	 * Order matters: the map is stored, UI and listeners set up and the stored my-location flag
	 * applied before setMapReady(true) notifies listeners. Their callbacks therefore see a fully
	 * configured map, and a setMyLocationEnabled call made before readiness takes effect here.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);

		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerDragListener(mOnMarkerDragListener);

		setMyLocationEnabledInternal(isMyLocationEnabled());

		// Initializes the Maps SDK so factories such as BitmapDescriptorFactory, used in
		// setMarker, can be called.
		MapsInitializer.initialize(getContext());
		
		setMapReady(true);
	}
	
	/**
	 * Wraps the tapped point as a WGS84 Location and passes it to every registered
	 * OnMapClickListener.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		notifyMapClick(new Location(latLng.latitude, latLng.longitude, Location.CoordinatesType.WGS84));
	}
	
	/**
	 * Turns Google Maps drag callbacks into MapWidget drag notifications, finding the MapMarker
	 * for each Marker and reporting the marker's current position as a WGS84 Location. Markers not
	 * found in mMarkers produce no notification.
	 */
	private GoogleMap.OnMarkerDragListener mOnMarkerDragListener = new GoogleMap.OnMarkerDragListener() {
		@Override
		public void onMarkerDragStart(Marker marker) {
			MapMarker mapMarker = findMapMarker(marker);
			if (mapMarker != null) {
				Location position = new Location(marker.getPosition().latitude, marker.getPosition().longitude, Location.CoordinatesType.WGS84);
				notifyMarkerDragStarted(mapMarker, position);
			}
		}

		@Override
		public void onMarkerDrag(Marker marker) {
			MapMarker mapMarker = findMapMarker(marker);
			if (mapMarker != null) {
				Location position = new Location(marker.getPosition().latitude, marker.getPosition().longitude, Location.CoordinatesType.WGS84);
				notifyMarkerDragMoved(mapMarker, position);
			}
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			MapMarker mapMarker = findMapMarker(marker);
			if (mapMarker != null) {
				Location position = new Location(marker.getPosition().latitude, marker.getPosition().longitude, Location.CoordinatesType.WGS84);
				notifyMarkerDragFinished(mapMarker, position);
			}
		}
	};
	
	/**
	 * Reverse lookup by linear scan, so cost grows with the marker count; returns null for a null
	 * marker or for one not created through setMarker.
	 */
	private MapMarker findMapMarker(Marker marker) {
		if (marker != null && !mMarkers.isEmpty()) {
			for (Map.Entry<MapMarker, Marker> entry : mMarkers.entrySet()) {
				if (marker.equals(entry.getValue())) {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Requires mMap to be non-null. Without location permission the SDK throws SecurityException,
	 * which is printed and swallowed, so the layer stays off while the stored flag still says
	 * enabled.
	 */
	private void setMyLocationEnabledInternal(boolean enabled) {
		try {
			mMap.setMyLocationEnabled(enabled);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always records the flag in MapWidget; it reaches the map at once only when ready, otherwise
	 * onMapReady applies it.
	 */
	@Override
	public void setMyLocationEnabled(boolean enabled) {
		super.setMyLocationEnabled(enabled);
		
		if (isMapReady()) {
			setMyLocationEnabledInternal(enabled);
		}
	}
}
