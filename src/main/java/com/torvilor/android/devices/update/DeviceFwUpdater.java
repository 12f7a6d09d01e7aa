/*
 * Runs a manual firmware update for one device through HttpApi. checkUpdateStatus fetches the
 * devices resource so a gateway can refresh its resource data. requestUpdate then sends a manual
 * upgrade for the available version and marks the device update-pending, restoring its prior
 * activity state if the request fails. A gateway is addressed directly, and any other device is
 * reached through its parent with its own id as sub-resource. A static helper tells whether a
 * camera or light battery is too low to update.
 */
package com.torvilor.android.devices.update;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods to update device firmware (manual update).
 * 
 * - to perform device update, check firmware update status first (DeviceFwUpdater.checkUpdateStatus)
 * and then request update (DeviceFwUpdater.requestUpdate)
 * 
 *
 */
public class DeviceFwUpdater {
    
    /**
     * Minimum battery level to perform device FW update
     */
    public static final int MIN_BATTERY_FOR_UPDATE = 15;
	/**
	 * The constructor rejects null, so every method uses this field without a check.
	 */
	private ArloSmartDevice mDevice;

	public DeviceFwUpdater(ArloSmartDevice device) {
		if(device == null)
			throw new IllegalArgumentException();
		
		this.mDevice = device; 
	}

	/**
	 * Sends a get on the devices resource to the device itself and returns whatever
	 * callSmartDevice returns. Success is reported only once a response object is parsed.
	 * Failures, including stream failures, reach the caller as false with the return code.
	 */
	public String checkUpdateStatus(final IAsyncResponseProcessor processor) {
		
	    //update info are part of resource devices
	   return HttpApi.getInstance().callSmartDevice(mDevice, HttpApi.BS_ACTION.get, HttpApi.BS_RESOURCE.devices, null, new IAsyncSSEResponseProcessor() {
			
			@Override
			public void parseJsonResponseArray(JSONArray response) {}
			
			@Override
			public void parseJsonResponseObject(JSONObject response) {
		        // Only gateways parse the device list here, and any other device simply gets the
		        // success callback.
		        if(mDevice instanceof GatewayArloSmartDevice) {
		            ((GatewayArloSmartDevice) mDevice).getDeviceResourcesDiscoverer().parseJsonResponseObject(response);
                }
				
				if(processor != null)
					processor.onHttpFinished(true, 0, null);
			}
			
			@Override
			public void onHttpSSEFailed(boolean success, int returnCode, String errorMessage, String additionalErrorMessage) {
			    // Stream failures are routed through onHttpFinished so both failure paths reach
			    // the caller in one place.
			    onHttpFinished(false, returnCode, errorMessage);
			}
			
			@Override
			public void onHttpFinished(boolean success, int returnCode, String error) {
				// A successful finish reports nothing here, because success was already reported
				// from the parsed response.
				if(!success && processor != null)
					processor.onHttpFinished(false, returnCode, error);
			}
		});
	}
	
	/**
	 * Throws before any request is made if the device has no available update info.
	 */
	public void requestUpdate(final IAsyncResponseProcessor processor) throws NoFwUpdateAvailableException {
		
		if(mDevice.getAvailableUpdateInfo() == null) {
			throw new NoFwUpdateAvailableException(mDevice);
		}
		
		UpdateInfo updateInfo = mDevice.getAvailableUpdateInfo();
		
		ArloSmartDevice targetDevice;
		String[] subResourceIds = new String[0];
		
		// For example, a camera with id "X" is sent to its parent with subResourceIds {"X"}, while
		// a gateway gets an empty array.
		if(mDevice instanceof GatewayArloSmartDevice) {
			targetDevice = mDevice;
		} else {
			targetDevice = mDevice.getParent();
			subResourceIds = new String[] {mDevice.getDeviceId()};
		}
		
		// build request --------------------------------------
		JSONObject params = new JSONObject();
		// If the put fails, the stack trace is printed and the request is still sent without a
		// version.
		try {
			params.put("version", updateInfo.getVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // Read before the state is changed at the end of this method, so a failed request can put
        // the previous state back.
        final IBSNotification.ActivityState backupActivityState = getActivityState(mDevice);

		HttpApi.getInstance().callSmartDevice(targetDevice, HttpApi.BS_ACTION.manualUpgrade, getBSResource(mDevice), params, new IAsyncSSEResponseProcessor() {
			
			@Override
			public void parseJsonResponseArray(JSONArray response) {}
			
			@Override
			public void parseJsonResponseObject(JSONObject response) {
                try {
			        // A response without properties skips parsing but still reports success.
			        if(response.has("properties")) {
			            JSONObject jsonObject = response.getJSONObject("properties");
			            mDevice.parsePropertiesJsonObject(jsonObject);

			            if (!(mDevice instanceof GatewayArloSmartDevice) && mDevice.getParent() != null) {
			            	// If the parent exists, update the parent with the changes as well.
                            mDevice.getParent().parsePropertiesJsonObject(jsonObject);
			            }
                    }
                } catch (JSONException e) {

                }
				
				if(processor != null)
					processor.onHttpFinished(true, 0, null);
			}

			@Override
			public void onHttpSSEFailed(boolean success, int returnCode, String errorMessage, String additionalErrorMessage) {
                onHttpFinished(false, returnCode, errorMessage);
			}
			
			@Override
			public void onHttpFinished(boolean success, int returnCode, String error) {
				// On failure the saved activity state is restored first and then the caller is
				// told. A successful finish reports nothing.
				if(!success) {
					if (backupActivityState!=null)
						setActivityState(mDevice, backupActivityState);
					if (processor != null)  {
						processor.onHttpFinished(false, returnCode, error);
					}
				}
			}
		}, subResourceIds);

  	    // Marks the device update-pending once the request has been issued, and the failure
  	    // callback undoes this with the saved state.
  	    setActivityState(mDevice, IBSNotification.ActivityState.updatePending);
	}

	/**
	 * Writes the state to whichever of the four matched device types holds one. Null states and
	 * unmatched types leave the device unchanged.
	 */
	private void setActivityState(ArloSmartDevice device, IBSNotification.ActivityState activityState) {
        if (activityState == null) return;
        if (device instanceof BaseStation) {
            ((BaseStation) device).setActivityState(activityState);
        } else if (device instanceof CameraInfo) {
            ((CameraInfo) device).getPropertiesData().setActivityState(activityState);
        } else if(device instanceof BridgeInfo) {
            ((BridgeInfo) device).setActivityState(activityState);
        } else if(device instanceof LightInfo) {
            ((LightInfo) device).setActivityState(activityState);
        }
    }

    /**
     * Reads from the same four types as setActivityState. Unmatched types return null, which makes
     * requestUpdate skip the restore on failure.
     */
    private IBSNotification.ActivityState getActivityState(ArloSmartDevice device) {
        if (device instanceof BaseStation) {
            return ((BaseStation) device).getActivityState();
        } else if (device instanceof CameraInfo){
            return ((CameraInfo) device).getPropertiesData().getActivityState();
        } else if(device instanceof BridgeInfo) {
            return  ((BridgeInfo) device).getActivityState();
        } else if(device instanceof LightInfo) {
            return  ((LightInfo) device).getActivityState();
        } else return null;

    }

    /**
     * Picks the upgrade resource by device type, and the first match wins. Bridges share the
     * basestation resource, as does any unmatched type.
     */
    private HttpApi.BS_RESOURCE getBSResource(ArloSmartDevice device) {
        if (device instanceof BaseStation || device instanceof BridgeInfo ) {
            return HttpApi.BS_RESOURCE.basestation;
        } else if (device instanceof CameraInfo) {
            return HttpApi.BS_RESOURCE.cameras;
        } else if(device instanceof LightInfo) {
            return HttpApi.BS_RESOURCE.lights;
        } else if(device instanceof DoorbellInfo) {
            return HttpApi.BS_RESOURCE.doorbells;
        } else if(device instanceof ChimeInfo) {
            return HttpApi.BS_RESOURCE.chimes;
        } else {
            return HttpApi.BS_RESOURCE.basestation;
        }
    }

    /**
     * A camera is too low only when its level is known, below 15 and it is reported as not on
     * power. So 14 off power is too low, while 15, or any level on power, is not. Lights use the
     * same rule, and every other type returns false.
     */
    public static boolean isBatteryTooLowForUpdate(ArloSmartDevice device) {
        if (device instanceof CameraInfo) {
            CameraInfo cameraInfo = (CameraInfo) device;
            if (cameraInfo.getPropertiesData().getBatteryLevel() != null) {
                if (cameraInfo.getPropertiesData().getBatteryLevel() < MIN_BATTERY_FOR_UPDATE && cameraInfo.getPropertiesData().isConnectedToPowerSource() == Boolean.FALSE) {
                    return true;
                }
            }
        } else if (device instanceof LightInfo) {
            LightInfo lightInfo = (LightInfo) device;
            if(lightInfo.getBatteryLevel() < MIN_BATTERY_FOR_UPDATE && lightInfo.isConnectedToPowerSource() == Boolean.FALSE){
                return true;
            }

        }
        return false;
    }
}
