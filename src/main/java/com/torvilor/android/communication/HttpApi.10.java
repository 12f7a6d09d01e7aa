package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import com.torvilor.android.R;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction between all the API calls to vuezone
 *
 */
public class HttpApi {
    /**
     * Constant names are sent verbatim through name() as the "action" field, so renaming a
     * constant (including the upper-case NEW) changes what the device receives.
     */
    public enum BS_ACTION {get, set, reset, add, delete, deleted, connect, enable, disable, is, NEW, reboot, rebooting,
        refreshUpdateRules, manualUpgrade, pushToTalk, format, unmount, erase, play, pause, stop, prevTrack, nextTrack,
        playTrack, findMyPet, liveTracking, startWPSListener, rangeFinderStart, rangeFinderStop, playChime,
        getSignalQuality, identify, refreshCountryCode, checkSku}

    private static final String TAG_LOG;

    /**
     * Carries the lookup result and error between the resolver thread and the watchdog thread in
     * hostResolve.
     */
    class Wrapper {
        public Throwable ex;
        public InetAddress[] ips;
    }

    /**
     * Constant names become the first segment of the "resource" path sent to the device, so
     * renaming one changes the wire value.
     */
    public enum BS_RESOURCE { basestation, cameras, modes, rules, schedule, subscriptions, wifi, wifiCamera,
        diagnostics, updateAvailable, storage, siren, lte, audioPlayback, bridge, lights, devices, doorbells, chimes,
        activeAutomations, newDevices }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addCloudActivityZone(
            final IAsyncResponseProcessor httpFinishListener, final CameraInfo camera, final ActivityZone zone) {
        JSONObject jsonObject = new JSONObject();
        // If the zone cannot be serialized, the empty object is still posted.
        try {
            jsonObject = zone.getJSONObject();
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }
        Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZone JSON payload: "+jsonObject.toString());
        String uniqueId = camera.getUniqueId();
        String path = "devices/"+uniqueId+"/activityzones";
        Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZone path: "+path);
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.users, jsonObject, new String[]{"devices", uniqueId, "activityzones"});
        VuezoneHttpClient vuezoneHttpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(),new IHttpResponseListener() {

            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                String responseString = null;
                try {
                    Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZone response code: "+httpResponse.getResponseCode()+" response: "+httpResponse.toString());
                    responseString = httpResponse.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        // The created zone id comes as "zoneId" in the ''data'' object
                        JSONObject response = new JSONObject(responseString);
                        JSONObject data = response.getJSONObject("data");
                        // The zone is keyed into the camera's zone map only once the server has
                        // assigned an id. Success is still reported when no "zoneId" comes back.
                        if(data.has("zoneId")) {
                            String zoneId = data.getString("zoneId");
                            zone.setId(zoneId);
                            camera.getPropertiesData().getMapActivityZones().put(zone.getId(), zone);
                        }
                        Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZone Response: "+responseString);
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable e) {
                    // Response code 0 is passed because this path does not read it;
                    // makeErrorMessage only uses the body.
                    String errorMessage = makeErrorMessage(e, responseString, 0);
                    onHttpCallFailedHandler(errorMessage);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
            }
        });
        return vuezoneHttpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Send Push to talk signaling message to a camera with SSE response.
     *
     * @param camera                Camera object
     * @param message               message JSON
     * @param responseProcessor     Response processor
     * @return                      Transaction id of the message
     */
    public String sendPTTSignalingMessage(final CameraInfo camera, JSONObject message, final IAsyncSSEResponseProcessor responseProcessor) {
        // The command goes to the camera's parent base station with resource "cameras/<camera
        // serial>" and action pushToTalk.
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.pushToTalk, BS_RESOURCE.cameras, message, responseProcessor, camera.getCameraSerial());
    }

    public void setDoorbellChimeGroup(BaseStation baseStation, DoorbellChimesGroup group,
                                      IAsyncSSEResponseProcessor sseResponseProcessor) {
        try {
            JSONObject properties = new JSONObject();
            JSONObject jsonGroup = new JSONObject();

            jsonGroup.put("id", group.getGroupID());
            jsonGroup.put("type", "doorbell");
            jsonGroup.put("doorbell", group.getDoorbellID());

            // A null chime set leaves "chimes" out of the group; an empty set sends an empty
            // array.
            Set<String> chimesId = group.getChimes();
            if (chimesId != null) {
                JSONArray chimesArray = new JSONArray();
                for (String chimeId : chimesId) {
                    chimesArray.put(chimeId);
                }
                jsonGroup.put("chimes", chimesArray);
            }

            // The camera link is optional and omitted when null.
            if (group.getCameraID() != null)
                jsonGroup.put("camera", group.getCameraID());
            properties.put("group", jsonGroup);
            // Sent as a "set" on the basestation resource, so the device publishes its response.
            // JSON errors are only logged, and the processor is then never called.
            callSmartDevice(baseStation, BS_ACTION.set, BS_RESOURCE.basestation, properties, sseResponseProcessor);
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }
    }

    /***
     * Call to server to scan for child devices on base station
     *
     * @param bs                    base station
     * @param deviceType            type of the device
     * @param responseProcessor     processor for the response to the request
     */
    public void enableWPSOnGatewayDevice(final BaseStation bs, final ArloSmartDevice.DEVICE_TYPE deviceType, IAsyncSSEResponseProcessor responseProcessor) {
        try {
            // Resource becomes "wifi/<device type name>" with no properties key.
            callSmartDevice(bs, BS_ACTION.startWPSListener, BS_RESOURCE.wifi, null,
                    responseProcessor, deviceType.name());
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }
    }
    /***
     * Call to bridge to add new Arlo light
     *
     * @param bridgeInfo            info for bridge
     * @param authCode              authentication code for light
     * @param serialNumber          serial number for light
     * @param modelId               model id for light
     * @param responseProcessor     processor for the response to the request
     */
    public void addArloLightToBridge(final BridgeInfo bridgeInfo, final String authCode, final String serialNumber, final String modelId, final IAsyncResponseProcessor responseProcessor) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("authCode", authCode);
            properties.put("serialNumber", serialNumber);
            properties.put("uuid", modelId);
            // Adapts the SSE processor to a plain completion callback: parsed bodies are dropped,
            // and an SSE failure is reported as an unfinished call without its transaction id.
            callSmartDevice(bridgeInfo, BS_ACTION.add, BS_RESOURCE.lights, properties, new IAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean finished, int msgId, String error) {
                    if (responseProcessor != null) {
                        responseProcessor.onHttpFinished(finished, msgId, error);
                    }
                }

                @Override
                public void parseJsonResponseObject(JSONObject jsonResponse) {
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {
                }

                @Override
                public void onHttpSSEFailed(boolean finished, int msgId, String error, String transactionId) {
                    onHttpFinished(false, msgId, error);
                }
            });
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }
    }

    /**
     * Main, "backward" compatible method to call the smart device base on the NETGEAR API
     *
     * @param device Device, or destination of the message
     * @param action Action to perform
     * @param resource Resource for the action
     * @param properties Properties for the action
     * @param responseProcessor Response processor object
     * @param subResources Subresources related to the resource
     * @return Return the generated transaction id
     */
    public String callSmartDevice(final ArloSmartDevice device, BS_ACTION action, BS_RESOURCE resource, JSONObject properties,
                                  final IAsyncSSEResponseProcessor responseProcessor, String... subResources) {
        return callSmartDevice(device, action, resource, "properties", properties, responseProcessor, subResources);
    }

    /**
     * Main method to call the smart device base on the NETGEAR API
     *
     * @param device Device, or destination of the message
     * @param action Action to perform
     * @param resource Resource for the action
     * @param propertyName string specifying the JSON object parameter name.  "properties" is the default if this is null.
     * @param properties Properties for the action
     * @param responseProcessor Response processor object
     * @param subResources Subresources related to the resource
     * @return Return the generated transaction id
     */
    private String callSmartDevice(final ArloSmartDevice device, BS_ACTION action, BS_RESOURCE resource, String propertyName, JSONObject properties,
                                   final IAsyncSSEResponseProcessor responseProcessor, String... subResources) {
        // A null device yields a null transaction id and no request. Callers that store the id
        // must handle null.
        if (device == null) {
            return null;
        }
        JSONObject sendJSON = new JSONObject();
        String url = null;

        String transactionId = generateTransactionId(device);
        try {
            sendJSON.put("transId", transactionId);
            sendJSON.put("action", action.name());
            url = resource.name();
            // Null sub-resources are skipped and the others are trimmed, so cameras with ("ABC ",
            // null) becomes "cameras/ABC".
            for (String subResource : subResources) {
                if (subResource != null)
                    url += "/" + subResource.trim();
            }
            sendJSON.put("resource", url);
            // With no properties the property key is left out entirely, not sent as null. A null
            // propertyName falls back to "properties".
            if (properties != null) {
                if (propertyName == null)
                    propertyName = "properties";
                sendJSON.put(propertyName, properties);
            }
            sendJSON.put("from", VuezoneModel.getUserID());
            sendJSON.put("to", device.getDeviceId());
            // Only "set" asks the device to publish its response; every other action is sent with
            // publishResponse false.
            if (action.name().contentEquals(BS_ACTION.set.name())) {
                sendJSON.put("publishResponse", true);
            } else {
                sendJSON.put("publishResponse", false);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        Log.d(TAG_LOG, "APD - BS API JSON: "+sendJSON.toString());

        VuezoneHttpRequest httpRequest;
        // The v2 notify path addresses the device by unique id, while the older path uses the
        // device id. The "to" field is always the device id either way.
        if (FeatureAvailability.isSubscribeV2Enabled()) {
            httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, sendJSON, true, device.getxCloudId(), new String[]{"devices", "notify", "v2", device.getUniqueId()});
        } else {
            httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, sendJSON, true, device.getxCloudId(), new String[]{"devices", "notify", device.getDeviceId()});
        }

        // The listener gets the same composed path through both setUrl and setResource, and is
        // marked as not a ping so it is treated as a normal command.
        SimpleHttpSSEResponseListener simpleSSEResponseListener = new SimpleHttpSSEResponseListener(responseProcessor, httpRequest, sendJSON);
        simpleSSEResponseListener.setUrl(url);
        simpleSSEResponseListener.setTransactionId(transactionId);
        simpleSSEResponseListener.setArloSmartDevice(device);
        simpleSSEResponseListener.setAction(action);
        simpleSSEResponseListener.setResource(url);
        simpleSSEResponseListener.setPing(false);
        simpleSSEResponseListener.setJsonObject(sendJSON);
        DeviceCommunicationHttpClient asyncTask = new DeviceCommunicationHttpClient(simpleSSEResponseListener);
        // The request runs asynchronously; the transaction id is returned before any response, and
        // the SSE reply is matched to it later.
        asyncTask.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);

        return transactionId;
    }

    /**
     * Method to call for ping request
     *
     * @param from Device to ping
     * @param responseProcessor Response processor object
     * @return Returns the generated transaction id
     */
    public String pingDevice(final ArloSmartDevice from, JSONObject properties, final IAsyncSSEResponseProcessor responseProcessor) {
        JSONObject sendJSON = new JSONObject();
        String transactionId = generateTransactionId(from);
        try {
            String userId = VuezoneModel.getUserID();
            sendJSON.put("from", userId);
            sendJSON.put("transId", transactionId);
            sendJSON.put("to", from.getDeviceId());
            sendJSON.put("action", BS_ACTION.set.name());
            sendJSON.put("publishResponse", false);
            // A ping is a "set" on subscriptions/<userId> but with publishResponse false, unlike
            // callSmartDevice, where "set" always publishes.
            sendJSON.put("resource", BS_RESOURCE.subscriptions.name() + "/" + userId);

            if (properties != null) {
                sendJSON.put("properties", properties);
            }
            VuezoneHttpRequest httpRequest;

            if (FeatureAvailability.isSubscribeV2Enabled()) {
                httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, sendJSON, true, from.getxCloudId(), new String[]{"devices", "notify", "v2", from.getUniqueId()});
            } else {
                httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, sendJSON, true, from.getxCloudId(), new String[]{"devices", "notify", from.getDeviceId()});
            }

            SimpleHttpSSEResponseListener simpleHttpResponseListener = new SimpleHttpSSEResponseListener(
                    responseProcessor, httpRequest, sendJSON);
            simpleHttpResponseListener.setPing(true);
            // Pings use PING_TIMEOUT for both timeouts instead of the regular connect and read
            // timeouts.
            VuezoneHttpClient common = new VuezoneHttpClient(VuezoneModel.PING_TIMEOUT, VuezoneModel.PING_TIMEOUT, simpleHttpResponseListener);

            common.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
        return transactionId;
    }

    /**
     * Change display order for the cameras
     *
     * @param context Application context
     * @param properties JSON with updated camera positions
     * @param httpFinishListener Success/Error listener
     * @return Return the id of the request message
     */
    public int changeCameraDisplayOrder(final Context context, JSONObject properties, final IAsyncResponseProcessor httpFinishListener) {
        // The properties object is posted as the whole request body to devices/v2/displayOrder.
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, properties, new String[]{"devices", "v2", "displayOrder"});
        VuezoneHttpClient common = new VuezoneHttpClient(
                VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {

            @Override
            public void onHttpCallCompleted(IHttpResponse iJsonresponse) {
                String responseString = null;
                int responseCode = 0;
                try {
                    String errorMessage = null;
                    responseString = iJsonresponse.getBody();
                    responseCode   = iJsonresponse.getResponseCode();

                    if (IHttpResponse.HttpUtils.isSuccess(iJsonresponse)) {
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    } else {
                        // A non-success status is reported as the localized status-code prefix
                        // followed by the numeric code, e.g. the prefix plus 500.
                        errorMessage = getResourceString(R.string.http_status_code) + responseCode;
                    }

                    if (errorMessage != null) {
                        onHttpCallFailedHandler(errorMessage);
                    }
                } catch (Throwable e) {
                    String errorMessage = makeErrorMessage(e, responseString, responseCode);
                    onHttpCallFailedHandler(errorMessage);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            // Every failure first shows an error dialog on the given context and then notifies the
            // listener, so context must be able to show UI when the callback runs.
            public void onHttpCallFailedHandler(String errorMessage) {
                String title = getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, title, errorMessage);
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
            }
        });

        common.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // The message id is returned at once, before the call completes, and is the same id later
        // passed to the listener.
        return request.getMsgId();
    }

    /**
     * Returns a uniformly random 8-digit number: Math.random() is in [0, 1), so the product spans
     * 0 to 89999999 and adding min gives 10000000 to 99999999. For example, 0.5 gives 45000000 +
     * 10000000 = 55000000.
     */
    private static int getCounter() {
        //Length fixed to be 8 for following number
        int min = 10000000;
        int max = 99999999;
        return (int) (Math.random() * ((max - min) + 1)) + min;
    }
    /**
     * Builds "android!<8 digits>!<epoch millis>", e.g. "android!55000000!1700000000000".
     * Uniqueness rests on the random part plus the clock, not on a counter, so two ids made in the
     * same millisecond can still collide.
     */
    private String geTransactionId() {
        StringBuilder transactionId = new StringBuilder("android");
        transactionId.append('!');
        transactionId.append(Integer.toString(getCounter()));
        transactionId.append('!');
        transactionId.append(System.currentTimeMillis());

        return transactionId.toString();
    }
    /**
     * The device argument is ignored; every id comes from geTransactionId regardless of target.
     */
    public final String generateTransactionId(final ArloSmartDevice from) {
        return geTransactionId();
    }
    public static String makeErrorMessage(Throwable e, String httpResponseString, int responseCode) {
        String errorMessage = extractErrorMessage(e, httpResponseString, responseCode);
        return errorMessage;
    }

    /**
     * A null body always gives the localized internal-error text. A JSON body without data.message
     * gives an empty title, and a body that is not JSON gives the internal-error text again.
     */
    public static String extractErrorMessage(Throwable e, String httpResponseString, int responseCode) {
        String title = "";

        if(httpResponseString == null) {
            if(e != null && e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
            return AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
        }

        try {
            JSONObject obj = new JSONObject(httpResponseString);

            if (obj.has("data")) {
                JSONObject error = obj.getJSONObject("data");
                if (error.has("message")) {
                    title = error.getString("message");
                }
            }
        } catch (Throwable parseError) {
            parseError.printStackTrace();
            if(e != null && e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }

            title = AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
        }
        return title;
    }

    public static String getResourceString(int resourceId) {
        return AppSingleton.getInstance().getResources().getString(resourceId);
    }

    /**
     * Resolves the cloud host on a background Timer thread while a watchdog Timer reports (null,
     * null) if nothing has resolved within timeout milliseconds. A failed lookup instead reports
     * (null, throwable), so callers can tell a timeout from an error.
     */
    public void hostResolve(final int timeout, final IDnsResolveListener listener) {
        final Wrapper wrapper = new Wrapper();
        final TimerTask hWatcher = new TimerTask() {
           @Override
            public void run() {
               if (wrapper.ips == null) {
                   listener.onDNSResolved(null, null);
               }
            }
        };
        final Timer timerWatcher = new Timer(); // Watchdog timer

        // The watchdog must be scheduled before the lookup starts so a lookup that blocks still
        // gets a timeout callback.
        timerWatcher.schedule(hWatcher, timeout);

        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                long start = System.nanoTime();
                try {
                    String url = AppSingleton.getInstance().getVuezoneUrl();
                    // Keeps only the text between "://" and the next "/" as the host. A URL with
                    // no "/" after the host makes indexOf return -1, substring throws, and the
                    // listener gets (null, exception).
                    url = url.substring(url.indexOf("://") + "://".length());
                    InetAddress[] ips = InetAddress.getAllByName(url.substring(0, url.indexOf("/")));
                    // ips is stored before the listener call so the watchdog, if it fires now,
                    // sees a result and stays silent.
                    wrapper.ips = ips;
                    long end = System.nanoTime();
                    // Nanoseconds to milliseconds: 12,345,678 ns gives 12.345678, printed as
                    // "12.3" by the "#####.#" pattern.
                    double time = (end - start) / 1000000d;
                    Log.d(TAG_LOG, "!!!!!!!!!!!DNS Resolved in:" + new DecimalFormat("#####.#").format(time) + " ms");
                    listener.onDNSResolved(ips, null);
                } catch (Throwable e) {
                    long end = System.nanoTime();
                    double time = (end - start) / 1000000d;
                    Log.e(TAG_LOG, "!!!!!!!!!!!DNS failed with exception in:" + new DecimalFormat("#####.#").format(time) + " ms", e);
                    listener.onDNSResolved(null, e);
                    wrapper.ex = e;
                } finally {
                    // Cancelling the watchdog once the lookup ends, successfully or not, stops a
                    // late timeout callback after a real result.
                    try {
                        if (hWatcher != null) {
                            timerWatcher.cancel();
                        }
                    } catch (Throwable throwable) {
                        Log.w(TAG_LOG, "Exception generated from timerWatcher.cancel(). Error=" + throwable.getMessage());
                    }
                }

                try {
                    if (timerWatcher != null) {
                        timerWatcher.cancel();
                    }
                } catch (Throwable throwable) {
                    Log.w(TAG_LOG, "Exception generated from timerWatcher.cancel(). Error=" + throwable.getMessage());
                }
            }
        };
        final Timer timer = new Timer();
        timer.schedule(timerTask, 0);
    }

    /**
     * Request another confirmation email
     *
     * @param httpFinishListener    completion handler
     * @return The http call of the api call
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> confirmUserEmail(final IAsyncResponseProcessor httpFinishListener) {
        // Passes no email, so the request carries a null email.
        return confirmUserEmail(httpFinishListener, null);
    }

    /**
     * Request another confirmation email
     *
     * @param httpFinishListener    completion handler
     * @param email                 email to confirm
     * @return The http call of the api call
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> confirmUserEmail(final IAsyncResponseProcessor httpFinishListener, @Nullable String email) {
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.users, null, email, new String[]{"resend", "confirm", "email"});
        VuezoneHttpClient common = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {

            @Override
            public void onHttpCallCompleted(IHttpResponse iJsonresponse) {
                try {
                    String errorMessage = null;
                    int responseCode = 0;
                    responseCode = iJsonresponse.getResponseCode();

                    if (IHttpResponse.HttpUtils.isSuccess(iJsonresponse)) {
                        // Success reports message id 0 rather than the request's id, while
                        // failures report request.getMsgId().
                        httpFinishListener.onHttpFinished(true, 0, null);
                    } else {
                        errorMessage = getResourceString(R.string.http_status_code) + responseCode;
                    }

                    if (errorMessage != null) {
                        onHttpCallFailedHandler(errorMessage);
                    }
                } catch (Throwable e) {
                    String errorMessage = e.getLocalizedMessage();
                    onHttpCallFailedHandler(errorMessage);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
            }
        });

        return common.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Get Static content JSON
     *
     * @param key                   key to static content
     * @param httpFinishListener    completion handler
     * @return The http call of the api call
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStaticContent(String key, final IAsyncResponseProcessor httpFinishListener) {
        // key is used as a single path segment under the static-content fragment.
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.static_string, null, new String[]{key});
        VuezoneHttpClient common = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {

            @Override
            public void onHttpCallCompleted(IHttpResponse iJsonresponse) {
                try {
                    String errorMessage = null;
                    String responseString = null;
                    int responseCode = 0;
                    if (IHttpResponse.HttpUtils.isSuccess(iJsonresponse)) {
                        responseString = iJsonresponse.getBody();
                        // Parse JSON
                        JSONObject responseBodyJSONOBject = new JSONObject(responseString);

                        try {
                            JSONArray jsonArray = responseBodyJSONOBject.getJSONArray("data");
                            // On success the "data" array is handed back serialized, in the third
                            // (message) argument, with message id 0.
                            httpFinishListener.onHttpFinished(true, 0, jsonArray.toString());
                        } catch (JSONException e) {
                            onHttpCallFailedHandler(e.getLocalizedMessage());
                            e.printStackTrace();
                        }

                    } else {
                        responseCode = iJsonresponse.getResponseCode();
                        errorMessage = getResourceString(R.string.http_status_code) + responseCode;
                    }

                    if (errorMessage != null) {
                        onHttpCallFailedHandler(errorMessage);
                    }
                } catch (Throwable e) {
                    String errorMessage = e.getLocalizedMessage();
                    onHttpCallFailedHandler(errorMessage);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
            }
        });

        return common.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Get DeviceSupport JSON
     *
     * @param jsonResponseListener Listener for the response
     * @return The http call of the api call
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceSupport(final IHttpResponseListener jsonResponseListener) {
        // The raw listener gets the unprocessed response; no status check or parsing happens here.
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.devicesupport, null, new String[]{"v3"});
        VuezoneHttpClient common = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                jsonResponseListener);

        return common.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

}
