/*
 * Talks to the cloud service over HTTPS to record feedback on a library item identified by a
 * unique id. sendFeedback does no network work itself: it packs the ids, dates, category and an
 * optional result callback into a broadcast intent for a wakeful service. sendFeedbackRequest
 * builds the JSON body and PUTs it through request, which opens the connection, writes the body,
 * reads the whole reply and wraps the code and text in a Response. A single lazily created
 * instance is shared through getInstance.
 */
package com.torvilor.android.smartanalytics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.torvilor.android.communication.TLSSocketFactory;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ArloSmartApi {

    private static final String TAG = ArloSmartApi.class.getSimpleName();

    private static ArloSmartApi instance = null;

    public static ArloSmartApi getInstance() {
        if (instance == null) {
            instance = new ArloSmartApi();
        }
        return instance;
    }
    /**
     * Performs one blocking HTTPS call and never throws, because I/O failures are printed and
     * folded into the result. The code stays -1 if the failure happens before a status is read,
     * and the data stays null if no body was read. A non-200 reply body is read from the error
     * stream, or is read as empty when there is no error stream.
     */
    private Response request(String url, boolean authorize, JSONObject body, REQUEST_TYPE reqType) {
        int responseCode = -1;
        BufferedReader bufferedReader = null;
        String response = null;
        try {

            URL obj = new URL(url);


            try {
                // This replaces the process-wide default socket factory on every call, which
                // affects all HTTPS connections created afterwards. If building the factory fails,
                // the connection goes ahead with whatever default was already in place.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to make init TLS implementation");
                e.printStackTrace();
            }
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) obj.openConnection();
            if (authorize) {
                // The stored token is used as the raw Authorization header value, with no scheme
                // prefix added here.
                httpsURLConnection.addRequestProperty("Authorization", VuezoneModel.getTokenFromStaticStorage());
            }
            httpsURLConnection.setRequestMethod(reqType.name());
            // Only a 10-second read timeout is set, and the connect timeout keeps the connection's
            // default.
            httpsURLConnection.setReadTimeout(10000);
            if (body != null) {
                // Output must be enabled before connect so that the body can be written
                // afterwards.
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            }
            httpsURLConnection.connect();
            if (body != null) {
                OutputStreamWriter wr = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                wr.write(body.toString());
                wr.flush();
            }
            // Reading the status code completes the request, so the flushed body has been sent by
            // this point.
            responseCode = httpsURLConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            } else {
                InputStream errorStream = httpsURLConnection.getErrorStream();
                bufferedReader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
            }
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, so a reply with several lines comes back as one
            // line.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // response body is logged only on non-production builds
        if (!"prod".equalsIgnoreCase("prod"))
            Log.d(TAG, "RESPONSE: " + response);
        // A Response is returned even after a failure, so callers must check both the code and
        // whether the data is null.
        return new Response(responseCode, response);
    }


    public enum REQUEST_TYPE {
        GET,
        POST,
        PUT
    }

    /**
     * This is an inner, non-static class, so each Response holds a reference to the ArloSmartApi
     * that created it.
     */
    public class Response {

        private int resultCode;
        private String resultData;

        public Response(int code, String data) {
            resultCode = code;
            resultData = data;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultData() {
            return resultData;
        }

        /**
         * Only exactly 200 counts as success, so other 2xx codes such as 204 are treated as
         * failures.
         */
        public boolean isSuccess() {
            return resultCode == HttpsURLConnection.HTTP_OK;
        }
    }

    /**
     * Blocks the calling thread. It returns true only for an HTTP 200 reply and false for every
     * other code, including 401 and the -1 of a failed connection.
     */
    public boolean sendFeedbackRequest(String uniqueID, String createdData, long utcCreatedDate, String category) {
        Log.d(TAG, "Sending VA Feedback from PN");

        // For example, the unique id abc123 gives base + "/users/library/abc123/feedback", where
        // the base URL comes from the app singleton.
        String url = AppSingleton.getInstance().getVuezoneUrl() + "/users/library/" + uniqueID + "/feedback";

        JSONObject body = new JSONObject();
        // If a JSONException occurs, the body keeps only the fields put so far, and the request is
        // still sent.
        try {
            body.put("utcCreatedDate", utcCreatedDate);
            body.put("createdDate", createdData);
            body.put("category", VuezoneModel.capitalizeFirstChar(category));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean ret;
        Response response = request(url, true, body, REQUEST_TYPE.PUT);
        if (response.getResultData() != null) {
            Log.d(TAG, "VA Feedback: " + response.getResultData());
        }
        // Both failure branches yield false, and a 401 only adds a log line about the token.
        if (!response.isSuccess()) {
            if (response.getResultCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "Sending VA Feedback from PN: Token is not valid.");
                ret = false;
            }
            ret = false;
        } else {
            ret = true;
        }
        return ret;

    }

    /**
     * Sends nothing over the network: it broadcasts an intent with type 5 on the wakeful intent
     * action and returns at once. The request happens wherever that broadcast is handled.
     */
    public void sendFeedback(String uniqueId, String createdDate, long utcCreatedDate, String category, OnArloSmartFeedbackSentCallback.Receiver callbackReceiver, Handler callbackHandler, Context context) {
        //setup feedback intent for the wakeful broadcast
        Intent intent = new Intent("com.torvilor.android.WAKEFUL_INTENT");
        intent.putExtra("WakefulIntentService.INTENT_TYPE", 5);
        intent.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", uniqueId);
        intent.putExtra("com.torvilor.android.CREATED_DATE", createdDate);
        intent.putExtra("com.torvilor.android.UTC_REATED_DATE", utcCreatedDate);
        intent.putExtra("com.torvilor.android.CATEGORY", category);

        // if we have a callbackReceiver then wrap it with OnArloSmartFeedbackSentCallback and include it in the intent
        if (callbackReceiver != null) {
            // Without a receiver the intent carries no callback extra, so the caller gets no
            // result, and the handler is used only in this wrapped case.
            OnArloSmartFeedbackSentCallback callback = new OnArloSmartFeedbackSentCallback(callbackHandler);
            callback.setReceiver(callbackReceiver);
            intent.putExtra("com.torvilor.android.CALLBACK", callback);
        }
        context.sendBroadcast(intent);
    }

}
