package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.NetgearException;
import com.torvilor.android.utils.VuezoneModel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a helper class for handling all http requests with the Arlo API & basestation.
 */
public class HttpApi {

	private final static String TAG_LOG;

	public enum BS_ACTION {
		get,
		set,
		reset,
		add,
		delete,
		deleted,
		connect,
		enable,
		disable,
		is,
		/**
		 * Upper case because new is a reserved word in Java.
		 */
		NEW,
		reboot,
		rebooting,
		refreshUpdateRules,
		manualUpgrade,
		pushToTalk,
		format,
		unmount,
		erase,
		play,
		pause,
		stop,
		prevTrack,
		nextTrack,
		playTrack,
		findMyPet,
		liveTracking,
		startWPSListener,
		rangeFinderStart,
		rangeFinderStop,
		playChime,
		getSignalQuality,
		identify,
		refreshCountryCode,
		checkSku
	}

	public enum BS_RESOURCE {
		basestation,
		cameras,
		modes,
		rules,
		schedule,
		subscriptions,
		wifi,
		wifiCamera,
		diagnostics,
		updateAvailable,
		storage,
		siren,
		lte,
		audioPlayback,
		bridge,
		lights,
		devices,
		doorbells,
		chimes,
		activeAutomations,
		newDevices
	}

	/*	BASESTATION	*/

	public String setSmartDeviceFlicker(ArloSmartDevice smartDevice, IAsyncSSEResponseProcessor asyncSSEResponseProcessor, final int mode,
										final int autoDefault) throws JSONException {

		// The body nests under "antiFlicker", e.g. mode 1 and autoDefault 0 give
		// {"antiFlicker":{"mode":1,"autoDefault":0}}. JSONException is thrown to the caller here,
		// not swallowed.
		JSONObject properties = new JSONObject();

		properties.put("mode", mode);

		properties.put("autoDefault", autoDefault);
		JSONObject antiFlicker = new JSONObject();
		antiFlicker.put("antiFlicker", properties);
		return callSmartDevice(smartDevice, BS_ACTION.set, BS_RESOURCE.basestation, antiFlicker, asyncSSEResponseProcessor);
	}


	/**
	 * Sets/gets information for a specific mode.
	 *
	 * @param basestation                      the basestation to be called
	 * @param mode                             the mode that will be used for set/get
	 * @param actionGetSetAddDeleteSubscription basestationAction to be performed
	 * @param activeUpdate                     if set, the active property will be updated instead of the rules assigned to a mode
	 */
	public String manageMode(BaseStation basestation, BaseMode mode, BS_ACTION actionGetSetAddDeleteSubscription,
	                         IAsyncSSEResponseProcessor asyncSSEResponseProcessor, Boolean activeUpdate, @Nullable Set<BaseRule> rules) {

		// Any Throwable, including a JSON error or a null mode on set/add/delete, is swallowed and
		// null is returned. Actions other than set, add, delete and get also return null without a
		// request.
		try {
			JSONObject obj;
			switch (actionGetSetAddDeleteSubscription) {
				case set:
					// Any non-null activeUpdate, even FALSE, switches the basestation's active
					// mode; only null edits the mode's name and rule list.
					if (activeUpdate == null) {
						obj = new JSONObject();
						JSONArray rulesArray = new JSONArray();

						// An explicit rules set overrides the mode's own rules, but only on this
						// edit path; add always uses mode.getRules().
						if(rules == null) {
							rules = mode.getRules();
						}
						//get each rule to put all their ids in an array as properties for the new/updated mode
						for (BaseRule mode_rule : rules) {
							rulesArray.put(mode_rule.getId());
						}

						//we're updating the properties of a mode
						obj.put("name", mode.getModeName());
						obj.put("rules", rulesArray);
						// The mode id is passed as a trailing path argument so the edit targets
						// that one mode.
						return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor, mode.getModeId());
					} else {
						//we are setting a new active mode for the provided basestation
						obj = new JSONObject();
						obj.put("active", mode.getModeId());
						// The active-mode change goes to the modes collection without a mode id,
						// carrying only {"active": modeId}.
						return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor);
					}
				case add:
					obj = new JSONObject();
					JSONArray rulesArray = new JSONArray();

					//need to get each rule and put their ids in an array to put as properties for the new mode
					for (BaseRule mode_rule : mode.getRules()) {
						rulesArray.put(mode_rule.getId());
					}

					//we're creating a new mode
					obj.put("name", mode.getModeName());
					obj.put("rules", rulesArray);
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor);
				case delete:
					// Delete sends no body; the mode id alone picks the target.
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, null, asyncSSEResponseProcessor, mode.getModeId());
				case get:
					// Get lists every mode and never reads mode, so mode may be null for this
					// action.
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, null, asyncSSEResponseProcessor);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gets the schedule rules of the selected basestation.
	 *
	 * @param basestation the basestation
	 */
	public String getSchedule(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.schedule, null, asyncSSEResponseProcessor);
	}

	/**
	 * Updates the schedule rules by providing new ones, that will be assigned to the basestation.
	 *
	 * @param basestation the basestation.
	 * @param schedules   new schedule rules
	 */
	public String setSchedule(BaseStation basestation, JSONObject schedules, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.schedule, schedules, asyncSSEResponseProcessor);
	}

	/**
	 * Updates the active status of the existing schedule rules.
	 *
	 * @param basestation the basestation
	 * @param active      if the schedule is active
	 */
	public String setScheduleActive(BaseStation basestation, boolean active, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("active", active);
			return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.schedule, obj, asyncSSEResponseProcessor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the actual rules registered on the device
	 *
	 * @param basestation the basestation that's getting the rules
	 */
	public String getRules(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.rules, null, asyncSSEResponseProcessor);
	}

	/**
	 * rule_id selects add (null), delete (deleteRule true) or edit.
	 */
	public String changeRules(BaseStation basestation, JSONObject rule, String rule_id, IAsyncSSEResponseProcessor asyncSSEResponseProcessor, boolean deleteRule) {
		// A null rule_id always means add, whatever deleteRule says; deleteRule only matters once
		// an id is given. Analytics events are sent for add and edit, never for delete.
		if (rule_id == null) {
			AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Rules.name(), "Add_Rule", Constants.GAEventsNames.Rules.name());
			return callSmartDevice(basestation, BS_ACTION.add, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor);
		} else if (deleteRule) {
			return callSmartDevice(basestation, BS_ACTION.delete, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor, rule_id);
		} else {
			AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Rules.name(), "Edit_Rule", Constants.GAEventsNames.Rules.name());
			return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor, rule_id);
		}
	}

	public String getAllCameras(BaseStation basestation, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor);
	}

	/**
	 * @param basestation Gets the siren state of a camera connected to basestation
	 */
	public String getSiren(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.siren, null, asyncSSEResponseProcessor);
	}

	/**
	 * @param camera the camera to get the siren state of
	 */
	public String getSiren(CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		// Routed through the parent basestation with the camera's id as a trailing path argument;
		// the basestation overload queries without an id.
		return callSmartDevice(camera.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.siren, null, asyncSSEResponseProcessor, camera.getDeviceId());

	}

	public String getCameraWifi(BaseStation basestation, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {

		// The basestation's wifi resource is queried under the "ap" sub-path.
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.wifi, null, asyncSSEResponseProcessor, "ap");
	}

    public String getBasestation(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
    }

	public String getDoorbells(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.doorbells, null, asyncSSEResponseProcessor);
	}

	public String getChimes(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.chimes, null, asyncSSEResponseProcessor);
	}

	public String getBridge(BridgeInfo bridgeInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(bridgeInfo, BS_ACTION.get, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
    }

	public String getLights(BridgeInfo bridgeInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(bridgeInfo, BS_ACTION.get, BS_RESOURCE.lights, null, asyncSSEResponseProcessor);
    }

	public String getDeviceUpdateAvailable(BaseStation basestation, BS_RESOURCE device, String id, IAsyncSSEResponseProcessor cb) {
		// The device id and "updateAvailable" are passed as trailing path arguments in that order,
		// under whichever resource the caller gives.
		return callSmartDevice(basestation, BS_ACTION.get, device, null, cb, id, "updateAvailable");
	}

	public String getChimeMelodies(BaseStation basestation, IAsyncSSEResponseProcessor cb) {
		// "melodies" is passed as a trailing path argument under chimes.
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.chimes, null, cb, "melodies");
	}

	public String setDeviceStates(ArloSmartDevice smartDevice, JSONObject body, IAsyncSSEResponseProcessor cb) {
		// The request goes to the device's parent with "states" as a sub-resource name and the
		// device id as a trailing argument.
		return callSmartDevice(smartDevice.getParent(), BS_ACTION.set, BS_RESOURCE.devices, "states", body, cb, smartDevice.getDeviceId());
	}

	public String playChime(BaseStation basestation, String id, JSONObject body, IAsyncSSEResponseProcessor cb) {

		// The doorbell id picks the target; the action is playChime on the doorbells resource.
		return callSmartDevice(basestation, BS_ACTION.playChime, BS_RESOURCE.doorbells, body, cb, id);
	}

	public String setMotionSetupMode(int sensitivity, ArloSmartDevice device, boolean enable, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		try {
			object.put("motionSetupModeEnabled", enable);
			// Sensitivity is sent only when enabling; disabling sends the flag alone.
			if (enable)
				object.put("motionSetupModeSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}

		// Only LightInfo goes through getParent() to the lights resource; every other device is
		// cast to CameraInfo, so any other ArloSmartDevice type throws ClassCastException.
		if (device instanceof LightInfo) {
			return callSmartDevice(device.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, device.getDeviceId());
		}
		// Cameras are reached through getParentBasestation(), not getParent().
		return callSmartDevice(((CameraInfo) device).getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, asyncSSEResponseProcessor, device.getDeviceId());
	}

	public String setMotionSetupModeSensitivity(ArloSmartDevice device, int sensitivity, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		try {
			object.put("motionSetupModeSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}
		// Same LightInfo or CameraInfo precondition as setMotionSetupMode.
		if (device instanceof LightInfo) {
			return callSmartDevice(device.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, device.getDeviceId());
		}
		return callSmartDevice(((CameraInfo) device).getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, asyncSSEResponseProcessor, device.getDeviceId());
	}

	public String setLightSetAmbientSensitivity(ArloSmartDevice smartDevice, int sensitivity, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject object = new JSONObject();
		try {
			object.put("alsSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}

		return callSmartDevice(smartDevice.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
	}

	public String setLightRangeFinderMode(LightInfo smartDevice, boolean start, int duration, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		// Duration is sent only on start; stop sends an empty object.
		if (start) {
			try {
				object.put("duration", duration);
			} catch (Throwable e) {
				Log.w(TAG_LOG, "Exception - " + e.getMessage());
			}
		}

		if (start) {
			return callSmartDevice(smartDevice.getParent(), BS_ACTION.rangeFinderStart, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
		} else {
			return callSmartDevice(smartDevice.getParent(), BS_ACTION.rangeFinderStop, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
		}
	}

    public String setCamera(JSONObject properties, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, properties, asyncSSEResponseProcessor, camera.getDeviceId());
    }

    public String setLTECamera(JSONObject properties, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.lte, properties, asyncSSEResponseProcessor, camera.getDeviceId());
    }


	public String getSignalQuality(CameraInfo cameraInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		// A null camera or a camera without a parent basestation returns null and sends nothing;
		// identifyCamera has no such guard.
		if(cameraInfo != null && cameraInfo.getParentBasestation()!=null)
			return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.getSignalQuality, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor, cameraInfo.getDeviceId());

		return null;
	}

	public String identifyCamera (CameraInfo cameraInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.identify, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor, cameraInfo.getDeviceId());
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBS(final Context context, final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor httpFinishListener) {
		final VuezoneHttpRequest request;
		JSONObject obj = new JSONObject();
		try {
			obj.put("deviceId", baseStation.getDeviceId());
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception generated from obj.put(\"deviceId\", baseStation.getDeviceId(). Error=" + Arrays.toString(e.getStackTrace()));
		}
		// This goes through the cloud users/devices/restart path keyed by the xCloudId instead of
		// callSmartDevice. The request is final so the listener can read its message id.
		request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, obj, true, baseStation.getxCloudId(), "devices", "restart");

		// The caller gets back the started task, which runs on the shared thread pool, not the
		// serial executor.
		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								// Success reports a null message and failure an empty string, so
								// callers can tell the two apart by message as well as by flag.
								httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
							} else {
								httpFinishListener.onHttpFinished(false, request.getMsgId(), "");
							}

						} catch (Throwable e) {
							Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name()." +
									" Error=" + Arrays.toString(e.getStackTrace()));
						}
					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						// Transport failures never reach httpFinishListener; the error is shown
						// with the device name as prefix, e.g. "Garage:timeout".
						onHttpCallFailedHandler(baseStation.getDeviceName() + ":" + error.getMessage());
					}

					public void onHttpCallFailedHandler(final String errorMsg) {
						IHttpResponse.HttpUtils.showError(context, " ", errorMsg);
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public String refreshBSUpdateRules(Context context, final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject obj = new JSONObject();
		try {
			// The refreshUpdateRules action is sent with performUpdate set to false. Null is
			// returned only when building the body fails.
			obj.put("performUpdate", false);
			Log.d(TAG_LOG, "refreshBSUpdateRules:" + obj.toString());
			return callSmartDevice(baseStation, BS_ACTION.refreshUpdateRules, BS_RESOURCE.basestation, obj, asyncSSEResponseProcessor);
		} catch (Exception e) {
			Log.e(TAG_LOG, "Error adding version, Calling manualUpdateBS");
			e.printStackTrace();
		}

		return null;
	}

	public String checkSku(final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(baseStation, BS_ACTION.checkSku, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
	}

	public String refreshCountryCode (GatewayArloSmartDevice baseStation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(baseStation, BS_ACTION.refreshCountryCode, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> loadGeoLocations(final IAsyncSSEResponseProcessor httpFinishListener) {
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Locations request");
		}
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users,null, true, "locations");

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								String bodyResponse = response.getBody();
								if(!"prod".equalsIgnoreCase("prod")){
									Log.d("GeofencingApi", "Locations response: " + bodyResponse);
								}
								JSONObject ret = new JSONObject(bodyResponse);
								// A success body without "data" is reported as failure with a null
								// message. With "data", the array goes to parseJsonResponseArray
								// and onHttpFinished is not called.
								if (ret.has("data")) {
									JSONArray locationsJson = ret.getJSONArray("data");
									httpFinishListener.parseJsonResponseArray(locationsJson);
								} else {
									httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, response.getBody(), response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}
						}
						catch (Throwable e) {
							e.printStackTrace();
							Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name()." +
									" Error=" + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable error) {
						// Transport failure here goes to onHttpSSEFailed, not onHttpFinished, so
						// callers must handle both callbacks.
						httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
						Log.e(TAG_LOG, "Failed to load GeoLocations.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addGeoLocation(GeoLocation location, final IAsyncSSEResponseProcessor httpFinishListener) {
		JSONObject data = location.getJSON();
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Add location request: " + data);
		}
		// The body is taken from location.getJSON() as is.
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, data, true, "locations");

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							String body = response.getBody();
							if(!"prod".equalsIgnoreCase("prod")){
								Log.d("GeofencingApi", "Add location response: " + body);
							}
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								JSONObject json = new JSONObject(body);
								// getString throws when "data" or "id" is missing; the Throwable
								// handler below then reports failure with a null message.
								String id = json.getJSONObject("data").getString("id");
								if(id != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), id);
								}
								else {
									httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, body, response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}

						} catch (NetgearException e) {
							String msg = makeErrorMessage(e, response.getBody(), response.getResponseCode());
							httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
						} catch (Throwable e) {
							e.printStackTrace();
							Log.w(TAG_LOG, "Exception generated from addGeoLocation response handler: " + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}

					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
						Log.e(TAG_LOG, "Failed to load GeoLocations.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateGeoLocation(String id, JSONObject geoData, final IAsyncResponseProcessor httpFinishListener) {
		// The id is appended to the locations path as the last path argument.
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Update location request: " + geoData);
		}
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, geoData, true, "locations", id);
		// The device identifier goes as the "uuid" query parameter on the PUT.
		Map<String, String> param = new HashMap<>(1);
		param.put("uuid", DeviceIdentifierUtils.getDeviceIdentifier());
		request.setParameters(param);

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							String bodyResponse = response.getBody();
							if(!"prod".equalsIgnoreCase("prod")){
								Log.d("GeofencingApi", "Update location response: " + bodyResponse);
							}
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								JSONObject jsonObject = new JSONObject(bodyResponse);
								// A success body is still success without "data" or "id"; the id
								// passed on is then null.
								if (jsonObject.has("data")) {
									JSONObject objData = jsonObject.getJSONObject("data");
									String id = objData.has("id") ? objData.getString("id") : null;
									httpFinishListener.onHttpFinished(true, request.getMsgId(), id);
								} else {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, bodyResponse, response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}
						} catch (NetgearException e) {
							String msg = makeErrorMessage(e, response.getBody(), response.getResponseCode());
							httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
						}
						catch (Throwable e) {
							Log.w(TAG_LOG, "Exception generated from addGeoLocation response handler: " + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}
					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						// The listener is an IAsyncResponseProcessor, so transport failure is
						// reported through onHttpFinished with a null message.
						httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						Log.e(TAG_LOG, "Failed to update GeoLocation.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

}
