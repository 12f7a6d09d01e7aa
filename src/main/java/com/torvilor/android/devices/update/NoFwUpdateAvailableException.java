package com.torvilor.android.devices.update;

import com.torvilor.android.devices.ArloSmartDevice;

/**
 * This exception is thrown when a device is requested to be updated but no update is available
 *
 */
public class NoFwUpdateAvailableException extends Exception {

	private ArloSmartDevice mDevice;

	public NoFwUpdateAvailableException(ArloSmartDevice device) {
		this.mDevice = device;
	}
	
	@Override
	public String getMessage() {
		// The device may be null, and then the message leaves out the id.
		return "No update available for device"+ (mDevice != null ? ": "+mDevice.getUniqueId() : "");
	}

}
