package com.torvilor.android.geo;

/**
 * Receives a request to turn geofencing on or off for one device.
 */
public interface OnSmartDeviceActionListener {

	/**
	 * Update the enable/disable status for a given smart device
	 * @param uuid Smart device uuid to change Geolocation status
	 * @param enable Whether to enable or disable geolocation for the given smart device
	 */
	public void onSmartDeviceEnable(String uuid, boolean enable) ;
}
