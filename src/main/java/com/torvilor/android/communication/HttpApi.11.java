package com.torvilor.android.communication;

import android.graphics.Color;
import android.os.AsyncTask;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.SyncedDevice;
import com.torvilor.android.logger.Log;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.soundplayer.SoundLoopbackMode;
import com.torvilor.android.storage.StorageType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    private static final String TAG_LOG;

    /** smart devices constants */
    public enum BS_ACTION {get, set, reset, add, delete, deleted, connect, enable, disable, is, NEW, reboot, rebooting, refreshUpdateRules, manualUpgrade, pushToTalk, format, unmount, erase, play, pause, stop, prevTrack, nextTrack, playTrack, findMyPet, liveTracking, startWPSListener, rangeFinderStart,rangeFinderStop, playChime, getSignalQuality, identify, refreshCountryCode, checkSku}
    public enum BS_RESOURCE {basestation, cameras, modes, rules, schedule, subscriptions, wifi, wifiCamera, diagnostics, updateAvailable, storage, siren, lte, audioPlayback, bridge, lights, devices, doorbells, chimes, activeAutomations, newDevices}

    /**
     * getDeviceSupport V2
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceSupportV2(IHttpResponseListener httpResponseListener) {

        VuezoneHttpClient deviceSupportCall = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getReadTimeout(), httpResponseListener);

        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.devicesupport, null, "v2");
        // Runs on the shared thread pool, so several requests can be in flight at once.
        return deviceSupportCall.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    /**
     * changes DeviceProvissioning
     * @param restApiRequest
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> ChangeDeviceProvisioning(final boolean isGet, final JSONArray restApiRequest, final IAsyncResponseProcessor httpFinishListener) {

        String[] UrlFragments = new String[] {"devices", "states"};
        // isGet selects GET or POST on users/devices/states; the JSON array is sent as the request
        // body.
        VuezoneHttpRequest request = new VuezoneHttpRequest(isGet ? VuezoneHttpRequest.REQUEST.GET : VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, true, restApiRequest, UrlFragments);

        final VuezoneHttpClient authMethodCall = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {

                    @Override
                    public void onHttpCallCompleted(final IHttpResponse httpResponse) {

                        try {
                            String error = null;
                            if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {

                                if (isGet) {

                                    // The response body must be an object holding the device list
                                    // under "data".
                                    JSONArray restApiResponse = new JSONObject(httpResponse.getBody()).getJSONArray("data");

                                    for (int i = 0; i < restApiResponse.length(); i++) {
                                        JSONObject deviceJson = restApiResponse.getJSONObject(i);
                                        if (deviceJson != null) {
                                            String deviceId = deviceJson.getString("deviceId");
                                            //update
                                            CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);

                                            // Device ids that do not match a known camera are
                                            // ignored.
                                            if (camera != null) {
                                                if (deviceJson.has("state")) {
                                                    // Discovery restarts only when a device moves into
                                                    // provisioned from any other state. This check must
                                                    // run before setState below, because it compares
                                                    // against the old state. valueOf throws on an
                                                    // unknown state string, which sends the whole
                                                    // response to the failure path.
                                                    if(camera.getState() != ArloSmartDevice.DEVICE_STATE.provisioned &&
                                                            ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")) == ArloSmartDevice.DEVICE_STATE.provisioned){
                                                        camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.connecting);
                                                        AppSingleton.getInstance().setDevicesChanged(true);
                                                        // Assumes every known camera has a parent base
                                                        // station.
                                                        camera.getParentBasestation().startDiscovery();
                                                    }

                                                    camera.setState(ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")));
                                                    // A camera built into its base station shares one
                                                    // state, so the parent is updated to match.
                                                    if (camera.isCameraBuiltInBasestation()) {
                                                        camera.getParentBasestation().setState(ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")));
                                                    }
                                                }

                                                // reset
                                                camera.setCVREnabled(false);
                                                if (deviceJson.has("cvrEnabled")) {
                                                    camera.setCVREnabled(deviceJson.getBoolean("cvrEnabled"));
                                                }
                                                if(deviceJson.has("displayOrder")) {
                                                    camera.setDisplayOrder(deviceJson.getInt("displayOrder"));
                                                }

                                            }


                                        }
                                    }
                                }

                                // The device list is re-fetched after every successful GET or
                                // POST. Success is reported with id 0 and an empty message, while
                                // failures report the request's message id.
                                getInstance().getDevices( AppSingleton.getInstance(), false,null);
                                httpFinishListener.onHttpFinished(true, 0, "");
                            } else {
                                // The message is a localized prefix followed by the HTTP status
                                // code.
                                error = HttpApi.getResourceString(R.string.http_status_code) + httpResponse.getResponseCode();
                            }

                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            // Any exception counts as a failed call, including a body that is not
                            // JSON, a missing "data" or "deviceId", or an unknown state. Devices
                            // earlier in the array keep the updates already applied to them.
                            onHttpCallFailedHandler(e.getLocalizedMessage());
                        }




                    }

                    @Override
                    public void onHttpCallFailed(final Throwable throwable) {
                       onHttpCallFailedHandler(throwable.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error){
                        // Failure reports are skipped when no listener was given.
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(),  error);
                        }
                    }
                });

        return authMethodCall.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    /** Format the camera storage */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> formatCameraStorage(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final String deviceId){
        // Returns null without sending anything if the body cannot be built, so callers must
        // handle a null task.
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("deviceId", deviceId);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // The resource becomes "storage/media".
        return callCameraStorage(basestation, BS_ACTION.format, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "media");
    }

    /** Unmount camera storage for safe ejection */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> unmountCameraStorageForEject(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final String deviceId){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("deviceId", deviceId);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.unmount, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "media");
    }

    /** Change camera SD storage enabled/disabled */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveCameraSDStorageSettings(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final boolean enabled, boolean recycle, boolean bestLocalRecording){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("type", "SD");
            objectProperties.put("enabled", enabled);
            objectProperties.put("recycle", recycle);
            // The primary uuid is taken from the base station's current SD policy table.
            objectProperties.put("primaryUuid", basestation.getSDPolicyTable().getPrimaryUuid());
            objectProperties.put("bestLocalRecording", bestLocalRecording);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.set, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "policyTable");
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveUSBStorageSettings(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final boolean enabled, boolean recycle, final StorageType type, String usbUuid){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("type", type.toString());
            objectProperties.put("enabled", enabled);
            objectProperties.put("recycle", recycle);
            objectProperties.put("primaryUuid", usbUuid);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.set, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "policyTable");
    }

    /** Get The camera storage parameters */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCameraStoragePolicy(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener){
        // Sends the same "get storage" request as getStorageStatus; what the caller reads from the
        // reply is up to the processor.
        return callCameraStorage(basestation, BS_ACTION.get, BS_RESOURCE.storage, null, null, httpFinishListener);
    }

    /** Get The camera storage status */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStorageStatus(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener){
        return callCameraStorage(basestation, BS_ACTION.get, BS_RESOURCE.storage, null, null, httpFinishListener);
    }

    /** Get the new devices known to the base station */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getNewDevices(final BaseStation basestationId, final IAsyncSSEResponseProcessor httpFinishListener){
        return callCameraStorage(basestationId, BS_ACTION.get, BS_RESOURCE.newDevices, null, null, httpFinishListener);
    }

    public String addNewDevice(final GatewayArloSmartDevice basestation, IAsyncSSEResponseProcessor httpFinishListener, final JSONObject jsonObject){
        return callSmartDevice(basestation, BS_ACTION.add, BS_RESOURCE.newDevices, jsonObject, httpFinishListener);
    }

    /**
     * Sends a body of the form {"devices":[{"serialNumber":...,"modelId":...}]}. A JSONException
     * is ignored, so a partly built body may be sent.
     */
    public String addNewDevice(final GatewayArloSmartDevice basestation, SyncedDevice syncedDevice, IAsyncSSEResponseProcessor httpFinishListener) {

        JSONObject properties = new JSONObject();
        JSONArray devices = new JSONArray();
        JSONObject device = new JSONObject();
        try {
            device.put("serialNumber", syncedDevice.getSerialNumber());
            device.put("modelId", syncedDevice.getModelId());

            devices.put(device);

            properties.put("devices", devices);
        } catch (JSONException e) {
        }

        return addNewDevice(basestation, httpFinishListener, properties);
    }

    /**
     * Sends a storage related call to the device through the notify endpoint.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> callCameraStorage(GatewayArloSmartDevice camera, BS_ACTION action, BS_RESOURCE resource, JSONObject properties, JSONArray propertiesArray, IAsyncSSEResponseProcessor processor, String... formatResources) {

        JSONObject object = new JSONObject();
        JSONObject request = new JSONObject();
        String transId = geTransactionId();
        String formattedResource = resource.name();
        try {

            request.put("action", action.name());
            // Null entries are skipped, and each other entry is trimmed and appended after a
            // slash. For example, storage with "policyTable" gives "storage/policyTable", and
            // storage with no extra parts stays "storage".
            for (String resourceParam : formatResources) {
                if (resourceParam != null) {
                    formattedResource += "/" + resourceParam.trim();
                }
            }
            request.put("resource", formattedResource);
            request.put("from", VuezoneModel.getUserID());
            request.put("transId", transId);
            request.put("to", camera.getDeviceId());
            // The device is asked not to publish its response.
            request.put("publishResponse", false);
            // A properties object takes precedence over an array; the array is sent only when the
            // object is null. If both are null, the request carries no "properties" key.
            if (properties != null) {
                request.put("properties", properties);
            } else if (propertiesArray != null) {
                request.put("properties", propertiesArray);
            }
            Log.d(TAG_LOG, "APD - Calling Storage API: " + request.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        VuezoneHttpRequest.REQUEST apiRequest = VuezoneHttpRequest.REQUEST.POST;

        VuezoneHttpRequest httpRequest = null;
        // The v2 notify path adds a "v2" segment and addresses the device by its unique id rather
        // than its device id.
        if (FeatureAvailability.isSubscribeV2Enabled()) {
            httpRequest = new VuezoneHttpRequest(apiRequest, VuezoneHttpRequest.FRAGMENT.users, request, true, camera.getxCloudId(), "devices", "notify", "v2", camera.getUniqueId());
        } else {
            httpRequest = new VuezoneHttpRequest(apiRequest, VuezoneHttpRequest.FRAGMENT.users, request, true, camera.getxCloudId(), "devices", "notify", camera.getDeviceId());
        }
        JSONObject params = new JSONObject();

        // A failure here is only logged, and the call goes ahead without transId in params.
        try {
            params.put("transId", transId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener gets the same transId as the request body, plus the device, action and
        // formatted resource, so the response can be tied to this call. setUrl and setResource
        // both receive the same string.
        SimpleHttpSSEResponseListener postCall = new SimpleHttpSSEResponseListener(processor, httpRequest, params);
        postCall.setUrl(formattedResource);
        postCall.setTransactionId(transId);
        postCall.setArloSmartDevice(camera);
        postCall.setAction(action);
        postCall.setResource(formattedResource);
        postCall.setPing(false);
        postCall.setJsonObject(request);

        DeviceCommunicationHttpClient deviceCommunicationHttpClient = new DeviceCommunicationHttpClient(postCall);
        // Runs on the shared thread pool, so several requests can be in flight at once.
        return deviceCommunicationHttpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    public String setSiren(final JSONObject sobjectProperties, final SirenInfo sirenInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        // Loading is set before sending and cleared only in the failure and finished callbacks,
        // not when a properties response arrives.
        sirenInfo.setLoading(true);
        String[] deviceIdArray;
        // Only model VMC5040 puts its own device id in the resource path. Every other model passes
        // a single null entry instead. The array always has exactly one element, so the log line
        // below can read index 0.
        if(!"VMC5040".equalsIgnoreCase(sirenInfo.getModelId())) {
            deviceIdArray = new String[]{null};
        }
        else {
            deviceIdArray = new String[]{sirenInfo.getDeviceId()};
        }
        Log.d(TAG_LOG, "APD Siren properties: " + deviceIdArray[0] + " " + sirenInfo.getModelId() + " " + sirenInfo.getDeviceId() + " " + sobjectProperties.toString());
        return callSmartDevice(sirenInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.siren, sobjectProperties,
                new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(final JSONObject response) {
                        // The siren is updated from the returned properties before the caller's
                        // listener runs, so the caller sees the new state.
                        if (response.has("properties")) {
                            try {
                                JSONObject properties = response.getJSONObject("properties");
                                sirenInfo.updateSirenInfo(properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (httpFinishListener != null) {
                            httpFinishListener.parseJsonResponseObject(response);
                        }

                    }

                    @Override
                    public void parseJsonResponseArray(final JSONArray response) {
                        if (httpFinishListener != null) {
                            httpFinishListener.parseJsonResponseArray(response);
                        }
                    }

                    @Override
                    public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                        sirenInfo.setLoading(false);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpSSEFailed(isEtagMissMatch, eTag, msg, responseCode);
                        }
                    }

                    @Override
                    public void onHttpFinished(boolean data, int eTag, String msg) {
                        Log.d(TAG_LOG, "APD Siren onHttpFinished: " + data + " errMessage: " + msg);
                        sirenInfo.setLoading(false);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(data, eTag, msg);
                        }
                    }
                }, deviceIdArray);
    }

    /**
     * The action argument selects the player command, for example play, pause, stop, prevTrack or
     * nextTrack.
     */
    public String playbackAction(BS_ACTION play, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(station, play, BS_RESOURCE.audioPlayback, null, httpFinishListener, "player");
    }

    /**
     * With a null position no properties are sent, so playback starts without a position.
     */
    public String play(final Integer position, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject sobjectProperties = null;
        if (position != null) {
            sobjectProperties = new JSONObject();
            try {
                sobjectProperties.put("position", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return callSmartDevice(station, BS_ACTION.play, BS_RESOURCE.audioPlayback, sobjectProperties, httpFinishListener, "player");
    }

    public String playTrack(final String trackId, final Integer position, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject sobjectProperties = new JSONObject();
        try {
            sobjectProperties.put("trackId", trackId);
            if (position != null) {
                sobjectProperties.put("position", position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callSmartDevice(station, BS_ACTION.playTrack, BS_RESOURCE.audioPlayback, sobjectProperties, httpFinishListener, "player");
    }

    public String getAudioPlayback(final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(station, BS_ACTION.get, BS_RESOURCE.audioPlayback, null, httpFinishListener);
    }

    public String setNightLight(final CameraInfo camera, final Boolean enabled, final CameraInfo.NIGHTLIGHT_MODE mode, final int rgbValue, final long sleepTimeMs, final int brightness, final IAsyncResponseProcessor httpFinishListener){

        JSONObject object = new JSONObject();
        JSONObject nightLight = new JSONObject();
        try {
            if (enabled != null) {
                nightLight.put("enabled", enabled);
            }

            if (mode != null) {
                nightLight.put("mode", mode.name());

                switch (mode) {
                    case rgb: {
                        // Each channel is taken from the ARGB int as 0 to 255, and alpha is
                        // dropped. For example, 0xFFFF8000 gives red 255, green 128, blue 0.
                        final int red = Color.red(rgbValue);
                        final int green = Color.green(rgbValue);
                        final int blue = Color.blue(rgbValue);
                        JSONObject color = new JSONObject();
                        color.put("red", red);
                        color.put("green", green);
                        color.put("blue", blue);
                        nightLight.put("rgb", color);
                        break;
                    }
                    // In temperature mode the same int argument is sent as the temperature value.
                    case temperature:
                        nightLight.put("temperature", rgbValue);
                        break;
                    default:
                        break;
                }
            }
            // A value of -1 means "leave unchanged", and the key is left out of the request.
            if (brightness != -1){
                nightLight.put("brightness", brightness);
            }

            if (sleepTimeMs != -1) {
                // Milliseconds become whole seconds by integer division; for example, 90500 ms is
                // sent as 90.
                nightLight.put("sleepTime", sleepTimeMs / 1000);
            }

            object.put("nightLight", nightLight);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(final JSONObject response) {
                if (response.has("properties")) {
                    try {
                        JSONObject properties = response.getJSONObject("properties");
                        camera.parsePropertiesJsonObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(true, 0, null);
                }
            }

            // A response that is an array instead of an object is treated as a failure.
            @Override
            public void parseJsonResponseArray(final JSONArray response) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, 0, null);
                }
            }

            @Override
            public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, eTag, msg);
                }
            }

            // Only failures are forwarded from here; success is reported solely from
            // parseJsonResponseObject.
            @Override
            public void onHttpFinished(boolean success, int request, final String errMessage) {
                if (!success) {
                    if (httpFinishListener != null) {
                        httpFinishListener.onHttpFinished(false, request, errMessage);
                    }
                }
            }
        }, camera.getDeviceId());
    }

    public String setAudioPlaybackConfig(final BaseStation station, final SoundLoopbackMode mode, final  Boolean shuffleActive, final Long sleepTime, IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject properties = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            if (mode != null) {
                params.put("loopbackMode", mode.name());
            }
            if (shuffleActive != null) {
                params.put("shuffleActive", shuffleActive);
            }
            if (sleepTime != null) {
                // Milliseconds become whole seconds by integer division; for example, 1500 ms is
                // sent as 1.
                params.put("sleepTime", sleepTime / 1000);
            }
            properties.put("config", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(station, BS_ACTION.set, BS_RESOURCE.audioPlayback, properties, httpFinishListener, "config");
    }

    public String setAudioPlaybackPlaylist(final BaseStation basestation, final JSONArray restApiRequest, final IAsyncResponseProcessor httpFinishListener){
        JSONObject properties = new JSONObject();
        try {
            properties.put("playlist", restApiRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.audioPlayback, properties, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(final JSONObject response) {
                if (response.has("properties")) {
                    try {
                        JSONObject properties = response.getJSONObject("properties");
                        // The sound player is updated only when the response carries a playlist
                        // array and the base station has a controller.
                        if (properties.optJSONArray("playlist") != null && basestation.getSoundPlayerController() != null) {
                            basestation.getSoundPlayerController().parseJsonResponseObject(properties);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(true, 0, null);
                }
            }

            @Override
            public void parseJsonResponseArray(final JSONArray response) {
                // An array response is routed to the failure path.
                onHttpSSEFailed(false, 0 ,null, null);
            }

            @Override
            public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                if (httpFinishListener != null) {
                    // The error message is dropped here; callers always receive null.
                    httpFinishListener.onHttpFinished(false, eTag, null);
                }
            }

            @Override
            public void onHttpFinished(boolean success, int request, final String errMessage) {
                if (!success) {
                    onHttpSSEFailed(false, request, errMessage, null);
                }
            }
        }, "playlist");
    }

    public String getGatewayDevices(final GatewayArloSmartDevice gateway, final IAsyncSSEResponseProcessor httpFinishListener) {
        // A single null entry is passed explicitly, so no device id is added to the resource.
        return callSmartDevice(gateway, BS_ACTION.get, BS_RESOURCE.devices, null, httpFinishListener, new String[]{null});
    }

    /** Switch on/off ambient sensors configuration*/
    public String setAmbientSensorsConfig(final CameraInfo cameraInfo, final JSONObject properties, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, properties, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "config");
    }

    /** Get ambient sensors config*/
    public String getAmbientSensorsConfig(final CameraInfo cameraInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.cameras, null, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "config");
    }

    /** Get ambient sensors history*/
    public String getAmbientSensorsHistory(final CameraInfo cameraInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.cameras, null, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "history");
    }

    /**
     * Permissions are fetched over HTTP only when the database reports them stale and HTTP is
     * allowed. Otherwise they are restored from the database, but only if none are already loaded
     * for the model. All of this runs on a background thread.
     */
    public void fetchPermissions(final boolean canCallHttp, final String modelId, final String permissionsVersion, final String permissionsSchemaVersion, final String filePath) {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(final Void... params) {
                DatabaseModelController dbModelController = new DatabaseModelController();
                if (dbModelController.permissionsRequiresRefresh(modelId, permissionsVersion, permissionsSchemaVersion) && canCallHttp) {
                    Log.d(TAG_LOG, "Refreshing DevicePermissions for modelId: " + modelId);
                    HttpApi.this.getDevicePermissions(modelId, permissionsVersion, permissionsSchemaVersion, filePath, null);
                }
                else {
                    Log.d(TAG_LOG, "Checking if DevicePermissions exists for modelId: " + modelId);
                    if(!DevicePermissions.hasPermissions(modelId)) {
                        Log.d(TAG_LOG, "Restoring DevicePermissions for modelId: " + modelId);
                        dbModelController.restoreDevicePermissions(modelId);
                    }

                }
                // Reached on both branches, so the database is closed after either a refresh or a
                // restore.
                dbModelController.CloseDatabase();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
