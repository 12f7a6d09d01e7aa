// Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that holds one BaiduMap with its
// markers and circles. It draws no tiles; a tap is turned into the LatLng under it (Web Mercator
// around the map's camera) and handed to the map's click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

    private static final double TILE_SIZE = 256;

    private final BaiduMap mMap = new BaiduMap();
    private final GestureDetector mGestureDetector;
    private boolean mZoomControlsShown = true;
    private boolean mScaleControlShown = true;
    private boolean mResumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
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

    public BaiduMap getMap() {
        return mMap;
    }

    /**
     * These two methods only keep a flag. Unlike the Baidu MapView, this stub has no zoom or scale
     * control to show or hide.
     */
    public void showZoomControls(boolean show) {
        mZoomControlsShown = show;
    }

    public void showScaleControl(boolean show) {
        mScaleControlShown = show;
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        mResumed = false;
        mMap.clear();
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
