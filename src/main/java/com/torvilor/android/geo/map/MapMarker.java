/*
 * Plain data holder for a marker's location, draggability, z-index and optional bitmap icon, read
 * by map widgets when drawing. It keeps identity equality, so widgets key their drawn markers by
 * this exact object.
 */
package com.torvilor.android.geo.map;

import android.graphics.Bitmap;

import com.torvilor.android.geo.location.Location;

public class MapMarker {
	
	/**
	 * Must be set before the marker goes to a map widget, which reads its WGS84 coordinates.
	 */
	private Location mLocation;
	private boolean isDraggable;
	private int mZIndex = 0;
	/**
	 * Null keeps the map's default marker icon.
	 */
	private Bitmap mBitmapIcon;
	
	public MapMarker() {
	}
	
	public void setLocation(Location location) {
		mLocation = location;
	}
	
	public void setDraggable(boolean draggable) {
		isDraggable = draggable;
	}
	
	public void setZIndex(int zIndex) {
		mZIndex = zIndex;
	}
	
	public void setBitmapIcon(Bitmap bitmapIcon) {
		mBitmapIcon = bitmapIcon;
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	public boolean isDraggable() {
		return isDraggable;
	}
	
	public int getZIndex() {
		return mZIndex;
	}
	
	public Bitmap getBitmapIcon() {
		return mBitmapIcon;
	}
}
