/*
 * Turns one JSON notification from a gateway or camera into flat fields that callers read back
 * through the IBSNotification getters: action, resource, the affected device, int, string and
 * boolean values, error code and message, and storage status. parseJsonResponseObject first
 * resolves the gateway from "from" and reads the action and reason. It then branches on the
 * "resource" string to find the affected device through DeviceUtils and push the new states or
 * properties into it. Next it walks the "properties" keys to fill the value fields, and last it
 * derives an error message. Several branches return early and skip the later stages. The
 * two-argument constructor seeds the device and gateway, and the no-argument one leaves every
 * field to parsing or the setters.
 */
package com.torvilor.android.communication;

import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.SyncedDevice;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.stream.sip.SipStreamingUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles notifications from Base Station / Camera.
 * Merges all Camera's notifications to a single class
 */
public class DeviceNotification implements IBSNotification {

	// SmartDevice
	public static final String RESOURCE_STATES 			= "com.torvilor.android.RESOURCE_STATES";
	
	// Doorbell
	public static final String RESOURCE_DOORBELL = "com.torvilor.android.RESOURCE_DOORBELL";
	
	// Chime
	public static final String RESOURCE_CHIME = "com.torvilor.android.RESOURCE_CHIME";
	
	// BaseStation
	public static final String RESOURCE_STREAM 			= "com.torvilor.android.RESOURCE_STREAM";
	public static final String RESOURCE_CONNECTED_TO_AC = "com.torvilor.android.RESOURCE_CONNECTED_TO_AC";
	public static final String RESOURCE_CERTIFICATE = "com.torvilor.android.RESOURCE_CERTIFICATE";
	public static final String RESOURCE_ALWAYS_LISTENING = "com.torvilor.android.RESOURCE_ALWAYS_LISTENING";
	public static final String RESOURCE_LOCAL_HOST_NAME = "com.torvilor.android.RESOURCE_LOCAL_HOST_NAME";
	public static final String RESOURCE_LOCAL_MODE_ENABLE = "com.torvilor.android.RESOURCE_LOCAL_MODE_ENABLE";

	// Base Station Light
	public static final String RESOURCE_LIGHT = "com.torvilor.android.RESOURCE_LIGHT";
	
	public static final String RESOURCE_CAPABILITIES			= "com.torvilor.android.RESOURCE_CAPABILITIES";
	public static final String RESOURCE_ARLO_MOBILE = "com.torvilor.android.RESOURCE_ARLO_MOBILE";
	public static final String RESOURCE_CAMERA_RECONNECTED = "com.torvilor.android.RESOURCE_CAMERA_RECONNECTED";
	
	/**
	 * Shared int payload: brightness, signalStrength, batteryLevel, mediaObjectCount or
	 * dateStarted, whichever was written last.
	 */
	private Integer value;
	/**
	 * Shared string payload: raw connection or activity state text, the active mode id, a snapshot
	 * URL, the joined fullFrameSnapshot payload or the last image URL of a media upload.
	 */
	private String strValue;
	/**
	 * Stays null until a boolean key such as motionDetected, buttonPressed, spotlight or
	 * recordingStopped is read.
	 */
	private Boolean booleanValue;
	private ACTION action;
	private String resource;
	private JSONObject objectProperties;
	private JSONArray devicesJSONArr;
	Schedule schedule;
	private GatewayArloSmartDevice gatewayDevice;
	private ArloSmartDevice smartDevice;
	/**
	 * Starts true and is cleared only by the single-object light branch when its properties carry
	 * "error", or through setSuccess.
	 */
	private boolean isSuccess = true;
	
	private HttpApi.BS_RESOURCE resourceType;
	private String deviceId;
	private String uniqueId;
	private String reason;
	private String errorMessage;
	/**
	 * Stays 0 unless a "code" is found in properties, in stateChangeReason or in the top-level
	 * error object.
	 */
	private int errorCode;
	
	/**
	 * Three flags in the order temperature, humidity, airQuality, filled only for
	 * ambientSensors/alerts notifications.
	 */
	private boolean[] booleanValues;
	
	private boolean isTransaction;
	/**
	 * Set by the last properties key that names a NotificationType, by a few branches explicitly,
	 * and forced to error at the end of parsing whenever errorMessage is set.
	 */
	private NotificationType notificationType;
	
	private StorageStatus mSDCardStatus;
	private boolean bSDCardAutomaticOverwite = false;
	private String sStorageDeviceID = "";
	private long lSDStorageSizeBytes = 0;
	private long lSDStorageFreeBytes = 0;
	
	/**
	 * Null means no storage/media command result has been received; it becomes non-null only for
	 * format or unmount results.
	 */
	private Integer iCmdResult = null;
	private String sCommand = "";
	private List<SyncedDevice> syncedDevices;


	private final String LOG_TAG = DeviceNotification.class.getName();
	

	/**
	 * The gateway is the device itself when it is a GatewayArloSmartDevice, otherwise its parent
	 * when that is one, and otherwise it stays null. smartDevice must not be null, because
	 * getParent is called on it.
	 */
	public DeviceNotification(ArloSmartDevice smartDevice, String resource) {
		this.smartDevice = smartDevice;
		if(smartDevice instanceof  GatewayArloSmartDevice)
			this.gatewayDevice = (GatewayArloSmartDevice) smartDevice;
		else{
			ArloSmartDevice parent = smartDevice.getParent();

			if(parent != null){
				if(parent instanceof GatewayArloSmartDevice){
					this.gatewayDevice = (GatewayArloSmartDevice)parent;
				}
			}
		}

		this.resource = resource;
	}
	
	/**
	 * Leaves every field at its default; parseJsonResponseObject or the setters are expected to
	 * fill them.
	 */
	public DeviceNotification() {
	}

	@Override
	public long getStorageSizeBytes() {
		return lSDStorageSizeBytes;
	}

	@Override
	public void setStorageSizeBytes(long storageSizeBytes) {
		lSDStorageSizeBytes = storageSizeBytes;
	}

	@Override
	public long getStorageFreeBytes() {
		return lSDStorageFreeBytes;
	}

	@Override
	public void setStorageFreeBytes(long storageFreeBytes) {
		lSDStorageFreeBytes = storageFreeBytes;
	}

	@Override
	public String getStorageDeviceID() {
		return sStorageDeviceID ;
	}

	@Override
	public void setStorageDeviceID(String sDeviceID) {
		sStorageDeviceID = sDeviceID;
	}

	@Override
	public StorageStatus getSDCardStatus() {
		return mSDCardStatus;
	}
	@Override
	public boolean getSDCardAutomaticOverwrite() {
		return bSDCardAutomaticOverwite;
	}

	@Override
	public void setSDCardStatus(StorageStatus sDCardStatus) {
		mSDCardStatus = sDCardStatus;
	}
	
	@Override
	public void setSDCardAutomaticOverwrite(boolean SDCardAutomaticOverwite) {
		bSDCardAutomaticOverwite = SDCardAutomaticOverwite;
	}

	@Override
	public Integer getCmdResultValue() {
		return iCmdResult;
	}

	@Override
	public void setCmdResultValue(Integer cmdResult) {
		iCmdResult = cmdResult;
	}
	
	@Override
	public String getCommand() {
		return sCommand;
	}

	@Override
	public void setCommand(String sCommand) {
		this.sCommand = sCommand;
	}
	
	@Override
	public NotificationType getType() {
		return notificationType;
	}
	
	@Override
	public ACTION getAction() {
		return action;
	}
	
	@Override
	public ArloSmartDevice getSmartDevice() {
		return smartDevice;
	}
	
	@Override
	public GatewayArloSmartDevice getGatewayDevice() {
		return gatewayDevice;
	}
	
	@Override
	public String getResource() {
		return resource;
	}

	
	@Override
	public Integer getIntValue() {
		return value;
	}
	@Override
	public String getStringValue() {
		return strValue;
	}
	

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	@Override
	public ActivityState getActivityState() {
		return activityState;
	}
	
	public void setAction(ACTION action) {
		this.action = action;
	}
	
	@Override
	public BaseMode getActiveMode() {
		return mode;
	}
	
	@Override
	public Schedule getSchedule() {
		return schedule;
	}
	
	public void setTransactionSse(boolean value){
		isTransaction = value;
	}
	
	@Override
	public boolean isTransactionSse() {
		return isTransaction;
	}

	@Override
	public HttpApi.BS_RESOURCE getResourceType() {
		return resourceType;
	}
	
	public void setResourceType(HttpApi.BS_RESOURCE resourceType) {
		this.resourceType = resourceType;
	}
	
	public void setSmartDevice(ArloSmartDevice smartDevice){
		this.smartDevice = smartDevice;
	}
	
	
	//****************************************************
	// Parsing object
	//****************************************************
	ConnectionState connectionState;
	/**
	 * Filled only when the properties walk meets an activityState key whose text matches an
	 * ActivityState constant.
	 */
	ActivityState activityState;
	/**
	 * Set by the activeMode key to the base station's mode with that id, or to null when the id is
	 * unknown.
	 */
	BaseMode mode;
	
	/**
	 * Runs in stages, each with its own catch, so a failure in one stage still lets the next run.
	 * The stages are: gateway from "from", action, reason, dispatch on resource, properties
	 * normalisation with per-resource updates, the key walk, and error extraction. Branches that
	 * return early skip the key walk, the push-to-talk capture and error extraction entirely.
	 */
	@Override
	public void parseJsonResponseObject(JSONObject cameraNotification) {
		try {
			Log.d(LOG_TAG, "APD - DeviceNotification JSON: " + cameraNotification.toString());
			//1.Get base property; action, reason etc...
			String uniqueId = cameraNotification.getString("from");
			// If "from" is missing, the exception is swallowed and the gateway given to the
			// constructor or setter is kept.
			this.gatewayDevice =  DeviceUtils.getInstance().getDeviceByDeviceId(uniqueId , GatewayArloSmartDevice.class);
		} catch (Throwable t)
		{}
		
		try {
			// The action is upper-cased with Locale.US so that, for example, "is" maps to IS on
			// any device locale. A missing or unknown action leaves it null, which later branches
			// test for.
			action = ACTION.valueOf(cameraNotification.getString("action").toUpperCase(Locale.US));
			
			} catch (Throwable t) {
		}
			
		try {
			reason = cameraNotification.getString("reason");
		} catch (Throwable t) {
		}
		
		//2.Get source
		try {
			// A missing "resource" throws here, and the catch at the end of this block skips the
			// whole dispatch.
			resource = cameraNotification.getString("resource");
			Log.d(LOG_TAG, "resource:" + resource);

			// Handles "devices/<id>/states" and returns early, so no properties walk or error
			// extraction happens for state updates.
			if (resource.startsWith("devices/") && resource.endsWith("/states"))
			{
				//get the device 
				if(resource.indexOf("devices/") == 0)
				{
					// For example, "devices/ABC/states" becomes "ABC/states", and cutting at
					// "/states" leaves "ABC".
					deviceId = resource.substring("devices/".length());
					if ( deviceId.contains("/")){
						deviceId = deviceId.substring(0, deviceId.indexOf("/states"));
					}
					
					smartDevice = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, ArloSmartDevice.class);
					if (smartDevice != null) {
						// A missing "states" object is replaced by an empty one, so the device's
						// state parser still runs.
						JSONObject states = cameraNotification.optJSONObject("states");
						if (states == null) {
							states = new JSONObject();
						}
						smartDevice.parseStatesJsonObject(states);
					}
				}
				Log.d(LOG_TAG, "resource:" + resource + "deviceId:" + deviceId +" device exist:"+(smartDevice != null));
				return;
			}
			else if (resource.equalsIgnoreCase("sipDetails"))
			{
				SipStreamingUtils.getInstance().parseSipInfoJSONObject(cameraNotification.getJSONObject("sipCallInfo"));
			}
			else if (resource.startsWith("siren")) {
				// "siren/<id>/..." takes the id segment. A bare "siren..." resource falls back to
				// the gateway's id, which needs a non-null gatewayDevice, or the outer catch ends
				// the dispatch.
				if(resource.startsWith("siren/")){
					deviceId = resource.substring("siren/".length());
					if (deviceId.contains("/")) {
						deviceId = deviceId.substring(0, deviceId.indexOf("/"));
					}
				}
				else
					deviceId = gatewayDevice.getDeviceId();
				smartDevice = DeviceUtils.getInstance().getSiren(deviceId);
				// The later ACTION.IS siren branch recognises this notification through this
				// resource type.
				setResourceType(HttpApi.BS_RESOURCE.siren);
			}
			else if (resource.equalsIgnoreCase("devices")) {
				try {
					// Each key of "devices" is a device id. After the loop, deviceId and
					// smartDevice hold whatever the last key yielded, and that is what the getters
					// report.
					JSONObject devices = cameraNotification.getJSONObject("devices");
					String keys;
					Iterator<String> iter = devices.keys();
					while (iter.hasNext()) {
						keys = iter.next();
						deviceId = keys;
						smartDevice = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, ArloSmartDevice.class);
						if (smartDevice != null && devices.get(keys) instanceof JSONObject) {
							JSONObject devicesObject = devices.getJSONObject(keys);
							JSONObject properties = devicesObject.optJSONObject("properties");
							// The software version is copied only when properties carry it; states
							// are parsed for every known device whose entry is an object.
							if (properties != null && properties.has("swVersion"))
								smartDevice.setSwVersion(properties.getString("swVersion"));
							//Parse device states
							JSONObject states = devicesObject.optJSONObject("states");
							if (states == null) {
								states = new JSONObject();
							}
							smartDevice.parseStatesJsonObject(states);
						}
						Log.d(LOG_TAG, "resource:" + resource + "deviceId:" + deviceId + " device exist:" + (smartDevice != null));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (resource.startsWith("cameras/"))
			{   
				//get the camera
				if(resource.indexOf("cameras/") == 0)
				{
					// For example, "cameras/XYZ/ambientSensors/alerts" gives deviceId "XYZ". The
					// full resource is kept for the suffix checks further down.
					deviceId = resource.substring("cameras/".length());
	                if (deviceId.contains("/"))
	                {
	                	deviceId = deviceId.substring(0, deviceId.indexOf("/"));
	                }
	                
					smartDevice = DeviceUtils.getInstance().getCamera(deviceId);
					if (action == ACTION.NEW)
					{
						Log.d(LOG_TAG, "!!!!!!NEW CAMERA");
					}
				}
				Log.d(LOG_TAG, "resource:" + resource + "deviceId:" + deviceId +" camera exist:"+(smartDevice != null));
			}
			else if ((action == ACTION.NEW) && resource.startsWith("newDevices"))
			{
				resourceType = HttpApi.BS_RESOURCE.newDevices;
				
				devicesJSONArr = cameraNotification.optJSONArray("properties");
				if(devicesJSONArr != null){
					syncedDevices = new ArrayList<>();
					for(int i = 0;i < devicesJSONArr.length();i++){
						JSONObject syncedDevicesJsonObject = devicesJSONArr.optJSONObject(i);
						if (syncedDevicesJsonObject != null) {
							syncedDevices.add(new SyncedDevice(syncedDevicesJsonObject));
						}
					}
				}
			}
			else if (resource.startsWith("lights"))
			{   
				//get the light
				if(resource.indexOf("lights/") == 0)
				{
					// A bare "lights" resource matches the outer test but not this one, so only
					// the log line below runs.
					deviceId = resource.substring("lights/".length());
	                if (deviceId.contains("/"))
	                {
	                	deviceId = deviceId.substring(0, deviceId.indexOf("/"));
	                }
	                
	                smartDevice = DeviceUtils.getInstance().getLight(deviceId);
	                // An unknown light id gets a new LightInfo carrying only that id, so the
	                // single-object properties below can still be applied and cast.
	                if(smartDevice == null)
	                {
	                	smartDevice = new LightInfo();
	                	smartDevice.setDeviceId(deviceId);
	                }
	                if(cameraNotification.has("properties"))
	                {
	                	// In the array form, each entry updates the known light matching its
	                	// serialNumber. A JSON error in one entry is printed and the remaining
	                	// entries are still processed.
	                	JSONArray array = cameraNotification.optJSONArray("properties");
	                	if(array != null)
	                	{
		                	for(int i = 0; i < array.length(); i++)
		                	{
		            			try {

		            				JSONObject jObj = array.getJSONObject(i);
		            				String serialNumber = jObj.getString("serialNumber");
		            				LightInfo light = DeviceUtils.getInstance().getLight(serialNumber);
	
		            				// Update light with JSON
		            				if(light != null)
		            					light.parsePropertiesJsonObject(jObj);
		                			
		            			} catch (JSONException e) {
		            				e.printStackTrace();							
		            			}
		                	}
	                	}    
	                	else
	                	{
	                		// In the single-object form, authCode, uuid and the nested error code
	                		// go onto this light. isSuccess then records whether "error" was
	                		// present.
	                		JSONObject jObj = cameraNotification.getJSONObject("properties");
	                    	if(jObj.has("authCode"))
	            					((LightInfo)smartDevice).setAuthCode(jObj.getString("authCode"));
	                    	if(jObj.has("uuid"))
	            					((LightInfo)smartDevice).setUUID(jObj.getString("uuid"));
	                    	if(jObj.has("error"))
	                    	{
	                    		JSONObject errorObj = jObj.getJSONObject("error");
	                    		if(errorObj.has("code"))
	                        		errorCode =  errorObj.getInt("code");
	                    	}
	                		smartDevice.parsePropertiesJsonObject(jObj);	                		
	                		isSuccess = !jObj.has("error");
	                	}
	                }
					if (action == ACTION.NEW)
					{
						Log.d(LOG_TAG, "!!!!!!NEW LIGHT");
					}
				}
				Log.d(LOG_TAG, "resource:" + resource + "deviceId:" + deviceId);
			}
			else if (resource.equalsIgnoreCase("schedule"))
			{
				// Schedule changes apply only to a BaseStation gateway's existing schedule; any
				// failure is printed and parsing continues.
				if (gatewayDevice != null && gatewayDevice instanceof BaseStation) {
					try {
						BaseStation basestation = (BaseStation) gatewayDevice;
						JSONObject scheduleJSONObject = cameraNotification.getJSONObject("properties");
						schedule = basestation.getScheduleForBasestation();
						if (schedule != null)
							schedule.setActive(scheduleJSONObject.getBoolean("active"));
						if (schedule != null && scheduleJSONObject.has("schedule"))
							schedule.parseForEachDay(scheduleJSONObject.getJSONArray("schedule"));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			else if (resource.equalsIgnoreCase("modes")) {
				if ((gatewayDevice != null) && gatewayDevice instanceof BaseStation) {
                    BaseStation basestation = (BaseStation)gatewayDevice;
					basestation.parseJsonResponseObjectModes(cameraNotification);
				}
			}
			else if (resource.equalsIgnoreCase("mediaUploadNotification"))
			{
	            	// The camera id comes from the "deviceId" field rather than the resource. A
	            	// missing mediaObjectCount throws and ends the dispatch.
	            	deviceId = cameraNotification.getString("deviceId");
	            	smartDevice = DeviceUtils.getInstance().getCamera(deviceId);
	                value = cameraNotification.getInt("mediaObjectCount");
	                if (cameraNotification.has("presignedLastImageUrl"))
	                {
	                	strValue = cameraNotification.getString("presignedLastImageUrl");
	                }
	                if (cameraNotification.has("recordingStopped"))
	                {
	                	booleanValue = cameraNotification.getBoolean("recordingStopped");
	                }
	                String mediaDate = cameraNotification.optString("createdDate",null);
	                notificationType = NotificationType.mediaUploadNotification;
                
                	// When a library exists and the notification has createdDate, that day is
                	// marked as not in sync.
                	if(VuezoneModel.getLibrary() !=null && mediaDate !=null){
						VuezoneModel.getLibrary().setDayInSync(mediaDate, false);
                	}
                	
                	// Returns early so the notification type stays mediaUploadNotification and is
                	// not overwritten by the key walk or error handling.
                	return;
			}
			else if (resource.equalsIgnoreCase("automationRevisionUpdate"))
			{
				// Both requests run asynchronously and this method returns at once. A refresh
				// event fires after the master configuration succeeds, and again after the active
				// automations reply, whatever that reply's outcome.
				HttpApi.getInstance().getArloAutomationMasterConfiguration((success, errorCode, jsonObject) -> {
					if (success) {
						VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.AUTOMATION_REFRESHED);
						HttpApi.getInstance().getArloActiveAutomations((success1, errorCode1, jsonObject1) -> {
							VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.AUTOMATION_REFRESHED);
						});
					}
				});

				return;
            }
			else if (resource.startsWith("doorbells"))
			{
				//get the doorbell
				deviceId = resource.substring("doorbells/".length());
                if (deviceId.contains("/"))
                {
                	deviceId = deviceId.substring(0, deviceId.indexOf("/"));
                }

				// Properties are applied, and the device exposed, only when a DoorbellInfo with
				// that id exists; a missing "properties" throws into the outer catch.
				DoorbellInfo device = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, DoorbellInfo.class);
				if( device != null){
					device.parsePropertiesJsonObject(cameraNotification.getJSONObject("properties"));
					smartDevice = device;
				}
			}
			else if (resource.startsWith("chimes"))
			{
				//get the chime
				deviceId = resource.substring("chimes/".length());
				if (deviceId.contains("/"))
				{
					deviceId = deviceId.substring(0, deviceId.indexOf("/"));
				}

				// Mirrors the doorbell branch for ChimeInfo devices.
				ChimeInfo device = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, ChimeInfo.class);
				if( device != null){
					device.parsePropertiesJsonObject(cameraNotification.getJSONObject("properties"));
					smartDevice = device;
				}
			}
		} catch (Throwable t)
		{}
		
		// reading Camera firmware version
		try {
			// An object "properties" is used as is, an array contributes only its first element,
			// and an absent or empty array leaves this null.
			JSONObject propertiesJsonObject = null;
			if (cameraNotification.has("properties")) {
				if (cameraNotification.get("properties") instanceof JSONObject) {
					propertiesJsonObject = cameraNotification.getJSONObject("properties");
				} else {
					JSONArray propertiesJsonArray = cameraNotification.getJSONArray("properties");
					if (propertiesJsonArray.length() > 0) {
						propertiesJsonObject = propertiesJsonArray.getJSONObject(0);
					}
				}
			}

			// A camera reporting swVersion gets both version fields updated and its pending update
			// info cleared.
			if (propertiesJsonObject != null && propertiesJsonObject.has("swVersion") && smartDevice != null && smartDevice instanceof CameraInfo) {
				Log.d(LOG_TAG, "APD - setFirmwareVersion for DeviceNotification: " + propertiesJsonObject.getString("swVersion"));
				CameraInfo camera = (CameraInfo) smartDevice;
				camera.setFirmwareVersion(propertiesJsonObject.getString("swVersion"));
				camera.setSwVersion(propertiesJsonObject.getString("swVersion"));
				camera.setAvailableUpdateInfo(null);
			}
			// For a status on "storage", the SD card data is refreshed on the base station. The
			// StorageInfo whose deviceId matches is updated and storage status discovery starts.
			// The key walk below can still replace the status type set here.
			if ((action != null) && action.name().equalsIgnoreCase("status") && resource.equalsIgnoreCase("storage")) {
				if ((gatewayDevice != null) && (gatewayDevice instanceof BaseStation)) {
                    BaseStation basestation = (BaseStation)gatewayDevice;
					setResourceType(HttpApi.BS_RESOURCE.storage);
					setNotificationType(NotificationType.status);
                    basestation.parseJsonResponseObjectStorage(cameraNotification);
                    if ((propertiesJsonObject != null) && (propertiesJsonObject.has("deviceId"))) {
                        String sDeviceID = propertiesJsonObject.getString("deviceId");
                        setStorageDeviceID(sDeviceID);
                        StorageInfo storageDevice = StorageInfo.getStorageDeviceById(sDeviceID, basestation.getDeviceId());
                        if (storageDevice != null) {
                            storageDevice.parseJsonResponseObjectStatus(propertiesJsonObject);
                        }
                    }
                    if ((propertiesJsonObject != null) && (propertiesJsonObject.has("status"))) {
                        String deviceStatus = propertiesJsonObject.getString("status");
                        try {
                            // An unrecognised status string is printed and leaves the card status
                            // unchanged.
                            StorageStatus status = StorageStatus.valueOf(deviceStatus);
                            setSDCardStatus(status);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    basestation.startStorageStatusDiscovery(AppSingleton.getInstance().getApplicationContext());
                }
            }
            else if ((action != null) && (action == ACTION.IS) && resource.equalsIgnoreCase("storage")) {
				if ((gatewayDevice != null) && (gatewayDevice instanceof BaseStation)) {
                    BaseStation basestation = (BaseStation)gatewayDevice;
                    basestation.parseJsonResponseObjectStorage(cameraNotification);
                }
                else if (smartDevice != null) {
                    ArloSmartDevice parentDeviceUnknownType = smartDevice.getParent();
                    if ((parentDeviceUnknownType != null) &&
                            (parentDeviceUnknownType instanceof BaseStation)) {
                        ((BaseStation) parentDeviceUnknownType).parseJsonResponseObjectStorage(cameraNotification);
                    }
                }
				setResourceType(HttpApi.BS_RESOURCE.storage);
            }
            else if ((action != null) && action.name().equalsIgnoreCase("cmdResult") && resource.equalsIgnoreCase("storage/media"))
            {
                // Only "format" or "unmount" command results are recorded; other commands leave
                // the command and result fields untouched.
                if ((propertiesJsonObject != null) && (propertiesJsonObject.has("command")) && ((propertiesJsonObject.getString("command").equalsIgnoreCase("format")) || (propertiesJsonObject.getString("command").equalsIgnoreCase("unmount"))))
                {
                    setCommand(propertiesJsonObject.getString("command"));
                    if (propertiesJsonObject.has("result")) {
                        setCmdResultValue(new Integer(propertiesJsonObject.getInt("result")));
                    }
                }
            }
			else if ((action != null) && (action == ACTION.IS) && resourceType == HttpApi.BS_RESOURCE.siren) {
				if (propertiesJsonObject != null && smartDevice != null) {
					((SirenInfo) smartDevice).updateSirenInfo(propertiesJsonObject);
				}
			}
			else if (action != null && action == IBSNotification.ACTION.IS && resource.startsWith("cameras/")
					&& smartDevice != null && smartDevice instanceof CameraInfo && propertiesJsonObject != null &&
					  ( propertiesJsonObject.has("batteryTech")
						|| propertiesJsonObject.has("chargerTech")
						|| propertiesJsonObject.has("chargingState"))) {
				// Update camera charging properties
				smartDevice.parsePropertiesJsonObject(propertiesJsonObject);
			}
			else if(resource != null && resource.startsWith("audioPlayback") && propertiesJsonObject != null
					&& gatewayDevice != null && gatewayDevice instanceof BaseStation) {
				BaseStation bs = (BaseStation) gatewayDevice;
				// Resources ending in "status" update the sound player and send a transaction
				// notification for audioPlayback; other audioPlayback resources go to the base
				// station whole.
				if (resource.endsWith("status") && bs.getSoundPlayerController() != null) {
					bs.getSoundPlayerController().parseJsonResponseObjectStatus(propertiesJsonObject);
					SseUtils.sendTransactionSseNotification(bs, HttpApi.BS_RESOURCE.audioPlayback, ACTION.IS);
				} else {
					bs.parseJsonResponseObjectAudioPlayback(cameraNotification);
				}
			}
			else if (action != null && action == IBSNotification.ACTION.IS && resource.startsWith("cameras/")
					&& smartDevice != null && smartDevice instanceof CameraInfo && propertiesJsonObject != null &&
						propertiesJsonObject.has("nightLight")) {
				// Update camera night light properties
				smartDevice.parsePropertiesJsonObject(propertiesJsonObject);
			}
			else if (action == ACTION.IS && resource.startsWith("cameras/")
					&& smartDevice != null && smartDevice instanceof CameraInfo && propertiesJsonObject != null &&
						(propertiesJsonObject.has("motionDetection")
								|| propertiesJsonObject.has("audioDetection")
								|| (propertiesJsonObject.has("eventAction")))) {
				((CameraInfo) smartDevice).getPropertiesData().parseOverriddenRule(propertiesJsonObject);
			}
			else if (action != null && action == IBSNotification.ACTION.IS && resource.contains("ambientSensors/")
					&& smartDevice != null && smartDevice instanceof CameraInfo && propertiesJsonObject != null) {
				CameraInfo cameraInfo = (CameraInfo) smartDevice;
				// The sensors are parsed from the whole notification.
				cameraInfo.parseSensorsJSON(cameraNotification);
				// For alerts, a flag is true only when properties include that sensor's key and
				// the camera's configured threshold reports abnormal. For example,
				// {"temperature":...} with an abnormal temperature config gives
				// {true,false,false}.
				if (resource.contains("ambientSensors/alerts")){
					SensorConfig temperatureThreshold = cameraInfo.getPropertiesData().getSensorConfig(SensorConfig.SENSOR_TYPE.temperature);
					boolean isTemperatureAbnormal = propertiesJsonObject.has(SensorConfig.SENSOR_TYPE.temperature.name()) && temperatureThreshold != null && temperatureThreshold.isAbnormal();
					SensorConfig humidityThreshold = cameraInfo.getPropertiesData().getSensorConfig(SensorConfig.SENSOR_TYPE.humidity);
					boolean isHumidityAbnormal = propertiesJsonObject.has(SensorConfig.SENSOR_TYPE.humidity.name()) && humidityThreshold != null && humidityThreshold.isAbnormal();
					SensorConfig airQualityThreshold = cameraInfo.getPropertiesData().getSensorConfig(SensorConfig.SENSOR_TYPE.airQuality);
					boolean isAirQualityAbnormal = propertiesJsonObject.has(SensorConfig.SENSOR_TYPE.airQuality.name()) && airQualityThreshold != null && airQualityThreshold.isAbnormal();
					this.notificationType = NotificationType.sensorAlert;
					this.booleanValues = new boolean[]{isTemperatureAbnormal, isHumidityAbnormal, isAirQualityAbnormal};
				}
				// Returns early, so sensor notifications get no key walk or error extraction.
				return;
			}
			else if (action != null && action == IBSNotification.ACTION.IS && resource.endsWith("statistics")
					&& smartDevice != null && smartDevice instanceof CameraInfo && ((CameraInfo) smartDevice).getArloMobileStatistics() != null) {
				((CameraInfo) smartDevice).getArloMobileStatistics().parseThresholdJsonObject(propertiesJsonObject);
				return;
			}
			else if((resource != null) && (resource.startsWith("modes/"))
					&& (gatewayDevice != null) && (gatewayDevice instanceof BaseStation))
			{
                // IS with properties updates the mode and DELETED removes it. Unknown mode ids are
                // ignored, and the method returns in every case.
                String modeID = resource.substring("modes/".length());
                BaseStation basestation = (BaseStation)gatewayDevice;

                BaseMode mode = basestation.getMode(modeID);
                if (mode != null) {
                    if ((action == IBSNotification.ACTION.IS) && (propertiesJsonObject != null)) {
                        mode.parseJsonResponseObject(propertiesJsonObject);
                    }
                    else if (action == ACTION.DELETED) {
                        basestation.removeMode(modeID);
                    }
                }
                return;
            }
			else if((resource != null) && (resource.startsWith("rules/"))
					&& (gatewayDevice != null) && (gatewayDevice instanceof BaseStation))
			{
                // Same handling as modes, applied to the base station's rules.
                String ruleId = resource.substring("rules/".length());
                BaseStation basestation = (BaseStation)gatewayDevice;

                BaseRule rule = basestation.getRule(ruleId);
                if (rule != null) {
                    if ((action == ACTION.IS) && (propertiesJsonObject != null)) {
                        rule.parseJsonResponseObject(propertiesJsonObject);
                    }
                    else if (action == ACTION.DELETED) {
                        basestation.removeRule(ruleId);
                    }
                }
                return;
            }
			if (propertiesJsonObject != null) {
				// The recording flag is written to both the camera and its parent base station.
				// When "media" is present, storage data is parsed on the gateway if it is a
				// BaseStation, otherwise on the camera's parent base station.
				if (propertiesJsonObject.has("localRecordingActive")&& (smartDevice != null) && (smartDevice instanceof CameraInfo)) {
                    CameraInfo camera = (CameraInfo) smartDevice;
                    if (camera.getParentBasestation() != null)
                        camera.getParentBasestation().setSDCardRecording(propertiesJsonObject.getBoolean("localRecordingActive"));
                    camera.setLocalRecodingActive(propertiesJsonObject.getBoolean("localRecordingActive"));
                    setNotificationType(NotificationType.localRecordingActive);
                    if (propertiesJsonObject.has("media")) {
                        if ((gatewayDevice != null) && (gatewayDevice instanceof BaseStation)) {
                            ((BaseStation) gatewayDevice).parseJsonResponseObjectStorage(cameraNotification);
                        }
                        else if (camera.getParentBasestation() != null) {
                            camera.getParentBasestation().parseJsonResponseObjectStorage(cameraNotification);
                        }
                    }

                }
				// A properties-level code gets a message only for the codes getErrorMessageByCode
				// knows; other codes set errorCode but leave errorMessage null.
				if (propertiesJsonObject.has("code")){
					try {
						errorCode = propertiesJsonObject.getInt("code");
						errorMessage = getErrorMessageByCode(errorCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else if (propertiesJsonObject.has("stateChangeReason")) {
					try{
						errorCode = propertiesJsonObject.getJSONObject("stateChangeReason").getInt("code");
						errorMessage = getErrorMessageByCode(errorCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			//3.Get Values
			Iterator<String> iterator = null;
			if (propertiesJsonObject != null)
				iterator = propertiesJsonObject.keys();
			while((iterator != null) && iterator.hasNext()) {
				String currentValue = iterator.next().toString();

				try {
					//Switch value name
					notificationType = NotificationType.valueOf(currentValue);
					// The "type" key is an indirection: its string value names the type to switch
					// on.
					if (notificationType == NotificationType.type) {
						notificationType = NotificationType.valueOf(propertiesJsonObject.getString(currentValue));
					}

					switch (notificationType) {

						case connectionState:
							//1.Get Value
							try {strValue = propertiesJsonObject.getString(currentValue);
								// strValue keeps the raw text even when it matches no
								// ConnectionState constant.
								connectionState = ConnectionState.valueOf(strValue);
							} catch (Throwable t) {t.printStackTrace();}
							break;
						case activityState:
							try {strValue = propertiesJsonObject.getString(currentValue);
								activityState = ActivityState.valueOf(strValue);
							} catch (Throwable t) {t.printStackTrace();}						
							break;
							
						case brightness:
						case signalStrength:
						case batteryLevel:
							//1.Get Value
							try {value = propertiesJsonObject.getInt(currentValue);
							} catch (Throwable t) {t.printStackTrace();}
							break;
							
						case activeMode:
							//1.Get Value
							try {strValue = propertiesJsonObject.getString(currentValue);
								// The mode becomes active on the base station only when the
								// gateway is a BaseStation and the id resolves.
								if ((gatewayDevice != null) && (gatewayDevice instanceof BaseStation)) {
                                    BaseStation basestation = (BaseStation)gatewayDevice;
									mode = basestation.getMode(strValue);
                                    if (mode != null) {
                                        basestation.setActiveMode(mode);
                                    }
                                }
							} catch (Throwable t) {t.printStackTrace();}
							break;

						case snapshotURL:
							// Both snapshot keys read presignedFullFrameSnapshotUrl, so a missing
							// URL throws into the catch below and strValue is left as it was.
							strValue = propertiesJsonObject.getString("presignedFullFrameSnapshotUrl");
							break;
						case presignedFullFrameSnapshotUrl:
							strValue = propertiesJsonObject.getString("presignedFullFrameSnapshotUrl");
							break;
						case fullFrameSnapshot:
							// The payload strings are joined in array order into strValue.
							JSONArray array = propertiesJsonObject.getJSONArray("payload");
							StringBuilder buf = new StringBuilder();
							for(int i = 0; i < array.length(); i++)
							{
								buf.append(array.getString(i));
							}
							strValue = buf.toString();
							break;
						
						case motionDetected:
							booleanValue =  propertiesJsonObject.getBoolean("motionDetected");
							break;

						case audioDetected:
							booleanValue =  propertiesJsonObject.getBoolean("audioDetected");
							break;

						case motionSetupModeEnabled:
							booleanValue =  propertiesJsonObject.getBoolean("motionSetupModeEnabled");
							break;

						case buttonPressed :
							booleanValue = propertiesJsonObject.getBoolean("buttonPressed");
							break;
						case spotlight:
							// Spotlight reports its nested "enabled" flag, defaulting to false
							// when that is absent.
							booleanValue = propertiesJsonObject.getJSONObject("spotlight").optBoolean("enabled", false);
							break;
						default:
						break;
					}
				} catch (Throwable t) {
					// "dateStarted" names no NotificationType, so it lands in this catch and is
					// read as an int here.
					if (currentValue.equals("dateStarted")) {
						value = propertiesJsonObject.getInt("dateStarted");
					}
				}
			} //while
	        
		} catch (Throwable t) {
			Log.e(LOG_TAG, "APD - Exception while parsing JSON: " + t.getMessage());
			t.printStackTrace();
		}

		// Push-to-talk keeps the raw properties object for the caller through getObjectProperties.
		if(action == ACTION.PUSHTOTALK){						
			try {
				objectProperties = cameraNotification.getJSONObject("properties");						
			}catch (JSONException err){
				Log.e(LOG_TAG, "Exception when reading pushToTalk properties: " + err.getMessage());
			}
		}
		// Only the "code" key of the error object acts. The server message is used unless the code
		// is one of the four mapped to localized strings.
		if(cameraNotification.has("error")){
		try {
			JSONObject errJSONObj = cameraNotification.getJSONObject("error");
			String keys;
			for (Iterator<String> iter = errJSONObj.keys(); iter.hasNext();) {
				keys = iter.next();
				Log.d(LOG_TAG, "cameraNotification error -" + keys);
				if (keys.equals("code")) {
					errorCode = errJSONObj.getInt("code");
					if (errJSONObj.has("message")) {
						errorMessage = errJSONObj.getString("message");
					}
					switch (errorCode) {
						case 4006:
							errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4006);
							break;
						case 4011:
							errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4011);
							break;
						case 4013:
							errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4013);
							break;
						case 4015:
							errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4015);
							break;
					}
				}
			}
		} catch (Throwable t) {		}
		}
		else if (cameraNotification.has("stateChangeReason")) {
			// A top-level stateChangeReason is read only when there is no error object.
			try{
				errorCode = cameraNotification.getJSONObject("stateChangeReason").getInt("code");
				errorMessage = getErrorMessageByCode(errorCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Any resolved message marks the notification as an error, overriding whatever type was
		// set earlier.
		if (errorMessage != null) {
			notificationType = NotificationType.error;
		}
	}

	/**
	 * Maps a fixed set of codes to localized strings through the application singleton. Any other
	 * code returns null, which callers treat as having no message.
	 */
	private static String getErrorMessageByCode(int code) {
		String errorMessage = null;
		switch(code){
			case 4201 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4201);
				break;
			case 4202 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4202);
				break;
			case 4203 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4203);
				break;
			case 4204 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4204);
				break;
			case 4206 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4206);
				break;
			case 4207 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4207);
				break;
			case 4208 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4208);
				break;
			case 4209 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4209);
				break;
			case 4300 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4300);
				break;
			case 4301 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4301);
				break;
			case 4302 :
				errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4302);
				break;
		}
		return errorMessage;
	}

	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}
	
	@Override
	public void parseJsonResponseArray(JSONArray array) {
		// Batch notifications are not handled; every call throws.
		throw new RuntimeException("Array of notifications not supported");
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public NotificationObjectType getNotificationObjectType() {
		return NotificationObjectType.cameraNotification;
	}

	@Override
	public boolean isSuccess() {
		return isSuccess;
	}

	@Override
	public void setSuccess(boolean success) {
		this.isSuccess = success;
	}

	@Override
	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public JSONObject getObjectProperties() {
		return objectProperties;
	}

	public void setGatewayDevice(GatewayArloSmartDevice ownerBasestation) {
		this.gatewayDevice = ownerBasestation;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
	
	public boolean[] getBooleanValues() {
		return booleanValues;
	}

	@Override
	public JSONArray getDevicesJSONArr() {
		return devicesJSONArr;
	}

	@Override
	public void setDevicesJSONArr(JSONArray devicesJSONArr) {
		this.devicesJSONArr = devicesJSONArr;
	}

    /**
     * Null unless a NEW newDevices notification carried a "properties" array.
     */
    @Nullable
    public List<SyncedDevice> getSyncedDevices() {
        return syncedDevices;
    }
}
