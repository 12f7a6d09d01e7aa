/*
 * Turns one JSON event message from a base station into a notification object.
 * parseJsonResponseObject reads the sender, action, reason and resource, looks up the base station
 * and camera, then routes on resource and action to update shared model objects (base station,
 * camera properties, storage, siren, schedule, sound player) as side effects. It then matches each
 * properties key against NotificationType to set notificationType and one of strValue, value or
 * booleanValue, and finally maps error codes to a localized errorMessage that switches the type to
 * error. Most stages sit in their own catch-all block, so a missing or malformed key ends only
 * that stage and later stages still run. Setters let callers build or adjust a notification
 * without JSON.
 */
package com.torvilor.android.communication;

import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraNotification implements IBSNotification {

	public static final String RESOURCE_SMART_ALERTS = "com.torvilor.android.RESOURCE_SMART_ALERTS";
	public static final String RESOURCE_ARLO_MOBILE = "com.torvilor.android.RESOURCE_ARLO_MOBILE";
	public static final String RESOURCE_CERTIFICATE = "com.torvilor.android.RESOURCE_CERTIFICATE";
	public static final String RESOURCE_LOCAL_HOST_NAME = "com.torvilor.android.RESOURCE_LOCAL_HOST_NAME";
	public static final String RESOURCE_CAPABILITIES = "com.torvilor.android.RESOURCE_CAPABILITIES";
	public static final String RESOURCE_CONNECTED_TO_AC = "com.torvilor.android.RESOURCE_CONNECTED_TO_AC";
	public static final String RESOURCE_STOP_ALWAYS_LISTENING = "com.torvilor.android.RESOURCE_STOP_ALWAYS_LISTENING";
	public static final String RESOURCE_START_ALWAYS_LISTENING = "com.torvilor.android.RESOURCE_START_ALWAYS_LISTENING";

	/**
	 * Starts true and changes only through setSuccess; parsing never touches it.
	 */
	private boolean isSuccess = true;
	private BaseStation 	baseStation;
	private String 			reason;
	private CameraInfo 		info;
    private String cameraId;
	private String 			resource;
	private HttpApi.BS_RESOURCE resourceType;
	private String strValue;
	private Integer value;
	private Boolean booleanValue;
	private NotificationType notificationType;
	private ACTION 			action;
	/**
	 * Storage fields default to empty strings and zero sizes, so their getters return those until
	 * a storage status message or a setter fills them in.
	 */
	private String sSDCardStatus = "";
	private boolean bSDCardAutomaticOverwite = false;
	private String sStorageDeviceID = "";
	private long lSDStorageSizeBytes = 0;
	private long lSDStorageFreeBytes = 0;
	/**
	 * Stays null unless a storage/media cmdResult for a format or unmount command carries a
	 * result, so callers must null-check it.
	 */
	private Integer iCmdResult = null;
	private String sCommand = "";
	/**
	 * Filled only for PUSHTOTALK actions, holding the raw properties object for the caller to
	 * read.
	 */
	private JSONObject objectProperties;
	/**
	 * A non-null message at the end of parsing forces the notification type to error; errorCode
	 * stays 0 when no code was read.
	 */
	private String errorMessage;
	private int errorCode;



	private final String LOG_TAG = CameraNotification.class.getName();

	public long getStorageSizeBytes() {
		return lSDStorageSizeBytes;
	}

	public void setStorageSizeBytes(long lSDStorageSizeBytes) {
		this.lSDStorageSizeBytes = lSDStorageSizeBytes;
	}

	public long getStorageFreeBytes() {
		return lSDStorageFreeBytes;
	}

	public void setStorageFreeBytes(long lSDStorageFreeBytes) {
		this.lSDStorageFreeBytes = lSDStorageFreeBytes;
	}

	public String getStorageDeviceID() {
		return sStorageDeviceID;
	}

	public void setStorageDeviceID(String sStorageDeviceID) {
		this.sStorageDeviceID = sStorageDeviceID;
	}

	public String getSDCardStatus() {
		return sSDCardStatus;
	}

	public boolean getSDCardAutomaticOverwrite() {
		return bSDCardAutomaticOverwite;
	}
	
	public void setSDCardStatus(String sSDCardStatus) {
		this.sSDCardStatus = sSDCardStatus;
	}
	
	public void setSDCardAutomaticOverwrite(boolean bSDCardAutomaticOverwite) {
		this.bSDCardAutomaticOverwite = bSDCardAutomaticOverwite;
	}
	
	public Integer getCmdResultValue() {
		return iCmdResult;
	}

	public void setCmdResultValue(Integer iCmdResult) {
		this.iCmdResult = iCmdResult;
	}	
	
	public String getCommand() {
		return sCommand;
	}

	public void setCommand(String commandArg) {
		this.sCommand = commandArg;		
	}	
	
	@Override
	public NotificationType getType() {
		return notificationType;
	}

	public ACTION getAction() {
		return action;
	}

	@Override
	public CameraInfo getCameraInfo() {
		return info;
	}

	@Override
	public BaseStation getBasestation() {
		return baseStation;
	}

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

	public ConnectionState getConnectionState() {
		return connectionState;
	}



	public ActivityState getActivityState() {
		return activityState;
	}

    public void setAction(ACTION action) {
        this.action = action;
    }

    @Override
    public Mode getActiveMode() {
        return mode;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Package-private parse results: mode is the base station mode named by activeMode (null if
     * not found), schedule is the base station's schedule for schedule messages, and the two
     * states come from matching property strings.
     */
    Mode mode;
    Schedule schedule;
	ConnectionState connectionState;
	ActivityState activityState;
	/**
	 * Set only through setTransactionSse; parsing leaves it false.
	 */
	private boolean isTransaction;

	public void setTransactionSse(boolean isTransactionSse) {
		isTransaction = isTransactionSse;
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

	public void setCameraInfo(CameraInfo cameraInfo) {
		this.info = cameraInfo;
	}

	/**
	 * Parses in fixed stages: header fields, routing on resource, routing on action plus resource,
	 * property keys, push-to-talk properties, then error codes. Later stages can overwrite fields
	 * set earlier, so this order decides which value wins.
	 */
	@Override
	public void parseJsonResponseObject(JSONObject object) {
		String from = "";
		try {
			Log.d(LOG_TAG,"APD - CameraNotification JSON: " + object.toString());
			// If "from" is missing or the lookup throws, baseStation keeps whatever setBaseStation
			// gave it, null by default, and the error is ignored.
			from = object.getString("from");
			baseStation = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(from);
		} catch (Throwable t) {
		}
		String actionStr;
		try {
			actionStr = object.getString("action");
			// Upper-casing lets a lower-case action such as "is" match the constant IS; an unknown
			// name makes valueOf throw, leaving action null.
			actionStr = actionStr.toUpperCase();
			action = ACTION.valueOf(actionStr);
		} catch (Throwable t) {
		}
		try {
			reason = object.getString("reason");
		} catch (Throwable t) {
		}

		try {
			// A missing resource ends this stage with resource still null; the cameras/ prefix is
			// matched case-sensitively, the other resource names ignoring case.
			resource = object.getString("resource");
			if (resource.startsWith("cameras/")) {
				int i = resource.indexOf("cameras/");
				if (i == 0) {
					// For "cameras/ABC" the camera id is "ABC", the text after the eight-character
					// prefix; info stays null when no known camera has that id.
					cameraId = resource.substring("cameras/".length());
					info = VuezoneModel.getCameraByDeviceId(cameraId);
					if (action == ACTION.NEW) {
						Log.d(LOG_TAG, "!!!!!!NEW CAMERA");
					}
				}
				Log.d(LOG_TAG, "resource:" + resource +
						"deviceId:" + cameraId +
						" camera exist:" + (info != null));
			} else if (resource.equalsIgnoreCase("schedule")) {

                try {
                    JSONObject properties = object.getJSONObject("properties");
                    // Needs a known base station and a properties object with an "active" flag;
                    // any failure is printed and parsing carries on with the next stage.
                    schedule = baseStation.getScheduleForBasestation();
                    if(schedule != null ){
                        schedule.setActive(properties.getBoolean("active"));
                    }

                    // Per-day entries are parsed only when the properties carry a "schedule"
                    // array.
                    if(schedule != null && properties.has("schedule")){
                        schedule.parseForEachDay(properties.getJSONArray("schedule"));
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
			} else if (resource.equalsIgnoreCase("modes")) {
                if(baseStation != null) {
                    // The whole message, not just its properties, goes to the base station for
                    // mode parsing.
                    baseStation.parseJsonResponseObjectModes(object);
                }
            } else if (resource.equalsIgnoreCase("mediaUploadNotification")) {
				// deviceId and mediaObjectCount are required here; if either is missing, the
				// exception is caught below, the return is skipped and parsing falls through to
				// the properties stage.
				cameraId = object.getString("deviceId");
				info =  VuezoneModel.getCameraByDeviceId(cameraId);
				value = object.getInt("mediaObjectCount");
				if (object.has("presignedLastImageUrl")) strValue = object.getString("presignedLastImageUrl");
				notificationType = NotificationType.mediaUploadNotification;
				// Clears the library's in-sync flag when a library exists.
				if(VuezoneModel.getLibrary() != null){
					VuezoneModel.getLibrary().setInSync(false);
				}
				return; //the below doesn't apply
            }
		} catch (Throwable t) {
		}
		try {
			// Parsing "properties": {.....}
			JSONObject props = null;
			// Properties are optional; with props null, every branch that needs them is skipped.
			if(object.has("properties")) {
				props = object.getJSONObject("properties");
			}

			// Update Firmware version if in the JSON data
			if (props != null && props.has("swVersion") && info != null) {
				Log.d(LOG_TAG,"APD - setFirmwareVersion for CameraNotification: " + props.getString("swVersion"));
				// The version is written both to the camera and to its properties data, the update
				// flag is cleared and the camera is dropped from the pending-update list, so only
				// known cameras are touched.
				info.setFirmwareVersion(props.getString("swVersion"));
				info.getPropertiesData().setSwVersion(props.getString("swVersion"));
				info.setUpdateAvailable(false);
				VuezoneModel.safeRemoveDevicesToBeUpdated(info);
			}

			// The branches below form one else-if chain, so only the first match runs; a cameras/
			// IS message carrying both batteryTech and nightLight takes the battery branch, which
			// hands the same props to parseJsonResponseObject anyway.
			if (action != null && action.name().equalsIgnoreCase("status") && resource.equalsIgnoreCase("storage")) {
				setResourceType(HttpApi.BS_RESOURCE.storage);
				setNotificationType(NotificationType.status);
			    // The base station parses the whole message first, then the StorageInfo keyed by
			    // the storage deviceId and this base station's id refreshes its own status, and
			    // finally a new storage status discovery is started.
			    baseStation.parseJsonResponseObjectStorage(object);
				if (props != null) {
					if (props.has("deviceId")) {
						String deviceId = props.getString("deviceId");
						setStorageDeviceID(deviceId);
						StorageInfo storageInfo = StorageInfo.getStorageDeviceById(deviceId, baseStation.getDeviceId());
						if (storageInfo != null) {
							storageInfo.parseJsonResponseObjectStatus(props);
						}
					}
					if (props.has("status")) {
						String sSDCardStatus = props.getString("status");
						setSDCardStatus(sSDCardStatus);
					}
				}
				if (props != null && props.has("status")) {
					String sSDCardStatus = props.getString("status");
					setSDCardStatus(sSDCardStatus);
				}
				baseStation.startStorageStatusDiscovery(AppSingleton.getInstance().getApplicationContext());
			} else if (action != null && action == ACTION.IS &&
					resource.equalsIgnoreCase("storage")) {
				// When the message named no base station, the camera's parent base station parses
				// the storage data instead.
				if(baseStation != null) {
					baseStation.parseJsonResponseObjectStorage(object);
				} else if (info != null && info.getParentBasestation() != null){
					info.getParentBasestation().parseJsonResponseObjectStorage(object);
				}
				setResourceType(HttpApi.BS_RESOURCE.storage);
			} else if (action != null && action.name().equalsIgnoreCase("cmdResult") &&
					resource.equalsIgnoreCase("storage/media")){
				// Only format and unmount commands are recorded, matched ignoring case; the
				// numeric result is optional.
				if (props != null && props.has("command") && (props.getString("command").equalsIgnoreCase("format") ||
						props.getString("command").equalsIgnoreCase("unmount"))) {
					setCommand(props.getString("command"));
					if (props.has("result")) {
						Integer iCmdResult = new Integer(props.getInt("result"));
						setCmdResultValue(iCmdResult);
					}
				}
			} else if (action != null && action == ACTION.IS &&
					resource.equalsIgnoreCase("siren")) {
				if (props != null) {
					// The siren is looked up by the base station's device id and updated from the
					// properties only if one exists.
					SirenInfo siren = VuezoneModel.getSirenForBasestation(baseStation.getDeviceId());
                    if(siren != null){
                        siren.updateSirenInfo(props);
                    }
				}
			} else if (action != null && action == ACTION.IS &&
					resource.startsWith("cameras/") &&
					info != null && props != null &&
					(props.has("batteryTech") || props.has("chargerTech") || props.has("chargingState"))) {
				// Battery and charging properties update the camera's properties data.
				info.getPropertiesData().parseJsonResponseObject(props);
			} else if (resource != null && (resource.startsWith("audioPlayback"))) {
				if ((props != null) && (baseStation != null)) {
					if (resource.endsWith("status") && baseStation.getSoundPlayerController() != null) {
						baseStation.getSoundPlayerController().parseJsonResponseObjectStatus(props);
						AppSingleton.getInstance().sendTransactionSseNotification(
								baseStation,
								HttpApi.BS_RESOURCE.audioPlayback,
								ACTION.IS);
					} else {
						baseStation.parseJsonResponseObjectAudioPlayback(object);
					}
				}
			} else if (action != null && action == ACTION.IS &&
					resource.startsWith("cameras/") &&
					info != null && props != null && (props.has("nightLight"))) {
				info.getPropertiesData().parseJsonResponseObject(props);
			} else if (action == ACTION.IS && resource.startsWith("cameras/") &&
					info != null && props != null &&
					(props.has("motionDetection") || props.has("audioDetection") || props.has("eventAction"))){
						// Detection and event-action properties are parsed as an overridden rule
						// on the camera's properties data.
						info.getPropertiesData().parseOverriddenRule(props);
			}
			if(props != null) {
			    // Runs after the chain above for every message with properties; a known camera
			    // updates both its parent base station and itself, otherwise the base station
			    // alone, and the type becomes localRecordingActive.
			    if(props.has("localRecordingActive")){
                    if (info != null) {
                        info.getParentBasestation().setSDCardRecording(props.getBoolean("localRecordingActive"));
                        info.setLocalRecodingActive(props.getBoolean("localRecordingActive"));
                    } else if (baseStation != null) {
                        baseStation.setSDCardRecording(props.getBoolean("localRecordingActive"));
                    }
                    setNotificationType(NotificationType.localRecordingActive);

                    // Storage data riding along in "media" goes to the base station, or to the
                    // camera's parent if no base station was named.
                    if (props.has("media")) {
                        if (baseStation != null) {
                            baseStation.parseJsonResponseObjectStorage(object);
                        } else if (info != null && info.getParentBasestation() != null) {
                            info.getParentBasestation().parseJsonResponseObjectStorage(object);
                        }
                    }
                }
				// Only codes 4206 to 4209 and 4300 to 4302 get a message; any other code is kept
				// in errorCode with errorMessage unchanged. A nested stateChangeReason is checked
				// only when there is no direct code.
				if (props.has("code")) {
					try {
						errorCode = props.getInt("code");
						switch (errorCode) {
							case 4209:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4209);
								break;
							case 4208:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4208);
								break;
							case 4207:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4207);
								break;
							case 4206:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4206);
								break;
							case 4300:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4300);
								break;
							case 4301:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4301);
								break;
							case 4302:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4302);
								break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (props.has("stateChangeReason")) {
					try {
						JSONObject stateChangeReason = props.getJSONObject("stateChangeReason");
						errorCode = stateChangeReason.getInt("code");
						switch (errorCode) {
							case 4209:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4209);
								break;
							case 4208:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4208);
								break;
							case 4207:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4207);
								break;
							case 4206:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4206);
								break;
							case 4300:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4300);
								break;
							case 4301:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4301);
								break;
							case 4302:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4302);
								break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Each property key is tried as a NotificationType name; every match overwrites
			// notificationType, so with several matching keys the last one visited wins.
			Iterator<String> itProperty = null;
			if (props!=null) {
				itProperty = props.keys();
			}
			while (itProperty!=null && itProperty.hasNext()) {
				String propertyName = itProperty.next();

                try {
					// A key that names no constant makes valueOf throw, which goes to the catch
					// below and leaves notificationType as it was.
					notificationType = NotificationType.valueOf(propertyName);

					switch (notificationType) {
                        case snapshotURL:
                            strValue = props.getString("presignedFullFrameSnapshotUrl");
                            break;
						case presignedFullFrameSnapshotUrl:
							strValue = props.getString("presignedFullFrameSnapshotUrl");
							break;
						case connectionState:
							// strValue keeps the raw text even when it names no ConnectionState;
							// then the error is printed and connectionState is unchanged.
							try {
								strValue = props.getString(propertyName);

								connectionState = ConnectionState.valueOf(strValue);

							} catch (Throwable t) {
								t.printStackTrace();
							}
							break;
						case activityState:
							try {
								strValue = props.getString(propertyName);
								activityState = ActivityState.valueOf(strValue);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							break;

                        // These three share the value field: {"batteryLevel": 80} gives type
                        // batteryLevel and value 80.
                        case brightness:
                        case signalStrength:
                        case batteryLevel:
                            try {
                                value = (Integer) props.getInt(propertyName);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            break;
                        case activeMode:
                            // The mode is looked up by the given id on the base station and made
                            // active only when found; mode stays null for an unknown id.
                            try {
                                strValue = props.getString(propertyName);
                                mode = baseStation.getMode(strValue);
                                if(mode != null) {
                                    baseStation.setActiveMode(mode);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            break;
						// Detection flags go to booleanValue; a non-boolean value makes getBoolean
						// throw into the catch below, with notificationType already changed.
						case motionDetected:
							booleanValue = props.getBoolean("motionDetected");
							break;
						case audioDetected:
							booleanValue = props.getBoolean("audioDetected");
							break;
						case motionSetupModeEnabled:
							booleanValue = props.getBoolean("motionSetupModeEnabled");
							break;
						default:

							break;
					}
				} catch (Throwable t) {
					// dateStarted names no type, so it reaches this catch and is stored in value,
					// leaving notificationType from earlier keys.
					if (propertyName.equals("dateStarted")) {
						value = (Integer)props.getInt("dateStarted");
					}
				}
			}

		} catch (Throwable t) {
			// Logs any failure in the properties stage; the push-to-talk and error stages still
			// run.
			Log.e(LOG_TAG,"APD - Exception while parsing JSON: " + t.getMessage());
			t.printStackTrace();
		}

		// Push-to-talk messages keep their whole properties object; without one only a log line is
		// written.
		if (action == ACTION.PUSHTOTALK) {
			try {
				objectProperties = object.getJSONObject("properties");
			} catch (JSONException e) {
				Log.e(LOG_TAG,"Exception when reading pushToTalk properties: " +e.getMessage());
			}
		}

		// A top-level error object maps codes 4006, 4011 and 4015 to messages; this runs after the
		// properties stage, so its code replaces any code read from the properties, while an
		// earlier message stays if the new code is unmapped.
		if (object.has("error")) {
			JSONObject errorObject;
			try {
				errorObject = object.getJSONObject("error");
				Iterator<String> itProperty = errorObject.keys();
				while (itProperty.hasNext()) {
					String propertyName = itProperty.next();
					Log.d(LOG_TAG, "cameraNotification error -" + propertyName);
					if (propertyName.equals("code")) {
						errorCode = errorObject.getInt("code");
						switch (errorCode) {
							case 4006:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4006);
								break;
							case 4011:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4011);
								break;
							case 4015:
								errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4015);
								break;
						}
					}
				}
			} catch (Throwable t) {
			}
		} else if (object.has("stateChangeReason")) {
			// A top-level stateChangeReason is read only when there is no error object, and uses
			// the same code table as the properties.
			try {
				JSONObject stateChangeReason = object.getJSONObject("stateChangeReason");
				errorCode = stateChangeReason.getInt("code");
				switch (errorCode) {
					case 4209:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4209);
						break;
					case 4208:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4208);
						break;
					case 4207:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4207);
						break;
					case 4206:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4206);
						break;
					case 4300:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4300);
						break;
					case 4301:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4301);
						break;
					case 4302:
						errorMessage = AppSingleton.getInstance().getString(R.string.base_station_error_4302);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Any mapped message overrides the type from the property keys: properties
		// {"batteryLevel": 5, "code": 4300} end as type error with value still 5.
		if (errorMessage != null) {
			notificationType = NotificationType.error;
		}
	}

	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public String getReason() {
		return reason;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	@Override
	public void parseJsonResponseArray(JSONArray array) {
		// Only single JSON objects are supported; an array always throws, so callers must hand
		// over one object per notification.
		throw new RuntimeException("Array of notifications not supported");
	}

    @Override
    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
	public NotificationObjectType getNotificationObjectType() {
		// Always reports cameraNotification, whatever resource the message named.
		return NotificationObjectType.cameraNotification;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	@Override
	public Boolean getBooleanValue() {
		return booleanValue;
	}

	public JSONObject getObjectProperties() {
		return objectProperties;
	}

    public void setBaseStation(BaseStation baseStation) {
        this.baseStation = baseStation;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
