package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.e911.E911CallData;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.atnt.ATnTSimStatus;
import com.torvilor.android.utils.atnt.ATnTSimStatusRequestCallback;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    private static final String TAG_LOG;

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> reenableDeviceWithMacId(final BaseStation baseStation,
                                                                                      final String macAddress,
                                                                                      final IAsyncResponseProcessor httpFinishListener) {
        JSONObject jParams = new JSONObject();
        try {
            // A failed put is only printed, and the request is still sent with whatever jParams
            // holds.
            jParams.put("apIdentifier", macAddress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String[] path = {"devices", baseStation.getDeviceId(), "apvalidation"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, jParams, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                if (IHttpResponse.HttpUtils.isSuccess(response)) {
                    // On success the restriction is lifted before discovery restarts, and only
                    // then is the listener told.
                    baseStation.setRestricted(false);
                    baseStation.startDiscovery();
                    if (httpFinishListener != null)
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                } else {
                    // A non-success response is reported as failure with a null error text.
                    onHttpCallFailedHandler(null);
                }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            // Failure is logged with the base station id, then reported with the request's msgId.
            public void onHttpCallFailedHandler(String error) {
                Log.e(TAG_LOG, "Failed to validate MAC ID for: " + baseStation.getDeviceId());
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setEmergencyLocation(final EmergencyLocation loc,
                                                                                   final IAsyncResponseProcessor httpFinishListener) {
        // A location without an id is new and is created with POST on the collection. One with an
        // id is updated with PUT on its own path.
        final boolean isAdd = loc.getId() == null;
        String[] path;
        VuezoneHttpRequest.REQUEST type;
        if (isAdd) {
            type = VuezoneHttpRequest.REQUEST.POST;
            path = new String[]{"emergency", "locations"};
        } else {
            type = VuezoneHttpRequest.REQUEST.PUT;
            path = new String[]{"emergency", "locations", loc.getId()};
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(type, VuezoneHttpRequest.FRAGMENT.users, loc.getJSONObject(), path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        // The response body must hold a "data" object; if it is missing, the catch
                        // reports failure.
                        JSONObject d = new JSONObject(response.getBody()).getJSONObject("data");
                        DatabaseModelController db = new DatabaseModelController();
                        // On update, the old record is removed from the database and from storage
                        // before parseJSONObject runs, because parsing may replace the id. Moving
                        // the removal later would delete under the new id and leave the old entry
                        // behind.
                        if (!isAdd) {
                            db.removeEmergencyLocation(loc.getId());
                            E911LocationStorage.getInstance().removeEmergencyLocation(loc.getId());
                        }
                        loc.parseJSONObject(d);
                        db.saveEmergencyLocation(d);
                        db.CloseDatabase();
                        // An HTTP success still counts as failure if the parsed response left the
                        // location without an id. Only a location with an id is put into
                        // E911LocationStorage.
                        if (loc.getId() != null) {
                            E911LocationStorage.getInstance().setEmergencyLocation(loc);
                            if (httpFinishListener != null)
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        } else {
                            onHttpCallFailedHandler(null);
                        }
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getEmergencyLocations(final IAsyncResponseProcessor httpFinishListener) {
        final String[] path = {"emergency", "locations"};

        // The loading flag is raised before the request is sent. It is cleared on success only
        // after storage and the database are filled, and the failure handler clears it too, so
        // every path that reaches a handler lowers it.
        E911LocationStorage.getInstance().setLoading(true);

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        JSONArray locations = new JSONObject(response.getBody()).getJSONArray("data");
                        // Storage is filled from the array before the same array is written to the
                        // database. A parse error here skips the database write and goes to the
                        // failure path.
                        E911LocationStorage.getInstance().parseJsonArrayLocations(locations);
                        DatabaseModelController db = new DatabaseModelController();
                        db.saveEmergencyLocations(locations);
                        db.CloseDatabase();
                        E911LocationStorage.getInstance().setLoading(false);
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                E911LocationStorage.getInstance().setLoading(false);
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getE911CallData(final E911CallData callData,
                                                                              final IAsyncResponseProcessor httpFinishListener) {
        // The emergency id forms the middle path segment, so it must be set before this call.
        final String[] path = {"emergency", callData.getEmergencyId(), "call"};

        final VuezoneHttpRequest.REQUEST type = VuezoneHttpRequest.REQUEST.GET;
        final VuezoneHttpRequest request = new VuezoneHttpRequest(type, VuezoneHttpRequest.FRAGMENT.users, null, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        // callData is filled in place from the "data" object, and the caller reads
                        // the result from it after success.
                        JSONObject d = new JSONObject(response.getBody()).getJSONObject("data");
                        callData.parseJSONObject(d);
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public String setLight(final JSONObject jParams,
                           final LightInfo lightInfo,
                           final boolean getCurrentLampState,
                           final IAsyncResponseProcessor httpFinishListener) {
        // Without a light or its parent, no request is made. The listener gets failure with msgId
        // 0 and a null reason, and null is returned instead of the callSmartDevice result.
        if (lightInfo == null || lightInfo.getParent() == null) {
            if (httpFinishListener != null) {
                httpFinishListener.onHttpFinished(false, 0, null);
            }
            return null;
        }

        // With getCurrentLampState false, the request is sent exactly as given.
        try {
            // Keep the lamp on if it is on and the request doesn't set the lamp state itself
            if (lightInfo.getLampState() == OnOff.on && !jParams.has("lampState") && getCurrentLampState) {
                jParams.put("lampState", OnOff.on.name());
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, "APD - Exception while setting lampState: " + e.getMessage());
        }

        return callSmartDevice(lightInfo.getParent(), BS_ACTION.set, BS_RESOURCE.lights, jParams, new IAsyncSSEResponseProcessor() {
            @Override
            public void onHttpSSEFailed(boolean forceDisconnected, int sseErrorCode, String sseErrorReason,
                                        String sseErrorMessage) {
                // An SSE failure reaches the caller as a failed onHttpFinished, with the SSE error
                // code in the msgId slot and the reason as the error text.
                onHttpFinished(false, sseErrorCode, sseErrorReason);
            }

            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                try {
                    // Only a response carrying "properties" updates the light. A JSON error there
                    // is printed, not reported, and the outcome still comes through
                    // onHttpFinished.
                    if (jsonObject.has("properties")) {
                        lightInfo.parsePropertiesJsonObject(jsonObject.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {
            }

            @Override
            public void onHttpFinished(boolean success, int msgId, String errReason) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(success, msgId, errReason);
            }
        }, lightInfo.getDeviceId());
    }

    public String setLightOn(final LightInfo lightInfo, final OnOff lampState, final IAsyncResponseProcessor httpFinishListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("lampState", lampState.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // lampState is already in json here, so the current lamp state is not consulted.
        return setLight(json, lightInfo, false, (success, msgId, errReason) -> {
            if (httpFinishListener != null) {
                httpFinishListener.onHttpFinished(success, msgId, errReason);
            }
        });
    }

    public String setDoorbell(final JSONObject jParams, DoorbellInfo doorbellInfo, final IAsyncSSEResponseProcessor httpFinishListener) {
        // This guard mirrors setLight: failure with msgId 0 and a null return when the doorbell or
        // its parent is missing. Otherwise the caller's processor is passed straight to
        // callSmartDevice.
        if (doorbellInfo == null || doorbellInfo.getParent() == null) {
            if (httpFinishListener != null)
                httpFinishListener.onHttpFinished(false, 0, null);
            return null;
        }

        return callSmartDevice(doorbellInfo.getParent(), BS_ACTION.set, BS_RESOURCE.doorbells, jParams, httpFinishListener, doorbellInfo.getDeviceId());
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getATnTSimStatus(String simId, final ATnTSimStatusRequestCallback callback) {
        // The SIM id is the last path segment. The request uses the empty fragment and passes
        // false as the extra flag, unlike the users requests.
        final String[] path = {"simCardManagement", "v1", "simStatus", simId};

        final VuezoneHttpRequest.REQUEST type = VuezoneHttpRequest.REQUEST.GET;
        // The HTTP status is not checked here. Any body with a data.status string is mapped, and a
        // missing or malformed body goes to the failure path through makeErrorMessage.
        final VuezoneHttpRequest request = new VuezoneHttpRequest(type, VuezoneHttpRequest.FRAGMENT.empty, null, false, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String resBody = null;
                try {
                    resBody = response.getBody();
                    JSONObject d = new JSONObject(resBody).getJSONObject("data");
                    String status = d.getString("status");

                    if (callback != null) {
                        // Any status other than the three listed, including an empty string, maps
                        // to UNAVAILABLE. The third case is a single space, not an empty string.
                        switch (status) {
                            case "U":
                                callback.onATnTSimStatusReceived(ATnTSimStatus.IN_USE);
                                break;
                            case "A":
                                callback.onATnTSimStatusReceived(ATnTSimStatus.AVAILABLE);
                                break;
                            case " ":
                                callback.onATnTSimStatusReceived(ATnTSimStatus.INVALID);
                                break;
                            default:
                                callback.onATnTSimStatusReceived(ATnTSimStatus.UNAVAILABLE);
                                break;
                        }
                    }
                } catch (Throwable e) {
                    // resBody stays null if getBody itself threw, so the message is then built
                    // without a body.
                    String err = makeErrorMessage(e, resBody, 0);
                    onHttpCallFailedHandler(err);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                if (callback != null) {
                    callback.onATnTSimStatusRequestFailed(error);
                }
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getATnTActivationUrl(final IAsyncResponseProcessor processor) {
        final String[] path = {"activateSIM"};

        final VuezoneHttpRequest.REQUEST type = VuezoneHttpRequest.REQUEST.GET;
        // The static_string fragment is used with false as the extra flag, and no body is sent.
        final VuezoneHttpRequest request = new VuezoneHttpRequest(type, VuezoneHttpRequest.FRAGMENT.static_string, null, false, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String resBody = null;
                try {
                    resBody = response.getBody();
                    JSONObject d = new JSONObject(resBody).getJSONObject("data");
                    String activateUrl = d.getString("activateURI");

                    // The activation URL is passed in the errReason slot, and msgId is always 0
                    // for this request.
                    if (processor != null)
                        processor.onHttpFinished(true, 0, activateUrl);
                } catch (Throwable e) {
                    String err = makeErrorMessage(e, resBody, 0);
                    onHttpCallFailedHandler(err);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                if (processor != null)
                    processor.onHttpFinished(false, 0, error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> manageCameraSmart(final Context context,
                                                                                final CameraInfo cameraInfo,
                                                                                final boolean isStart,
                                                                                final IAsyncResponseProcessor httpFinishListener) {
        // The camera's unique id is the last path segment, and the body carries only the
        // arloSmartEnabled flag.
        String[] path = {"subscription", "smart", "features", cameraInfo.getUniqueId()};

        JSONObject jParams = new JSONObject();
        try {
            jParams.put("arloSmartEnabled", isStart);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.users, jParams, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String resBody = null;
                try {
                    resBody = response.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable e) {
                    String err = makeErrorMessage(e, resBody, 0);
                    onHttpCallFailedHandler(err);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            // The error dialog is shown with the given context before the listener is told. A
            // failure after a success callback can also show it.
            public void onHttpCallFailedHandler(String error) {
                String errTitle = getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, errTitle, error);
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getOffers(@NonNull OnOffersRequestFinishedListener listener) {
        // Cached plans are handed over as a fresh copy, and the listener is called synchronously
        // on the calling thread. No task is started, so callers must accept a null return.
        if (VuezoneModel.getAvailablePlans() != null) {
            listener.onOffersRequestFinished(new ArrayList<>(VuezoneModel.getAvailablePlans()));
            return null;
        }

        String[] path = {"payment", "offers", "v4"};
        // This request passes true as the extra flag, unlike the emergency and device requests
        // that use the shorter constructor.
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users,
                null, true, path);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {

            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String resBody = null;
                try {
                    resBody = response.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        List<ServicePlanModel> offerList = new ArrayList<>();

                        JSONObject responseJson = new JSONObject(resBody);

                        JSONArray dataJArr = responseJson.getJSONArray("data");
                        if (dataJArr != null) {
                            for (int i = 0; i < dataJArr.length(); i++) {
                                JSONObject offerJson = dataJArr.getJSONObject(i);
                                // Each offer is parsed on its own. One malformed offer is logged
                                // and skipped while the rest are still returned.
                                try {
                                    offerList.add(new ServicePlanModel(offerJson));
                                } catch (JSONException e) {
                                    Log.e("HttpApi", "getOffers: error during plan parse: " + offerJson.toString(), e);
                                }
                            }
                        }

                        // The cache gets its own copy, so later changes by the listener to
                        // offerList do not alter the cached plans.
                        VuezoneModel.setAvailablePlans(new ArrayList<>(offerList));
                        listener.onOffersRequestFinished(offerList);
                    }
                } catch (Throwable e) {
                    String err = makeErrorMessage(e, resBody, 0);
                    onHttpCallFailedHandler(err);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String error) {
                listener.onOffersRequestFailed(error);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getServicePlansAvailable(@NonNull final OnPlansAvailableRequestFinishedListener listener) {
        return getInstance().getOffers(new OnOffersRequestFinishedListener() {
            @Override
            public void onOffersRequestFinished(List<ServicePlanModel> offersList) {
                // Plans count as available when at least one offer is not basic. For example, two
                // basic offers give false, while one basic and one non-basic give true.
                listener.onPlansAvailableRequestFinished(Stream.of(offersList)
                        .filterNot(ServicePlanModel::isBasic)
                        .count() > 0);
            }

            @Override
            public void onOffersRequestFailed(String error) {
                // A failed offers request is reported the same way as "no plans": the caller gets
                // false and no error text.
                listener.onPlansAvailableRequestFinished(false);
            }
        });
    }

    /**
     * Exactly one of the two methods is called per request.
     */
    public interface OnOffersRequestFinishedListener {
        void onOffersRequestFinished(List<ServicePlanModel> offersList);
        void onOffersRequestFailed(String error);
    }

    /**
     * true means at least one non-basic offer exists. false covers both "none" and "request
     * failed".
     */
    public interface OnPlansAvailableRequestFinishedListener {
        void onPlansAvailableRequestFinished(boolean arePlansAvailable);
    }

    /**
     * Constant names are lower camel case except NEW, because new is a reserved word in Java and
     * cannot name a constant.
     */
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

}
