/*
 * Describes a finished HTTP call (body, status code, originating request, exception, and whether
 * the body came from the error stream), plus the JSON key names and static helpers that read the
 * server's reply envelope. The envelope is an object with a success flag and a data field; on
 * failure, data holds JSON text with error and message entries. getErrorCode pulls the numeric
 * error out of that text. isSuccess either returns true or throws NetgearException carrying a
 * displayable message, so callers handle failure through the exception.
 */
package com.torvilor.android.communication;

import android.content.Context;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearException;

import org.json.JSONObject;

public interface IHttpResponse {
    String getBody();

    int getResponseCode();

    VuezoneHttpRequest getRequest();

    Throwable getException();

    boolean isErrorStream();

    /**
     * Constant names are used as JSON keys through name(), so renaming a constant changes the key
     * that is looked up, including the leading underscore in _id.
     */
    enum JSON_NAMES {
        success,
        data,
        items,
        registrationToken,
        _id,
        hardwareId,
        message,
        error,
        camera,
        lteCamera,
        arloq,
        arloqs,
        arlobaby,
        devices,
        deviceType,
        basestation,
        router,
        routerM1,
        status,
        deviceId,
        used,
        arlo,
        model,
        siren,
        arlobridge
    }

    class HttpUtils {

        private static String TAG_LOG = HttpUtils.class.getName();

        public static void showError(Context context, String title, String message) {
            new Alert(null, Alert.ALERT_TYPE.FAILURE).show(title, message);
        }

        /**
         * Returns 0 when the body is missing or not JSON, lacks data or error, or the error is not
         * an integer string; the cause is only logged. Example:
         * {"success":false,"data":{"error":"4003"}} yields 4003.
         */
        public static Integer getErrorCode(IHttpResponse response) {
            Integer error = 0;
            try {
                String resp = response.getBody();
                JSONObject jo = new JSONObject(resp);
                String data = jo.getString(JSON_NAMES.data.name());
                JSONObject dataObject = new JSONObject(data);
                error = Integer.valueOf(dataObject.getString(JSON_NAMES.error.name()));
            } catch (Throwable t) {
                if (t.getMessage() != null) {
                    Log.e(TAG_LOG, t.getMessage());
                }
                t.printStackTrace();
            }
            return error;
        }

        /**
         * Never returns false: every non-success outcome ends in the NetgearException at the
         * bottom, whose message is chosen by the branches below.
         */
        public static boolean isSuccess(IHttpResponse response) throws NetgearException {
            boolean success = false;
            String errorMessage = null;
            String resp = response.getBody();
            try {
                if (resp == null ||
                        resp.trim().isEmpty()) {
                    // Thrown only to reach the outer catch, which turns a missing body into a
                    // status-code message.
                    throw new NetgearException("Response body is null or empty");
                }
                JSONObject jo = new JSONObject(resp);
                String successStr = jo.getString(JSON_NAMES.success.name());
                if (successStr != null) {
                    // Only a case-insensitive "true" counts as success, so values such as "1" or
                    // "yes" are failures.
                    success = Boolean.parseBoolean(successStr);
                    if (!success) {
                        String data = jo.getString(JSON_NAMES.data.name());
                        if (data != null) {
                            // The raw data text is the default message; it is replaced when data
                            // parses as an object with error and message.
                            errorMessage = data;
                            // If data is not a JSON object or lacks error or message, the inner
                            // catch replaces the message with the generic internal-error title.
                            try {
                                JSONObject dataObject = new JSONObject(data);
                                String error = dataObject.getString(JSON_NAMES.error.name());
                                String message = dataObject.getString(JSON_NAMES.message.name());
                                if (message != null) {
                                    errorMessage = message;
                                    String errorString = AppSingleton.getInstance().getResources().getString(R.string.error_code);
                                    String detailsString = AppSingleton.getInstance().getResources().getString(R.string.error_details);
                                    // The code and details are only logged; the thrown exception
                                    // carries just the message.
                                    String code = error != null ? errorString + error : "";
                                    String details = detailsString + message;
                                    Log.d("Full Error", code + " " + details);
                                }
                            } catch (Throwable ti) {
                                if (ti.getMessage() != null) {
                                    if (resp != null){
                                        Log.e(TAG_LOG, "Body:" + resp);
                                    }

                                    Log.e(TAG_LOG, ti.getMessage());
                                }
                                errorMessage = AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
                            }
                        } else {
                            Log.e(TAG_LOG, "Success Tag not found in Response:" + resp);
                            errorMessage = AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
                        }
                    }
                } else {
                    Log.e(TAG_LOG, "Success Tag not found in Response:" + resp);
                    errorMessage = AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
                }
            } catch (Throwable t) {
                // A present but unparsable body gets the internal-error title. A null or empty
                // body gets the http_status_code text followed by the status, e.g. that text plus
                // 503. A whitespace-only body is not empty here, so it gets the title.
                if (resp != null &&
                        !resp.isEmpty()) {
                    Log.e(TAG_LOG, "Success Tag not found in Response:" + resp);
                    Log.e(TAG_LOG, "Exception in Parsing Body");
                    errorMessage = AppSingleton.getInstance().getResources().getString(R.string.error_internal_title);
                } else {
                    errorMessage = AppSingleton.getInstance().getResources().getString(R.string.http_status_code) + response.getResponseCode();
                    Log.e(TAG_LOG, "Request failed. Exception:" + t.getMessage() + " Status code:" + response.getResponseCode());
                }
            }
            if (!success) {
                throw new NetgearException(errorMessage);
            }
            return success;
        }
    }
}
