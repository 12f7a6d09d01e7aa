package com.torvilor.android.geo;

import android.support.annotation.Nullable;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.account.UserSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps geofencing smart devices keyed by uuid. The current device is the one whose uuid equals
 * this device's identifier. The class also caches the current UserSmartDevice record stored in the
 * database.
 */
public class SmartDevicesManager {
	private static String TAG = "SmartDevicesManager" ;
	
	private HashMap<String, GeoSmartDevice> smartDevices;
    private boolean isReady ;
	private UserSmartDevice currentSmartDevice;

    /**
     * The match is exact and case-sensitive, and name must not be null.
     */
    private boolean isDeviceNameUsed(String name) {
		if (smartDevices != null) {
			for (GeoSmartDevice dev : smartDevices.values()) {
				if (name.equals(dev.getName()))
					return true;
			}
		}
		return false ;
    }
	
	public SmartDevicesManager(){
		this.smartDevices = new HashMap<>() ;
		this.isReady = false ;
	}
	
	/**
	 * Replaces the whole map. Entries that fail to parse are skipped, and the manager is still
	 * marked ready afterwards.
	 */
	public void parseJsonArray(JSONArray arr) {
		smartDevices = new HashMap<String, GeoSmartDevice>();
		for(int i = 0 ; i < arr.length() ; i++){
			try {
				JSONObject geoUnitObj = arr.getJSONObject(i);
				GeoSmartDevice geoUnit = new GeoSmartDevice(geoUnitObj) ;
				// For a duplicate uuid the first entry is kept, unless it belongs to another user
				// and the new one belongs to the current user. For example, entries owned by A
				// then B, with B current, keep B's entry; owned by B then A, they keep B's.
				if(!smartDevices.containsKey(geoUnit.getUUID())){
					//If not contained then add to list
					smartDevices.put(geoUnit.getUUID() , geoUnit) ;
				}
				else{
					//Contains, if the current geoUnit is of the same user then overide
					GeoSmartDevice olgGeoUnit = smartDevices.get(geoUnit.getUUID()) ;
					if(!olgGeoUnit.getOwnerId().equals(VuezoneModel.getUserID()) && //Old device is not from the current user
							geoUnit.getOwnerId().equals(VuezoneModel.getUserID())) {	//New device is from the current user
						smartDevices.put(geoUnit.getUUID(), geoUnit);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.isReady = true ;
	}

	public boolean currentDeviceExist(){
		return this.smartDevices.containsKey(DeviceIdentifierUtils.getDeviceIdentifier()) ;
	}
	
	public boolean isReady(){
		return this.isReady ;
	}
	
	public void addDevice(GeoSmartDevice dev){
		this.smartDevices.put(dev.getUUID() , dev) ;
	}
	
	public GeoSmartDevice getCurrentDevice(){
		return this.smartDevices.get(DeviceIdentifierUtils.getDeviceIdentifier()) ;
	}
	
	public GeoSmartDevice getSmartDevice(String smartDeviceId){
		return this.smartDevices.get(smartDeviceId) ;
	}
	
	public List<GeoSmartDevice> getOtherDevices(){
		List<GeoSmartDevice> devs = new ArrayList<GeoSmartDevice>() ;
		Iterator<GeoSmartDevice> it = this.smartDevices.values().iterator() ;
		while(it.hasNext()){
			GeoSmartDevice dev = it.next() ;
			if(!dev.getUUID().equals(DeviceIdentifierUtils.getDeviceIdentifier())){
				devs.add(dev) ;
			}
		}
		return devs ;
	}

	/**
	 * Get list of smart devices with the curent smart device always being first (if it exist)
	 */
	public List<GeoSmartDevice> getSmartDevices(){
		List<GeoSmartDevice> devs = new ArrayList<>();
		Iterator<GeoSmartDevice> it = this.smartDevices.values().iterator() ;
		while(it.hasNext()){
			GeoSmartDevice dev = it.next() ;
			if(dev.getUUID().equals(DeviceIdentifierUtils.getDeviceIdentifier())){
				devs.add(0 , dev) ;
			}
			else
				devs.add(dev);
		}
		return devs ;
	}

	public int getCount(){
		return this.smartDevices.size() ;
	}

	/**
	 * Deletes the stored record and clears the cache, so the next getCurrentSmartDevice reads the
	 * database again.
	 */
	public void reset() {
		DatabaseModelController controller = new DatabaseModelController();
		controller.deleteUserSmartDevice(currentSmartDevice);
		controller.CloseDatabase();
		currentSmartDevice = null;
	}

	/**
	 * @return The current smart device (or null if it doesn't exist).
	 */
	@Nullable
	public UserSmartDevice getCurrentSmartDevice() {
		// This is lazily loaded. While the database holds no record it stays null, and every call
		// queries again.
		if (currentSmartDevice == null) {
			DatabaseModelController controller = new DatabaseModelController();
			currentSmartDevice = controller.getUserSmartDevice();
			controller.CloseDatabase();
		}

		return currentSmartDevice;
	}

	/**
	 * Set the current smart device in the database and locally.
     */
	public void setCurrentSmartDevice(UserSmartDevice currentSmartDevice) {
		this.currentSmartDevice = currentSmartDevice;

		DatabaseModelController controller = new DatabaseModelController();
		controller.saveUserSmartDevice(this.currentSmartDevice);
		controller.CloseDatabase();
	}

	/**
	 * Returns the SmartDeviceUpdater for the current smartdevice.
     */
	public SmartDevicesManager.UserSmartDeviceUpdater getUserSmartDeviceUpdater() {
		return new SmartDevicesManager.UserSmartDeviceUpdater(getCurrentSmartDevice());
	}

	/**
	 * With this helper we can update just the necessary fields from the smartdevice.
	 */
	public static class UserSmartDeviceUpdater {
		/**
		 * The baseline for change detection. It is restored locally if the upload fails.
		 */
		private final UserSmartDevice currentSavedModel;
		private boolean isAdd;
		private UserSmartDevice userSmartDevice;

		/**
		 * copies the current model from the database, so the updater can "spot the change" of the model and only upload it when needed.
		 */
		public UserSmartDeviceUpdater(UserSmartDevice currentSavedModel) {
			this.currentSavedModel = currentSavedModel;
			// With no saved record, the upload is an add rather than an update.
			this.isAdd = currentSavedModel == null;
			// The with* setters act on this copy, leaving the saved model as the comparison
			// baseline.
			userSmartDevice = UserSmartDevice.copyOf(currentSavedModel);
		}

		public UserSmartDeviceUpdater withUserId(String value) {
			userSmartDevice.setUserId(value);
			return this;
		}

		public UserSmartDeviceUpdater withGeoEnabled(boolean value) {
			userSmartDevice.setGeoEnabled(value);
			return this;
		}

		public UserSmartDeviceUpdater withPushToken(String value) {
			userSmartDevice.setPushToken(value);
			return this;
		}

		public UserSmartDeviceUpdater withPushNotificationEnabled(boolean value) {
			this.userSmartDevice.setPushNotificationEnabled(value);
			return this;
		}

		public UserSmartDeviceUpdater withVoipPushNotificationEnabled(boolean value) {
			this.userSmartDevice.setVoipPushNotificationEnabled(value);
			return this;
		}

		/**
		 * Updates the model if there were any changes to it ( if not the processor becomes immediately onHttpFinished(true,-1,null) )
		 *
		 * @param processor - null if you don't care.
		 */
		public void update(IAsyncResponseProcessor processor) {
			// When nothing has changed, nothing is saved or sent, and the processor still hears
			// success.
			if (userSmartDevice.sameAs(currentSavedModel)){
				if(processor!=null)
					processor.onHttpFinished(true,-1,null);
				return;
			}
			// Without a device identifier nothing is saved or sent, and success is reported: the
			// update made once the identifier is read sends the change.
			if(DeviceIdentifierUtils.getDeviceIdentifier() != null) {
				// The change is saved locally before the server answers, and rolled back below on
				// failure.
				AppSingleton.getInstance().getSmartDevicesManager().setCurrentSmartDevice(userSmartDevice);
				HttpApi.getInstance().updateUserSmartDevice(userSmartDevice, isAdd, (success, responseCode, responseBody) -> {
					if (!success)
						AppSingleton.getInstance().getSmartDevicesManager().setCurrentSmartDevice(currentSavedModel);
					if(processor!=null)
						processor.onHttpFinished(success,responseCode,responseBody);
				});
			}
			else {
				if(processor != null)
					processor.onHttpFinished(true,-1,null);
			}
		}

		/**
		 * Updates the model if there were any changes to it
		 */
		public void update() {
			update(null);
		}
	}
}
