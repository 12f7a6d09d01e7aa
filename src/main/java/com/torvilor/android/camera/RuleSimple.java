/*
 * Models one automation rule for a base station: a motion and/or sound trigger on one device, plus
 * a recording, snapshot, siren, push and email action set. parseJsonResponseObject clears the
 * flags with reset and then fills the fields from a rule JSON object. getJSONObject builds a rule
 * JSON object back from the same fields, and createCopy chains the two. Between those calls, UI
 * code changes the fields through the trigger, action, sensitivity, timeout and siren setters.
 * Device-dependent defaults come from the base station's capabilities, or from the action device
 * once an action device id has been set.
 */
package com.torvilor.android.camera;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSimple extends BaseRule {
	public static final int MAX_RULE_VIDEO__STOP_LENGTH = 300;//need to have the max 5 minutes
	public static final int DEFAULT_TIMEOUT_VALUE = 10;
	public static final int ARLOQ_DEFAULT_TIMEOUT_VALUE = 15;
	public static final int ARLOQ_IV_STEP_VALUE = 1;

	private static final String TAG_LOG = RuleSimple.class.getName();
	private String ruleName;//rule name
	private int sensitivityStart = 80;
	/**
	 * Names of the activity zones the motion trigger is limited to; null means no zone list, and
	 * it is written out only when non-empty.
	 */
	private ArrayList<String> itemsActivityZones;//list of activity zones
	private int soundsensitivityStart = 3;
	private int videoTimeout = DEFAULT_TIMEOUT_VALUE;
	private int sirenTimeout = 180;		// in seconds, 3 minutes by default
	/**
	 * Starts from the app's "loud" resource value; the base-station constructor may replace it
	 * with the device's default siren volume.
	 */
	private int sirenVolume = AppSingleton.getInstance().getResources().getInteger(R.integer.siren_volume_loud);
	private Boolean isCaptureVideo = false;
	private Boolean isCaptureSnapshot = false;
	private Boolean isSoundAlarm = false;
	private Boolean isTimeoutRule = false;
	private CameraInfo.StopAction stopType;//set to one value from the StopAction enum
	private boolean isEmailEnabled = false;
	private boolean bHasSoundTrigger = false;
	private boolean bHasMotionTrigger = false;
	private boolean bAllowsPushNotifications = false;


	/**
	 * Drives the motion-trigger type, sound support and the capability-based defaults; it is null
	 * when the no-argument constructor is used.
	 */
	BaseStation basestation;//basestation the camera will record to

	/**
	 * Keeps the arrays from the last parse; getJSONObject builds its own local arrays and leaves
	 * these untouched.
	 */
	private JSONArray triggersArray;
	private JSONArray actionArray;

	/**
	 * Seeds defaults from the base station: motion sensitivity becomes 5 instead of 80 when the
	 * station defaults to the "ivMotionActive" trigger. Siren volume and duration take the
	 * capability defaults only when the station reports a siren action and the matching range
	 * object exists.
	 */
	public RuleSimple(BaseStation basestation) {
		this.basestation = basestation;
		if (this.basestation != null) {
			if (isIVMotionTriggerDefault())
				sensitivityStart = 5;
			DeviceCapabilities deviceInfo = this.basestation.getDeviceCapabilities();
			if (deviceInfo != null && deviceInfo.hasSirenAction()) {
				if (deviceInfo.getSirenVolume() != null)
					sirenVolume = deviceInfo.getSirenVolume().getDefault();
				if (deviceInfo.getSirenDuration() != null)
					sirenTimeout = (int) deviceInfo.getSirenDuration().getDefault();
			}

		}
	}

	public RuleSimple() {
	}

	/**
	 * True only when an action device is resolved and at least one of video, snapshot or siren is
	 * on; push and email alone do not count.
	 */
	@Override
	public boolean hasEnabledDeviceActions() {
		return getActionDevice() != null && (isCaptureVideo || isCaptureSnapshot || isSoundAlarm);
	}

	/**
	 * The rule has a single action device, so the uuid is ignored and the answer is the rule-wide
	 * one.
	 */
	@Override
	public boolean hasEnabledDeviceActions(final String uuid) {
		return hasEnabledDeviceActions();
	}

	@Override
	public boolean hasDeviceActions(final String uuid) {
		return hasDeviceActions();
	}

	@Override
	public boolean hasDeviceActions() {
		return getActionDevice() != null;
	}

	/**
	 * Clears the trigger flags, zone list and action flags only; name, sensitivities, timeouts and
	 * siren settings keep their previous values until parsing overwrites them.
	 */
	@Override
	public void reset() {
		super.reset();

		bHasMotionTrigger = false;
		itemsActivityZones = null;
		bHasSoundTrigger = false;
		isEmailEnabled = false;
		bAllowsPushNotifications = false;
		isCaptureSnapshot = false;
		isCaptureVideo = false;
		stopType = null;
		isSoundAlarm = false;
	}

	@Override
	public void parseJsonResponseObject(JSONObject jRule) {
		try {
			// Clearing first means a flag stays false unless the incoming JSON turns it back on,
			// so flags from an earlier parse cannot leak into this one.
			reset();// reset this object
			// rule name
			ruleName = jRule.getString("name");
			setRuleProtected(jRule.optBoolean("protected"));
			setId(jRule.getString("id"));
			triggersArray = jRule.getJSONArray("triggers");
			for (int i = 0; i < triggersArray.length(); i++) {
				JSONObject jsonTrigger = triggersArray.getJSONObject(i);
				String triggerType = jsonTrigger.getString("type");
				String triggerDeviceId = jsonTrigger.getString("deviceId");

				// The trigger device must be set before GetZonesFromTrigger runs, because zone
				// collection reads that device.
				setTriggerDeviceId(triggerDeviceId, false);

				// With ARLOQ_IV_STEP_VALUE at 1, the scaling leaves the value as sent; for
				// example, a sensitivity of 5 is stored as 5*1 = 5.
				if (triggerType.contentEquals("ivMotionActive") || triggerType.contentEquals("pirMotionActive")) {
					sensitivityStart = jsonTrigger.getInt("sensitivity");
					if (triggerType.contentEquals("ivMotionActive"))
						sensitivityStart *= ARLOQ_IV_STEP_VALUE;
					bHasMotionTrigger = true;

					GetZonesFromTrigger(jsonTrigger);
				} else if (triggerType.contentEquals("audioAmplitude")) {
					bHasSoundTrigger = true;
					setTriggerDeviceId(triggerDeviceId, false);
					soundsensitivityStart = jsonTrigger.getInt("sensitivity") * ARLOQ_IV_STEP_VALUE;
				}
			}
			// Any missing required key here or above ("name", "id", "triggers", "actions", a
			// trigger "type" or "deviceId") throws to the outer catch and leaves the rule partly
			// filled.
			actionArray = jRule.getJSONArray("actions");
			for (int k = 0; k < actionArray.length(); k++) {
				JSONObject actionObj = actionArray.getJSONObject(k);
				String type = actionObj.getString("type");
				// send email
				if (type.equals("sendEmailAlert")) {
					isEmailEnabled = true;
					try {
						JSONArray emailsArray = actionObj.getJSONArray("recipients");
						for (int i = 0; i < emailsArray.length(); i++) {
							// The owner placeholder is kept as a flag rather than stored as a
							// recipient; getJSONObject writes it back when the flag is set.
							if (emailsArray.getString(i).equals("__OWNER_EMAIL__"))
								isDefaultEmailEnabled = true;
							else
								addEmail(emailsArray.getString(i));
						}
					} catch (Throwable e) {
						// A missing or bad "recipients" array is only logged, so email stays
						// enabled with whatever recipients were read before the failure.
						e.printStackTrace();
					}
				} else if (type.equals("pushNotification")) {
					bAllowsPushNotifications = true;
					// push notify
				} else if (type.equals("recordSnapshot")) {
					String snapDeviceID = actionObj.getString("deviceId");
					isCaptureSnapshot = true;
					setActionDeviceId(snapDeviceID);
					// snapshot
				} else if (type.equals("recordVideo")) {
					// record video
					isCaptureVideo = true;
					//set recording device
					String recordingDeviceId = actionObj.getString("deviceId");
					// The action device must be set before the stop type and duration defaults are
					// computed, since both read capabilities from that device.
					setActionDeviceId(recordingDeviceId);
					// determine stop action
					JSONObject stopCondition = actionObj.getJSONObject("stopCondition");
					String strStopAction = stopCondition.getString("type");
					Log.d(TAG_LOG, "Stop action type for rule " + ruleName + " is: " + strStopAction);
					try {
						// An unknown stop name makes valueOf throw; the default then comes from
						// the action device's recording action (AutomatedStop gives
						// triggerEndDetected, anything else gives timeout).
						stopType = CameraInfo.StopAction.valueOf(strStopAction);
					} catch (Exception e) {
						e.printStackTrace();
						stopType = getDefaultStopType();
					}
					// Trigger-end recording carries no timeout, so videoTimeout is reset to the
					// device default and holds a usable value if the user switches to a fixed
					// time.
					if (stopType == CameraInfo.StopAction.triggerEndDetected) {
						String strDeviceId = stopCondition.getString("deviceId");
						videoTimeout = getDefaultRecordingDuration();
					} else {
						// For a timeout stop without a "timeout" key, the device default applies;
						// for example, a device with no fixed-time capability and no listed type
						// gives 10.
						if (stopCondition.has("timeout")) {
							videoTimeout = stopCondition.getInt("timeout");
						} else {  // stop condition without a timeout value
							videoTimeout = getDefaultRecordingDuration();
						}
					}

				} else if (type.equals("sirenAlert")) {
					// sound alarm
					try {
						// The flag is set before the settings are read, so a malformed
						// "sirenSetting" still leaves the siren enabled with the previous duration
						// and volume.
						isSoundAlarm = true;

						JSONObject sirenSetting = actionObj.getJSONObject("sirenSetting");
						sirenTimeout = sirenSetting.getInt("duration");
						sirenVolume = sirenSetting.getInt("volume");
					} catch (Exception ex) {
						Log.e(TAG_LOG, "Exception when parsing sirenAlert. Message: " + ex.getMessage());
					}

				} else {
					// Any other action type still needs a "deviceId"; it becomes the action
					// device, and the recording timeout falls back to that device's default.
					isCaptureVideo = false;
					setActionDeviceId(actionObj.getString("deviceId"));
					videoTimeout = getDefaultRecordingDuration();
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when no cameras are provisioned under the station. For a station with a
	 * built-in camera, the station itself becomes both the trigger and the action device.
	 */
	public static BaseRule getDefaultRule(BaseStation baseStation) {
		if (DeviceUtils.getInstance().getProvisionedDevicesByParentId(baseStation.getDeviceId(), CameraInfo.class).isEmpty())
			return null;

		RuleSimple rule = new RuleSimple(baseStation);
		rule.setName(AppSingleton.getInstance().getResources().getString(R.string.rule_label_default_value));
		rule.setParentDeviceId(baseStation.getDeviceId());
		if (baseStation.isCameraBuiltInBasestation()) {
			rule.setTriggerDeviceId(baseStation.getDeviceId(), true);
			rule.setActionDeviceId(baseStation.getDeviceId());
		}
		return rule;
	}

	@Override
	public void parseJsonResponseArray(JSONArray devices) {
		Log.e(TAG_LOG, "JSONArray received incorrectly");
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject rootRuleObject = new JSONObject();
		try {
			rootRuleObject.put("name", ruleName);//add rule name
			//add triggers
			JSONArray triggersArray = new JSONArray();
			rootRuleObject.put("triggers", triggersArray);
			JSONObject triggerObject = new JSONObject();
			triggerObject.put("deviceId", getTriggerDeviceId());
			// This sensitivity is a placeholder: every branch below overwrites it with the value
			// for the chosen trigger type.
			triggerObject.put("sensitivity", sensitivityStart);
			triggersArray.put(triggerObject);
			if (itemsActivityZones != null && itemsActivityZones.size() > 0) {
				JSONArray activityZones = new JSONArray();
				for (int i = 0; i < itemsActivityZones.size(); i++) {
					activityZones.put(itemsActivityZones.get(i));
				}
				triggerObject.put("zones", activityZones);
			}

			// The motion trigger type depends on the base station, not on the type that was
			// parsed, so a parsed "pirMotionActive" trigger is written back as "ivMotionActive" on
			// IV-capable stations.
			String strMotionType = "pirMotionActive";
			if (isIVMotionTriggerDefault())
				strMotionType = "ivMotionActive";
			// With both triggers on, the first object stays the motion trigger and a second
			// "audioAmplitude" object is added on the same device. With only sound on, the single
			// object becomes the audio trigger.
			if (bHasMotionTrigger && bHasSoundTrigger) {
				triggerObject.put("type", strMotionType);
				int ivSensitivity = sensitivityStart;
				if (isIVMotionTriggerDefault())
					ivSensitivity /= ARLOQ_IV_STEP_VALUE;
				triggerObject.put("sensitivity", ivSensitivity);
				JSONObject soundTriggerObject = new JSONObject();
				soundTriggerObject.put("deviceId", getTriggerDeviceId());
				soundTriggerObject.put("sensitivity", soundsensitivityStart / ARLOQ_IV_STEP_VALUE);
				soundTriggerObject.put("type", "audioAmplitude");
				triggersArray.put(soundTriggerObject);
			} else if (bHasSoundTrigger) {
				triggerObject.put("type", "audioAmplitude");
				triggerObject.put("sensitivity", soundsensitivityStart / ARLOQ_IV_STEP_VALUE);
			} else {
				triggerObject.put("type", strMotionType);
				int ivSensitivity = sensitivityStart;
				if (isIVMotionTriggerDefault())
					ivSensitivity /= ARLOQ_IV_STEP_VALUE;
				triggerObject.put("sensitivity", ivSensitivity);
			}

			//get actions
			JSONArray actionsArray = new JSONArray();
			rootRuleObject.put("actions", actionsArray);
			// Video and snapshot are mutually exclusive in the output: when both flags are true,
			// only "recordVideo" is written.
			if (isCaptureVideo != null && isCaptureVideo) {
				JSONObject actionObject1 = new JSONObject();
				actionsArray.put(actionObject1);
				actionObject1.put("type", "recordVideo");
				actionObject1.put("deviceId", getActionDeviceId());
				JSONObject stopObject = new JSONObject();
				actionObject1.put("stopCondition", stopObject);
				// Only an explicit timeout writes a fixed length; a null stopType is also written
				// as triggerEndDetected, tied to the trigger device.
				if (stopType == CameraInfo.StopAction.timeout) {
					stopObject.put("type", CameraInfo.StopAction.timeout.name());
					stopObject.put("timeout", videoTimeout);
				} else {
					stopObject.put("type", CameraInfo.StopAction.triggerEndDetected.name());
					stopObject.put("deviceId", getTriggerDeviceId());
				}
			} else if (isCaptureSnapshot) {
				JSONObject actionObject1 = new JSONObject();
				actionsArray.put(actionObject1);
				actionObject1.put("type", "recordSnapshot");
				actionObject1.put("deviceId", getActionDeviceId());
			}

			if (bAllowsPushNotifications) {
				JSONObject actionObject2 = new JSONObject();
				actionObject2.put("type", "pushNotification");
				actionsArray.put(actionObject2);
			}


			if (isEmailEnabled) {
				JSONObject actionObject3 = new JSONObject();
				actionObject3.put("type", "sendEmailAlert");
				//add recipients array
				JSONArray emailsArray = new JSONArray();
				actionObject3.put("recipients", emailsArray);
				//get the emails from the set
				Set<String> emails = getEmails();
				for (String email : emails)
					emailsArray.put(email);

				// The owner placeholder is also added when no addresses are stored, so an enabled
				// email action never has an empty recipient list. For example, with no stored
				// addresses and the flag off, the output is ["__OWNER_EMAIL__"].
				if (isDefaultEmailEnabled || emailsArray.length() == 0)
					emailsArray.put("__OWNER_EMAIL__");
				actionsArray.put(actionObject3);
			}

			if (isSoundAlarm) {
				JSONObject actionObject4 = new JSONObject();
				actionObject4.put("type", "sirenAlert");
				JSONObject sirenSetting = new JSONObject();
				sirenSetting.put("sirenState", "on");
				// Pattern, state and ID are fixed values; only duration and volume come from the
				// rule.
				sirenSetting.put("duration", getSirenTimeout(null));
				sirenSetting.put("pattern", "alarm");
				sirenSetting.put("volume", getSirenVolume(null));
				sirenSetting.put("ID", 1);

				actionObject4.put("sirenSetting", sirenSetting);
				actionsArray.put(actionObject4);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return rootRuleObject;

	}

	@Override
	public ArrayList<String> getItemsActivityZones() {
		return itemsActivityZones;
	}

	@Override
	public void setItemsActivityZones(ArrayList<String> activityZones) {
		itemsActivityZones = activityZones;
	}

	/**
	 * Appends zone names only when the trigger device resolves to a CameraInfo with properties
	 * data. A device of another class throws on the cast, and that is caught and logged, so no
	 * zones are added.
	 */
	private void GetZonesFromTrigger(JSONObject jsonTrigger) {
		try {
			//add activity zones
			if ((jsonTrigger != null) && (getTriggerDevice() != null) && (((CameraInfo) getTriggerDevice()).getPropertiesData() != null)) {
				if (jsonTrigger.has("zones")) {
					JSONArray locationArray = jsonTrigger.getJSONArray("zones");
					for (int i = 0; i < locationArray.length(); i++) {
						if (itemsActivityZones == null) {
							itemsActivityZones = new ArrayList<>();
						}
						itemsActivityZones.add(locationArray.getString(i));
					}
				}
			}
		} catch (Throwable e) {
			Log.d(TAG_LOG, e.getMessage());
		}


	}

	@Override
	public void refreshZonesList() {
		// Drops zone names that the trigger camera no longer defines; for example, zones [A, B]
		// with the device map keys {A} become [A]. Nothing changes when any part of that chain is
		// null.
		if ((itemsActivityZones != null) && (getTriggerDevice() != null) && (((CameraInfo) getTriggerDevice()).getPropertiesData() != null) && (((CameraInfo) getTriggerDevice()).getPropertiesData().getMapActivityZones() != null)) {
			Set<String> keys = ((CameraInfo) getTriggerDevice()).getPropertiesData().getMapActivityZones().keySet();
			for (Iterator<String> i = itemsActivityZones.iterator(); i.hasNext(); ) {
				String strName = i.next();
				if (!keys.contains(strName))
					i.remove();
			}
		}
	}

	/**
	 * A null or empty name counts as default; otherwise the name must start with either the
	 * default label or the stub resource string.
	 */
	public boolean hasDefaultName() {
		if (!TextUtils.isEmpty(ruleName)) {
			Resources resources = AppSingleton.getInstance().getResources();
			String defaultRuleName = resources.getString(R.string.rule_label_default_value);
			String defaultRuleNameStub = resources.getString(R.string.default_rule_name_stub);
			if (ruleName.startsWith(defaultRuleName) || ruleName.startsWith(defaultRuleNameStub))
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Capability fixed-time default first, then 15 for the listed camera types and model id, then
	 * 10. With no action device, the current videoTimeout is returned unchanged.
	 */
	public int getDefaultRecordingDuration() {

		ArloSmartDevice device = getActionDevice();
		if (device != null) {
			DeviceCapabilities capabilities = device.getDeviceCapabilities();
			if (capabilities != null && capabilities.getRecordingActionFixedTime() != null) {
				return capabilities.getRecordingActionFixedTime().getDefault();
			} else if (device.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq ||
					device.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs ||
					"ABC1000".equalsIgnoreCase(device.getModelId())) {
				return ARLOQ_DEFAULT_TIMEOUT_VALUE;
			} else
				return DEFAULT_TIMEOUT_VALUE;
		} else
			return videoTimeout;
	}

	@Override
	public RuleSimple createCopy() {
		// The copy gets the same base station, so its constructor defaults match. Anything the
		// JSON does not carry takes the parse defaults; for example, a trigger-end video rule's
		// timeout is reset to the device default.
		RuleSimple newRule = new RuleSimple(basestation);
		try {
			JSONObject ruleJSON = getJSONObject().put("id", getId()).put("protected", ruleProtected);
			newRule.parseJsonResponseObject(ruleJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newRule;
	}

	/**
	 * Capabilities, when present, decide alone; the device-type and model-id fallback is used only
	 * when the station reports no capabilities.
	 */
	public boolean isIVMotionTriggerDefault() {
		if (basestation == null)
			return false;

		boolean isDefault = false;
		DeviceCapabilities deviceCapabilities = basestation.getDeviceCapabilities();
		if (deviceCapabilities != null)
			isDefault = deviceCapabilities.hasIVMotionDetectionTrigger();
		else if (basestation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq ||
				basestation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs ||
				"ABC1000".equalsIgnoreCase(basestation.getModelId()))
			isDefault = true;
		return isDefault;
	}

	/**
	 * Same precedence as isIVMotionTriggerDefault, but the fallback list also includes a second
	 * model id.
	 */
	public boolean isBSHasSoundTrigger() {
		if (basestation == null)
			return false;

		boolean isDefault = false;
		DeviceCapabilities deviceCapabilities = basestation.getDeviceCapabilities();
		if (deviceCapabilities != null)
			isDefault = deviceCapabilities.hasAudioDetectionTrigger();
		else if (basestation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq ||
				basestation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs ||
				"ABC1000".equalsIgnoreCase(basestation.getModelId()) ||
				"VML4030".equalsIgnoreCase(basestation.getModelId()))
			isDefault = true;
		return isDefault;
	}

	public CameraInfo.StopAction getDefaultStopType() {
		// Reads the action device id field, so the result depends on setActionDeviceId having run
		// first.
		if (getDefaultRecordingAction(actionDeviceId) == DeviceCapabilities.RecordingAction.AutomatedStop)
			return CameraInfo.StopAction.triggerEndDetected;

		return CameraInfo.StopAction.timeout;
	}

	@Override
	public void setName(String ruleName) {
		this.ruleName = ruleName;
	}

	@Override
	public String getName() {
		return ruleName;
	}

	@Override
	public Set<String> getActionDevicesIds() {
		Set<String> devices = new HashSet<>(1);
		if (actionDeviceId != null)
			devices.add(actionDeviceId);
		return devices;
	}

	@Override
	public void setTriggerEnabled(TriggerProxyType type, boolean bValue) {
		// Any type other than motion is treated as the sound trigger.
		if (type == TriggerProxyType.motion)
			bHasMotionTrigger = bValue;
		else
			bHasSoundTrigger = bValue;
	}

	@Override
	public boolean getTriggerEnabled(TriggerProxyType type) {
		if (type == TriggerProxyType.motion)
			return bHasMotionTrigger;
		else
			return bHasSoundTrigger;
	}

	/**
	 * The uuid is ignored; all flags are rule-wide. Unlisted types are only logged, and no flag
	 * changes.
	 */
	@Override
	public void setActionEnabled(String uuid, ActionProxyType type, boolean bValue) {
		switch (type) {
			case recordVideo:
				isCaptureVideo = bValue;
				break;
			case recordSnapshot:
				isCaptureSnapshot = bValue;
				break;
			case sirenAlert:
				isSoundAlarm = bValue;
				break;
			case pushNotification:
				bAllowsPushNotifications = bValue;
				break;
			case sendEmail:
				isEmailEnabled = bValue;
				break;
			default:
				Log.d(TAG_LOG, "action type " + type.name() + " is not supported");
		}
	}

	@Override
	public boolean getActionEnabled(String uuid, ActionProxyType type) {
		// Returns false for types that are not listed, after logging them.
		switch (type) {
			case recordVideo:
				return isCaptureVideo;

			case recordSnapshot:
				return isCaptureSnapshot;

			case sirenAlert:
				return isSoundAlarm;

			case pushNotification:
				return bAllowsPushNotifications;

			case sendEmail:
				return isEmailEnabled;
		}

		Log.d(TAG_LOG, "action type " + type.name() + " is not supported");
		return false;
	}

	@Override
	public void setMotionSensitivity(int sensitivity) {
		sensitivityStart = sensitivity;
		// Values of zero or below are raised to 1; for example, 0 and -3 both become 1. There is
		// no upper bound.
		if (sensitivityStart <= 0)
			sensitivityStart = 1;
	}

	@Override
	public int getMotionSensitivity() {
		return sensitivityStart;
	}

	@Override
	public void setAudioSensitivity(int sensitivity) {
		soundsensitivityStart = sensitivity;
		if (soundsensitivityStart <= 0)
			soundsensitivityStart = 1;
	}

	@Override
	public int getAudioSensitivity() {
		return soundsensitivityStart;
	}

	@Override
	public void setRecordingTimeout(String uuid, int recordingTimeout) {
		this.videoTimeout = recordingTimeout;
	}

	@Override
	public int getRecordingTimeout(String uuid) {
		return videoTimeout;
	}

	@Override
	public int getSirenTimeout(String uuid) {
		return sirenTimeout;
	}

	@Override
	public void setSirenTimeout(String uuid, int sirenTimeout) {
		this.sirenTimeout = sirenTimeout;
	}

	@Override
	public int getSirenVolume(String uuid) {
		return sirenVolume;
	}

	@Override
	public void setSirenVolume(String uuid, int sirenVolume) {
		this.sirenVolume = sirenVolume;
	}

	@Override
	public void setStopType(String uuid, DeviceCapabilities.RecordingAction stopType) {
		switch (stopType) {
			case AutomatedStop:
				this.stopType = CameraInfo.StopAction.triggerEndDetected;
				break;
			case FixedTime:
				this.stopType = CameraInfo.StopAction.timeout;
				break;
			default:
				break;
		}
	}

	@Override
	public DeviceCapabilities.RecordingAction getStopType(String uuid) {
		// A rule parsed without a recording action has no stop type, so null is passed through
		// rather than defaulted.
		if (stopType == null)
			return null;

		switch (stopType) {
			case triggerEndDetected:
				return DeviceCapabilities.RecordingAction.AutomatedStop;
			case timeout:
			default:
				return DeviceCapabilities.RecordingAction.FixedTime;
		}
	}

	@Override
	public ActionProxyType getEnabledMainAction(String uuid) {
		// Uses the same precedence as getJSONObject: video, then snapshot. The siren is the main
		// action only when it is not optional for this uuid.
		if (isCaptureVideo) {
			return ActionProxyType.recordVideo;
		} else if (isCaptureSnapshot) {
			return ActionProxyType.recordSnapshot;
		} else if (isSoundAlarm && !isSirenOptional(uuid)) {
			return ActionProxyType.sirenAlert;
		} else {
			return null;
		}
	}

	@Override
	public List<ActionProxyType> getEnabledOptionalActions(String uuid) {
		List<ActionProxyType> types = new ArrayList<>();

		// The siren appears here only when it is optional, so it is reported either as the main
		// action or as an optional one, never both.
		if (isSoundAlarm && isSirenOptional(uuid)) {
			types.add(ActionProxyType.sirenAlert);
		}

		return types;
	}

	@Override
	public boolean hasAutomation() {
		return false;
	}

	public String getRuleName() {
		return ruleName;
	}
}
