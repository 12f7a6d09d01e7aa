/*
 * Sends geofencing requests to the server over HTTPS in two layers. The send...Request methods
 * build a URL and an optional JSON body, make a blocking call through getResponseForUrl, and
 * reduce the Response to a status code, a token or a locations string. The report/get methods at
 * the end do no I/O themselves. They broadcast an intent whose INTENT_TYPE number (1 state, 2
 * location enabled, 3 token, 4 locations) names the request, with an optional callback receiver
 * attached. The blocking methods do network I/O on the calling thread, so Android forbids them on
 * the main thread. Authenticated calls read the Authorization value from
 * VuezoneModel.getTokenFromStaticStorage() at the moment of each call.
 */
package com.torvilor.android.geo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.torvilor.android.communication.TLSSocketFactory;
import com.torvilor.android.geo.receiver.OnGeoLocationsFetchedCallback;
import com.torvilor.android.geo.receiver.OnGeofencingStateReportedCallback;
import com.torvilor.android.geo.receiver.OnLocationEnabledReportedCallback;
import com.torvilor.android.geo.receiver.OnTokenFetchedCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

public class GeofencingApi {

    public static final String TAG = GeofencingApi.class.getSimpleName();
    private static GeofencingApi instance;

    /**
     * Returns the one shared instance, creating it on the first call and reusing it afterwards.
     */
    public static GeofencingApi getInstance() {

        if (instance == null) {
            instance = new GeofencingApi();
        }
        return instance;
    }

    /**
     * Vuezone API request /users/locations/{geoID}/smartdevices/{deviceId}/modes
     *
     * @param geolocationId
     * @param isInsideGeofence is device state away/home
     * @return status code of server response
     */
    public int sendReportDeviceStateRequest(String geolocationId, boolean isInsideGeofence) {

        Log.d(TAG, "Reporting state " + (isInsideGeofence ? "home" : "away") + " for " + geolocationId);

        // The device is identified by DeviceIdentifierUtils.getDeviceIdentifier() and the mode goes
        // in the query, e.g. ".../smartdevices/<id>/modes?mode=away". There is no body, so no
        // Content-Type is set.
        DeviceIdentifierUtils.init(AppSingleton.getInstance());
        String url = AppSingleton.getInstance().getVuezoneUrl()
                + "/users/locations/" + geolocationId + "/smartdevices/" + DeviceIdentifierUtils.getDeviceIdentifier()
                + "/modes?mode=" + (isInsideGeofence ? "home" : "away");

        // A failed connection gives -1 here rather than an exception, because getResponseForUrl
        // catches IOException.
        return getResponseForUrl(url, true, null, REQUEST_TYPE.POST).getResultCode();

    }


    /**
     * Vuezone API request /users/locations/smartdevices/{deviceId}
     *
     * @param locationEnabled state of location
     * @return status code of server response
     */
    public int sendReportDeviceLocationEnabledRequest(boolean locationEnabled) {

        Log.d(TAG, "Reporting location enabled: " + locationEnabled);

        // A null device name or push token leaves that key out of the body, because org.json's put
        // removes the key when given a null value.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("geoEnabled", locationEnabled);
            jsonObject.put("name", AppSingleton.getInstance().getDeviceName());
            jsonObject.put("pushToken", VuezoneModel.getActualPushToken());
            jsonObject.put("deviceType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeviceIdentifierUtils.init(AppSingleton.getInstance());
        String url = AppSingleton.getInstance().getVuezoneUrl()
                + "/users/locations/smartdevices/" + DeviceIdentifierUtils.getDeviceIdentifier();


        // The JSON body makes getResponseForUrl set a UTF-8 JSON Content-Type, and the stored
        // token is sent as Authorization.
        return getResponseForUrl(url, true, jsonObject, REQUEST_TYPE.POST).getResultCode();

    }

    /**
     * Vuezone API request /login
     *
     * @param accountEmail
     * @param accountPassword
     * @return token from the server response, or null if request failed
     */
    public String sendGetTokenRequest(String accountEmail, String accountPassword) {

        Log.d(TAG, "Requesting token");

        // Stays null unless login v2 is enabled, so the plain login sends no extra headers.
        Map<String, String> headers = null;
        String url = AppSingleton.getInstance().getVuezoneUrl() + "/login";
        // With v2 the request goes to "/login/v2", and the password is sent Base64-encoded with a
        // Password-Encoded header.
        if (FeatureAvailability.isLoginV2Enabled()) {
            url += "/v2";
            String password = accountPassword;
            try {
                // For example, "abc" becomes "YWJj". NO_WRAP keeps the result on one line with no
                // trailing newline. If encoding throws, accountPassword keeps its plain value
                // while the header is still added below.
                accountPassword = Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            headers = new HashMap<>();
            headers.put("Password-Encoded", "true");
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", accountEmail);
            jsonObject.put("password", accountPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Login is the only call made without the Authorization header.
        Response response = getResponseForUrl(url, false, jsonObject, REQUEST_TYPE.POST, headers);
        String token = null;
        // The token stays null for a non-200 code, a null body, or a body that fails to parse
        // (including an empty one).
        if (response.isSuccess()) {
            if (response.getResultData() != null) {
                try {
                    JSONObject json = new JSONObject(response.getResultData());
                    // Expects a body shaped like {"data":{"token":"..."}}. A missing "data" or
                    // "token" throws JSONException, which is caught here, so the method returns
                    // null.
                    token = json.getJSONObject("data").getString("token");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return token;
    }

    /**
     * Vuezone API request /users/locations
     *
     * @return string representation of the "data" JSONArray if success, null otherwise
     */
    public String sendGetLocationsRequest() {

        Log.d(TAG, "Requesting locations");

        String url = AppSingleton.getInstance().getVuezoneUrl() + "/users/locations";

        Response response = getResponseForUrl(url, true, null, REQUEST_TYPE.GET);
        String resultString = null;
        if (response.isSuccess()) {
            // Empty bodies are skipped, since new JSONObject("") would throw.
            if (response.getResultData() != null && !response.getResultData().isEmpty()) {
                try {
                    JSONObject json = new JSONObject(response.getResultData());
                    // A missing "data" returns null. A "data" that is not an array throws, is
                    // caught, and also gives null.
                    if (json.has("data")) {
                        JSONArray dataArray = json.getJSONArray("data");
                        // For example, {"data":[{"id":1}]} yields the string [{"id":1}].
                        resultString = dataArray.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultString;
    }

    /**
     * Each name() is passed verbatim to setRequestMethod, so the constants must stay valid HTTP
     * method names.
     */
    public enum REQUEST_TYPE {
        GET,
        POST,
        PUT,
    }

    /**
     * Convenience overload that adds no extra headers.
     */
    private Response getResponseForUrl(String suffix, boolean includeToken, JSONObject jsonObject, REQUEST_TYPE requestType) {
        return getResponseForUrl(suffix, includeToken, jsonObject, requestType, null);
    }

    /**
     * Despite its name, suffix must be the complete URL. The result pairs the status code with the
     * body text. The code stays -1 if an IOException (including a malformed URL) occurs before a
     * status is read. The body stays null when nothing was read.
     */
    private Response getResponseForUrl(String suffix, boolean includeToken, JSONObject jsonObject, REQUEST_TYPE requestType, @Nullable Map<String, String> headers) {
        URL obj = null;
        HttpsURLConnection con;
        OutputStreamWriter wr;
        BufferedReader in = null;

        String output = null;
        int responseCode = -1;

        try {
            obj = new URL(suffix);
            try {
                // Replaces the process-wide default factory, which every HttpsURLConnection
                // created afterwards inherits. It runs before openConnection so this connection
                // uses it. If creation fails, the previous default remains.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to make init TLS implementation");
                e.printStackTrace();
            }

            // The URL must be https, because the connection is cast to HttpsURLConnection and a
            // ClassCastException is not caught here.
            con = (HttpsURLConnection) obj.openConnection();
            if (includeToken) {
                // The stored token is sent as the whole Authorization value, with no scheme
                // prefix.
                con.addRequestProperty("Authorization", VuezoneModel.getTokenFromStaticStorage());
            }

            // addRequestProperty appends rather than replaces, so a caller header reusing a key
            // that is already set is sent alongside it.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    con.addRequestProperty(key, headers.get(key));
                }
            }

            con.setRequestMethod(requestType.name());
            // 10 seconds applies only to reads. No connect timeout is set, so connecting uses the
            // default.
            con.setReadTimeout(10000);

            // setDoOutput and the Content-Type have to be set before connect(). Requests with a
            // null body send neither.
            if (jsonObject != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            }

            con.connect();

            if (jsonObject != null) {
                wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(jsonObject.toString());
                wr.flush();
            }

            // Blocks until the server answers. Only after this call is the status code known.
            responseCode = con.getResponseCode();

            // Only 200 counts as success. A 201 or 204 falls into the error branch, where
            // getErrorStream typically returns null, which leaves output null.
            if (responseCode == 200) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body "{\n\"a\":1\n}" becomes "{\"a\":1}". That
                // is still parseable JSON.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                output = sb.toString();
            } else if (con.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(con.getErrorStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                output = sb.toString();
            }


        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Only the reader is closed here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d(TAG, "RESPONSE: " + output);
        }

        return new Response(responseCode, output);
    }

    /**
     * Inner, non-static holder built only by getResponseForUrl. isSuccess is true for exactly 200
     * and false for -1 or any other code.
     */
    public class Response {
        private int resultCode;
        private String resultData;

        public Response(int resultCode, String resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultData() {
            return resultData;
        }

        public boolean isSuccess() {
            return resultCode == 200;
        }
    }


    //Broadcasts a request to report device geofencing state
    public void reportDeviceState(String geolocationId, boolean isInsideGeofence, final OnGeofencingStateReportedCallback callback, Handler callbackHandler, Context context) {

        // INTENT_TYPE 1 marks a state report. GEO_HOME and GEOLOCATION_ID carry the arguments to
        // the handling side.
        Intent reportIntent = new Intent("com.torvilor.android.WAKEFUL_INTENT");
        reportIntent.putExtra("WakefulIntentService.INTENT_TYPE", 1);
        reportIntent.putExtra("WakefulIntentService.GEO_HOME", isInsideGeofence);
        reportIntent.putExtra("WakefulIntentService.GEOLOCATION_ID", geolocationId);

        // Without a callback, no receiver is attached and callbackHandler is never used.
        if (callback != null) {
            // ResultReceiver posts onReceiveResult to callbackHandler's thread. With a null
            // handler, it runs on the thread that sends the result.
            ResultReceiver callbackResult = new ResultReceiver(callbackHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The resultCode parameter is ignored. Every value comes from the Bundle,
                    // whose getters give null, false or 0 for absent keys.
                    callback.onStateReportCompleted(resultData.getString("WakefulIntentService.GEOLOCATION_ID"), resultData.getBoolean("WakefulIntentService.GEO_HOME"), resultData.getInt("WakefulIntentService.RESULT_CODE"));
                }
            };

            reportIntent.putExtra("com.torvilor.android.CALLBACK", callbackResult);
        }

        // Limits delivery to receivers in this app's own package.
        reportIntent.setPackage(context.getPackageName());
        // Returns at once. Any outcome arrives only through the callback.
        context.sendBroadcast(reportIntent);
    }

    //Broadcasts a request to report whether device location is enabled
    public void reportDeviceLocationEnabled(boolean locationEnabled,
                                            final OnLocationEnabledReportedCallback callback,
                                            Handler callbackHandler,
                                            Context context) {

        Intent reportIntent = new Intent("com.torvilor.android.WAKEFUL_INTENT");
        // INTENT_TYPE 2 marks a location-enabled report.
        reportIntent.putExtra("WakefulIntentService.INTENT_TYPE", 2);
        reportIntent.putExtra("WakefulIntentService.GEO_ENABLED", locationEnabled);


        if (callback != null) {
            ResultReceiver callbackResult = new ResultReceiver(callbackHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only the RESULT_CODE extra is passed on, or 0 if the bundle lacks it.
                    callback.onLocationEnabledReportedCallback(resultData.getInt("WakefulIntentService.RESULT_CODE"));
                }
            };

            reportIntent.putExtra("com.torvilor.android.CALLBACK", callbackResult);
        }

        reportIntent.setPackage(context.getPackageName());
        context.sendBroadcast(reportIntent);
    }

    //Broadcasts a request to fetch token
    public void getToken(String accountName, String accountPassword, OnTokenFetchedCallback.Receiver callback, Handler callbackHandler, Context context) {

        Intent reportIntent = new Intent("com.torvilor.android.WAKEFUL_INTENT");
        // INTENT_TYPE 3 marks a token request. The credentials use the com.torvilor.android key
        // prefix rather than WakefulIntentService.
        reportIntent.putExtra("WakefulIntentService.INTENT_TYPE", 3);
        reportIntent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", accountName);
        reportIntent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", accountPassword);

        if (callback != null) {
            // The caller's Receiver is set on an OnTokenFetchedCallback built with
            // callbackHandler, and that wrapper travels in the intent.
            OnTokenFetchedCallback callbackResult = new OnTokenFetchedCallback(callbackHandler);
            callbackResult.setReceiver(callback);

            reportIntent.putExtra("com.torvilor.android.CALLBACK", callbackResult);
        }

        reportIntent.setPackage(context.getPackageName());
        context.sendBroadcast(reportIntent);
    }

    //Broadcasts a request to fetch locations
    public void getLocations(OnGeoLocationsFetchedCallback.Receiver callback, Handler callbackHandler, Context context) {

        Intent reportIntent = new Intent("com.torvilor.android.WAKEFUL_INTENT");
        // INTENT_TYPE 4 marks a locations request, which needs no other extras.
        reportIntent.putExtra("WakefulIntentService.INTENT_TYPE", 4);


        if (callback != null) {
            OnGeoLocationsFetchedCallback callbackResult = new OnGeoLocationsFetchedCallback(callbackHandler);
            callbackResult.setReceiver(callback);

            reportIntent.putExtra("com.torvilor.android.CALLBACK", callbackResult);
        }

        reportIntent.setPackage(context.getPackageName());
        context.sendBroadcast(reportIntent);
    }

}
