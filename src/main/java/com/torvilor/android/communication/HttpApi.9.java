package com.torvilor.android.communication;

import android.os.AsyncTask;
import com.torvilor.android.account.UserSmartDevice;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.NetgearException;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.VuezoneModel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    private static final String TAG_LOG;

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

    public enum BS_ACTION {
        // standard CRUD actions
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
         * Uppercase because new is a Java keyword and cannot be a constant name.
         */
        NEW,
        reboot,
        rebooting,

        refreshUpdateRules,
        manualUpgrade,

        pushToTalk,

        // storage
        format,
        unmount,
        erase,

        //audioPlayback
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

    /**
     * Set geolocation enabled value.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setGeoLocationEnabled(String geoLocationId,
                                                                                    boolean enabled, final IAsyncResponseProcessor httpFinishListener) {
        // The body holds only "geoEnabled". The location is identified by the path
        // users/locations/{geoLocationId}, and the device by the "uuid" query parameter.
        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Set location enabled: " + geoLocationId + "/" + enabled);
        }
        JSONObject objProperties = new JSONObject();
        try {
            objProperties.put("geoEnabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] fragments = new String[]{"locations", geoLocationId};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, objProperties, true, fragments);

        // Capacity 1 matches the single "uuid" entry.
        Map<String, String> parameters = new HashMap<>(1);
        parameters.put("uuid", DeviceIdentifierUtils.getDeviceIdentifier());
        request.setParameters(parameters);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    String strResult = response.getBody();


                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Set location response: " + strResult);
                    }

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        JSONObject json = new JSONObject(strResult);
                        // A success without "data" still reports true, but with a null id. A
                        // "data" object without "id" does the same.
                        if (json.has("data")) {
                            JSONObject jsonData = json.getJSONObject("data");
                            String locationId = jsonData.has("id") ? jsonData.getString("id") : null;
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), locationId);
                        } else {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    } else {
                        // Non-2xx responses pass the built error message as the third argument.
                        // Exceptions caught below pass null there, except NetgearException.
                        String errorMessage = makeErrorMessage(null, strResult, response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (NetgearException e) {
                    String errorMessage = makeErrorMessage(e, response.getBody(), response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    com.torvilor.android.logger.Log.w(TAG_LOG, "Exception generated from setGeoLocationEnabled response handler: " + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                Log.e(TAG_LOG, "Failed to set GeoLocation enabled");
            }

        });

        // THREAD_POOL_EXECUTOR lets these calls run in parallel instead of queuing behind
        // AsyncTask's default serial executor. The returned task lets the caller cancel.
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * isAdd selects POST to create the entry for this phone and PUT to update it. Both use the
     * path users/smartdevices/{deviceIdentifier}.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateUserSmartDevice(UserSmartDevice userSmartDevice, boolean isAdd, final IAsyncResponseProcessor httpFinishListener) {

        JSONObject objProperties = userSmartDevice.getUserPushNotificationsJson();
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d("UserSmartDeviceApi", "Update smartdevice request: isAdd - " + isAdd + " data -" + objProperties);
        }
        String deviceID = DeviceIdentifierUtils.getDeviceIdentifier();
        VuezoneHttpRequest.REQUEST method = isAdd ? VuezoneHttpRequest.REQUEST.POST : VuezoneHttpRequest.REQUEST.PUT;
        String fragment1 = "smartdevices";
        String[] fragments = new String[]{fragment1, deviceID};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(method, VuezoneHttpRequest.FRAGMENT.users, objProperties, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d("UserSmartDeviceApi", "Update smartdevice response: " + response.getBody());
                    }


                    // On failure the listener gets false with a null message. Only the
                    // NetgearException path builds one from the body.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    } else {
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                    }

                } catch (NetgearException e) {
                    String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                Log.e(TAG_LOG, "Failed to update users smart device.");

            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getGeoSmartDevices(final IAsyncSSEResponseProcessor httpFinishListener) {

        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Get smartdevices request");
        }
        // Passed as one fragment that already contains the separator, not as two fragments.
        String fragment = "locations/smartdevices";
        String[] fragments = new String[]{fragment};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Get smartdevices response: " + response.getBody());
                    }


                    // On success the listener receives only parseJsonResponseArray, never
                    // onHttpFinished(true, ...). A response without a "data" array is reported as
                    // a failure.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        String strResult = response.getBody();
                        JSONObject json = new JSONObject(strResult);
                        if (json.has("data")) {

                            JSONArray jsonData = json.getJSONArray("data");
                            httpFinishListener.parseJsonResponseArray(jsonData);
                        } else {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    } else {
                        String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                Log.e(TAG_LOG, "Failed to load GeoSmartDevices.");
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Unlike getGeoSmartDevices, a transport failure here is reported through onHttpSSEFailed, not
     * onHttpFinished.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getGeoSmartDevicesForGeoLocation(final String geoLocationId, final IAsyncSSEResponseProcessor httpFinishListener) {

        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Get smartdevices for location request: " + geoLocationId);
        }

        String[] fragments = new String[]{"locations", geoLocationId, "smartdevices"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Get smartdevices for location response: " + geoLocationId + "/" + response.getBody());
                    }


                    // Success is delivered through parseJsonResponseArray. A missing "data" array
                    // counts as failure.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        String strResult = response.getBody();
                        JSONObject json = new JSONObject(strResult);
                        if (json.has("data")) {

                            JSONArray jsonData = json.getJSONArray("data");
                            httpFinishListener.parseJsonResponseArray(jsonData);
                        } else {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    } else {
                        String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    String errorMessage = makeErrorMessage(t, null, response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
                Log.e(TAG_LOG, "Failed to load GeoSmartDevices.");
            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Should be used only to set the timezone for the basestation
     */
    public String setTimezoneBS(GatewayArloSmartDevice gatewayDevice, NetgearTimeZone zoneChosen, IAsyncSSEResponseProcessor processor) {
        JSONObject data = new JSONObject();
        try {
            data.put("timeZone", zoneChosen.getId());
            data.put("olsonTimeZone", zoneChosen.getLocation());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return callSmartDevice(gatewayDevice, BS_ACTION.set, BS_RESOURCE.basestation, data, processor);
    }

    public String setCameraBrightness(CameraInfo cameraInfo, int value, IAsyncSSEResponseProcessor sseProcessor) {
        JSONObject data = new JSONObject();
        try {
            // Only values in the inclusive range -127..127 are added to the payload.
            if (-127 <= value && value <= 127) {
                data.put("brightness", value);
            } else {
                throw new IllegalArgumentException("Brightness value is out of range.");
            }
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
        // The call goes to the camera's parent basestation, with the camera serial as the extra
        // path fragment.
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, data, sseProcessor, cameraInfo.getCameraSerial());
    }

    /**
     * Adds, removes, gets or updates an activity zone of an Arlo Q camera.
     */
    public String manageArloQActivityZone(CameraInfo iCameraInfo, ActivityZone iActivityZone, BS_ACTION iBsAction, IAsyncSSEResponseProcessor iResponseProcessor) {
        // add and get address the collection {serial}/motionZones. Every other action appends the
        // zone id, so iActivityZone must be non-null for them.
        String[] strings = (iBsAction == BS_ACTION.add || iBsAction == BS_ACTION.get) ? new String[]{iCameraInfo.getCameraSerial(), "motionZones"} :
                new String[]{iCameraInfo.getCameraSerial(), "motionZones", iActivityZone.getId()};
        try {
            // Only add and set carry a body, which is the zone's JSON. Other actions send null.
            JSONObject params = (iBsAction == BS_ACTION.add || iBsAction == BS_ACTION.set ? iActivityZone.getJSONObject() : null);
            return callSmartDevice(iCameraInfo.getParentBasestation(), iBsAction, BS_RESOURCE.cameras, params, iResponseProcessor, strings);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        // Returned only when the zone cannot be serialised. In that case no call was made.
        return "";
    }

    /**
     * POSTs {"zones": [...]} to devices/{uniqueId}/activityzones/migrate. The cloud zone calls use
     * getUniqueId, while the basestation zone calls use the camera serial.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> migrateCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, JSONArray iJSONArray) {

        JSONObject objProperties = new JSONObject();
        try {
            objProperties.put("zones", iJSONArray);
        } catch (JSONException exp) {
            exp.printStackTrace();
            // No request is sent here, so callers must handle a null task.
            return null;
        }

        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", "migrate"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, objProperties, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {

                    Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZones response code: " + response.getResponseCode());

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        strResult = response.getBody();
                        Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZones Response: " + strResult);

                        // httpFinishListener may be null in all the cloud zone methods, so every
                        // callback is guarded.
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    // A response code of 0 is passed because this path can be reached before or
                    // after the code was read.
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            // Shared by exception and transport failure paths so both report false with a message.
            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }

        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCloudActivityZones(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo) {
        // GET devices/{uniqueId}/activityzones replaces the camera's local zone map with the
        // server's list.
        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    Log.d(TAG_LOG, "APD Cloud Activity Zones getCloudActivityZones response code: " + response.getResponseCode());

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        strResult = response.getBody();
                        Log.d(TAG_LOG, "APD Cloud Activity Zones getCloudActivityZones Response: " + strResult);

                        JSONObject rootJSONObj = new JSONObject(strResult);
                        // Without "data", the local map is left untouched and success is still
                        // reported.
                        if (rootJSONObj.has("data")) {
                            JSONArray responseZonesJSONArr = rootJSONObj.getJSONArray("data");

                            // clear any existing activity zones
                            iCameraInfo.getPropertiesData().getMapActivityZones().clear();

                            // Zones are keyed by id, so a repeated id in the response keeps the
                            // last one. If parsing fails partway, the map has already been cleared
                            // and holds only the zones parsed so far.
                            for (int x = 0; x < responseZonesJSONArr.length(); x++) {
                                JSONObject jSubObject = responseZonesJSONArr.getJSONObject(x);
                                ActivityZone activityZone = new ActivityZone();
                                activityZone.parseJsonResponseObject(jSubObject);
                                iCameraInfo.getPropertiesData().getMapActivityZones().put(activityZone.getId(), activityZone);
                            }
                        }
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The local zone is removed only after the server confirms success. A failed delete leaves the
     * map unchanged.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> deleteCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, ActivityZone iActivityZone) {
        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", iActivityZone.getId()};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.DELETE, VuezoneHttpRequest.FRAGMENT.users, null, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    // Read before the success check so the error message in the catch can include
                    // the body.
                    strResult = response.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        // Remove the zone from client set.
                        iCameraInfo.getPropertiesData().getMapActivityZones().remove(iActivityZone.getId());
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, ActivityZone iActivityZone) {
        JSONObject objProperties = new JSONObject();
        try {
            // If serialisation throws, objProperties stays the empty object created above and is
            // still sent.
            objProperties = iActivityZone.getJSONObject();
        } catch (Exception exp) {
            Log.d(TAG_LOG, exp.getMessage());
        }

        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", iActivityZone.getId()};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, objProperties, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    Log.d(TAG_LOG, "APD Cloud Activity Zones updateCloudActivityZone response code: " + response.getResponseCode());
                    // Read before the success check so a later exception can report the body.
                    strResult = response.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {

                        Log.d(TAG_LOG, "APD Cloud Activity Zones updateCloudActivityZone Response: " + strResult);

                        // Update the local store of activity zones.
                        iCameraInfo.getPropertiesData().getMapActivityZones().put(iActivityZone.getId(), iActivityZone);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
