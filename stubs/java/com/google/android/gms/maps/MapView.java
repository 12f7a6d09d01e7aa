// Stand-in for Google Maps' MapView: a plain FrameLayout that holds one GoogleMap with its markers
// and circles. It draws no tiles; getMapAsync hands the map over on the main thread, and a tap is
// turned into the LatLng under it (Web Mercator around the map's camera) for the click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * The GoogleMapOptions passed in are ignored, so lite mode changes nothing, and onCreate,
 * onResume, onPause and onLowMemory do nothing, where Google Maps' MapView needs them forwarded to
 * run the map; only onDestroy acts, dropping pending callbacks and the map's objects.
 */
public class MapView extends FrameLayout {

    private static final double TILE_SIZE = 256;

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, null, options);
    }

    private MapView(Context context, AttributeSet attrs, GoogleMapOptions options) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mMap.performMapClick(fromScreen(e.getX(), e.getY()));
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mMap.clear();
    }

    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private LatLng fromScreen(float x, float y) {
        double density = getResources().getDisplayMetrics().density;
        double worldSize = TILE_SIZE * Math.pow(2, mMap.getZoom()) * density;
        LatLng target = mMap.getTarget();
        double sinLat = Math.sin(Math.toRadians(target.latitude));
        double centerX = (target.longitude + 180) / 360 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double worldX = centerX + x - getWidth() / 2.0;
        double worldY = centerY + y - getHeight() / 2.0;
        double longitude = worldX / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
