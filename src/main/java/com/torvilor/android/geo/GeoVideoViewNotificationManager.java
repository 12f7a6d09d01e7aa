/*
 * Shows and hides geofence notifications on camera video layouts, using a map from camera id to
 * layout that the caller supplies and may replace.
 */
package com.torvilor.android.geo;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.AppSingleton;

import java.util.HashMap;
import java.util.List;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class GeoVideoViewNotificationManager {

	/**
	 * Holds the caller's map itself rather than a copy.
	 */
	private HashMap<String , VideoViewLayout> mVideoViewLayouts ;

	public GeoVideoViewNotificationManager (HashMap<String , VideoViewLayout> videoViewLayouts) {
		this.mVideoViewLayouts = videoViewLayouts ;
	}

	public void setVideoViewLayouts (HashMap<String , VideoViewLayout> videoViewLayouts) {
		this.mVideoViewLayouts = videoViewLayouts ;
	}

	/**
	 * Show geofence notification for geofence location changed.
     */
	public void showNotification (List<String> basestationsIds , boolean isAway) {
		GeoLocationManager geoLocationManager = AppSingleton.getInstance().getGeoLocationManager() ;
		// For each camera whose parent base station's unique id is in the given list, the layout
		// shows the notification with the name of that station's geolocation.
		for(String camId : mVideoViewLayouts.keySet()){
			BaseStation bs = DeviceUtils.getInstance().getCamera(camId).getParentBasestation() ;
			if(bs != null) {
				String bsUid = bs.getUniqueId();
				// Cameras with no parent station or no unique id are skipped.
				if (bsUid == null || !basestationsIds.contains(bsUid))
					continue;
				mVideoViewLayouts.get(camId)
						.showGeoNotification(isAway, geoLocationManager.getGeoLocation(bsUid).getName());
			}
		}
	}

	/**
	 * Hide the geofence notification of given camera.
     */
	public void hideNotification (String uuid) {
		// Expects uuid to be a camera id present in the map.
		mVideoViewLayouts.get(uuid).hideBottomNotification() ;
	}
}
