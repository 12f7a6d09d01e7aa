/*
 * Handles the outcome of HTTP requests sent to a base station. It passes success, failure and
 * parsed JSON on to an IAsyncBSResponseProcessor, and retries failed base-station calls by
 * re-sending the same request object. A shared counter limits how many times a request is tried;
 * ping mode lowers that limit to two. A JSON object response marks the target base station online,
 * and a ping that finally fails marks it and its cameras offline. Callers fill the diagnostic
 * fields through setters, and only the error text written after a non-ping request finally fails
 * uses them.
 */
package com.torvilor.android.communication;

import android.os.AsyncTask;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleHttpBSResponseListener implements IHttpBSResponseListener {

    private static final String TAG_LOG = SimpleHttpBSResponseListener.class.getName();
    private IAsyncBSResponseProcessor httpFinishListener;
    private VuezoneHttpRequest request;
    private JSONObject jsonRequestObject;
    /**
     * Attempts left for this request. It starts at VuezoneModel.REPEAT, or 2 after setPing(true).
     * onHttpBSCallFailed lowers it before testing it, so it counts total attempts, not extra
     * retries.
     */
    private int repeatCounter;

    /**
     * Start time set through setRequestStartTime; getErrorMsg subtracts it from System.nanoTime().
     * It stays 0 if it is never set.
     */
    long nanoTime;
    HttpApi.BS_ACTION action;
    BaseStation baseStation;
    String resource;
    String url;
    JSONObject jsonObject;
    String transactionId;
    private static boolean discoveryStarted = false;
    int ErrorCode = 0;
    boolean isPing = false;

    /**
     * These field initializers resolve the strings during construction, so AppSingleton must
     * already have resources when a listener is created.
     */
    String setErrorString = AppSingleton.getInstance().getString(R.string.base_station_settings_message_failed_to_apply_changes);
    String getErrorString = AppSingleton.getInstance().getString(R.string.base_station_settings_message_failed_to_poll);

    public SimpleHttpBSResponseListener(IAsyncBSResponseProcessor httpFinishListener, VuezoneHttpRequest request, JSONObject jsonRequestObject) {
        this.httpFinishListener = httpFinishListener;
        this.request = request;
        this.jsonRequestObject = jsonRequestObject;
        this.repeatCounter = VuezoneModel.REPEAT;

    }

    @Override
    public void onHttpCallCompleted(IHttpResponse response) {
        String errMessage = null;
        int statusCode = 0;
        String body = null;
        try{
            body  = response.getBody();
            statusCode = response.getResponseCode();
            if (IHttpResponse.HttpUtils.isSuccess(response)) {
                if (httpFinishListener!=null) {
                    httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                }

            } else {
                Integer iErrorCode = IHttpResponse.HttpUtils.getErrorCode(response);
                errMessage = HttpApi.extractErrorMessage(null, body, 0);

                // This fallback applies when no message could be taken from the body. With status
                // 500, for example, the text becomes the http_status_code string followed by
                // "500".
                if (errMessage == null) {
                    errMessage = AppSingleton.getInstance().getResources().getString(R.string.http_status_code) + statusCode;
                }
                if (iErrorCode != null) {
                    if(iErrorCode.intValue() == 2059) {
                    }
                    else if(iErrorCode.intValue() == 2217) {
                    }
                    // Codes that getErrorMsgFromCode does not list keep the message built above.
                    errMessage = getErrorMsgFromCode(iErrorCode, errMessage);
                }
            }
            if (errMessage!=null) {
                onHttpCallFailedHandler(errMessage);
            }
        }
        catch (Throwable ex) {
            errMessage = HttpApi.makeErrorMessage(ex, body, statusCode);
            onHttpCallFailedHandler(errMessage);
        }

        // getTransId throws if the request JSON has no "transId" entry, and this call sits outside
        // the try block.
        if (errMessage!=null) {
            Log.e(TAG_LOG, "=====BS request onHttpCallCompleted failed. We don't care about timeout TransactionId:" + getTransId());
        }
    }

    @Override
    public void onHttpCallFailed(Throwable ex) {
        // getMessage() may be null; onHttpCallFailedHandler then substitutes the request_failed
        // text.
        onHttpCallFailedHandler(ex.getMessage());
    }


    @Override
    public void bsJsonResponseObject(JSONObject object) {
        // Only object responses change base-station status. Array responses are just forwarded.
        if (httpFinishListener!=null) {
            httpFinishListener.parseJsonResponseObject(object);
        }
        changeBaseStationStatus(true);
    }

    @Override
    public void bsJsonResponseArray(JSONArray array) {
        if (httpFinishListener!=null) {
            httpFinishListener.parseJsonResponseArray(array);
        }
    }

    @Override
    public JSONObject getRequestJSONObject(){
        return jsonRequestObject;
    }

    @Override
    public JSONObject getRequestJSONArray(){
        // Only JSON object requests are supported here.
        throw new UnsupportedOperationException("Array not supported");
    }

    @Override
    public void setRequestStartTime(long nanoTime) {
        this.nanoTime = nanoTime;
    }

    @Override
    public long getRequestStartTime() {
        return nanoTime;
    }

    @Override
    public String getTransId() {
        try {
            // getString throws a JSONException when the key is missing. It is rethrown as an
            // unchecked exception so callers need no checked handling.
            return jsonRequestObject.getString("transId");
        } catch (Throwable e) {
            e.printStackTrace();
            throw new UnsupportedOperationException("JSON object doesn't have transId entry or null");
        }
    }

    @Override
    public void onHttpBSCallFailed(boolean isTimeout, Integer code, String errMessage, String transId) {
        // Worked case for a ping with a counter of 2: the first failure leaves 1 and triggers
        // repeat(); the second leaves 0 and falls through to the final report.
        repeatCounter--;
        Log.e(TAG_LOG, "=====BS request failed. TransactionId:" + transId + " counter:" + repeatCounter);
        if (repeatCounter > 0) {
            repeat();
        }
        else {

            // getErrorMsg reads action.name(), so an unset action throws there; the catch keeps
            // the final report going.
            if (!isPing) {
                try {
                    Log.e(TAG_LOG, getErrorMsg());
                } catch (Throwable th) {
                    th.printStackTrace();
                }

            }
            // The listener hears of a base-station failure only once, after all attempts are used
            // up.
            if (httpFinishListener!=null) {
                httpFinishListener.onHttpBSFailed(isTimeout, code, errMessage, transId);
            }
            // The base station is marked offline only after the listener has been notified.
            if (isPing) {
                // change baseStation status
                changeBaseStationStatus(false);
            }
        }

    }

    /**
     * Each retry builds a fresh client with the current timeouts but passes this same listener and
     * request. Its callbacks therefore come back here and keep lowering the shared repeatCounter.
     */
    void repeat() {
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), this);
        httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void showBSTimeoutError() {
    }

    /**
     * Chooses the poll-failure text for a get action and the apply-failure text otherwise, then
     * builds details: elapsed time, serial, operation, resource, transaction and request JSON.
     */
    String getErrorMsg() {
        String errorMessage;
       if(action == HttpApi.BS_ACTION.get){
           errorMessage = getErrorString;
       }
       else {
           errorMessage = setErrorString;
       }
        String details = "\nDetails:";

        long duration = System.nanoTime() - getRequestStartTime();
        // Nanoseconds are converted to milliseconds and then to seconds. For example,
        // 2,345,000,000 ns becomes 2345.0 ms, then 2.345 s, which the "##.#" pattern prints as
        // "2.3 s".
        double d = (double) (duration / (double) 1000000) / 1000;
        DecimalFormat twoDForm = new DecimalFormat("##.#");
        String delay = twoDForm.format(d) + " s";
        details += "\nResponse been not received from Base Station in:" + delay;
        // A null base station is concatenated as the text "null".
        details += "\nBase Station Serial:" + ((baseStation != null)? baseStation.getDeviceId() : baseStation);
        details += "\nOperation:" + action.name();
        details += "\nResource:" + resource;
        details += "\nTransaction:" + transactionId;
        if (jsonObject != null) {
            details += "\nJSON:\n";
            try {
                // The JSON is printed with two-space indentation. If printing fails, the JSON part
                // is simply left empty.
                details += jsonObject.toString(2);
            } catch (Throwable th) {

            }
        }
        // In debug builds the details are added to the returned message. Otherwise they only go to
        // the log and the plain localized text is returned.
        if (AppSingleton.getInstance().isDebug()) {
            errorMessage += details;
        }
        else {
            Log.e(TAG_LOG, errorMessage+details);
        }
        return errorMessage;

    }

    /**
     * Finds the base station named by the request's "to" field and sets its online flag, marking
     * its cameras unavailable when it goes offline. If no such station is known, it reads the
     * camera ids from properties.devices instead. Any exception, such as a missing JSON key, is
     * logged at debug level and ignored.
     */
    void changeBaseStationStatus(boolean isEnabled) {
        try {
            if (AppSingleton.getInstance().getBaseStationInfo() != null) {
                // getString throws when "to" is missing rather than returning null, so that case
                // ends in the catch block.
                String bsString = jsonRequestObject.getString("to");
                if (bsString != null) {
                    BaseStation bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(jsonRequestObject.getString("to"));
                    if (bs != null) {
                        bs.setOnline(isEnabled);
                        if(!isEnabled){
                            disableCameras(bs.getDeviceId());
                        }
                    }
                    else {
                        // we need to extract cam list from properties
                        JSONObject jProp =jsonRequestObject.getJSONObject("properties") ;
                        if (jProp != null) {
                            String devicesString = jProp.getString("devices");
                            if (devicesString != null) {
                                // Turns a serialized array string into ids, e.g. ["a", "b"]
                                // becomes [a, b]. Listed cameras are marked available or
                                // unavailable according to isEnabled.
                                List<String> devices = Arrays.asList(devicesString.replace("[", "").replace("]", "").replace("\"", "").split("\\s*,\\s*"));
                                // Every known camera is checked, and a match is made by exact
                                // device id against the parsed list.
                                Set<CameraInfo> setCameras = VuezoneModel.getCameras();
                                for (CameraInfo info : setCameras) {
                                    if (devices.contains(info.getDeviceId())) {
                                        info.getPropertiesData().setConnectionState(isEnabled ? IBSNotification.ConnectionState.available : IBSNotification.ConnectionState.unavailable);
                                    }
                                }
                            }
                        }
                    }
               }
            }

        } catch (Throwable e) {
            if (e != null && e.getLocalizedMessage()!=null)
                Log.d(TAG_LOG, "Exception in changeBaseStationStatus:"+e.getLocalizedMessage());
        }
    }

    /**
     * Only cameras belonging to parentId are changed, and those without properties data are
     * skipped. Going online never restores camera states along this path.
     */
    void disableCameras(String parentId) {
        Set<CameraInfo> setCameras = VuezoneModel.getCameras(parentId);
        for (CameraInfo info : setCameras) {
            // Set all cameras of this base station to offline
            if (info.getPropertiesData() != null) {
                info.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.unavailable);
            }
        }
    }

    public IAsyncBSResponseProcessor getHttpFinishListener() {
        return httpFinishListener;
    }

    public void setHttpFinishListener(IAsyncBSResponseProcessor httpFinishListener) {
        this.httpFinishListener = httpFinishListener;
    }

    public VuezoneHttpRequest getRequest() {
        return request;
    }

    public void setRequest(VuezoneHttpRequest request) {
        this.request = request;
    }

    public JSONObject getJsonRequestObject() {
        return jsonRequestObject;
    }

    public void setJsonRequestObject(JSONObject jsonRequestObject) {
        this.jsonRequestObject = jsonRequestObject;
    }

    /**
     * A null message is replaced by the request_failed text. An empty message is neither logged
     * nor reported. request must be non-null because its msgId is passed to the listener.
     */
    public void onHttpCallFailedHandler(String errMessage) {

        AppSingleton.getInstance().getResources().getString(R.string.request_failed);
        if (errMessage == null) {
            errMessage = AppSingleton.getInstance().getResources().getString(R.string.request_failed);
        }
        if (errMessage!=null && errMessage.length()!=0) {
            try {
                Log.e(TAG_LOG, errMessage);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            if (httpFinishListener!=null) {
                httpFinishListener.onHttpFinished(false, request.getMsgId(), errMessage);
            }
        }
    }


    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BaseStation getBaseStation() {
        return baseStation;
    }

    public void setBaseStation(BaseStation baseStation) {
        this.baseStation = baseStation;
    }

    public HttpApi.BS_ACTION getAction() {
        return action;
    }

    public void setAction(HttpApi.BS_ACTION action) {
        this.action = action;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public boolean isPing() {
        return isPing;
    }

    /**
     * Call this before the request is sent. Setting true resets the counter to 2 whatever attempts
     * are already used, and setting false leaves the counter as it is.
     */
    public void setPing(boolean isPing) {

        this.isPing = isPing;
        if (this.isPing) {
            this.repeatCounter=2; // for ping we do only 2 trials
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * The switch unboxes code, so a null code throws a NullPointerException; onHttpCallCompleted
     * checks for null before calling. The listed codes map to their localized strings, and any
     * other code returns sDefault and logs at debug level.
     */
    public String getErrorMsgFromCode(Integer code, String sDefault) {
        String errMessage = sDefault;
        switch (code) {

            case 4000:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4000);
                break;
            case 4002:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4002);
                break;
            case 4003:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4003);
                break;
            case 4006:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4006);
                break;
            case 4008:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4008);
                break;
            case 4009:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4009);
                break;
            case 4010:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4010);
                break;
            case 4011:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4011);
                break;
            case 4013:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4013);
                break;
            case 4014:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4014);
                break;
            case 4015:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4015);
                break;
            case 4016:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4016);
                break;
            case 4017:
                errMessage = AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4017);
                break;
            default:
                Log.d(TAG_LOG,"Default Base Station Error Displayed Due To Lack of Code");
                break;

        }
        return errMessage;
    }

}
