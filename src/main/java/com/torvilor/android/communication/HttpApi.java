package com.torvilor.android.communication;

import android.os.AsyncTask;
import android.util.Base64;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.account.Account;
import com.torvilor.android.account.UserAccountManager;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Vuezone Server API Interface
 */

public class HttpApi {


    private static final String TAG_LOG = HttpApi.class.getName();

    /**
     * Created eagerly when the class loads. getInstance always returns this one object.
     */
    private static HttpApi me = new HttpApi();

    private AsyncTask taskSSE = null;
    private VuezoneHttpSSEClient httpSseClient = null;
    private HashMap<String, FetchCapabilitiesTaskModel> mFetchCapabilitiesTasks= new HashMap<>();
    private static final int REQUEST_COUNTER_MAX = 99999999;
    private static final int REQUEST_COUNTER_MIN = 10000000;

    private HttpApi() {}

    // EXPOSED METHODS

    public static HttpApi getInstance() {
        return me;
    }

    /**
     * Groups a model id, its interface and schema versions, and the task fetching that model's
     * capabilities.
     */
    private class FetchCapabilitiesTaskModel {
        private String modelId;
        private String interfaceVersion;
        private String interfaceSchemaVersion;
        private AsyncTask asynkTask;

        public FetchCapabilitiesTaskModel(String modelId, String interfaceVersion, String interfaceSchemaVersion, AsyncTask asynkTask) {
            this.modelId = modelId;
            this.interfaceVersion = interfaceVersion;
            this.interfaceSchemaVersion = interfaceSchemaVersion;
            this.asynkTask = asynkTask;
        }

        public String getModelId() {
            return modelId;
        }

        public String getInterfaceVersion() {
            return interfaceVersion;
        }
    }


    /**
     * Disconnects the SSE client first, then cancels the stream task. Each step has its own catch
     * so that a failure in one does not skip the other.
     */
    public void abortSse() {
        try {
            if (httpSseClient != null) {
                Log.d(TAG_LOG, "!!!!!! Forcing SSE Connection to disconnect");
                httpSseClient.disconnect();
                Log.d(TAG_LOG, "!!!!!! SSE Connection command executed");
            }
        } catch (Throwable e) {
            if (e.getMessage() == null)
                Log.w(TAG_LOG, "Exception generated from httpSseClient.disconnect(). Error=Unknown");
            else
                Log.w(TAG_LOG, "Exception generated from httpSseClient.disconnect(). Error=" + e.getMessage());
        }
        // Cleared even when disconnect threw, so a later call never reuses this client.
        httpSseClient = null;

        try {
            if (taskSSE != null) {
                Log.d(TAG_LOG, "!!!!!! Forcing Stream task to cancel");
                // true lets the task's running thread be interrupted, not just marked cancelled.
                taskSSE.cancel(true);
                Log.d(TAG_LOG, "!!!!!! Stream been notified to cancel");
            }
        } catch (Throwable e) {
            if (e.getMessage() == null)
                Log.d(TAG_LOG, "Exception generated from taskSSE.cancel(true). Error=Unknown");
            else
                Log.d(TAG_LOG, "Exception generated from taskSSE.cancel(true). Error=" + e.getMessage());
        }
        // Cleared even when cancel threw, so the task reference is always dropped after an abort.
        taskSSE = null;
    }

    /* EXPOSED SECURE METHODS */
      /**
     * Check if username/password is valid
     *
     * @param eMail              user email
     * @param password          user password
     * @param httpFinishListener Finish Callback for asynchronous task
     * @return the started task
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> checkEmailPassword(String eMail, String password, final IAsyncResponseProcessor httpFinishListener) {
        // The "v2" request option is added only when login v2 is enabled. Otherwise no options are
        // passed.
        final String[] options;
        if (FeatureAvailability.isLoginV2Enabled()) {
            options = new String[]{"v2"};
        } else {
            options = null;
        }
        if (FeatureAvailability.isLoginV2Enabled()&&password != null) {
            try {
                // Base64 of the UTF-8 bytes, with NO_WRAP so that no line breaks end up in the
                // JSON value. For example, "abc" becomes "YWJj". A null password is left as is.
                password = Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("email", eMail);
            obj.put("password", password);
        } catch (Throwable e) {
            if (e.getMessage() == null) Log.w(TAG_LOG, "Exception generated from obj.put(emai/password). Error=Unknown");
            else Log.w(TAG_LOG, "Exception generated from obj.put(emai/password). Error=" + e.getMessage());
        }

        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.login, obj,options);
        if (FeatureAvailability.isLoginV2Enabled()){
            HashMap<String, String> headers = new HashMap<>();
            // The header is added under the same flag check as the Base64 encoding above, so it
            // appears exactly when the encoded form is sent.
            headers.put("Password-Encoded", Boolean.toString(true));
            request.setHeaders(headers);
        }

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            // Holds the server error code from the last completed response, so the failure handler
            // can report it. It stays 0 when the call fails at the transport level through
            // onHttpCallFailed.
            int iErrorCode = 0;

            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String resultContent = null;
                int httpCode=0;
                try {
                    resultContent = result.getBody();
                    httpCode=result.getResponseCode();
                    iErrorCode = IHttpResponse.HttpUtils.getErrorCode(result);
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        // getString throws when the "data" key is missing. That lands in the catch
                        // below and is reported through makeErrorMessage with the body and HTTP
                        // code.
                        String data = new JSONObject(resultContent).getString(IHttpResponse.JSON_NAMES.data.name());
                        if (data == null) {
                            onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_data));
                            return;
                        }
                        JSONObject dataObj = new JSONObject(data);
                        String token = dataObj.getString("token");
                        if (token == null) {
                            onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_token));
                            return;
                        }
                        // A missing "arlo" flag counts as true. When it is false, failure is
                        // reported with code 1. Processing then continues, and the success call
                        // below is also made.
                        boolean isArlo=dataObj.optBoolean("arlo",true);
                        if(!isArlo) {
                            if(httpFinishListener!=null) httpFinishListener.onHttpFinished(false,1,null);
                        }
                        if(httpFinishListener!=null) httpFinishListener.onHttpFinished(true,request.getMsgId(),null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, resultContent, httpCode));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, iErrorCode, errorMessage);
                }
            }
        });
        // Runs on the shared thread-pool executor, so this request does not wait behind other
        // AsyncTasks on the serial executor.
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Try to authenticate with username/password
     *
     * @param username           user name
     * @param userpass           user password
     * @param httpFinishListener Finish Callback for asynchronous task
     * @return the started task
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> login(final String username, String userpass, final IAsyncResponseProcessor httpFinishListener) {

        final String[] options;
        if (FeatureAvailability.isLoginV2Enabled()) {
            options = new String[]{"v2"};
        } else {
            options = null;
        }
        // The encoded form is kept separate from userpass, because the raw value is needed again
        // after a successful login.
        final String password;
        if (FeatureAvailability.isLoginV2Enabled()&&userpass != null) {
            String password_temp = null;
            try {
                password_temp = Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding throws, the raw password is sent instead. UTF-8 is a charset every
                // Java platform must support, so this branch is not reached in practice.
                password_temp = userpass;
            }
            password=password_temp;
        }else{
            password=userpass;
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("email", username);
            obj.put("password", password);
        } catch (Throwable e) {
            if (e.getMessage() == null) Log.w(TAG_LOG, "Exception generated from obj.put(emai/password). Error=Unknown");
            else Log.w(TAG_LOG, "Exception generated from obj.put(emai/password). Error=" + e.getMessage());
        }
        // The username is stored before the request is sent, so it stays set even if the login
        // fails.
        VuezoneModel.setUserName(username);

        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.login, obj,options);
        if (FeatureAvailability.isLoginV2Enabled()) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Password-Encoded", Boolean.toString(true));
            request.setHeaders(headers);
        }
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            int iErrorCode = 0;

            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String resultContent = null;
                int httpCode = 0;
                if (result != null) {
                    resultContent = result.getBody();
                    httpCode = result.getResponseCode();
                }
                try {
                    iErrorCode = IHttpResponse.HttpUtils.getErrorCode(result);
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        String data = new JSONObject(resultContent).getString(IHttpResponse.JSON_NAMES.data.name());
                        if (data == null) {
                            onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_data));
                            return;
                        }
                        // This obj shadows the request body built above and holds the parsed
                        // "data" object.
                        JSONObject obj = new JSONObject(data);
                        boolean isArlo = obj.optBoolean("arlo", true);
                        if (!isArlo) {
                            try {
                                if (httpFinishListener != null) {
                                    // A non-Arlo account is reported as failure with code 1, with
                                    // the token passed in the message slot.
                                    httpFinishListener.onHttpFinished(false, 1, obj.optString("token"));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            boolean isValidEmail = obj.optBoolean("validEmail", true);
                            if (!isValidEmail) {
                                try {
                                    if (httpFinishListener != null) {
                                        // An Arlo account whose email is not validated is reported
                                        // as failure with code 2, again with the token as the
                                        // message.
                                        httpFinishListener.onHttpFinished(false, 2, obj.optString("token"));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String message = Account.parseLoginResponse(obj);
                                // The login-finished flag is set before the parse result is
                                // checked, so it is true even when parseLoginResponse returns an
                                // error message. The session login sets it only on success.
                                VuezoneModel.setLoginRequestFinished(true);
                                if (message != null) {
                                    onHttpCallFailedHandler(message);
                                    return;
                                }
                                // The account manager receives the raw userpass, not the encoded
                                // value put in the request body.
                                UserAccountManager.getInstance().onLogin(username, userpass);
                                VuezoneModel.setLoggedIn(true);
                                AppSingleton.getInstance().onLoginFinished();
                                // Only the length of the raw password is stored, and it comes from
                                // userpass, not from the Base64 form that was sent.
                                VuezoneModel.setPasswordLengthPreference(userpass.length());
                                try {
                                    if (httpFinishListener != null) {
                                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, resultContent, httpCode));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, iErrorCode, errorMessage);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Try to authenticate with session id
     *
     * @param sSessionId         user session id
     * @param httpFinishListener Finish Callback for asynchronous task
     * @return the started task
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> login(final String sSessionId, final IAsyncResponseProcessor httpFinishListener) {

        // The "session" option and the session id select a session lookup on the users fragment.
        // No body is sent.
        final String[] options = {"session"};
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, sSessionId,options);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            int iErrorCode = 0;

            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String resultContent = null;
                int httpCode = 0;
                if (result != null) {
                    resultContent = result.getBody();
                    httpCode = result.getResponseCode();
                }
                try {
                    iErrorCode = IHttpResponse.HttpUtils.getErrorCode(result);
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        String data = new JSONObject(resultContent).getString(IHttpResponse.JSON_NAMES.data.name());
                        if (data == null) {
                            onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_data));
                            return;
                        }
                        JSONObject obj=new JSONObject(data);

                        boolean isArlo=obj.optBoolean("arlo",true);
                        if(!isArlo) {
                            try {
                                if(httpFinishListener!=null) {
                                    httpFinishListener.onHttpFinished(false,1,obj.optString("token"));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            boolean isValidEmail=obj.optBoolean("validEmail",true);
                            if(!isValidEmail) {
                                try {
                                    if(httpFinishListener!=null) {
                                        httpFinishListener.onHttpFinished(false,2,obj.optString("token"));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A non-null message means the response was parsed as a login
                                // error, and it is passed on as the failure text.
                                String message = Account.parseLoginResponse(obj);
                                if (message != null) {
                                    onHttpCallFailedHandler(message);
                                } else {
                                    VuezoneModel.setLoginRequestFinished(true);
                                    try {
                                        // The listener is told of success before the account is
                                        // saved. A failure while saving or closing the database is
                                        // only printed and does not change the result already
                                        // reported. onLoginFinished still runs afterwards.
                                        if(httpFinishListener!=null) httpFinishListener.onHttpFinished(true,request.getMsgId(),null);
                                        // Save user account to database
                                        DatabaseModelController dbCtrl = new DatabaseModelController();
                                        dbCtrl.saveAccount(obj);
                                        dbCtrl.CloseDatabase();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    AppSingleton.getInstance().onLoginFinished();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, resultContent, httpCode));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, iErrorCode, errorMessage);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Try to get session
     *
     * @param sSessionId         user session id
     * @param httpFinishListener Finish Callback for asynchronous task
     * @return the started task
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSession(final String sSessionId, final IAsyncResponseProcessor httpFinishListener) {

        // Sends the same GET users/session request as the session login. It only checks
        // parseLoginResponse: it does no arlo/validEmail checks, saves nothing to the database and
        // changes no login state.
        final String[] options = {"session"};
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, sSessionId,options);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            int iErrorCode = 0;

            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String resultContent = null;
                int httpCode = 0;
                if (result != null) {
                    resultContent = result.getBody();
                    httpCode = result.getResponseCode();
                }
                try {
                    iErrorCode = IHttpResponse.HttpUtils.getErrorCode(result);
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        String data = new JSONObject(resultContent).getString(IHttpResponse.JSON_NAMES.data.name());
                        if (data == null) {
                            onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_data));
                            return;
                        }
                        final String message = Account.parseLoginResponse(new JSONObject(data));
                        if (message != null) {
                            onHttpCallFailedHandler(message);
                        } else {
                            if(httpFinishListener!=null) httpFinishListener.onHttpFinished(true,request.getMsgId(),null);
                        }
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, resultContent, httpCode));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, iErrorCode, errorMessage);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Logs out from the Vuezone server and shuts down the SSE HTTP connection.
     *
     * @param httpFinishListener Finish Callback for asynchronous task
     * @return the started task
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> logout(final IAsyncResponseProcessor httpFinishListener) {
        // A PUT to the logout fragment with no body and no options.
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.logout, null, (String[])null);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                try {
                    // The local account state is reset only when the server reports success.
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        Account.reset();
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable e) {
                    // No HTTP code is passed here, so makeErrorMessage gets 0.
                    onHttpCallFailedHandler(makeErrorMessage(e, result.getBody(), 0));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    // On failure this reports the request's msgId in the code slot, not a server
                    // error code as the login calls do.
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        });
        // The SSE stream is shut down before the logout request is even started, so it stops
        // whether or not the server accepts the logout.
        SseUtils.shutdownHTTP();
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }




    /////////////////// ////////////////  /////////////////  /////////////////  /////////////////
    // COMMON SECURE METHODS /////////////////////////
    /////////////////// ////////////////  /////////////////  /////////////////  ////////////////

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updatePrivacyPolicyTOC(boolean isTermsAndConditions, Integer version,  final IAsyncResponseProcessor httpFinishListener) {
        // The array defaults to "policy" and is changed in place to "termsAndConditions" before
        // the request copies it.
        final String[] options = {"policy"};

        if (isTermsAndConditions){
            options[0] = "termsAndConditions";
        }

        JSONObject json = new JSONObject();
        try {
            if (isTermsAndConditions) {
                // Terms acceptance sends both the accepted version and the latest version known to
                // the model. Policy acceptance sends only the accepted version.
                json.put("acceptedTermConditionVersion", version);
                json.put("latestTermConditionVersion", VuezoneModel.getTOCVersion());
            } else {
                json.put("acceptedPolicyVersion", version);
            }
        }catch (JSONException je) {
            Log.e(TAG_LOG, "JSON Error forming object for updatePrivacyPolicyTOC");
            je.printStackTrace();
        }
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json,options);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                try {
                    // A plain 200 counts as success even if isSuccess rejects the body.
                    if (result.getResponseCode() == 200 ||IHttpResponse.HttpUtils.isSuccess(result)) {
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, result.getBody(), 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCurrentURLForTOC(final IAsyncSSEResponseProcessor httpFinishListener) {
        final String[] options = {"termsAndConditionsLink"};
        HashMap<String, String> params = new HashMap<>();
        // The current time in milliseconds makes the query string different on every call, so no
        // cached response for an earlier call matches.
        params.put("t", String.valueOf(System.currentTimeMillis()));

        // The empty fragment with the "termsAndConditionsLink" option selects the request path. No
        // body is sent.
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.empty, null, options);
        request.setParameters(params);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                try {
                    if (result.getResponseCode() == 200 ||IHttpResponse.HttpUtils.isSuccess(result)) {
                        String resultContent = result.getBody();
                        // Success is reported before the body is parsed. If parsing then throws,
                        // the catch also reports a failure for the same msgId, so the listener can
                        // receive both calls.
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        JSONObject obj = new JSONObject(resultContent);
                        httpFinishListener.parseJsonResponseObject(obj);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(makeErrorMessage(e, result.getBody(), 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                onHttpCallFailedHandler(e.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

}
