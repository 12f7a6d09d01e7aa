/*
 * Runs one Server-Sent Events subscription on a background thread: doInBackground builds an HTTPS
 * request from the VuezoneHttpRequest, connects, and on status 200 reads the body line by line,
 * passing each line to the listener until the server closes the stream or disconnect is called.
 * Statuses 500, 503 and 401 each get their own handling, and the last two route the user to login
 * with a message. disconnect may run on another thread and shares httpConnection and the volatile
 * closing flag with the reading loop, which returns null once it sees closing. Whatever
 * doInBackground returns reaches onPostExecute, which reports it to the listener as completed or
 * failed.
 */
package com.torvilor.android.communication;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.TrustKitSocketFactoryProvider;
import com.torvilor.android.utils.TrustkitPiningFailureHandler;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * {@link AsyncTask} that opens a Server-Sent Events stream and forwards every received line
 * to the {@link IHttpStreamResponseListener}.
 *
 * @see {@link VuezoneHttpResponse}, {@link VuezoneHttpRequest}
 */
public class VuezoneHttpSSEClient extends AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>
{
    /**
     * Used both as the log tag and as the name given to the worker thread in doInBackground.
     */
    private static final String TAG_LOG = VuezoneHttpSSEClient.class.getName();

    /**
     * Passed to setConnectTimeout, so it is in milliseconds and covers only connecting; no read
     * timeout is set anywhere in doInBackground.
     */
    int connectTimeout;

    /**
     * Read once when the instance is created and later sent as Accept-Language, so a locale change
     * after construction does not affect this task.
     */
    private String language = LocaleChangeReceiver.getLanguage();


    IHttpStreamResponseListener listener;
    VuezoneHttpRequest request;

    /**
     * Assigned in doInBackground and read by the thread that disconnect starts; while it is still
     * null, disconnect only sets closing.
     */
    HttpsURLConnection httpConnection;
    /**
     * Volatile so a write from the disconnect caller is seen by the worker thread, which checks it
     * after reading the status and before delivering each line.
     */
    volatile boolean closing = false;


    public VuezoneHttpSSEClient(int timeout, IHttpStreamResponseListener listener)
    {
        this.connectTimeout = timeout;
        this.listener = listener;
    }

    /**
     * Sets closing first, so the reading loop drops further lines even before the connection is
     * torn down, then does the teardown on a new thread so this method returns at once.
     */
    @SuppressWarnings("deprecation")
    public void disconnect()
    {
        closing = true;
        final AsyncTask task = this;
        Runnable r = new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    if (httpConnection != null)
                    {
                        httpConnection.setConnectTimeout(2);
                        httpConnection.setReadTimeout(2);
                        Log.d(TAG_LOG, "!!!!!! Forcing Stream connection to disconnect");
                        // Clears the started flag right away instead of waiting for the worker's
                        // finally block, which clears it again.
                        SseUtils.setSseStarted(false);
                        // Closing the connection unblocks a readLine waiting in doInBackground,
                        // which then ends through an exception or end of stream and runs its
                        // finally block.
                        httpConnection.disconnect();
                        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute,
                        // so the listener gets no completion or failure callback from this task.
                        task.cancel(true);
                        Log.d(TAG_LOG, "!!!!!! Stream connection was forced to disconnect");
                    }
                }
                catch (Throwable e)
                {
                    Log.d(TAG_LOG, "Exception in SSE Disconnect");
                    if (e.getMessage() != null)
                    {
                        Log.d(TAG_LOG, e.getMessage());
                    }
                }
            }
        };
        Thread t = new Thread(r);

        t.start();
    }

    @Override
    protected IHttpResponse doInBackground(VuezoneHttpRequest... params)
    {

        // The worker is a pooled AsyncTask thread, so this name stays on the thread for later
        // tasks that run on it.
        Thread.currentThread().setName(TAG_LOG);
        // Returning null here makes onPostExecute report a "Response JSON is NULL" failure.
        if (!NetworkUtils.getInstance().isNetworkAvailable())
        {
            return null;
        }
        // Only the first request is used; any further parameters are ignored.
        VuezoneHttpRequest request = null;
        if (params.length > 0)
        {
            request = params[0];

        }

        URL url;
        BufferedReader reader = null;
        String getRequestUrl = null;

        // Plain string concatenation, so the separator slash must come from either the base URL or
        // the fragment path.
        getRequestUrl = AppSingleton.getInstance().getVuezoneUrl() + request.getFullFragmentPath();

        VuezoneHttpResponse response = new VuezoneHttpResponse();
        response.setRequest(request);
        // Stays 0 when the status is never read, as after an SSL failure while reading it; 0 falls
        // into the non-200 branch but matches none of its cases.
        int responseCode = 0;

        try
        {
            url = new URL(getRequestUrl);
            try
            {
                // Sets the process-wide default factory for every later HttpsURLConnection; this
                // connection gets its own factory just below. A failure here is only logged and
                // the request carries on.
                HttpsURLConnection
                        .setDefaultSSLSocketFactory(new TLSSocketFactory());
            }
            catch (KeyManagementException err1)
            {
                Log.e(TAG_LOG, "Failed to make init TLS implementation");
                err1.printStackTrace();
            }
            catch (NoSuchAlgorithmException err2)
            {
                Log.e(TAG_LOG, "Failed to make init TLS implementation");
                err2.printStackTrace();
            }
            httpConnection = (HttpsURLConnection) url.openConnection();
            // The per-connection factory comes from the pinning provider for this URL; pinning
            // failures come back as SSLException and go to handleSSLException.
            httpConnection.setSSLSocketFactory(TrustKitSocketFactoryProvider.getFor(url));
            httpConnection.setRequestMethod(request.getRequest().name());
            httpConnection.setRequestProperty(
                    "User-Agent",
                    System.getProperties().getProperty("http.agent")
                            + " NETGEAR/v1 (Android Vuezone)");
            // registrationToken and xcloudId are sent only when the request has them.
            if (request.getRegistrationToken() != null)
            {
                httpConnection.setRequestProperty("registrationToken",
                        request.getRegistrationToken());

            }
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            if (request.getCloudId() != null)
            {
                httpConnection.setRequestProperty("xcloudId",
                        request.getCloudId());
            }
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            // With the read timeout left at HttpURLConnection's default of 0, meaning no timeout,
            // readLine in the stream loop waits for the next event until the server closes the
            // stream or disconnect closes the connection.
            httpConnection.setConnectTimeout(connectTimeout);

            httpConnection.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            httpConnection.setRequestProperty("Accept", "text/event-stream");
            httpConnection.setRequestProperty("Accept-Language", language);

            String token = VuezoneModel.getToken();
            // Only whether a token exists is logged, never its value.
            Log.d("VuezoneHttpClient", token != null ? "Authorization token set" : "null");

            httpConnection.setRequestProperty("Authorization", token);


            Log.d(TAG_LOG, "httpConnection:"+url.toString()+" Method:"+httpConnection.getRequestMethod()+
                    " DoInput:"+httpConnection.getDoInput()+
                    " DoOutput:"+httpConnection.getDoOutput()+
                    " UseCaches:"+httpConnection.getUseCaches()+
                    " Connect Timeout:"+httpConnection.getConnectTimeout()+
                    " Read Timeout:"+httpConnection.getReadTimeout());

            // getRequestProperties throws IllegalStateException once the connection is made, so
            // the headers must be captured before connect().
            java.util.Map<String, java.util.List<String>> requestProps = httpConnection.getRequestProperties();
            for(String key : requestProps.keySet()){
                // the authorization token is not written to the log
                Log.d(TAG_LOG,"Request Property:"+key+" Value:"
                        +("Authorization".equalsIgnoreCase(key) ? "***" : requestProps.get(key)));
            }

            httpConnection.connect();

            // Asks the shared cookie manager which cookies belong to this URI, passing the request
            // headers; the result is only logged.
            java.util.Map<String, java.util.List<String>> cookies = VuezoneHttpClient.getCookieManager().get(url.toURI(), requestProps);
            for(String key : cookies.keySet()){
                Log.d(TAG_LOG,"=========SSE Cookie name:"+key+" Value:"+cookies.get(key));
            }


            try
            {

                Log.d(TAG_LOG, "Reading Response status...");
                // For an error status getInputStream throws IOException, so the catch below reads
                // the status again and opens getErrorStream instead, marking the response as an
                // error stream.
                responseCode = httpConnection.getResponseCode();
                Log.d(TAG_LOG, "Response status:" + responseCode);
                reader = new BufferedReader(new InputStreamReader(
                        httpConnection.getInputStream(), "UTF-8"));
                response.setErrorStream(false);
            }
            catch (SSLException sslException)
            {
                // The reader stays null and responseCode stays 0, so the code reaches the non-200
                // branch, matches no case and returns the response carrying the SSL exception.
                handleSSLException(response, sslException);
            }
            catch (IOException ex)
            {

                Log.d(TAG_LOG, "Reading Response status in IOException...");
                responseCode = httpConnection.getResponseCode();
                Log.d(TAG_LOG, "Response status  in IOException:" + responseCode);

                reader = new BufferedReader(new InputStreamReader(
                        httpConnection.getErrorStream(), "UTF-8"));
                response.setErrorStream(true);

            }
            // If disconnect was called while connecting, the task returns null without reporting
            // the status.
            if(closing)
            {
                Log.d(TAG_LOG,"====================== Closing this SSE ===========");
                return null;

            }

            // The code is stored before branching, so the returned response carries it in every
            // non-null outcome.
            response.setResponseCode(responseCode);
            if (responseCode != 200)
            { // Not success status code
                Log.d(TAG_LOG,"====================== status is " + responseCode + " seting SSE subscribe to false");
                // A 500 sets the forced-unsubscribe flag but no exception, so the response with
                // code 500 reaches onHttpCallCompleted.
                if( responseCode == 500)
                {
                    SseUtils.setSseForceUnsubscribed(true);
                }
                else  if (responseCode == 503)
                {
                    Resources resources = AppSingleton.getInstance().getResources();
                    String message = resources.getString(R.string.error_http_503);
                    try
                    {
                        Log.d(TAG_LOG, "503 received ");

                        // The header is parsed as a date in UTC; a seconds value such as "120"
                        // throws ParseException, which the catch only logs, leaving the plain 503
                        // text as the message.
                        String retryAfter = httpConnection.getHeaderField("Retry-After");
                        if (retryAfter != null) {
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date retryAfterDate = sdf.parse(retryAfter);
                            // Formatting with the same pattern in the default zone shows the retry
                            // time in the device's local time.
                            sdf.setTimeZone(TimeZone.getDefault());
                            message = message + " " + sdf.format(retryAfterDate);
                        } else {
                            Log.e(TAG_LOG, "503 Recieved but Header not found for Retry-After");
                        }
                    }
                    catch (Throwable e)
                    {
                        if (e.getLocalizedMessage() != null)
                        {
                            Log.e(TAG_LOG, "Error in SSE 503 Processing :" + e.getLocalizedMessage());
                        }
                        else
                        {
                            Log.e(TAG_LOG, "Error in SSE 503 Processing");
                        }
                    }
                    // Returning null after going to login makes onPostExecute report a failure as
                    // well.
                    AppSingleton.getInstance().goLogin(1000, message);
                    return null;
                }
                else  if (responseCode == 401 )
                {

                    Log.d(TAG_LOG, "401 received by notification channel");
                    String msg = null;
                    try {
                        // Reads the whole error body so the server's own error text can be pulled
                        // out of it.
                        StringBuilder message = new StringBuilder(3000);
                        String line;

                        while ((line = reader.readLine()) != null) {
                            message.append(line + "\n");
                        }
                        String messageStr = message.toString();
                        msg = VuezoneHttpClient.getErrorMessage(messageStr);
                    } catch (SSLException sslException)
                    {
                        handleSSLException(response, sslException);
                    }
                    catch (Throwable e)
                    {
                        if (e.getLocalizedMessage() != null)
                        {
                            Log.e(TAG_LOG, "Error in SSE 401 Processing :" + e.getLocalizedMessage());
                        }
                        else
                        {
                            Log.e(TAG_LOG, "Error in SSE 401 Processing");
                        }
                    }
                    Throwable throwable;
                    // Only when the server gave no usable text does the response get an exception
                    // with the localized 401 text; otherwise it has none and onPostExecute calls
                    // onHttpCallCompleted with code 401.
                    if (msg == null || msg.trim().isEmpty()) {
                        msg = AppSingleton.getInstance().getResources().getString(R.string.http_401);
                        throwable = new Throwable(msg);
                        response.setException(throwable);
                    }
                    if (VuezoneModel.isByPassLogin() && VuezoneModel.getToken() != null
                            && !VuezoneModel.isLoginRequestFinished()) {
                        // a relogin is still in progress, so no new login is forced
                        Log.e(TAG_LOG, "401 received, relogin started but not finished, waiting...");
                    } else {
                        AppSingleton.getInstance().goLogin(1002, msg);
                    }

                }
            }
            else
            {
                Log.d(TAG_LOG,"====================== status is 200 and we are seting SSE subscribe to true");
                StringBuilder sb = new StringBuilder(256);

                String line;

                // Each non-null line goes to the listener; null means the server ended the stream,
                // and the response, with body "Disconnected", is returned as a completed call.
                do
                {
                    line = reader.readLine();
                    if (line != null)
                    {
                        // Checked for each line, so a line read after disconnect is not delivered.
                        if(closing)
                        {
                            return null;
                        }

                        // A listener failure is logged and skipped, so one bad line does not end
                        // the subscription.
                        try
                        {
                            listener.onHttpStreamLine(line);
                        }
                        catch (Throwable e)
                        {
                            Log.e(TAG_LOG, "===== SSE Listener failed to process this line:"+line, e);
                        }
                        // Matching is by substring, so any line containing both words in any
                        // position, such as a data line with a status field set to connected, sets
                        // the started flag.
                        if (line.contains("status") && line.contains("connected"))
                        {
                            Log.d(TAG_LOG, "Starting ping basestations after receiving: " + line);
                            SseUtils.setSseStarted(true);
                        }
                    }
                    else
                    {
                        response.setBody("Disconnected");
                        Log.d(TAG_LOG,"====================== SSE stream finished. Setting subscribe to false");
                    }

                } while (line != null);

            }

        }
        catch (SSLException e)
        {
            handleSSLException(response, e);

        }
        catch (Throwable ex)
        {
            Log.e(TAG_LOG, "Exception", ex);
            ex.printStackTrace();
            response.setException(ex);
        } finally
        {
            // Runs on every exit from the try, including the early null returns, so the started
            // flag is cleared whenever the stream ends.
            Log.e(TAG_LOG,"!!!!!!!!!!!! SSE received end of streaming and will be reconncted");
            SseUtils.setSseStarted(false);

            // The reader is null when neither the input nor the error stream was opened.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable e)
                {
                    Log.d(TAG_LOG, "Exception in SSE Finally");
                    if (e.getMessage() != null)
                    {
                        Log.d(TAG_LOG, e.getMessage());
                    }
                }
            }
        }
        return response;

    }

    /**
     * Called for SSL failures while reading the status, while reading a 401 body and anywhere else
     * in the request; a pinning failure is handed to the pinning handler, and the response then
     * gets a localized no-connection message instead of the original exception.
     */
    private void handleSSLException(VuezoneHttpResponse response, SSLException e)
    {
        Log.d(TAG_LOG,"App Caught and Processed sslException");

        if (TrustkitPiningFailureHandler.isPinningException(e))
        {
            TrustkitPiningFailureHandler.handlePinningException(e);
        }
        e.printStackTrace();

        if (e.getMessage() != null)
        {
            Log.d(TAG_LOG, e.getMessage());
        }
        Resources res = AppSingleton.getInstance().getResources();
        StringBuilder msg = new StringBuilder();
        msg.append(res.getString(R.string.error_no_internet_connection));
        response.setException(new Throwable(msg.toString()));
    }

    @Override
    protected void onPreExecute()
    {

        Log.d(TAG_LOG, "VuezoneHttpSSEClient onPreExecute");
    }

    @Override
    protected void onPostExecute(IHttpResponse result)
    {
        if (result != null)
        {
            Log.d(TAG_LOG, result.toString());
        }
        else
        {
            Log.d(TAG_LOG, "Response JSON is NULL");
        }
        try
        {
        // Order matters: a null result and a stored exception both count as failures, and only a
        // non-null result without an exception is reported as completed; anything the listener
        // throws is caught and logged.
        if (listener != null)
        {
            if (result == null)
            {
                listener.onHttpCallFailed(new Exception("Response JSON is NULL"));
            }
            else if (result.getException() != null)
            {
                listener.onHttpCallFailed(result.getException());
            }
            else
            {
                listener.onHttpCallCompleted(result);
            }
        }
        }
        catch(Throwable e)
        {
            Log.d(TAG_LOG, "Exception in SSE Disconnect");
            if (e.getMessage() != null)
            {
                Log.d(TAG_LOG, e.getMessage());
            }
        }
    }

    /**
     * The context is not used; the text only goes to the debug log.
     */
    public static void showMessage(Context context, String object)
    {
        Log.d(TAG_LOG, object);
    }
}
