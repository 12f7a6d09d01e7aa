package com.torvilor.android.geo.map;

import com.torvilor.android.geo.location.Location;

/**
 * Plain holder of circle settings, like MapMarker. Its location must be set before setCircle,
 * which reads it without a null check. The radius is in meters.
 */
public class MapCircle {

	private Location mLocation;
	private int mRadius;
	private int mFillColor;
	private int mStrokeColor;
	private int mStrokeWidth;
	/**
	 * Circles share z-index 0 unless set.
	 */
	private int mZIndex = 0;

	public MapCircle() {
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	public void setRadius(int radius) {
		mRadius = radius;
	}

	public void setFillColor(int fillColor) {
		mFillColor = fillColor;
	}

	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	public Location getLocation() {
		return mLocation;
	}

	public int getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}

	public int getZIndex() {
		return mZIndex;
	}
}
