package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Library;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.ShareEntity;
import com.torvilor.android.utils.VuezoneModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON requests for the cloud service and runs them on the AsyncTask thread pool. Results
 * come back through listeners, tagged with the request's message id.
 */
public class HttpApi {
    private static final String TAG_LOG;

    private VuezoneHttpSSEClient httpSseClient = null;
    private AsyncTask taskSSE = null;

    /**
     * Constant names are sent as URL path segments. Renaming one changes the endpoint called.
     */
    public enum LIB_ACTION {
        favorite, recycle
    }

    public int renameCamera(final Context apContext, final String apNewCameraName,
            final CameraInfo apCamera, final IAsyncResponseProcessor httpFinishListener) {
        // Cameras name their base station serial as parentId.
        return renameDevice(apContext, apNewCameraName, apCamera.getUniqueId(), apCamera.getBasestationSerial(), httpFinishListener);
    }

    public int renameSmartDevice(final Context apContext, final String apNewDeviceName,
            final ArloSmartDevice apDevice, final IAsyncResponseProcessor httpFinishListener) {
        // A device with no parent is top-level and is sent as its own parent, using its deviceId.
        return apDevice.getParentId() == null ?
                renameDevice(apContext, apNewDeviceName, apDevice.getUniqueId(), apDevice.getDeviceId(), httpFinishListener) :
                renameDevice(apContext, apNewDeviceName, apDevice.getUniqueId(), apDevice.getParentId(), httpFinishListener);
    }

    /**
     * Sends a rename for one device under its parent and updates the local name on success.
     * Returns the request's message id.
     */
    private int renameDevice(final Context apContext, final String apNewDeviceName,
            final String apUniqueId, final String apParentId, final IAsyncResponseProcessor httpFinishListener) {
        JSONObject jsonObj = new JSONObject();
        try {
            // putOpt skips null values, so a null id leaves that key out of the body instead of
            // sending null.
            jsonObj.putOpt("parentId", apParentId);
            jsonObj.putOpt("uniqueId", apUniqueId);
            jsonObj.putOpt("deviceName", apNewDeviceName);
            Log.d(TAG_LOG, "APD Rename Light JSON: " + jsonObj.toString());
        } catch (Throwable e) {
            Log.w(TAG_LOG, "Exception generated from jsonObj.putOpt(parentId/deviceId/deviceName). Error=" + e.getMessage());
        }

        String[] paths = new String[] {"devices", "v2", "renameDevice"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users,
                jsonObj, paths);
        VuezoneHttpClient http = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        String error = null;
                        int responseCode = 0;
                        try {
                            responseCode = apHttpResponse.getResponseCode();
                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                // The local name changes only after the server accepts the rename,
                                // so a failed request leaves the model untouched.
                                DeviceUtils.getInstance().getDeviceByUniqueId(apUniqueId, ArloSmartDevice.class)
                                        .setDeviceName(apNewDeviceName);
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            } else {
                                // The message is the resource text followed by the status code,
                                // for example the text and then 404.
                                error = getResourceString(R.string.http_status_code) + responseCode;
                            }
                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            onHttpCallFailedHandler(makeErrorMessage(e, apHttpResponse.getBody(), responseCode));
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        String msg = getResourceString(R.string.request_failed);
                        IHttpResponse.HttpUtils.showError(apContext, msg, error);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
                        }
                    }
                });

        http.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // Returns at once. The outcome arrives later on the listener, tagged with this same
        // message id.
        return request.getMsgId();
    }

    /**
     * Opens the server-sent event stream and passes each parsed event to sseProcessor. Returns the
     * subscription's message id, or -1 when subscribing is not allowed.
     */
    public int subscribeSseEvents(final IAsyncSseProcessor sseProcessor) {
        Log.d(TAG_LOG, "APD ====== Trying to subscribe to SSE events");

        // No request is created when SSE is force-unsubscribed, already started, or the user is
        // neither logged in nor in bypass mode. Callers get -1 instead of a message id.
        if (SseUtils.isSseForceUnsubscribed() || SseUtils.isSseStarted() || !(VuezoneModel.isLoggedIn() || VuezoneModel.isByPassLogin())) {
            Log.d(TAG_LOG, "APD ====== Failed to subscribe to SSE events, isSseForceUnsubscribed:" + SseUtils.isSseForceUnsubscribed() +
                    " isSseStarted:" + SseUtils.isSseStarted() + " is Logged in:" + VuezoneModel.isLoggedIn());
            return -1;
        }
        VuezoneHttpRequest request;
        // The v2 endpoint puts the user id in the path under the empty fragment. The legacy
        // endpoint uses the client fragment with a fixed path.
        if (FeatureAvailability.isSubscribeV2Enabled()) {
            String[] paths = new String[] {"v2", "subscribe", VuezoneModel.getUserID()};
            request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.empty, null,
                    true, null, paths);
        } else {
            String[] paths = new String[] {"subscribe"};
            request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.client, null,
                    true, null, paths);
        }
        // Captured before the client is built so every callback tags its events with this
        // subscription's id.
        final int msgId = request.getMsgId();

        // Only one stream client is kept. The old one is aborted before the field and taskSSE are
        // pointed at the new connection.
        if (httpSseClient != null) {
            Log.e(TAG_LOG, "APD !!!!Previous SSE connection not disconnected");
            abortSse();
        }

        httpSseClient = new VuezoneHttpSSEClient(VuezoneModel.getConnectTimeout(),
                new IHttpStreamResponseListener() {
                    // Lines accumulate into this one event across calls until parse returns true
                    // to signal that the event is complete.
                    SseEvent sse = new SseEvent();

                    @Override public boolean onHttpStreamLine(String apLine) {
                        Log.d(TAG_LOG, "APD =======onHttpStreamLine>>>>" + apLine + "<<<Line finished");
                        boolean success = false;
                        boolean needReturnSse = false;
                        String error = null;
                        try {
                            needReturnSse = sse.parse(apLine);
                            success = true;
                        } catch (Throwable e) {
                            error = e.getMessage();
                        }
                        // deliver a completed event, or report the parse error
                        if (needReturnSse && success || !success) {
                            if (sseProcessor != null) {
                                sseProcessor.onSse(success, msgId, sse, error);
                                // The delivered instance now belongs to the processor. A fresh one
                                // keeps later lines from changing it. Without a processor the same
                                // instance keeps collecting lines.
                                sse = new SseEvent();
                            }
                        }
                        // The return value tells the stream client only whether this line parsed,
                        // not whether an event was delivered.
                        return success;
                    }

                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        Log.d(TAG_LOG, "APD -----onHttpCallCompleted>>>>" + apHttpResponse.getBody() + "<<<Line finished");
                        if (sseProcessor != null) {
                            // The end of the stream is reported as a success with a null event, so
                            // processors must accept a null event on the success path.
                            sseProcessor.onSse(true, msgId, null, null);
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        Log.d(TAG_LOG, "APD -----onHttpCallFailedHandler>>>>" + error + "<<<Error finished");
                        if (sseProcessor != null) {
                            sseProcessor.onSse(false, msgId, null, error);
                        }
                    }
                }
        );

        taskSSE = httpSseClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        return msgId;
    }

    /**
     * Fetches billing data for the stored payment id. Returns the running task rather than a
     * message id.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getBillingInformation(final Context apContext,
            final IAsyncResponseProcessor httpFinishListener) {
        String[] paths = new String[] {"payment", "billing", String.valueOf(VuezoneModel.getPaymentID())};
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null,
                paths);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {
                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        String error = null;
                        try {
                            int responseCode = apHttpResponse.getResponseCode();
                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                Log.d(TAG_LOG, "Billing Success");
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            } else {
                                Log.d(TAG_LOG, "Billing Fail Code");
                                error = getResourceString(R.string.http_status_code) + responseCode;
                            }
                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            onHttpCallFailedHandler(e.getLocalizedMessage());
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        Log.d(TAG_LOG, "Billing Fail Handler");
                        String msg = getResourceString(R.string.request_failed);
                        // fall back to a default message when no error text is given
                        if (error == null || (error.length() == 0 && apContext != null)) {
                            error = apContext.getResources().getString(R.string.getBillingInfo_error);
                        }
                        IHttpResponse.HttpUtils.showError(apContext, msg, error);
                        // Failure is reported with id 0 and an empty error, not with the request's
                        // message id.
                        httpFinishListener.onHttpFinished(false, 0, "");
                    }
                });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Applies a library action to the given recordings, grouped by the days they touch. Returns
     * the running task.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> changeRecordState(boolean needRefreshCameras, LIB_ACTION action,
            ArrayList<DayRecordingItem> recording, final IAsyncResponseProcessor httpFinishListener, boolean isUpdate) {
        // The enum constant's name becomes the path segment, so favorite posts to library/favorite
        // and recycle to library/recycle.
        String method = action.name();
        String[] paths = new String[] {"library", method};
        JSONArray dataArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("data", dataArray);
        } catch (Throwable e) {
            Log.w(TAG_LOG, "Exception generated from jsonObj.putOpt(\"data\", jsonArray). Error=" + e.getMessage());
        }

        // A set, so several recordings from the same createdDate mark that day only once. Three
        // clips from one day give one entry.
        final Set<String> daysNeedUpdate = new HashSet<>();
        for (DayRecordingItem item : recording) {
            try {
                JSONObject data = new JSONObject();
                data.put("deviceId", item.getDeviceId());
                data.put("utcCreatedDate", item.getUtcCreatedDate());
                data.put("createdDate", item.getCreatedDate());

                dataArray.put(data);
                // A day is recorded only if its item's JSON was built. A failing item is left out
                // of both the request and the resync.
                daysNeedUpdate.add(item.getCreatedDate());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final VuezoneHttpRequest request;
        // isUpdate only picks PUT over POST. The path and body are the same.
        if (!isUpdate) {
            request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, jsonObj, true,
                    null, paths);
        } else {
            request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, jsonObj, true,
                    null, paths);
        }
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {
                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        String strData = null;
                        String error = null;
                        int responseCode = 0;
                        try {
                            strData = apHttpResponse.getBody();
                            responseCode = apHttpResponse.getResponseCode();

                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                if (needRefreshCameras) {
                                    HttpApi.getInstance().refreshCameras(null);
                                    Library library = VuezoneModel.getLibrary();

                                    // Affected days are marked out of sync only when a camera
                                    // refresh was requested. Otherwise the library keeps its
                                    // current day state.
                                    Stream.of(daysNeedUpdate).forEach(day -> library.setDayInSync(day, false));
                                }
                                if (httpFinishListener != null) {
                                    // A throwing listener is caught here. Otherwise the outer
                                    // catch would also run the failure handler after success was
                                    // already reported.
                                    try {
                                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                    } catch (Throwable e) {
                                        Log.e(TAG_LOG, "Exception happened when on hangeRecordState onHttpFinished", e);
                                    }
                                }
                            } else {
                                error = getResourceString(R.string.http_status_code) + responseCode;
                            }
                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            onHttpCallFailedHandler(makeErrorMessage(e, strData, responseCode));
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        if (httpFinishListener != null) {
                            // The failure reaches the listener with a null error, so the message
                            // built by the caller is not passed on.
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    }
                });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Requests a share for the recordings and fills shareEntity with the link and email content.
     * Returns the request's message id.
     */
    public int getShareLink(final ArrayList<DayRecordingItem> recordingItems, final ShareEntity shareEntity, boolean isEmailLink,
            final IAsyncResponseProcessor httpFinishListener) {
        String[] paths = new String[] {"library", "share"};

        JSONObject jsonObj = new JSONObject();
        JSONArray sharedMediaList = new JSONArray();
        for (DayRecordingItem item : recordingItems) {
            JSONObject jsonToSend = new JSONObject();

            try {
                jsonToSend.put("deviceId", item.getDeviceId());
                jsonToSend.put("utcCreatedDate", item.getUtcCreatedDate());
                jsonToSend.put("createdDate", item.getCreatedDate());
                // timeZone is omitted rather than sent as null when an item has none.
                if (item.getTimeZone() != null) {
                    jsonToSend.put("timeZone", item.getTimeZone());
                }

                jsonToSend.put("mediaDuration", item.getDuration());
                jsonToSend.put("name", item.getName());
                jsonToSend.put("contentType", item.getContentType());

                sharedMediaList.put(jsonToSend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonObj.put("sharedMediaList", sharedMediaList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users,
                jsonObj, true, paths);

        VuezoneHttpClient http = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        String data = null;
                        try {
                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                data = apHttpResponse.getBody();
                                JSONObject dataObj = new JSONObject(data);
                                JSONObject dataLink = dataObj.getJSONObject("data");
                                if (dataLink != null) {

                                    // For a copy link, the copyLink field is preferred. If it is
                                    // absent, the link is cut from the email body.
                                    if (!isEmailLink) {
                                        if (dataLink.has("copyLink")) {
                                            String link = dataLink.getString("copyLink");
                                            shareEntity.setCopyLink(link);
                                        } else {
                                            JSONObject email = dataLink.getJSONObject("email");
                                            //get the content of the email
                                            String content = email.getString("content");
                                            // The link is the text from the first "https" up to
                                            // the first "Enjoy", trimmed. Both markers are needed,
                                            // in that order.
                                            int start = content.indexOf("https");
                                            int end = content.indexOf("Enjoy");
                                            if (start != -1 && end > start) {
                                                String substring = content.substring(start, end);
                                                //filter the link for extra spaces.
                                                substring = substring.replaceAll("\r\n\t ", "").trim();

                                                shareEntity.setCopyLink(substring);
                                            } else {
                                                // Returns before the email fields are read, so only
                                                // the failure is reported.
                                                onHttpCallFailedHandler("Error while getting shared link");
                                                return;
                                            }
                                        }
                                    }

                                    // Read for both link types. getJSONObject throws when the key
                                    // is missing, so a missing email object ends in the catch
                                    // below as a failure.
                                    JSONObject emailLinkJsonObject = dataLink.getJSONObject("email");
                                    if (emailLinkJsonObject != null) {
                                        shareEntity.setContentType(emailLinkJsonObject.getString("contentType"));
                                        shareEntity.setSubject(emailLinkJsonObject.getString("subject"));
                                        //replace &nbsp; with non-breaking spaces
                                        String tempContentText = emailLinkJsonObject.getString("content")
                                                .replaceAll("&nbsp;", "\u00A0");
                                        shareEntity.setContent(tempContentText);
                                    } else if (httpFinishListener != null) {
                                        httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                                    }
                                } else if (httpFinishListener != null) {
                                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                                }

                                // Reached only after shareEntity has been filled, so listeners can
                                // read the link and email content from it.
                                if (httpFinishListener != null) {
                                    httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                }
                            }
                        } catch (Throwable e) {
                            Log.e(TAG_LOG, "throwable is " + e.getMessage());
                            // The response code was never read here, so 0 is passed.
                            onHttpCallFailedHandler(makeErrorMessage(e, data, 0));
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), error);
                        }
                    }
                });
        http.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return request.getMsgId();
    }

    public int removeBasestation(final Context apContext, final BaseStation apStation,
            final IAsyncResponseProcessor apProcessor) {
        return removeDevice(apContext, apStation.getDeviceId(), apStation.getUniqueId(), apProcessor);
    }

    public int removeCamera(final Context apContext, final CameraInfo apCamera,
            final IAsyncResponseProcessor apProcessor) {
        // A camera's parent is the base station it is attached to, identified by serial.
        return removeDevice(apContext, apCamera.getBasestationSerial(), apCamera.getUniqueId(), apProcessor);
    }

    public int removeSmartDevice(final Context apContext, final ArloSmartDevice apDevice,
            final IAsyncResponseProcessor apProcessor) {
        // Base stations and bridges are top-level and name themselves as parent. Every other smart
        // device names its parent.
        return (apDevice instanceof BaseStation || apDevice instanceof BridgeInfo) ?
                removeDevice(apContext, apDevice.getDeviceId(), apDevice.getUniqueId(), apProcessor) :
                removeDevice(apContext, apDevice.getParentId(), apDevice.getUniqueId(), apProcessor);
    }

    /**
     * Removes a device under its parent. On success, updates local state for the device and every
     * child that goes with it.
     */
    private int removeDevice(final Context apContext, final String apParentId, final String apUniqueId,
            final IAsyncResponseProcessor httpFinishListener) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("parentId", apParentId);
            jsonObj.putOpt("uniqueId", apUniqueId);
        } catch (Throwable e) {
            Log.w(TAG_LOG, "Exception generated from jsonObj.putOpt(parentId/deviceId). Error=" + e.getMessage());
        }

        String[] paths = new String[] {"devices", "v2", "removeDevice"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users,
                jsonObj, true, null, paths);
        VuezoneHttpClient http = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {
                    @Override public void onHttpCallCompleted(IHttpResponse apHttpResponse) {
                        String error = null;
                        int responseCode = 0;
                        try {
                            responseCode = apHttpResponse.getResponseCode();
                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                // if reached here device successfully removed
                                ArloSmartDevice device = DeviceUtils.getInstance()
                                        .getDeviceByUniqueId(apUniqueId, ArloSmartDevice.class);
                                // A removed base station is marked deactivated rather than
                                // removed. Every other device is marked removed.
                                if (device instanceof BaseStation) {
                                    device.setState(ArloSmartDevice.DEVICE_STATE.deactivated);
                                } else {
                                    device.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                }

                                if (device instanceof SirenInfo) {
                                    ((SirenInfo) device).setSirenState(SirenInfo.SIREN_STATE.off);
                                } else if (device instanceof CameraInfo) {
                                    CameraInfo camera = (CameraInfo) device;
                                    SecurityUtils.getInstance().removeCertificates(camera.getUniqueId());
                                } else if (device instanceof BaseStation) {
                                    BaseStation basestation = (BaseStation) device;
                                    AppSingleton.getInstance().getGeoLocationManager().removeGeoLocation(basestation);

                                    // The sound controller is reset only if one was created.
                                    if (basestation.getSoundPlayerController() != null) {
                                        basestation.resetSoundController();
                                    }

                                    // The base station's siren is switched off and marked removed
                                    // along with it.
                                    SirenInfo siren = basestation.getSirenInfo();
                                    if (siren != null) {
                                        siren.setSirenState(SirenInfo.SIREN_STATE.off);
                                        siren.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                    }

                                    SecurityUtils.getInstance().removeCertificates(basestation.getUniqueId());

                                    try {
                                        // The database update has its own catch so a storage error
                                        // does not stop the cleanup of child cameras or the
                                        // callbacks.
                                        DatabaseModelController ctr = new DatabaseModelController();
                                        ctr.updateBaseStationState(basestation.getDeviceId(),
                                                ArloSmartDevice.DEVICE_STATE.deactivated);
                                        ctr.CloseDatabase();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // After the BS is removed, all its cameras are removed as well
                                    Stream.of(DeviceUtils.getInstance()
                                            .getDevicesByParentUniqueId(apUniqueId, CameraInfo.class)).forEach(camera -> {
                                        camera.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                        SecurityUtils.getInstance().removeCertificates(camera.getUniqueId());
                                    });
                                } else if (device instanceof BridgeInfo) {
                                    // After the bridge is removed, all its lights are removed as well
                                    Stream.of(DeviceUtils.getInstance()
                                            .getDevicesByParentUniqueId(apUniqueId, LightInfo.class))
                                            .forEach(light -> light.setState(ArloSmartDevice.DEVICE_STATE.removed));
                                }

                                // Device states changed, so refresh the service plan and smart features
                                getCurrentServicePlanLevel(null);
                                // Both refreshes are started with no listener, so their results
                                // are not awaited before success is reported.
                                getArloSmartFeatures(null);

                                if (httpFinishListener != null) {
                                    try {
                                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                    } catch (Throwable e) {
                                        Log.e(TAG_LOG, "Exception happened when on removeDevice onHttpFinished", e);
                                    }
                                }
                            } else {
                                error = getResourceString(R.string.http_status_code) + responseCode;
                            }
                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            onHttpCallFailedHandler(e.getLocalizedMessage());
                        }
                    }

                    @Override public void onHttpCallFailed(Throwable t) {
                        onHttpCallFailedHandler(t.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error) {
                        String msg = getResourceString(R.string.request_failed);
                        // A null error is shown as empty text.
                        IHttpResponse.HttpUtils.showError(apContext, msg, error != null ? error : "");
                        if (httpFinishListener != null) {
                            // The listener gets no error text, only the failure flag and message
                            // id.
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    }
                });

        http.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return request.getMsgId();
    }
}
