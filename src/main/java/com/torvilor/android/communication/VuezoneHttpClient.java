/*
 * Runs one JSON request over HTTPS on an AsyncTask background thread and hands the result to a
 * listener on the main thread. onPreExecute records whether the network is up. doInBackground
 * builds the URL, sets headers, token and cookies, writes the body, reads the reply under watchdog
 * timeouts, and maps error codes and exceptions to localized messages on a VuezoneHttpResponse.
 * onPostExecute routes that response to onHttpCallCompleted or onHttpCallFailed. A static
 * CookieManager, installed as the process-wide default cookie handler, is shared by every instance
 * until reset() replaces it.
 */
package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.asyncbitmaps.Utils;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.TrustKitSocketFactoryProvider;
import com.torvilor.android.utils.TrustkitPiningFailureHandler;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Only the first request passed to execute is used. No progress is published, and the result is
 * the response object that doInBackground also keeps in the response field.
 */
public class VuezoneHttpClient extends AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> {
    private static final String TAG_LOG = VuezoneHttpClient.class.getCanonicalName();
    /**
     * Within this class it only sets the starting capacity of the body buffer, so longer bodies
     * are still read in full.
     */
    public static final int MAX_RESPONSE = 4096;
    private static final int COMMUNICATION_DELAY_MS = 1000;
    static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Captured when the instance is built, so a locale change after construction does not alter
     * this instance's fallback Accept-Language.
     */
    private String language = LocaleChangeReceiver.getLanguage();
    /**
     * Shared by all instances and by every HttpURLConnection in the process once installed as the
     * default handler. It stays null until the first constructor call or reset().
     */
    private static CookieManager cookieManager;
    /**
     * Taken from System.nanoTime just before connecting. It is used for the duration log and
     * handed to background-session listeners on success.
     */
    long startTime;
    VuezoneHttpRequest request;
    /**
     * Written by doInBackground and also by a read watchdog on another thread when a line read
     * times out.
     */
    public VuezoneHttpResponse response;
    public String fullUrl;

    /**
     * When set, this replaces the base URL from AppSingleton; the request's fragment path is still
     * appended.
     */
    private String customUrl = null;
    /**
     * Both timeouts are in milliseconds. They go to the connection itself and also to the
     * watchdogs that disconnect it.
     */
    int connectTimeout;
    int readTimeout;
    IHttpResponseListener listener;
    /**
     * Set in onPreExecute; when true, doInBackground returns a no-internet failure without opening
     * a connection.
     */
    private boolean bConnectionError;
    private static final int SHOW_DIALOG = 1;
    boolean isIOSUserAgent;

    private final int REST_ERROR_503 = 503;

    private static Handler messageHandler;

    static {
        // Runs once, when the class is initialised. It lifts every StrictMode thread check, but
        // only for the thread that triggers class loading, since thread policies are per thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Each constructor creates the shared cookie manager only if none exists yet, so cookies
     * stored by earlier calls carry over to this one.
     */
    public VuezoneHttpClient(int connectTimeout, int readTimeout, IHttpResponseListener listener) {
        this.response = null;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.listener = listener;
        if (cookieManager == null) {
            reset();
        }
    }

    /**
     * When isIOSUserAgent is true, a fixed user-agent string is sent instead of one built from the
     * device properties.
     */
    public VuezoneHttpClient(int connectTimeout, int readTimeout, IHttpResponseListener listener, boolean isIOSUserAgent) {
        this.response = null;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.listener = listener;
        if (cookieManager == null) {
            reset();
        }
        this.isIOSUserAgent = isIOSUserAgent;
    }

    public VuezoneHttpClient(String customUrl, int connectTimeout, int readTimeout, IHttpResponseListener listener){
        this.response = null;
        this.customUrl = customUrl;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.listener = listener;
        if (cookieManager == null) {
            reset();
        }
    }

    /**
     * Returns null until some instance has been constructed or reset() has been called.
     */
    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Replaces the store with a new empty one and makes it the default handler. Every cookie from
     * earlier responses, including the token cookie, is dropped.
     */
    public static void reset() {
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        Log.d(TAG_LOG,"!!!!!!!!!!!!!!! COOKIES BEEN RESET !!!!!!!!!!!!!!!");
    }

    /**
     * Applied after Content-Type, so it can override that header. Accept, Authorization and Cookie
     * are set later and win over same-named entries here.
     */
    private HashMap<String, String> mapHeaders;

    /**
     * Delegates to the four-argument constructor so the cookie manager is set up. The map is held
     * by reference here, while setMapExtraHeaders copies it.
     */
    public VuezoneHttpClient(HashMap <String, String> headers, int connectTimeout, int readTimeout, IHttpResponseListener listener){
        this(connectTimeout, readTimeout, listener, false);
        this.mapHeaders = headers;
    }

    @Override
    protected IHttpResponse doInBackground(VuezoneHttpRequest... params) {
        if (params.length > 0) {
            request = params[0];
        }

        // The fragment path is appended directly. A custom URL, when set, replaces the base but
        // keeps the same path.
        this.fullUrl = AppSingleton.getInstance().getVuezoneUrl() + request.getFullFragmentPath();

        if(customUrl != null){
            fullUrl = customUrl + request.getFullFragmentPath();
        }
        Log.d(TAG_LOG, "APD - fullUrl: " + fullUrl);

        // User calls other than session paths get identity query fields. For example,
        // ".../users/devices" becomes ".../users/devices?userId=U&countryCode=C", and a URL that
        // already has "?a=1" gets "&userId=U&countryCode=C".
        if (request.getFragment() == VuezoneHttpRequest.FRAGMENT.users && !fullUrl.contains("/session")) {
            fullUrl += fullUrl.indexOf("?") > 0 ? "&" : "?";
            fullUrl += "userId=" + VuezoneModel.getUserID();
            fullUrl += "&countryCode=" + VuezoneModel.getCountryCode();
        }

        // Keys and values are appended without URL encoding, so callers must pass encoded text.
        // With {a=1, b=2} and no '?' yet, the suffix is "?a=1&b=2"; otherwise it is "&a=1&b=2".
        // Order follows the map's iteration.
        if (request.getParameters() != null) {
            Map<String, String> parameters = request.getParameters();
            StringBuilder sb = new StringBuilder();
            boolean startParam = fullUrl.indexOf("?") > 0;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (startParam) {
                    sb.append("&");
                } else {
                    sb.append("?");
                    startParam = true;
                }
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            fullUrl += sb.toString();
        }

        try {
            // Sets the process-wide default factory. A failure is only logged, and the connection
            // still gets its own factory from TrustKitSocketFactoryProvider below, which takes
            // precedence for that connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            Log.e(TAG_LOG, "Failed to make init TLS implementation");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG_LOG, "Failed to make init TLS implementation");
            e.printStackTrace();
        }

        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
        } catch (KeyManagementException e) {
            Log.e(TAG_LOG, "Failed to make init TLS implementation");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG_LOG, "Failed to make init TLS implementation");
            e.printStackTrace();
        }

        // A fresh response is made on every run, so a watchdog from this run writes into this
        // object only.
        response = new VuezoneHttpResponse();

        // Returns before any request data is attached, because the offline state was already known
        // in onPreExecute.
        if (this.bConnectionError) {
            response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_no_internet_connection)));
            return response;
        }

        response.setRequest(request);
        HttpsURLConnection httpConnection = null;
        OutputStreamWriter wr = null;
        BufferedReader reader = null;
        ExecutorService pool = null;
        try {
            URL url = new URL(fullUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();
            httpConnection.setSSLSocketFactory(TrustKitSocketFactoryProvider.getFor(url));
            // The enum constant's name is used verbatim as the HTTP method, so each constant must
            // spell a valid method.
            httpConnection.setRequestMethod(request.getRequest().name());
            if (this.isIOSUserAgent) {
                httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Mobile/11D167 NETGEAR/v1 (iOS Vuezone)");
            } else {
                // Starts from the platform http.agent property, adds an app suffix, and then adds
                // build manufacturer and model. If reading those fails, the shorter agent is still
                // sent.
                String useragent = System.getProperties().getProperty("http.agent") + " NETGEAR/v1 (Android Arlo)";
                try{
                    useragent = useragent + " MANUFACTURER:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL;
                } catch (Throwable t){
                    Log.d(TAG_LOG, "Error adding Manufacturer and Model to User String" + t.getMessage());
                }

                httpConnection.setRequestProperty("User-Agent", useragent);
            }
            if (request.getRegistrationToken() != null) {
                httpConnection.setRequestProperty("registrationToken", request.getRegistrationToken());
            }
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            Log.d(TAG_LOG, "APD Accept-Language: " + language);
            Log.d(TAG_LOG, "Language Country: " + LocaleChangeReceiver.getLanguageCountryString());
            // Chinese locales are folded into two server tags. zh-HK, zh-MO and zh-TW send zh-TW,
            // and zh-SG and zh-CN send zh-CN. Any other locale sends the language captured at
            // construction.
            if(LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-HK") || LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-mo") || LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-tw")){
                httpConnection.setRequestProperty("Accept-Language", "zh-TW");
            } else if(LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-sg") || LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-cn")){
                httpConnection.setRequestProperty("Accept-Language", "zh-CN");
            } else {
                httpConnection.setRequestProperty("Accept-Language", language);
            }
            if (request.getCloudId() != null) {
                httpConnection.setRequestProperty("xcloudId", request.getCloudId());
            }
            // Request headers go first. A later setRequestProperty with the same name replaces the
            // value, so Content-Type, Accept, Authorization and Cookie set below win over them.
            if (request.getHeaders() != null) {
                for (String name : request.getHeaders().keySet()) {
                    httpConnection.setRequestProperty(name, request.getHeaders().get(name));
                }
            }

            httpConnection.setDoInput(true);

            // Output is enabled only for POST and PUT. The stream is opened below whenever a body
            // string exists.
            if (request.getRequest() == VuezoneHttpRequest.REQUEST.POST || request.getRequest() == VuezoneHttpRequest.REQUEST.PUT) {
                httpConnection.setDoOutput(true);
            }

            // Caching is off so every call reaches the server. Both timeouts also bound connect
            // and read at the socket level, next to the watchdogs.
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);

            httpConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (mapHeaders != null) {
                for (String s : mapHeaders.keySet()) {
                    httpConnection.setRequestProperty(s, mapHeaders.get(s));
                }
            }
            httpConnection.setRequestProperty("Accept", "application/json, text/plain, */*");


            // A token on the request wins over the model token. The model token is used only when
            // the request opts in with useToken(). In both cases the token is sent as
            // Authorization and also added as a "token" cookie to the shared store. The Cookie
            // header is then every stored cookie for this URL joined with ';'.
            if (request.getToken() != null) {
                httpConnection.setRequestProperty("Authorization", request.getToken());

                // url.toURI can throw URISyntaxException; it is not an IOException, so it ends in
                // the generic Throwable handler at the bottom.
                cookieManager.getCookieStore().add(url.toURI(), new HttpCookie("token", request.getToken()));
                httpConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().get(url.toURI())));
            } else if (VuezoneModel.getToken() != null && request.useToken()) {
                httpConnection.setRequestProperty("Authorization", VuezoneModel.getToken());

                cookieManager.getCookieStore().add(url.toURI(), new HttpCookie("token", VuezoneModel.getToken()));
                httpConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().get(url.toURI())));
            }

            // Bodies are sent only for non-GET requests, and a JSON object is preferred over a
            // JSON array when both are set.
            String strJSONObj = null;
            if (request.getRequest() != VuezoneHttpRequest.REQUEST.GET) {
                if (request.getJSONObject() != null) {
                    strJSONObj = request.getJSONObject().toString();
                    // Undoes the escaped slashes that JSONObject.toString produces, so
                    // {"u":"a\/b"} is sent as {"u":"a/b"}.
                    strJSONObj = strJSONObj.replace("\\/", "/");
                    // Content-Length must count bytes, not chars. {"n":"é"} has 9 chars but 10
                    // bytes in UTF-8, Android's default charset, so 10 is sent, matching what the
                    // default-charset writer below emits.
                    Integer iCharLen = strJSONObj.length();
                    Integer iByteLen = strJSONObj.getBytes().length;
                    if (iByteLen > iCharLen) {
                        httpConnection.setRequestProperty("Content-Length", String.valueOf(iByteLen));
                    } else {
                        httpConnection.setRequestProperty("Content-Length", Integer.toString(strJSONObj.length()));
                    }
                } else if (request.getjsonArray() != null) {
                    strJSONObj = request.getjsonArray().toString();
                    strJSONObj = strJSONObj.replace("\\/", "/");

                    Integer iCharLen = strJSONObj.length();
                    Integer iByteLen = strJSONObj.getBytes().length;
                    if (iByteLen > iCharLen) {
                        httpConnection.setRequestProperty("Content-Length", String.valueOf(iByteLen));
                    } else {
                        httpConnection.setRequestProperty("Content-Length", Integer.toString(strJSONObj.length()));
                    }
                }

            }
            httpConnection.getRequestProperties();
            // Timing starts before the watchdog and connect, so the logged duration covers
            // connecting, writing and reading.
            startTime = System.nanoTime();

            Log.d(TAG_LOG, this.fullUrl + " Starting Connection");
            // Disconnects the connection if connect() takes longer than connectTimeout
            InterruptThread connectWatchdog = new InterruptThread(this, httpConnection, connectTimeout);
            // One single-thread pool per call, shut down in the outer finally. Watchdogs run one
            // at a time, so each must be cancelled before the next can start its countdown.
            pool = Executors.newSingleThreadExecutor();
            Future<?> future = pool.submit(connectWatchdog);

            // If connect finishes in time, cancel(true) interrupts the watchdog's sleep and it
            // exits quietly. If the watchdog fires first, disconnect makes connect fail, and the
            // IOException handlers below build the response.
            httpConnection.connect();
            future.cancel(true);

            Log.d(TAG_LOG, this.fullUrl + " Connection Established, starting read");

            // Background-session listeners are registered once the connection is up. finalExecute
            // removes them again only when the call fails.
            if (listener instanceof IHttpBSResponseListener) {
                SseUtils.addBSListener((IHttpBSResponseListener) listener);
            }

            if (strJSONObj != null) {
                // The body is written after connect, through the default charset, matching the
                // byte count used for Content-Length.
                wr = new OutputStreamWriter(httpConnection.getOutputStream());
                wr.write(strJSONObj);
                wr.flush();
            }
            try {
                int responseCode;

                try {
                    try {
                        // This catch is innermost, so an SSLException or SocketException thrown by
                        // getResponseCode lands here. The call then returns a fixed failure JSON
                        // body with no exception and no response code set, and finalExecute treats
                        // it as completed.
                        responseCode = httpConnection.getResponseCode();
                    } catch (IOException e) {
                        Log.d(TAG_LOG, "Exception from httpConnection.getResponseCode(); assuming 401 error");
                        response.setBody("{\"data\":{\"error\":\"2103\",\"message\":\"\",\"reason\":\"\"},\"success\":false}");
                        return response;
                    }

                    // HttpURLConnection throws an IOException from getInputStream for status codes
                    // of 400 and above. That case falls to the error-stream branch below, after
                    // the more specific SSL and socket handlers.
                    reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));
                    response.setErrorStream(false);
                } catch (SSLException sslException) {
                    return handleSSLException(sslException);
                } catch (SocketException e1) {
                    Log.d(TAG_LOG, "--App Caught and Processed SocketException--");
                    e1.printStackTrace();
                    if (e1.getMessage() != null) {
                        Log.d(TAG_LOG, e1.getMessage());
                    }
                    // Any socket failure while opening the stream is reported as a timeout without
                    // response, whatever its actual cause.
                    String strMsg = AppSingleton.getInstance().getResources().getString(R.string.status_timeout_no_response);
                    response.setException(new Throwable(strMsg.toString()));
                    return response;
                } catch (IOException ie) {
                    // The server answered with an error code: read the error stream instead
                    Log.e(TAG_LOG, "doInBackground() exception: " + ie.getMessage());
                    // The code is already cached from the first call. getErrorStream can return
                    // null when there is no error body, and the resulting NullPointerException
                    // reaches the outer Throwable handler.
                    responseCode = httpConnection.getResponseCode();
                    reader = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream(), "UTF-8"));
                    response.setErrorStream(true);
                }
                response.setResponseCode(responseCode);

                // Codes 500 to 502 get a localized message each, with 500's message as the
                // default. The body is not read, and the streams are closed before returning.
                if (responseCode >= 500 && responseCode <= 502) {
                    Log.d(TAG_LOG, "--Response Full Error:" + response);
                    String strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_500);
                    if(responseCode == 501){
                        strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_501);
                    } else if(responseCode == 502){
                        strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_502);
                    }
                    response.setException(new Throwable(strMsg.toString()));

                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            Log.d(TAG_LOG, "Exception in VuezoneHttpClient close");
                            if (t.getMessage() != null) {
                                Log.d(TAG_LOG, t.getMessage());
                            }
                        }
                    }
                    if (wr != null) {
                        try {
                            wr.close();
                        } catch (Throwable t) {
                            Log.d(TAG_LOG, "Exception in Printout close");
                            if (t.getMessage() != null) {
                                Log.d(TAG_LOG, t.getMessage());
                            }
                        }
                    }
                    return response;
                }

                // A 503 sends the user to login with the localized message, or an empty one if the
                // lookup fails, and also sets it as the exception so the listener sees a failure.
                if(responseCode == REST_ERROR_503) {
                    String strMsg = "";
                    try {
                        strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_503);
                        if (Utils.isNullOrEmpty(strMsg)) {
                            Log.e(TAG_LOG, "Could not locate resource string 'error_http_503'");
                        }
                    } catch (Throwable t) {
                        if(t.getLocalizedMessage() != null){
                            Log.e(TAG_LOG, "Error in 503 Processing :" + t.getLocalizedMessage());
                        } else {
                            Log.e(TAG_LOG, "Error in 503 Processing");
                        }
                    }
                    AppSingleton.getInstance().goLogin(1000, strMsg);
                    response.setException(new Throwable(strMsg));
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            Log.d(TAG_LOG, "Exception in VuezoneHttpClient close");
                            if (t.getMessage() != null) {
                                Log.d(TAG_LOG, t.getMessage());
                            }
                        }
                    }
                    if (wr != null) {
                        try {
                            wr.close();
                        } catch (Throwable t) {
                            Log.d(TAG_LOG, "Exception in Printout close");
                            if (t.getMessage() != null) {
                                Log.d(TAG_LOG, t.getMessage());
                            }
                        }
                    }
                    return response;
                }

                // For 401 the error body is read in full, without a watchdog. An exception is set
                // only when no message can be taken from it, so a 401 with a server message
                // reaches the listener as a completed call carrying that body.
                if(responseCode == 401){
                    Log.d(TAG_LOG, "401 received ");
                    String strMsg = "";
                    try {
                        StringBuilder sb = new StringBuilder(3000);

                        String line;
                        while ((line = reader.readLine()) != null && !isCancelled()) {
                            sb.append(line + "\n");
                        }

                        strMsg = getErrorMessage(sb.toString());
                        response.setBody(sb.toString());
                    } catch (SSLException sslException) {
                        return handleSSLException(sslException);
                    } catch (Throwable t){
                        if(t.getLocalizedMessage() != null){
                            Log.e(TAG_LOG, "Error in 401 Processing :" + t.getLocalizedMessage());
                        } else {
                            Log.e(TAG_LOG, "Error in 401 Processing");
                        }
                    }

                    if (strMsg == null || strMsg.trim().isEmpty()) {
                        strMsg = AppSingleton.getInstance().getResources().getString(R.string.http_401);
                        response.setException(new Throwable(strMsg));
                    }

                    // While a bypass login holds a token but has not finished, and setup is not in
                    // progress, the 401 is ignored. Otherwise login is shown only if the user is
                    // logged in or was in setup.
                    if (VuezoneModel.isByPassLogin() && VuezoneModel.getToken() != null && !VuezoneModel.isLoginRequestFinished() && !VuezoneModel.getWasInSetup()){
                        Log.e(TAG_LOG, "401 received, login started but not finished, do not send to login page");
                    } else if (VuezoneModel.isLoggedIn() || VuezoneModel.getWasInSetup()) {
                        AppSingleton.getInstance().goLogin(1002, strMsg);
                    }

                    return response;
                }

                StringBuilder sb = new StringBuilder(MAX_RESPONSE);
                // Each line read is guarded by a timeout that disconnects and sets the response exception
                InterruptThread readWatchdog = new InterruptThread(this, httpConnection, readTimeout, true);

                String line;
                while (!isCancelled()) {
                    // A fresh countdown guards each readLine. On timeout the watchdog sets the
                    // response exception and disconnects. A null line then returns that response,
                    // and a thrown error reaches the outer IOException handler, which keeps it.
                    Future<?> future2 = pool.submit(readWatchdog);
                    line = reader.readLine();
                    future2.cancel(true);

                    // Cancellation stops the loop and keeps whatever was read so far; AsyncTask
                    // then calls onCancelled instead of onPostExecute.
                    if(line != null && !isCancelled()) {
                        sb.append(line + "\n");
                    }
                    else{
                        if (response.getException() != null) {
                            return response;
                        }
                        break;
                    }
                }

                // Nanoseconds divided by 1E6 give milliseconds; for example 1,234,560,000 ns logs
                // as 1234.6 ms.
                double dTotalTime = (System.nanoTime() - startTime)/1E6;
                Log.d(TAG_LOG, this.fullUrl + " Call duration:" + new DecimalFormat("#####.#").format(dTotalTime) + " ms" + " Response size:" + sb.length() + " chars");
                response.setBody(sb.toString());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable t) {
                        Log.d(TAG_LOG, "Exception in VuezoneHttpClient close");
                        if (t.getMessage() != null) {
                            Log.d(TAG_LOG, t.getMessage());
                        }
                    }
                }
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Throwable t) {
                        Log.d(TAG_LOG, "Exception in Printout close");
                        if (t.getMessage() != null) {
                            Log.d(TAG_LOG, t.getMessage());
                        }
                    }
                }
            }
        } catch (SSLException sslException) {
            return handleSSLException(sslException);
        } catch (UnknownHostException e2) {
            String strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_503);
            response.setException(new Throwable(strMsg.toString()));
            return response;
        } catch (ConnectException e3) {
            Log.d(TAG_LOG, "Processed java.io.ConnectException--");
            if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
                Log.d(TAG_LOG, "--Response Exception No Internet--");
                response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_no_internet_connection)));
            } else {
                String strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_500);
                response.setException(new Throwable(strMsg.toString()));
            }
            e3.printStackTrace();
            return response;
        } catch (java.io.IOException ie) {
            Log.d(TAG_LOG, "--App Caught and Processed java.io.IOException--");
            // An exception set earlier, such as a watchdog timeout, is kept as the reason. The
            // offline branch does not return here and reaches the final return with the same
            // response.
            if(response.getException() != null){
                Log.d(TAG_LOG, "--Response Exception Exists!--");
                return response;
            } else {
                if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
                    Log.d(TAG_LOG, "--Response Exception No Internet--");
                    response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_no_internet_connection)));
                } else {
                    Log.d(TAG_LOG, "--Response Exception Settings As IOException--");
                    ie.printStackTrace();
                    response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_http_500)));
                    return response;
                }
            }
        } catch (Throwable t) {
            // Any other failure, including runtime errors, becomes no internet when offline, or
            // the internal-error title otherwise.
            if(AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()){
                response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_no_internet_connection)));
            }
            else{
                t.printStackTrace();
                Log.d(TAG_LOG, "--Response Exception Full Error:" + t.getMessage());
                response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_internal_title)));
                return response;
            }
        } finally {
            if (pool != null) {
                // shutdownNow interrupts a still-sleeping watchdog, so it cannot disconnect after
                // the call has ended.
                pool.shutdownNow();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {
                    Log.d(TAG_LOG, "Exception in VuezoneHttpClient close");
                    if (t.getMessage() != null) {
                        Log.d(TAG_LOG, t.getMessage());
                    }
                }
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (Throwable t) {
                    Log.d(TAG_LOG, "Exception in Printout close");
                    if (t.getMessage() != null) {
                        Log.d(TAG_LOG, t.getMessage());
                    }
                }
            }
        }
        Log.d(TAG_LOG, "Returning Response for " + this.fullUrl);
        return response;
    }

    /**
     * Works on the response field, so it may only run after doInBackground has created it. Pinning
     * failures are passed to the pinning handler first, and the user then sees either no internet
     * or the 500 message.
     */
    private IHttpResponse handleSSLException(SSLException sslException) {
        Log.d(TAG_LOG, "--App Caught and Processed sslException--");
        if (TrustkitPiningFailureHandler.isPinningException(sslException)) {
            TrustkitPiningFailureHandler.handlePinningException(sslException);
        }
        sslException.printStackTrace();
        if (sslException.getMessage() != null) {
            Log.d(TAG_LOG, sslException.getMessage());
        }
        if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()) {
            Log.d(TAG_LOG, "--Response Exception No Internet--");
            response.setException(new Exception(AppSingleton.getInstance().getString(R.string.error_no_internet_connection)));
        } else {
            String strMsg = AppSingleton.getInstance().getResources().getString(R.string.error_http_500);
            response.setException(new Throwable(strMsg.toString()));
        }
        return response;
    }

    /**
     * Returns data.message from a body like {"data":{"message":"Bad token"}}, which gives "Bad
     * token". When parsing or a key lookup fails, the input is returned unchanged, so a plain
     * "Unauthorized" body yields "Unauthorized".
     */
    public static String getErrorMessage(String strMsg) {
        try {
            JSONObject obj = new JSONObject(strMsg);
            String data = obj.getString(IHttpResponse.JSON_NAMES.data.name());
            if (data == null) {
                return strMsg;
            }
            obj = new JSONObject(data);
            String msg = obj.getString(IHttpResponse.JSON_NAMES.message.name());
            if (msg != null) {
                return msg;
            } else {
                return data;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return strMsg;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the calling thread before doInBackground. The offline flag is raised only when a
        // listener exists to be told.
        bConnectionError = false;
        if (!NetworkUtils.getInstance().isNetworkAvailable() && listener != null) {
            this.bConnectionError = true;
        }
    }

    @Override
    protected void onPostExecute(IHttpResponse response) {
        finalExecute(response);
    }

    /**
     * Success means a non-null response without an exception. The listener gets the start time
     * after onHttpCallCompleted. On failure it gets the exception, or a generic one for a null
     * response, and background-session listeners are unregistered.
     */
    void finalExecute(IHttpResponse response) {
        Log.d(TAG_LOG, "Final Execute for " + this.fullUrl);
        if (listener != null) {
            if (response != null && response.getException() == null) {
                Log.d(TAG_LOG, "Calling completion for " + this.fullUrl);
                listener.onHttpCallCompleted(response);
                if (listener instanceof IHttpBSResponseListener) {
                    ((IHttpBSResponseListener) listener).setRequestStartTime(startTime);
                }
            } else {
                listener.onHttpCallFailed(response == null ? new Exception("Uknown Error") : response.getException());
                if (listener instanceof IHttpBSResponseListener) {
                    SseUtils.removeBSListener((IHttpBSResponseListener) listener);
                }
            }
        }
    }

    /**
     * Watchdog that sleeps for its timeout and then disconnects the connection unless the task was
     * cancelled. With bThrowRoot it first stores a timeout message on the parent's response,
     * formatted with the timeout in ms, so the read loop can report it.
     */
    public class InterruptThread implements Runnable {
        VuezoneHttpClient parent;
        HttpsURLConnection con;
        int iTimeoutMS;
        boolean bThrowRoot = false;

        public InterruptThread(VuezoneHttpClient parent, HttpsURLConnection con, int iTimeoutMS) {
            this.parent = parent;
            this.con = con;
            this.iTimeoutMS = iTimeoutMS;
        }

        public InterruptThread(VuezoneHttpClient parent, HttpsURLConnection con, int iTimeoutMS, boolean bThrowRoot) {
            this.parent = parent;
            this.con = con;
            this.iTimeoutMS = iTimeoutMS;
            this.bThrowRoot = bThrowRoot;
        }
        public void cancelMe() {
            Thread.currentThread().interrupt();
        }

        @Override
        public void run() {
            try {
                // An interrupt from future.cancel or shutdownNow ends the sleep with
                // InterruptedException, which is swallowed, so nothing is disconnected.
                Thread.sleep(iTimeoutMS);
                if(!VuezoneHttpClient.this.isCancelled() && con != null) {
                    Log.e(TAG_LOG, "Connect Failed, took longer than " + String.valueOf(iTimeoutMS));
                    Log.e(TAG_LOG, "For: " + parent.fullUrl);
                    if (bThrowRoot) {
                        String strMsg = AppSingleton.getInstance().getResources().getString(R.string.status_timeout_no_response);
                        strMsg = String.format(strMsg, iTimeoutMS);
                        parent.response.setException(new Throwable(strMsg.toString()));
                        con.disconnect();
                    } else {
                        con.disconnect();
                    }
                }
            } catch (InterruptedException iex) {
            } catch (Throwable t) {
                Log.e(TAG_LOG, "Exception , thread cancelled" + t.getMessage());
            }
            Log.d(TAG_LOG, "Connect Succeeded");
        }
    }

    /**
     * Shows a failure alert. Any error while showing it is only printed, and the message is always
     * logged.
     */
    public static void showMessage(Context ctx, final String msg) {
        try {
            Alert alert = new Alert(ctx, Alert.ALERT_TYPE.FAILURE);
            alert.show(null, msg);
        }catch (Throwable t){ t.printStackTrace(); }
        Log.d(TAG_LOG, msg);
    }

    /**
     * Read in doInBackground, so it takes effect only if called before the task executes.
     */
    public void setCustomUrl(String url){
        this.customUrl = url;
    }

    /**
     * AsyncTask rejects a second execute on the same instance by throwing. The error is logged
     * here and null is returned instead of the task.
     */
    public final AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> Internal_executeOnExecutor(Executor exec, VuezoneHttpRequest params) {
        AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> localAsyncTask = null;
        try {
            localAsyncTask = super.executeOnExecutor(exec, new VuezoneHttpRequest[]{ params });
        } catch (Throwable t) {
            Log.e(TAG_LOG, "Error Starting Thread");
            if(t.getMessage() != null){
                Log.e(TAG_LOG, t.getMessage());
            }
            t.printStackTrace();
        }
        return localAsyncTask;
    }

    /**
     * Copies the given map, so later changes by the caller do not affect this request. A null map
     * makes the HashMap constructor throw.
     */
    public void setMapExtraHeaders(Map<String, String> mapExtraHeaders){
        this.mapHeaders = new HashMap<>(mapExtraHeaders);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null){
            listener.onCancelled();
        }
    }

}
