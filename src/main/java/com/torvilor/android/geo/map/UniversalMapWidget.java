/*
 * Wraps one concrete MapWidget chosen at construction and forwards every map, lifecycle and
 * listener call to it. setup creates a GoogleMapWidget or BaiduMapWidget, passing on the lite
 * flag, and adds it as a full-size child. Listener registration is forwarded, so the wrapper's own
 * listener sets stay empty and events come straight from the inner widget; readiness is read from
 * the inner widget too.
 */
package com.torvilor.android.geo.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torvilor.android.geo.location.Location;
import com.torvilor.android.utils.VuezoneModel;

public class UniversalMapWidget extends MapWidget {
	private static final String TAG = "UniversalMapWidget";
	
	public enum Type {
		AUTO,
		GOOGLE,
		BAIDU
	}
	
	private MapWidget mMapWidget;

	private Type mMode = UniversalMapWidget.Type.AUTO;
	
	public UniversalMapWidget(Context context) {
		super(context);
		
		setup();
	}
	
	/**
	 * Built from layout: always AUTO and non-lite, as no attribute is read for mode.
	 */
	public UniversalMapWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setup();
	}

	/**
	 * Field initializers run after super(), so mMode is AUTO at that point and is then replaced by
	 * the argument before setup reads it. A null mode makes the switch throw NullPointerException.
	 */
	public UniversalMapWidget(Context context, Type mMode) {
		super(context);
		this.mMode = mMode;

		setup();
	}

	/**
	 * Keeps AUTO mode; super stores the lite flag first, so setup passes it on.
	 */
	public UniversalMapWidget(Context context, boolean lite) {
		super(context, lite);

		setup();
	}

	/**
	 * GOOGLE and BAIDU force a widget, while AUTO lets the static useBaidu() check decide; the
	 * chosen widget fills this layout.
	 */
	private void setup() {
		switch (mMode) {
			case GOOGLE: {
				mMapWidget = new GoogleMapWidget(getContext(), isLiteMode());
			} break;
			
			case BAIDU: {
				mMapWidget = new BaiduMapWidget(getContext(), isLiteMode());
			} break;

			case AUTO: {
				if (VuezoneModel.useBaidu()) {
					mMapWidget = new BaiduMapWidget(getContext(), isLiteMode());
				} else {
					mMapWidget = new GoogleMapWidget(getContext(), isLiteMode());
				}
			} break;
		}
		
		addView(mMapWidget, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void moveCamera(Location location, float zoom, boolean animate) {
		if (mMapWidget != null) {
			mMapWidget.moveCamera(location, zoom, animate);
		}
	}
	
	@Override
	public void setMarker(MapMarker marker) {
		if (mMapWidget != null) {
			mMapWidget.setMarker(marker);
		}
	}
	
	@Override
	public void removeMarker(MapMarker marker) {
		if (mMapWidget != null) {
			mMapWidget.removeMarker(marker);
		}
	}
	
	@Override
	public void setCircle(MapCircle circle) {
		if (mMapWidget != null) {
			mMapWidget.setCircle(circle);
		}
	}
	
	@Override
	public void removeCircle(MapCircle circle) {
		if (mMapWidget != null) {
			mMapWidget.removeCircle(circle);
		}
	}
	
	@Override
	public void onPause() {
		if (mMapWidget != null) {
			mMapWidget.onPause();
		}
	}
	
	@Override
	public void onResume() {
		if (mMapWidget != null) {
			mMapWidget.onResume();
		}
	}
	
	@Override
	public void onDestroy() {
		if (mMapWidget != null) {
			mMapWidget.onDestroy();
		}
	}
	
	@Override
	public void onLowMemory() {
		if (mMapWidget != null) {
			mMapWidget.onLowMemory();
		}
	}
	
	/**
	 * Listeners go to the inner widget, the one that fires events, so they must be removed through
	 * the same path.
	 */
	@Override
	public void addOnMapClickListener(OnMapClickListener listener) {
		if (mMapWidget != null) {
			mMapWidget.addOnMapClickListener(listener);
		}
	}
	
	@Override
	public void removeOnMapClickListener(OnMapClickListener listener) {
		if (mMapWidget != null) {
			mMapWidget.removeOnMapClickListener(listener);
		}
	}
	
	@Override
	public void addOnMapReadyListener(OnMapReadyListener listener) {
		if (mMapWidget != null) {
			mMapWidget.addOnMapReadyListener(listener);
		}
	}
	
	@Override
	public void removeOnMapReadyListener(OnMapReadyListener listener) {
		if (mMapWidget != null) {
			mMapWidget.removeOnMapReadyListener(listener);
		}
	}
	
	@Override
	public void addOnMarkerDragListener(OnMarkerDragListener listener) {
		if (mMapWidget != null) {
			mMapWidget.addOnMarkerDragListener(listener);
		}
	}
	
	@Override
	public void removeOnMarkerDragListener(OnMarkerDragListener listener) {
		if (mMapWidget != null) {
			mMapWidget.removeOnMarkerDragListener(listener);
		}
	}
	
	/**
	 * Only the inner widget calls setMapReady, so readiness is read from it; false while no inner
	 * widget exists.
	 */
	@Override
	public boolean isMapReady() {
		return mMapWidget != null && mMapWidget.isMapReady();
	}
	
	@Override
	public void setMyLocation(Location myLocation) {
		if (mMapWidget != null) {
			mMapWidget.setMyLocation(myLocation);
		}
	}
	
	/**
	 * Applies the touch setting both to this container and to the inner map.
	 */
	@Override
	public void setTouchable(boolean touchable) {
		super.setTouchable(touchable);
		
		if (mMapWidget != null) {
			mMapWidget.setTouchable(touchable);
		}
	}
	
	/**
	 * Stores the flag here as well, so isMyLocationEnabled() on the wrapper matches the inner
	 * widget.
	 */
	@Override
	public void setMyLocationEnabled(boolean enabled) {
		super.setMyLocationEnabled(enabled);

		if (mMapWidget != null) {
			mMapWidget.setMyLocationEnabled(enabled);
		}
	}
}
