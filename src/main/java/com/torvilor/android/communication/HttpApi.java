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

import android.content.Context;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.permissions.DevicePermissions;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import javax.net.ssl.HttpsURLConnection;
import android.support.annotation.Nullable;
import com.annimon.stream.Stream;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.utils.DataModelEventClass;
import java.util.List;
import javax.annotation.Nonnull;
import org.json.JSONArray;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.automation.ArloSchedule;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.modes.BaseMode;
import java.util.ArrayList;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.pushtotalk.PushToTalkData;
import com.torvilor.android.stream.OnStreamingUrlFetchedCallback;
import com.torvilor.android.timeline.TimelineDayPlaylists;
import com.torvilor.android.camera.FriendLibrary;
import com.torvilor.android.recordings.DayRecording;
import com.torvilor.android.camera.Library;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.utils.ShareEntity;
import java.util.HashSet;
import java.util.Set;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.NetgearException;
import java.util.Arrays;
import java.util.Map;
import com.torvilor.android.account.UserSmartDevice;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import android.graphics.Color;
import com.torvilor.android.devices.SyncedDevice;
import com.torvilor.android.soundplayer.SoundLoopbackMode;
import com.torvilor.android.storage.StorageType;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.mvno.ArloMobileStatistics;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import android.support.annotation.NonNull;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.e911.E911CallData;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.utils.atnt.ATnTSimStatus;
import com.torvilor.android.utils.atnt.ATnTSimStatusRequestCallback;
import android.text.TextUtils;
import com.torvilor.android.arlosmart.mute.MuteConfiguration;
import com.torvilor.android.communication.processor.OnArrayHttpResponseListener;
import com.torvilor.android.communication.processor.OnObjectHttpResponseListener;
import com.torvilor.android.communication.processor.OnResultProcessor;
import com.torvilor.android.communication.processor.OnSuccessHttpResponseListener;
import com.torvilor.android.communication.processor.SimpleHttpResponseListener;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.geo.receiver.OnGeofencingStateReportedCallback;
import com.torvilor.android.geo.receiver.OnLocationEnabledReportedCallback;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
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
            String encodedPassword = null;
            try {
                encodedPassword = Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding throws, the raw password is sent instead. UTF-8 is a charset every
                // Java platform must support, so this branch is not reached in practice.
                encodedPassword = userpass;
            }
            password=encodedPassword;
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
                                        try {
                                            dbCtrl.saveAccount(obj);
                                        } finally {
                                            dbCtrl.CloseDatabase();
                                        }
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

    /**
     * Checks whether an email is already registered. The result is delivered through
     * IAsyncResponseProcessor, and failures also show an error dialog.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> checkEmailUsage(String email, final Context context,
                                                                              final IAsyncResponseProcessor httpFinishListener) {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null email sends an empty
            // object.
            json.put("email", email);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.checkEmailUsage,
                json,
                true,
                (String[]) null);
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse response) {
                        String responseBody = null;
                        try {
                            if (IHttpResponse.HttpUtils.isSuccess(response)) {
                                responseBody = response.getBody();
                                JSONObject jsonObject = new JSONObject(responseBody);
                                boolean isEmailUsed = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getBoolean(IHttpResponse.JSON_NAMES.used.name());
                                // When the response has no "arlo" field, the flag takes the value
                                // of "used".
                                boolean onlyArlo = isEmailUsed;
                                if (jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).has(IHttpResponse.JSON_NAMES.arlo.name())) {
                                    onlyArlo = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getBoolean(IHttpResponse.JSON_NAMES.arlo.name());
                                }
                                if (httpFinishListener != null) {
                                    // The first argument is true when the email is free. The
                                    // second carries 1 when the arlo flag is set and 0 otherwise,
                                    // not the request's message id.
                                    httpFinishListener.onHttpFinished(!isEmailUsed, onlyArlo ? 1 : 0, null);
                                }
                                Log.d("CheckEmailUsage request", "success, isUsed " + isEmailUsed);
                            }
                        } catch (Throwable t) {
                            String errorMsg = makeErrorMessage(t, responseBody, 0);
                            onHttpCallFailedHandler(errorMsg);
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable error) {
                        String errorMsg = error.getMessage();
                        onHttpCallFailedHandler(errorMsg);
                    }

                    public void onHttpCallFailedHandler(String exceptionMsg) {
                        String message = getResourceString(R.string.request_failed);
                        IHttpResponse.HttpUtils.showError(context, message, exceptionMsg);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), exceptionMsg);
                        }
                    }
                }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    /**
     * Same request as the overload above, but the outcome is reduced to a numeric code passed to
     * EmailUsageCallback.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> checkEmailUsage(String email,
                                                                              final EmailUsageCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.checkEmailUsage,
                json,
                true, new String[]{});
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse response) {
                        try {
                            if (IHttpResponse.HttpUtils.isSuccess(response)) {
                                String responseBody = response.getBody();
                                JSONObject jsonObject = new JSONObject(responseBody);
                                boolean isEmailUsed = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getBoolean(IHttpResponse.JSON_NAMES.used.name());
                                boolean onlyArlo = isEmailUsed;
                                if (jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).has(IHttpResponse.JSON_NAMES.arlo.name())) {
                                    onlyArlo = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getBoolean(IHttpResponse.JSON_NAMES.arlo.name());
                                }
                                if (callback != null) {
                                    // Result codes: FREE means the email is unused. USED_SSO
                                    // means it is used and the arlo flag is false. USED_ARLO means
                                    // it is used and the flag is true or absent.
                                    if (!isEmailUsed)           //email not used
                                        callback.onEmailUsageChecked(EmailUsageCallback.FREE);
                                    else if (!onlyArlo)
                                        callback.onEmailUsageChecked(EmailUsageCallback.USED_SSO);
                                    else
                                        callback.onEmailUsageChecked(EmailUsageCallback.USED_ARLO);
                                }
                                Log.d("CheckEmailUsage request", "success, isUsed " + isEmailUsed);
                            }
                        } catch (Throwable t) {
                            // The failure message here includes the HTTP status code, unlike the
                            // other overload, which passes 0.
                            String errorMsg = makeErrorMessage(t, response.getBody(), response.getResponseCode());
                            onHttpCallFailedHandler(errorMsg);
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable error) {
                        String errorMsg = error.getMessage();
                        onHttpCallFailedHandler(errorMsg);
                    }

                    void onHttpCallFailedHandler(String exceptionMsg) {
                        // This overload reports failures only through the callback and shows no
                        // error dialog.
                        if (callback != null)
                            callback.onEmailUsageCheckFailed(exceptionMsg);
                    }
                }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceCapabilities(final String modelId,
                                                                                    final String interfaceVersion,
                                                                                    final String interfaceSchemaVersion,
                                                                                    final IAsyncResponseProcessor httpFinishListener) {

        // Requests are de-duplicated per model id and interface version. While a fetch for the
        // same key is still in flight this returns null instead of a task, so callers must accept
        // a null return.
        final String key = DeviceCapabilities.getDeviceCapabilitiesKey(modelId, interfaceVersion);
        FetchCapabilitiesTaskModel taskModel = mFetchCapabilitiesTasks.get(key);
        if (taskModel != null) {
            //return null if the same request is currently running
            return null;
        }

        // The lowercased id is used both as a path segment and inside the file name. The cache and
        // DB calls below still receive modelId as given.
        String lowerCaseModelId = modelId.toLowerCase();

        // The file name is the lowercased model id and the interface version joined by an
        // underscore. For example, "ABC123" with version "2" gives "abc123_2.json".
        String capabilitiesFileName = String.format("%s_%s.json", new Object[]{lowerCaseModelId, interfaceVersion});

        // Capabilities are fetched from the service root, so a "/hmsweb" segment in the configured
        // base URL is removed.
        String capabilitiesURLProduction = AppSingleton.getInstance().getVuezoneUrl().replace("/hmsweb", "");

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.capabilities,
                null,
                false,
                new String[]{lowerCaseModelId, capabilitiesFileName});
        IHttpResponseListener listener;
        AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> asynkTask =
                new VuezoneHttpClient(capabilitiesURLProduction, VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                        listener = new IHttpResponseListener() {
                            @Override
                            public void onHttpCallCompleted(IHttpResponse response) {
                                JSONObject responseObject;
                                // The key is removed before the body is parsed, so a parse or save
                                // failure below still lets a later call fetch this key again.
                                mFetchCapabilitiesTasks.remove(key);
                                String responseBody = null;
                                try {
                                    responseBody = response.getBody();
                                    responseObject = new JSONObject(responseBody);

                                    Log.d(TAG_LOG, "APD - DeviceCapabilities response success, for ModelId: " + modelId);

                                    // Get the capabilities from memory, if exist, update them. If not - create them
                                    DeviceCapabilities deviceCapabilities = DeviceCapabilities.getDeviceCapabilities(modelId, interfaceVersion);
                                    if (deviceCapabilities == null) {
                                        deviceCapabilities = new DeviceCapabilities();
                                        deviceCapabilities.setModelId(modelId);
                                        deviceCapabilities.setInterfaceVersion(interfaceVersion);
                                        deviceCapabilities.setInterfaceSchemaVersion(interfaceSchemaVersion);
                                    }
                                    deviceCapabilities.parseJsonResponseObject(responseObject);

                                    // Save the capabilities in cache
                                    DeviceCapabilities.setDeviceCapabilities(modelId, interfaceVersion, deviceCapabilities);


                                    // Save the capabilities in DB
                                    final JSONObject finalJsonObj = responseObject;
                                    // The DB write runs on a background task. The listener is
                                    // notified below without waiting for the save to finish.
                                    new AsyncTask<Void, Void, Void>() {
                                        protected Void doInBackground(final Void... params) {
                                            DatabaseModelController databaseModelController = new DatabaseModelController();
                                            databaseModelController.saveDeviceCapabilities(modelId, interfaceVersion, interfaceSchemaVersion, finalJsonObj);
                                            databaseModelController.CloseDatabase();
                                            return null;
                                        }


                                    }.execute();

                                    if (httpFinishListener != null) {
                                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                    }
                                } catch (Exception t) {
                                    String errorMsg = makeErrorMessage(t, responseBody, 0);
                                    Log.d(TAG_LOG, "APD - get DeviceCapabilities Exception: " + t.getClass().getName());
                                    onHttpCallFailedHandler(errorMsg);
                                }
                            }

                            @Override
                            public void onHttpCallFailed(Throwable error) {
                                // A transport failure must clear the key too, or every later
                                // request for this model and version would return null.
                                mFetchCapabilitiesTasks.remove(key);
                                String errorMsg = error.getMessage();
                                onHttpCallFailedHandler(errorMsg);
                            }

                            public void onHttpCallFailedHandler(String exceptionMsg) {
                                Log.d(TAG_LOG, "APD - get DeviceCapabilities failed with message: " + exceptionMsg);
                                if (httpFinishListener != null) {
                                    httpFinishListener.onHttpFinished(false, request.getMsgId(), exceptionMsg);
                                }
                            }
                        }).Internal_executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);

        FetchCapabilitiesTaskModel newTaskModel = new FetchCapabilitiesTaskModel(modelId, interfaceVersion, interfaceSchemaVersion, asynkTask);
        // The entry is registered only after the task has been started. It stays in the map until
        // one of the two listener callbacks removes it.
        mFetchCapabilitiesTasks.put(key, newTaskModel);

        return asynkTask;
    }

    /**
     * Downloads the permissions JSON from filePath on the thread pool, then stores it in both the
     * permissions cache and the DB.
     */
    private AsyncTask getDevicePermissions(final String modelId, final String permissionsVersion, final String permissionsSchemaVersion, final String filePath, final IAsyncResponseProcessor processor) {
        return new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                BufferedReader reader = null;

                try {

                    URL url = new URL(filePath);
                    try {
                        // This replaces the default SSL socket factory for every
                        // HttpsURLConnection in the process, not only this request. If the factory
                        // cannot be built, the previous default stays in use.
                        HttpsURLConnection.setDefaultSSLSocketFactory(
                                new TLSSocketFactory());
                    } catch (KeyManagementException | NoSuchAlgorithmException exception) {
                        Log.e(TAG_LOG, "Failed to make init TLS implementation");
                        exception.printStackTrace();
                    }

                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setRequestMethod("GET");

                    // The read timeout is 10000 ms, which is 10 s per blocking read.
                    con.setReadTimeout(10000);
                    con.connect();

                    // reads stream
                    boolean isSuccess = con.getResponseCode() == 200;
                    if (isSuccess)
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    else if (con.getErrorStream() != null)
                        reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    else
                        return null;

                    StringBuilder buffer = new StringBuilder();
                    String line;

                    // readLine drops line breaks. That does not affect JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    // only a successful response holds the permissions
                    if (isSuccess) {
                        JSONObject jsonObject = new JSONObject(buffer.toString());

                        // Save the permissions in cache
                        DevicePermissions.setPermissions(jsonObject, modelId, permissionsVersion, permissionsSchemaVersion);

                        // Save the permissions in DB
                        DatabaseModelController databaseModelController = new DatabaseModelController();
                        // The DB row is stored under the lowercased model id.
                        databaseModelController.saveDevicePermissions(modelId.toLowerCase(), permissionsVersion, permissionsSchemaVersion, jsonObject);
                        databaseModelController.CloseDatabase();
                    }

                } catch (IOException | JSONException exception) {
                    exception.printStackTrace();
                } finally {
                    // The reader is null when the failure happened before a stream was opened.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to users/changeEmail. Both success and failure reach the listener with this request's
     * message id.
     */
    public AsyncTask changeEmail(String userPassword, String newEmail, final Context context, final IAsyncResponseProcessor httpFinishListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", newEmail);
            // A null password falls back to the password held in VuezoneModel.
            if (userPassword != null)
                json.put("currentPassword", userPassword);
            else
                json.put("currentPassword", VuezoneModel.getUserPassword());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.users,
                json,
                true,
                new String[]{"changeEmail"});

        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse response) {
                        String responseBody = null;
                        int errorCode = 0;
                        try {
                            responseBody = response.getBody();
                            errorCode = 0;

                            // A non-success status goes through the same handler as an exception,
                            // which shows the error dialog and reports failure.
                            if (!IHttpResponse.HttpUtils.isSuccess(response)) {
                                onHttpCallFailedHandler(makeErrorMessage(null, responseBody, errorCode));
                                return;
                            }
                            errorCode = response.getResponseCode();
                            Log.d("ChangeEmail request", "success");

                            if (httpFinishListener != null) {
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            }
                        } catch (Throwable t) {
                            String errorMsg = makeErrorMessage(t, responseBody, errorCode);
                            onHttpCallFailedHandler(errorMsg);
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable error) {
                        String errorMsg = error.getMessage();
                        onHttpCallFailedHandler(errorMsg);
                    }

                    public void onHttpCallFailedHandler(String exceptionMsg) {
                        String message = getResourceString(R.string.request_failed);
                        IHttpResponse.HttpUtils.showError(context, message, exceptionMsg);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), exceptionMsg);
                        }
                    }
                }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Unlike the other calls, this returns the request's message id immediately, so the caller can
     * match it to the id passed to onHttpFinished.
     */
    public int changePassword(String userPassword, String newPassword, final Context context, final IAsyncResponseProcessor httpFinishListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("newPassword", newPassword);
            if (userPassword != null)
                json.put("currentPassword", userPassword);
            else
                json.put("currentPassword", VuezoneModel.getUserPassword());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST,
                VuezoneHttpRequest.FRAGMENT.users,
                json,
                true,
                new String[]{"changePassword"});
        new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse response) {
                        String responseBody = null;
                        int errorCode = 0;
                        try {
                            responseBody = response.getBody();
                            errorCode = response.getResponseCode();

                            if (IHttpResponse.HttpUtils.isSuccess(response)) {
                                if (httpFinishListener != null) {
                                    httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                }
                            }
                        } catch (Throwable t) {
                            String errorMsg = makeErrorMessage(t, responseBody, errorCode);
                            onHttpCallFailedHandler(errorMsg);
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable error) {
                        String errorMsg = error.getMessage();
                        onHttpCallFailedHandler(errorMsg);
                    }

                    // Password failures reach only the listener and show no error dialog.
                    public void onHttpCallFailedHandler(String exceptionMsg) {
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), exceptionMsg);
                        }
                    }
                }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        return request.getMsgId();
    }

    /**
     * Reads or updates the user's first and last name. A GET also refreshes whether the email is
     * confirmed.
     */
    public AsyncTask manageUserProfile(boolean isChange,
                                       final String userFirstName, final String userLastName,
                                       final Context context, final IAsyncResponseProcessor httpFinishListener) {
        JSONObject jsonRequest = new JSONObject();
        // A change is sent as PUT with the names in the body. A read is a GET with no body.
        final VuezoneHttpRequest.REQUEST action = isChange ? VuezoneHttpRequest.REQUEST.PUT : VuezoneHttpRequest.REQUEST.GET;

        if (isChange) {
            try {
                jsonRequest.put("firstName", userFirstName);
                jsonRequest.put("lastName", userLastName);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        final VuezoneHttpRequest request = new VuezoneHttpRequest(action,
                VuezoneHttpRequest.FRAGMENT.users,
                isChange ? jsonRequest : null,
                true,
                new String[]{"profile"});

        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
                new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse response) {
                        String responseBody = null;
                        int errorCode = 0;
                        try {
                            if (!IHttpResponse.HttpUtils.isSuccess(response)) {
                                return;
                            }
                            responseBody = response.getBody();
                            errorCode = response.getResponseCode();
                            // After a successful PUT, the local model takes the names that were
                            // sent. The response body is not read.
                            if (isChange) {
                                VuezoneModel.setUserFirstName(userFirstName);
                                VuezoneModel.setUserLastName(userLastName);
                            } else {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                jsonObject = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name());
                                // "firstName" is checked before anything is stored, so a response
                                // missing it leaves both names unchanged.
                                if (!jsonObject.has("firstName")) {
                                    Log.e(TAG_LOG, "manageUserProfile missing firstname field!");
                                    onHttpCallFailedHandler(getResourceString(R.string.error_unexpected));
                                    return;
                                }
                                VuezoneModel.setUserFirstName(jsonObject.getString("firstName"));
                                // When only "lastName" is missing, the first name has already been
                                // updated when the failure is reported.
                                if (!jsonObject.has("lastName")) {
                                    Log.e(TAG_LOG, "manageUserProfile missing lastName field!");
                                    onHttpCallFailedHandler(getResourceString(R.string.error_unexpected));
                                    return;
                                }
                                VuezoneModel.setUserLastName(jsonObject.getString("lastName"));
                                //marks if user's email address is valid or not
                                if (jsonObject.has("validEmail")) {
                                    // A malformed "validEmail" is only logged, and the call still
                                    // reports success.
                                    try {
                                        VuezoneModel.setEmailIsConfirmed(jsonObject.getBoolean("validEmail"));
                                    } catch (Throwable t) {
                                        Log.e(TAG_LOG, "manageUserProfile cannot parse validEmail json data!");
                                        if (t.getLocalizedMessage() != null)
                                            Log.e(TAG_LOG, t.getLocalizedMessage());
                                        t.printStackTrace();
                                    }
                                }
                            }

                            if (httpFinishListener != null) {
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            }
                        } catch (Throwable t) {
                            String errorMsg = makeErrorMessage(t, responseBody, errorCode);
                            onHttpCallFailedHandler(errorMsg);
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable error) {
                        String errorMsg = error.getMessage();
                        onHttpCallFailedHandler(errorMsg);
                    }

                    public void onHttpCallFailedHandler(String exceptionMsg) {
                        String message = getResourceString(R.string.request_failed);
                        IHttpResponse.HttpUtils.showError(context, message, exceptionMsg);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), exceptionMsg);
                        }
                    }
                }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    /** A generic response processor interface that may be implemented to process an immediately calculated response */
    public interface ResponseProcessor<T> {

        /**
         * The response processing has finished
         *
         * @param isSuccess the status of the process
         * @param processedResponse the processed response
         * @param error may contain an informational error
         * */
        void onFinished(boolean isSuccess, T processedResponse, String error);
    }

    /** Receives the result of an offers request */
    public interface OnOffersRequestFinishedListener {
        void onOffersRequestFailed(String errorMessage);

        void onOffersRequestFinished(List<ServicePlanModel> offers);
    }

    //<editor-fold desc="UserProfile">
    /** Reads the users profile data or, if @isSet is true, updates it */
    public AsyncTask manageOneCloudUserProfile(boolean isSet, final boolean mailProgramOptIn, Context context, final IAsyncResponseProcessor httpFinishListener) {
        VuezoneHttpRequest.REQUEST request_mode = VuezoneHttpRequest.REQUEST.GET;
        JSONObject body = new JSONObject();

        if (isSet) {
            request_mode = VuezoneHttpRequest.REQUEST.PUT;

            try {
                body.put("firstName", VuezoneModel.getUserFirstName());
                body.put("lastName", VuezoneModel.getUserLastName());
                body.put("country", VuezoneModel.getUserCountry());
                // The opt-in is sent as 1 or 0 rather than as a boolean.
                body.put("mailProgram", mailProgramOptIn ? 1 : 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        final VuezoneHttpRequest request;
        // The body is sent only for PUT. A GET carries no body, even though the JSON object was
        // built.
        request = new VuezoneHttpRequest(request_mode, VuezoneHttpRequest.FRAGMENT.users, !isSet ? null : body, true, new String[]{"ocprofile"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse aHttpResponse) {
                // These remain 0 and null unless the success path has read them, so errors thrown
                // earlier carry no body or code.
                int responseCod = 0;
                String body = null;
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                        body = aHttpResponse.getBody();
                        Log.d(TAG_LOG, "manageOneCloudUserProfile response body " + body);
                        responseCod = aHttpResponse.getResponseCode();

                        // On a PUT the local model is updated from the arguments, not from the
                        // response body.
                        if (isSet) {
                            VuezoneModel.setMailProgramChecked(true);
                            VuezoneModel.setMailProgram(mailProgramOptIn ? 1 : 0);
                        } else {
                            // A GET response without a "data" object throws into the outer catch
                            // and is reported as a failure. The names inside it are optional and
                            // handled independently.
                            JSONObject jsonObjectData = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());

                            try {
                                VuezoneModel.setUserFirstName(jsonObjectData.getString("firstName"));
                            } catch (Throwable th) {
                                Log.e(TAG_LOG, "manageOneCloudUserProfile: First name missing!");
                            }

                            try {
                                VuezoneModel.setUserLastName(jsonObjectData.getString("lastName"));
                            } catch (Throwable th) {
                                Log.e(TAG_LOG, "manageOneCloudUserProfile: Last name missing!");
                            }

                            if (jsonObjectData.has("mailProgram")) {
                                /* mailProgram is expected as 0 or 1. Any other value is only logged and
                                   leaves the value stored on the client side unchanged. */
                                try {
                                    int mailProgram = jsonObjectData.getInt("mailProgram");

                                    if (mailProgram == 0 || mailProgram == 1) {
                                        VuezoneModel.setMailProgram(mailProgram);
                                    } else {
                                        Log.e(TAG_LOG, "Unhandled mailProgram value: " + mailProgram);
                                    }
                                } catch (Throwable th) {
                                    Log.e(TAG_LOG, "manageOneCloudUserProfile cannot parse mailProgram json data!");
                                    if (th.getLocalizedMessage() != null) {
                                        Log.e(TAG_LOG, th.getLocalizedMessage());
                                    }
                                    th.printStackTrace();
                                }
                            }
                        }

                        // The listener is notified of success only inside the success branch,
                        // after all local state has been updated.
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, body, responseCod));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable aThrowable) {
                onHttpCallFailedHandler(aThrowable.getMessage());
            }

            // Logs the error, then reports failure with the request's message id.
            public void onHttpCallFailedHandler(String errorMessage) {
                Log.d(TAG_LOG, "Suppressing error message: " + errorMessage);
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /** Checks with the server if the account being used (if any) has been verified. */
    public AsyncTask checkEmailVerified(@Nonnull final ResponseProcessor<Boolean> responseProcessor) {
        final VuezoneHttpRequest request;
        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"profile"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse aHttpResponse) {
                // Code and body are read before the success check so that the non-success branch
                // can build an error message from them.
                int responseCod = aHttpResponse.getResponseCode();
                String body = aHttpResponse.getBody();
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                        JSONObject jsonObjectData = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());
                        // A missing "validEmail" field is read as false.
                        responseProcessor.onFinished(true, jsonObjectData.optBoolean("validEmail"), null);
                    } else {
                        onHttpCallFailedHandler(makeErrorMessage(null, body, responseCod));
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, body, responseCod));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable aThrowable) {
                onHttpCallFailedHandler(aThrowable.getMessage());
            }

            private void onHttpCallFailedHandler(String errorMessage) {
                responseProcessor.onFinished(true, null, errorMessage);
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    //</editor-fold>

    //<editor-fold desc="Device Enumeration">
    private JSONArray filterBaseStationLocateResponse(JSONArray data, DiscoveryCallParameters discMessage) {
        JSONArray jsonArray = new JSONArray();

        try {
            for (int x = 0; x < data.length(); x++) {
                JSONObject object = data.getJSONObject(x);
                boolean expectedDeviceFound = false;

                //If message contains serial Number and our response contains hardwareId
                //verify this device is the expected device
                if (discMessage.getDeviceIdentifier() != null) {
                    if (object.has("hardwareId")) {
                        String hardwareId = object.getString("hardwareId");
                        // Matched without regard to case.
                        if (discMessage.getDeviceIdentifier().equalsIgnoreCase(hardwareId)) {
                            expectedDeviceFound = true;
                        } else {
                            Log.d(TAG_LOG, "serialNumber: " + discMessage.getDeviceIdentifier() + " not found.  Found hardwareId: " + hardwareId);
                        }
                    }
                } else {
                    //If an expectedModelId was specified and it matches the response's model field, we expect this device's camera(s) to exist in our list

                    if (discMessage.getModelIds() != null && !discMessage.getModelIds().isEmpty()) {
                        if (object.has("model")) {
                            String model = object.getString("model");
                            // Unlike the identifier and type checks, the model match is
                            // case-sensitive because it uses List.contains.
                            if (discMessage.getModelIds().contains(model)) {
                                expectedDeviceFound = true;
                            } else {
                                Log.d(TAG_LOG, "Expected modelId not found. Found modelID: " + model);
                            }
                        }
                    }

                    //Also handled case where device type is mentioned, even if modelId isn't mentioned also.
                    if (!expectedDeviceFound && discMessage.getDeviceTypeString() != null) {
                        if (object.has("deviceType")) {
                            String deviceType = object.getString("deviceType");
                            if (discMessage.getDeviceTypeString().equalsIgnoreCase(deviceType)) {
                                expectedDeviceFound = true;
                            } else {
                                Log.d(TAG_LOG, "Device Type:" + discMessage.getDeviceTypeString() + "Not Found.  Found Type:" + deviceType);
                            }
                        }
                    }
                }

                //We have found the expected device or camera. Lets store
                if (expectedDeviceFound) {
                    jsonArray.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
    //</editor-fold>

    //<editor-fold desc="Service Plans">
    /** Requesting the current service plan of the user */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCurrentServicePlanLevel(final IAsyncResponseProcessor httpFinishListener) {
        final VuezoneHttpRequest request;
        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, new String[]{"serviceLevel", "v4"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse aHttpResponse) {
                int responseCod = 0;
                String body = null;
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                        // The stored plan is cleared before parsing, so fields missing from the
                        // new response do not carry over. If parsing throws, the plan stays
                        // cleared and the listener receives the failure.
                        VuezoneModel.resetServicePlan();
                        body = aHttpResponse.getBody();
                        responseCod = aHttpResponse.getResponseCode();

                        VuezoneModel.parseServicePlan(new JSONObject(body).getJSONObject("data"), false);
                        // Must run after parseServicePlan because it reads the current plan. It is
                        // asynchronous, so the listener below is notified before the upgradeable
                        // flag is known.
                        getServicePlanUpgradeable();

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, body, responseCod));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable aThrowable) {
                onHttpCallFailedHandler(aThrowable.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /** Marks the current service plan as upgradeable if any offer supports more cameras */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getServicePlanUpgradeable() {
        return getOffers(new OnOffersRequestFinishedListener() {
            @Override
            public void onOffersRequestFinished(List<ServicePlanModel> offers) {
                ServicePlanModel currentServicePlan = VuezoneModel.getCurrentServicePlan();
                if (currentServicePlan != null) {
                    final int maxNumCamerasSupported = currentServicePlan.getMaxNumCamerasSupported();
                    // Upgradeable means at least one offer supports strictly more cameras than the
                    // current plan. With a current maximum of 5, offers of 5 and 10 give true, a
                    // single offer of 5 gives false, and an empty offer list gives false.
                    boolean isUpgradeable = Stream.of(offers).map(AddonPlanModel::getMaxNumCamerasSupported)
                            .anyMatch(maxCameras -> maxCameras.intValue() > maxNumCamerasSupported);
                    currentServicePlan.setPlanUpgradeable(isUpgradeable);

                    DatabaseModelController databaseModelController = new DatabaseModelController();
                    // The flag is persisted so it survives beyond the in-memory model, and the
                    // database is closed right after the single write.
                    databaseModelController.savePlanUpgradeable(isUpgradeable);
                    databaseModelController.CloseDatabase();

                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
                }
            }

            // A failed offers request leaves the stored upgradeable flag unchanged.
            @Override
            public void onOffersRequestFailed(String errorMessage) {
            }
        });
    }

    /** Checks whether any of the offered service plans provides the E911 feature */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> checkAllServicePlansForE911Feature() {
        return getOffers(new OnOffersRequestFinishedListener() {
            @Override
            public void onOffersRequestFinished(List<ServicePlanModel> offers) {
                if (VuezoneModel.getCurrentServicePlan() != null) {
                    // Only evaluated when a current plan exists. An empty offer list sets the flag
                    // to false.
                    VuezoneModel.setE911FeatureAvailableForAnyServicePlan(Stream.of(offers).anyMatch(AddonPlanModel::isE911));
                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
                }
            }

            @Override
            public void onOffersRequestFailed(String errorMessage) {
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Arlo Smart">
    /** Requesting the Arlo smart features of the user */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloSmartFeatures(@Nullable final IAsyncResponseProcessor httpFinishListener) {
        // Parses the "data" object into VuezoneModel before notifying the listener. A missing
        // "data" object is reported as a failure.
        final VuezoneHttpRequest request;
        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, new String[]{"subscription", "smart", "features"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse aHttpResponse) {
                int responseCod = 0;
                String body = null;
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                        body = aHttpResponse.getBody();
                        responseCod = aHttpResponse.getResponseCode();

                        VuezoneModel.parseArloSmartFeatures(new JSONObject(body).getJSONObject("data"), false);

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, body, responseCod));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable aThrowable) {
                onHttpCallFailedHandler(aThrowable.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /** Updating a single Arlo smart engagement flag */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateArloSmartEngagement(String engagement, boolean value, IAsyncResponseProcessor httpFinishListener) {
        // Wraps a single flag into the engagements object. If the JSON cannot be built, null is
        // returned and no listener is called, so callers must handle a null task.
        try {
            JSONObject engagements = new JSONObject();
            engagements.put(engagement, value);
            return updateArloSmartEngagements(engagements, httpFinishListener);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Updating the Arlo smart engagements of the user */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateArloSmartEngagements(JSONObject engagements, @Nullable final IAsyncResponseProcessor httpFinishListener) {
        final VuezoneHttpRequest request;
        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, engagements, new String[]{"subscription", "smart", "engagements"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse aHttpResponse) {
                try {
                    // The response body is not inspected. A successful status alone is reported as
                    // success.
                    if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse) && httpFinishListener != null) {
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable th) {
                    // No body or code is available here, so the message is built from the
                    // throwable alone.
                    onHttpCallFailedHandler(makeErrorMessage(th, null, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable aThrowable) {
                onHttpCallFailedHandler(aThrowable.getMessage());
            }

            public void onHttpCallFailedHandler(String errorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                }
            }
        }).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
    //</editor-fold>

    //<editor-fold desc="Device Locating">
    /** Searching for the users baseStations on his cloud account.
     * @param additional if true then the result is only added to the available base stations of the current BaseStationInfo */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> locateDevice(final IAsyncResponseProcessor httpFinishListener, final boolean additional, final DiscoveryCallParameters discoveryParameters){

        final VuezoneHttpRequest request;

        // A single empty path segment addresses the locateDevice fragment itself.
        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.locateDevice, null, new String[]{""});

        if (discoveryParameters != null) {
            // Extra parameters are applied only when the caller supplies them.
            if (discoveryParameters.getExtraRequestParameters() != null) {
                request.setParameters(discoveryParameters.getExtraRequestParameters());
            }
        }

        // This call uses the read timeout for reading, unlike the other calls here, which pass the
        // connect timeout twice.
        int readTimeoutMs = VuezoneModel.getReadTimeout();

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), readTimeoutMs, new IHttpResponseListener() {
                                     @Override
                                     public void onHttpCallCompleted(final IHttpResponse aHttpResponse) {
                                         int responseCod = 0;
                                         String body = null;
                                         try {

                                             Log.d(TAG_LOG, "APD BLE - Locate response: " + aHttpResponse.getBody());
                                             if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                                                 body = aHttpResponse.getBody();

                                                 if ("prod".equalsIgnoreCase("dev")) {
                                                     Log.d(TAG_LOG, "Locate response: " + body);
                                                 }
                                                 responseCod = aHttpResponse.getResponseCode();

                                                 JSONObject responseJson = new JSONObject(body);
                                                 // getString on "data" throws when the key is
                                                 // missing, so a response without "data" ends in the
                                                 // catch below and is reported as a failure.
                                                 String dataText = responseJson.getString(IHttpResponse.JSON_NAMES.data.name());
                                                 JSONArray items = new JSONArray();

                                                 // Filtering runs only if at least one of modelIds
                                                 // (non-empty), deviceType or deviceIdentifier is
                                                 // set. An empty modelIds list counts as no filter.
                                                 if (discoveryParameters != null && ((discoveryParameters.getModelIds() != null && !discoveryParameters.getModelIds().isEmpty()) ||
                                                         (discoveryParameters.getDeviceTypeString() != null) ||
                                                         (discoveryParameters.getDeviceIdentifier() != null))) {
                                                     //Filter parameters are specified. Lets filter our response.
                                                     JSONObject dataObject = responseJson.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

                                                     items = filterBaseStationLocateResponse(dataObject.getJSONArray("items"), discoveryParameters);
                                                 } else {
                                                     //No filter parameters are specified.  Lets leave response unfiltered.
                                                     JSONObject dataObject = responseJson.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

                                                     items = dataObject.getJSONArray("items");
                                                 }

                                                 // The filtered list is written back into the parsed
                                                 // response under "items", so BaseStationInfo only
                                                 // ever sees the devices that passed the discovery
                                                 // filter and never the full server list.
                                                 responseJson.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).put("items", items);
                                                 // An empty item list, including one where every item
                                                 // was filtered out, is reported as a failure with
                                                 // the no-base-station message rather than as an
                                                 // empty success.
                                                 if (dataText != null && items.length() != 0) {
                                                     // When additional is false the whole BaseStationInfo
                                                     // is replaced. When it is true the result is merged
                                                     // into the existing one, so a BaseStationInfo must
                                                     // already be set.
                                                     if(!additional)
                                                         AppSingleton.getInstance().setBaseStationInfo(new BaseStationInfo(responseJson, additional));
                                                     else
                                                         AppSingleton.getInstance().getBaseStationInfo().parseAvailableBasestations(responseJson);
                                                     httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                                                 } else {
                                                         onHttpCallFailedHandler(getResourceString(R.string.error_claim_no_base_station));
                                                 }
                                             }
                                         } catch (Throwable th) {
                                             onHttpCallFailedHandler(makeErrorMessage(th, body, responseCod));
                                         }
                                     }

                                     @Override
                                     public void onHttpCallFailed(Throwable aThrowable) {
                                         onHttpCallFailedHandler(aThrowable.getMessage());
                                     }

                                     public void onHttpCallFailedHandler(String errorMessage) {
                                         if (httpFinishListener != null) {
                                             httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                                         }
                                     }
                                 }

        ).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    //</editor-fold>

    //<editor-fold desc="Account Registration">
    /** Registering a new USER */
    public AsyncTask register(final String email, final String password, final String firstName, final String lastName, final boolean optForMarketing, final IAsyncResponseProcessor httpFinishListener) {

        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("email", email);
            requestBody.put("password", password);
            requestBody.put("firstName", firstName);
            requestBody.put("lastName", lastName);
            // Both agreements are always sent as true. This method takes no consent arguments.
            requestBody.put("agreeTos", true);
            requestBody.put("agreePrivacyPolicy", true);
            requestBody.put("optForMarketing", optForMarketing);
        } catch (JSONException e) {
            e.printStackTrace();
            //Should not happen. For some reason we failed creating the body for sending the registration request

            httpFinishListener.onHttpFinished(false, 0, null);

            return null;
        }

        final VuezoneHttpRequest request;

        request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.register, requestBody, new String[]{"v3"});

        //The final async call to handle the HTTP call
        return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
                                         @Override
                                         public void onHttpCallCompleted(IHttpResponse aHttpResponse) {

                                             try {
                                                 if (IHttpResponse.HttpUtils.isSuccess(aHttpResponse)) {
                                                     // A successful status with no body is treated as an
                                                     // internal error.
                                                     if (aHttpResponse.getBody() == null) {
                                                         onHttpCallFailedHandler(getResourceString(R.string.error_internal_title));
                                                         return;
                                                     }

                                                     JSONObject jsonObject = new JSONObject(aHttpResponse.getBody());

                                                     // getString throws if "data" or "token" is missing,
                                                     // which sends the flow to the catch below.
                                                     String tokenData = jsonObject.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).getString("token");

                                                     if (tokenData == null) {
                                                         onHttpCallFailedHandler(getResourceString(R.string.login_server_problem_no_token));
                                                     } else if (httpFinishListener != null) {
                                                         //The server issue a token which the client need to use for future commands.
                                                         httpFinishListener.onHttpFinished(true, request.getMsgId(), tokenData);
                                                     }
                                                 }
                                             } catch (Throwable th) {
                                                 onHttpCallFailedHandler(extractErrorMessage(th, aHttpResponse.getBody(), 0));
                                             }
                                         }

                                         @Override
                                         public void onHttpCallFailed(Throwable aThrowable) {
                                             onHttpCallFailedHandler(aThrowable.getLocalizedMessage());
                                         }

                                         private void onHttpCallFailedHandler(String errorMessage) {
                                             // A null or empty message is replaced by the generic
                                             // request-failed text, so listeners always receive
                                             // some text on failure.
                                             if (errorMessage == null || errorMessage.length() == 0) {
                                                 errorMessage = getResourceString(R.string.request_failed);
                                             }
                                             if (httpFinishListener != null) {
                                                 httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                                             }
                                         }
                                     }
        ).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
    //</editor-fold>


	/**
	 * retrieve ArloAutomation master configuration
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloAutomationMasterConfiguration(
			final IAsyncResponseProcessor httpFinishListener) {

		// The query string travels inside the last path segment, so it has to stay last.
		final String[] paths = { "automation", "definitions?uniqueIds=all" };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null,
				paths );

		HashMap<String, String> headers = new HashMap<>();
		// All automation calls send the schemaVersion header. The password reset and claim calls
		// send none.
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {

						int statusCode = 0;
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation response obj: " + response.getBody());
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Smarthome Config: " + body);

								//Device returned definitions info
								statusCode = response.getResponseCode();
								JSONObject jsonRoot = new JSONObject(body);

								ArloAutomationConfig.getInstance().parseJSONResponse(jsonRoot);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {
							String errMsg = makeErrorMessage( e, body, statusCode);
							onHttpCallFailedHandler(errMsg);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						// e.getMessage() can be null, so listeners must accept a null errMsg on
						// failure.
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg )
					{
						// There is a failure call getting smarthome data
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		// Requests run on the shared thread pool, so several calls from this class can complete in
		// any order. Match results by msg id.
		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * retreive currently active automations
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloActiveAutomations(
			final IAsyncResponseProcessor httpFinishListener) {

		final String[] paths = { "devices","automation","active" };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, paths );

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						int statusCode = 0;
						String body=null;;

						try {

							Log.d(TAG_LOG, "APD Arlo Active Automation response obj: " + response.toString());
							if (IHttpResponse.HttpUtils.isSuccess(response)) {

								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - GET ACTIVE AUTOMATIONS: " + body);
								statusCode = response.getResponseCode();

								JSONObject jsonRoot = new JSONObject(body);

								ArloAutomationConfig.getInstance().parseActiveAutomations(jsonRoot);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							//handle exceptions
							String errMessage = makeErrorMessage( e, body, statusCode);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						// There is a failure callng smarthome data
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * add a mode to the ArloAutomation configuration on the server
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,final String token, final BaseMode mode ) {

		JSONObject js;

		try {
			js = mode.getJSONObject();
		} catch (JSONException e) {

			e.printStackTrace();
			// A mode that can't be turned into JSON makes this return null without calling the
			// listener. Callers must check the returned task for null.
			return null;
		}

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation addArloAutomationMode response obj: " + response.getResponseCode() );
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Add Automation Data Response: " + body);

								JSONObject jObj = new JSONObject( body );

								// The server may wrap the created mode in a "data" object or
								// return it bare, and both shapes are accepted. Without an "id"
								// field the mode keeps whatever id it had.
								JSONObject data = jObj;
								if ( jObj.has( IHttpResponse.JSON_NAMES.data.name() ) ) {
									data = jObj.getJSONObject( IHttpResponse.JSON_NAMES.data.name() );
								}

								// check if we have the id of the mode that we created.
								if ( data.has( "id" ) )
								{
									// The new id is stored on the mode before the listener hears
									// of success, so the listener can already read it.
									mode.setModeId( data.getString( "id" ) );
								}

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							// The status code is not passed, so the error message carries 0 in its
							// place. The same holds in every handler below.
							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}
					public void onHttpCallFailedHandler( final String errMsg ) {

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * add a schedule to the ArloAutomation configuration on the server
	 *
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addArloAutomationSchedule(
			final IAsyncResponseProcessor httpFinishListener,final String token, final ArloSchedule schedule ) {

		JSONObject js = schedule.getJSONObject();

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response ) {
						String body = null;
						try {
							Log.d(TAG_LOG, "APD Arlo Automation addArloAutomationSchedule response obj: " + response.getResponseCode() );
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Add Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report back to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Update an existing mode in the smarthome configuration on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateArloAutomationData(
			final IAsyncResponseProcessor httpFinishListener,final String token, final JSONObject jsonBody ) {



		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, jsonBody, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Update Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Remove an existing mode in the smarthome configuration on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> deleteArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,final String token, final JSONObject jsonBody ) {

		final String[] paths = { token };
		// This DELETE carries a JSON body. The token is the only path segment given.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.DELETE, VuezoneHttpRequest.FRAGMENT.users, jsonBody,	paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient(   VuezoneModel.getConnectTimeout(),
				VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - Delete Automation Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}

							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Rename an existing mode on the server
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> renameArloAutomationMode(
			final IAsyncResponseProcessor httpFinishListener,
			final String token,
			final ArloMode mode ) {

		final JSONObject jsonBody = new JSONObject();
		// If the name can't be added, the error is only logged and the PUT still goes out with an
		// empty object.
		try {
			jsonBody.put( "name", mode.getModeName() );
		} catch (Exception e) {
			Log.d(TAG_LOG, e.getMessage() );
		}

		final String[] paths = { token };
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, jsonBody, paths);

		HashMap<String, String> headers = new HashMap<>();
		headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());
		request.setHeaders(headers);

		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								body = response.getBody();
								Log.d(TAG_LOG, "APD Arlo Automation - renameArloAutomationMode Data Response: " + body);

								if ( httpFinishListener != null ) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {

						// Report the failure to the listener
						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Set the active Modes for a device on the server.
	 *
	 * @param httpFinishListener
	 *            listener to report back the result
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setActiveArloAutomations(
			final String deviceId,
			final BaseMode mode,
			final ArrayList<ArloSchedule> activeSchedules,
			final IAsyncResponseProcessor httpFinishListener )
	{

		VuezoneHttpRequest automationsRequest = null;

		try {

			final String[] paths = { "devices", "automation", "active" };
			JSONObject js = new JSONObject();

			JSONArray activeAutomationsJsonArray = new JSONArray();
			JSONObject activeAutomationsObjItem = new JSONObject();
			activeAutomationsObjItem.put("deviceId", deviceId);
			// Milliseconds since the epoch, taken from the device clock at the moment the body is
			// built.
			activeAutomationsObjItem.put("timestamp", System.currentTimeMillis());

			JSONArray activeModesJsonArray = new JSONArray();
			JSONArray activeSchedulesJsonArray = new JSONArray();
			// A null mode sends an empty activeModes array rather than leaving the key out.
			// Likewise, a null schedule list sends an empty activeSchedules array.
			if ( mode != null) {
				activeModesJsonArray.put(mode.getModeId());
			}

			if ( activeSchedules != null )
			{
				for ( ArloSchedule activeSchedule : activeSchedules ) {
					activeSchedulesJsonArray.put(activeSchedule.getScheduleId());
				}
			}

			activeAutomationsObjItem.put("activeModes", activeModesJsonArray );
			activeAutomationsObjItem.put("activeSchedules", activeSchedulesJsonArray );

			// Only one entry, for this deviceId, is sent. With one mode and two schedules the body
			// is
			// {"activeAutomations":[{"deviceId":"d","timestamp":1700000000000,"activeModes":["m1"],"activeSchedules":["s1","s2"]}]}.
			activeAutomationsJsonArray.put( activeAutomationsObjItem );
			js.put("activeAutomations", activeAutomationsJsonArray);

			// create the new request object and pass it in
			HashMap<String, String> headers = new HashMap<>();
			headers.put("schemaVersion", ArloAutomationConfig.schemaVersion.toString());

			automationsRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, js, paths);
			automationsRequest.setHeaders(headers);

			final VuezoneHttpRequest request = automationsRequest;
			final VuezoneHttpClient task = new VuezoneHttpClient(   VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
					new IHttpResponseListener() {

						@Override
						public void onHttpCallCompleted(IHttpResponse response) {

							// The body is read before the try, so an exception from getBody leaves
							// this handler without reaching onHttpCallFailedHandler.
							String body = response.getBody();

							try {
								if (IHttpResponse.HttpUtils.isSuccess(response)) {

									if (httpFinishListener != null) {
										httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
									}

								}
							} catch (Throwable e) {

								String errMessage = makeErrorMessage(e, body, 0);
								onHttpCallFailedHandler(errMessage);
							}
						}

						@Override
						public void onHttpCallFailed(Throwable e) {
							onHttpCallFailedHandler(e.getMessage());
						}

						public void onHttpCallFailedHandler(final String errMsg) {

							// Report the failure to the listener
							if (httpFinishListener != null) {
								httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg);
							}
						}
					});

			return task.Internal_executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, request);

		}catch ( Exception e)
		{
			// Any JSONException while building the body ends here. The method then returns null
			// and the listener is never called.
			Log.e(TAG_LOG, e.getMessage() );
		}

		return null;
	}

	/**
	 * Request Password Reset
	 */
	public AsyncTask requestPasswordReset(final Context context, final String email,
			final IAsyncResponseProcessor httpFinishListener) {

		JSONObject js = new JSONObject();
		try {
			js.put("email", email);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.requestPasswordReset,
				js);

		final VuezoneHttpClient task = new VuezoneHttpClient(  VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						// As above, getBody runs outside the try, so an exception from it bypasses
						// the failure handler.
						String body = response.getBody();
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {

								if (httpFinishListener != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						String msg = getResourceString(R.string.request_failed);
						// The user sees the error through context before the listener is told. The
						// claim flow does the same.
						IHttpResponse.HttpUtils.showError(context, msg, errMsg);

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	/**
	 * Claim a device, using the V2 endpoint when requested
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> claimDevice(
			final boolean bIsV2Request,
			final BaseStation baseStation,
			final Context context,
			final JSONObject json,
			final IAsyncResponseProcessor httpFinishListener
	) {

		try
		{
			// A null json only disturbs this log line. The request below is still built with it.
			Log.d("APD HttpApi claim device IN", json.toString() );
		}
		catch ( Throwable e )
		{
			Log.d(TAG_LOG, e.getMessage() );
		}
		VuezoneHttpRequest claimRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.claimDevice, json, (String[]) null);

		if (bIsV2Request ) {
			// For V2 the first request is replaced, not sent. Only the V2 endpoint goes out, with
			// the same JSON body.
			claimRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.claimDeviceV2, json, (String[]) null);
		}

		// The token goes on whichever request was chosen above, so this must stay after the V2
		// switch.
		claimRequest.setRegistrationToken( baseStation.getRegistrationToken() );

		try {
			// Only log whether a token is set, never its value
			Log.d("APD HttpApi claim sending token:", (baseStation.getRegistrationToken()!=null)?"[SET]":"[EMPTY]" );
		}catch (Throwable t )
		{
			Log.d("APD HttpAPI claim Exception", "Eexpection setting registration token for BaseSation" );
		}
		final VuezoneHttpRequest request = claimRequest;


		final VuezoneHttpClient task = new VuezoneHttpClient( VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),
				new IHttpResponseListener() {

					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						String body = null;
						try {
							body = response.getBody();
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								Log.d("APD HttpApi claim device response",response.getBody() );

								// The body must carry a "data" object for every account, not only
								// Pure Friend ones. Without it the JSONException falls to the
								// outer catch and the claim is reported as failed.
								JSONObject jsonData = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());

								// Pure Friend accounts take the payment id from the claim response
								if ( VuezoneModel.isPureFriend() ) {

									try {

										if ( jsonData.has( "paymentId" ) ) {
											String paymentId = jsonData.getString( "paymentId" );
											VuezoneModel.setPaymentID( paymentId );
										}
									}
									catch (Throwable t)
									{
										if ( t.getLocalizedMessage() != null ) {
											Log.e(TAG_LOG, t.getLocalizedMessage());
										}
										Log.e(TAG_LOG, "Error Getting payment Id or Model ID from Claim Device for Pure Friend");

										String errMessage = getResourceString(R.string.request_failed);
										onHttpCallFailedHandler(errMessage);

										// Returning here means the listener does not also get the
										// success call below. A Pure Friend claim whose payment id
										// can't be read reports exactly one failure, with the
										// generic request_failed text rather than the response
										// body.
										return;
									}
								}
								if (httpFinishListener != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
						} catch (Throwable e) {

							String errMessage = makeErrorMessage( e, body, 0);
							onHttpCallFailedHandler(errMessage);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable e) {
						onHttpCallFailedHandler( e.getMessage() );
					}

					public void onHttpCallFailedHandler( final String errMsg ) {
						// Every failure, including the Pure Friend payment id case, shows the
						// request_failed message to the user before reaching the listener.
						String msg = getResourceString(R.string.request_failed);
						IHttpResponse.HttpUtils.showError(context, msg, errMsg);

						if (httpFinishListener != null) {
							httpFinishListener.onHttpFinished(false, request.getMsgId(), errMsg );
						}
					}
				});

		// claimRequest and request are the same object here, so the msg id the listener receives
		// matches the request actually sent.
		return task.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, claimRequest);
	}


    /***
     * Send request for fetching the streaming uri for cameras (Live streaming mode)
     *
     * @param camera          - CameraInfo, for which the streaming uri should be fetched
     * @param callback        - OnStreamingUrlFetchedCallback, the callback that gets called upon either success or fail.
     * @param isPositionMode  - boolean (start stream for position mode)
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStreamUrl(final CameraInfo camera, final OnStreamingUrlFetchedCallback callback, boolean isPositionMode) {

        final JSONObject params = new JSONObject();
        String transId = geTransactionId();

        try {
            params.put("to", camera.getBasestationSerial());
            params.put("from", VuezoneModel.getUserID());
            params.put("resource", "cameras/" + camera.getCameraSerial());
            params.put("publishResponse", true);
            params.put("action", "set");
            params.put("transId", transId);
            // Position mode asks for "startPositionStream" instead of "startUserStream". The same
            // flag is passed back to the callback on both success and failure.
            if (!isPositionMode) {
                String propsJSON = "{\"activityState\":\"startUserStream\"}";
                JSONObject properties = new JSONObject(propsJSON);
                params.put("properties",properties);
            } else {
                String propsJSON = "{\"activityState\":\"startPositionStream\"}";
                JSONObject properties = new JSONObject(propsJSON);
                params.put("properties",properties);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        final String[] paramsUrl = new String[]{"devices","startStream"};
        String cloudId = camera.getxCloudId();
        // The loading flag is set before the request is built and must be cleared on every exit:
        // completed, failed and cancelled. Any new exit path has to clear it too, or the camera
        // stays marked as loading.
        camera.setLoadingStreamUri(true);
        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users,params,true,cloudId,paramsUrl);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;
                int respErrCode = 0;
                try
                {
                    camera.setLoadingStreamUri(false);

                    body = result.getBody();
                    String errMsg = null;
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        body = result.getBody();
                        respErrCode = result.getResponseCode();
                        JSONObject jsonData = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());
                        if (jsonData != null)
                        {
                            String streamUrl = jsonData.getString("url");
                            if (streamUrl != null) {
                                // Turns any literal "\/" left in the value into "/", e.g. "a\/b"
                                // becomes "a/b". This runs before the suffix is stripped so that
                                // the suffix text can match.
                                streamUrl = streamUrl.replace("\\/", "/");
                                String basePath = streamUrl.replace("__/playlist.m3u8", "");
                                camera.setStream(basePath);
                                Log.d(TAG_LOG, "Async controller - " + callback + ", stream - " + basePath);
                                if (callback != null)
                                {
                                    callback.onStreamingUrlFetched(camera.getDeviceId(), basePath, null, isPositionMode);
                                }

                            } else
                            {
                              errMsg = jsonData.toString();
                            }
                        }
                        else
                        {
                            errMsg = camera.getDeviceName() + ":" + (respErrCode > 0 ? HttpApi.getResourceString(R.string.http_status_code) + respErrCode : AppSingleton.getInstance().getResources().getString(R.string.base_station_error_4019));
                        }
                    }
                    if (errMsg != null)
                    {
                        onHttpCallFailedHandler(errMsg);
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    // A missing "data" object or "url" key throws here, so a malformed body ends
                    // in the failure handler. The message is built from the exception, the body
                    // and the status code seen so far.
                    onHttpCallFailedHandler(makeErrorMessage(e, body, respErrCode));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                camera.setLoadingStreamUri(false);
                String errMsg = e != null ? e.getMessage() : null;
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                AppSingleton.getInstance().sendEventGA("CameraStream", "RequestFailed", null);
                // Clears the stored stream on failure so an older base path is not used for this
                // camera.
                camera.setStream(null);
                if (callback != null)
                {
                    callback.onStreamingUrlFetched(camera.getDeviceId(), null, errMsg, isPositionMode);
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                camera.setLoadingStreamUri(false);
            }
        },false);

        // Runs on the shared thread pool, so this request is not queued behind other AsyncTasks on
        // the default serial executor.
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }


    /**
     * Fetches the DVR playlist for one day and adds it to the camera's timeline. The listener gets
     * the outcome together with the request's message ID.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse>  getDVRPlaylist(final Context context, final String playlistDate, final CameraInfo camera, final IAsyncResponseProcessor httpFinishListener)
    {
        final String[] paramsUrl = new String[]{"devices", camera.getUniqueId(), "playlist"};
        final HashMap<String,String> paramsMap = new HashMap<>();
        // The same date is used as both bounds, so exactly one day is requested; the response is
        // then looked up under that date.
        paramsMap.put("fromDate", playlistDate);
        paramsMap.put("toDate", playlistDate);

        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users,null, paramsUrl);
        req.setParameters(paramsMap);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                try {
                    body = result.getBody();
                    boolean isSuccess = true;
                    if (IHttpResponse.HttpUtils.isSuccess(result))
                    {
                        try
                        {

                            JSONObject dataObj = new JSONObject(body).getJSONObject("data");
                            // The response is keyed by the requested date. If that key is missing,
                            // the call still ends normally, but the listener gets false with no
                            // error message and no dialog.
                            if (dataObj.has("playlist") && dataObj.getJSONObject("playlist").has(playlistDate))
                            {
                                final JSONArray dayPlaylist = dataObj.getJSONObject("playlist").getJSONArray(playlistDate);
                                final TimelineDayPlaylists dayPlaylists = new TimelineDayPlaylists(playlistDate, dayPlaylist);
                                camera.addTimelineDayPlaylists(dayPlaylists);
                            }
                            else
                            {
                                isSuccess = false;
                            }
                        }
                        catch(Throwable e)
                        {
                            // Errors inside the success branch show a generic "request failed"
                            // message. The outer catch instead builds the message from the
                            // exception and the body.
                            Log.e(TAG_LOG, "" + e.getLocalizedMessage());
                            // A parse failure shows the error and returns at once, so the listener
                            // is not called a second time with a success value.
                            onHttpCallFailedHandler(getResourceString(R.string.request_failed));
                            return;
                        }

                        if (httpFinishListener != null)
                        {
                            httpFinishListener.onHttpFinished(isSuccess, req.getMsgId(), null);
                        }

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, 0));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                String errMsg = e.getMessage();
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                String title = HttpApi.getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, title, errMsg);
                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    /**
     * Fetches the list of dates that have playlists for the camera and fills the caller's list
     * with them.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getPlaylistMetadata(final Context context, final ArrayList<String> playlistDates, final CameraInfo camera, final IAsyncResponseProcessor httpFinishListener)
    {
        final String[] paramsUrl = new String[]{"devices", camera.getUniqueId(), "playlist", "metadata"};
        final HashMap<String,String> paramsMap = new HashMap<>();
        paramsMap.put("uniqueId", camera.getUniqueId());

        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users,null, paramsUrl);
        req.setParameters(paramsMap);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                try {
                    body = result.getBody();
                    boolean isSuccess = true;
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        try {


                            // Clears the caller's list in place before parsing. If parsing fails
                            // partway through, the list holds only the dates added before the
                            // failure, and the failure handler runs.
                            playlistDates.clear();
                            JSONObject jsonDataObject = new JSONObject(body).getJSONObject("data");
                            JSONArray dates = jsonDataObject.getJSONArray("playlistDates");
                            for (int i = 0; i < dates.length(); ++i) {
                                playlistDates.add(dates.getString(i));
                            }
                        } catch (Throwable e) {
                            Log.e(TAG_LOG, "" + e.getLocalizedMessage());
                            onHttpCallFailedHandler(getResourceString(R.string.request_failed));
                            return;
                        }

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(isSuccess, req.getMsgId(), null);
                        }

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, 0));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                String errMsg = e.getMessage();
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                String title = HttpApi.getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, title, errMsg);
                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }


    /**
     * Fetches library metadata from the "library/metadata/v2" path and hands the "metaData" object
     * to the library model.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getMetadataV2(final Context context, final IAsyncResponseProcessor httpFinishListener)
    {

        final String[] paramsUrl = new String[]{"library", "metadata", "v2"};
        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, paramsUrl);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                try {
                    body = result.getBody();
                    boolean isSuccess = true;
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        try {
                            JSONObject jsonDataObject = new JSONObject(body).getJSONObject("data");
                            JSONObject metadata = jsonDataObject.getJSONObject("metaData");
                            // The parsed result is kept by the library model, not by the listener;
                            // the listener only learns whether parsing succeeded.
                            VuezoneModel.getLibrary().parseMetadataV2(metadata);
                        } catch (Throwable e) {
                            Log.e(TAG_LOG, "" + e.getLocalizedMessage());
                            onHttpCallFailedHandler(getResourceString(R.string.request_failed));
                            return;
                        }

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(isSuccess, req.getMsgId(), null);
                        }

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, 0));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                String errMsg = e.getMessage();
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                String title = HttpApi.getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, title, errMsg);
                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    /**
     * Asks the server to reset library media counts for the given cameras, or for all of them when
     * the list is null or empty. On success, the local counts are set to zero as well.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> resetLibraryMediaCount(final ArrayList<String> cameraUniqueIDArr, final IAsyncResponseProcessor httpFinishListener)
    {
        final String[] paramsUrl = new String[]{"library", "reset"};

        StringBuilder uniqueIdList = new StringBuilder();

        if (cameraUniqueIDArr != null)
        {
            for(String uniqueId : cameraUniqueIDArr)
            {
                CameraInfo camera = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, CameraInfo.class);
                if (camera == null)
                {
                    continue;
                }

                // Builds a comma-separated list and skips IDs with no known camera. For
                // ["A","B","C"] with only B unknown, the result is "A,C"; with only A known, it is
                // "A".
                if (uniqueIdList.toString().equalsIgnoreCase(""))
                {
                    uniqueIdList.append(uniqueId);
                }
                else
                {
                    uniqueIdList.append(",").append(uniqueId);
                }
            }
        }

        final HashMap<String,String> paramsMap = new HashMap<>();
        // When no ID is left, the "uniqueId" parameter is left out entirely instead of being sent
        // empty.
        if (!uniqueIdList.toString().equalsIgnoreCase(""))
        {
            paramsMap.put("uniqueId", uniqueIdList.toString());
        }


        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, paramsUrl);
        req.setParameters(paramsMap);
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                try {
                    body = result.getBody();
                    boolean isSuccess = true;
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        try
                        {
                            Log.d(TAG_LOG, "APD - resetLibraryMediaCount response: " + body);
                        }
                        catch(Throwable e)
                        {
                            Log.e(TAG_LOG, "" + e.getLocalizedMessage());
                            onHttpCallFailedHandler(getResourceString(R.string.request_failed));
                            return;
                        }

                        // Updates local state the same way: with a non-empty ID list only those
                        // cameras are zeroed, otherwise every known camera is.
                        if (cameraUniqueIDArr != null && !cameraUniqueIDArr.isEmpty())
                        {
                            for(String cameraUniqueId : cameraUniqueIDArr)
                            {
                                DeviceUtils.getInstance().getDeviceByUniqueId(cameraUniqueId, CameraInfo.class).setMediaObjectCount(0);
                            }
                        }
                        else
                        {
                            for(CameraInfo camera : DeviceUtils.getInstance().getDevices(CameraInfo.class))
                            {
                                camera.setMediaObjectCount(0);
                            }
                        }

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(isSuccess, req.getMsgId(), null);
                        }

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, 0));
                    Log.d(TAG_LOG, "APD - onHttpCallCompleted: " + e.getMessage());
                }

            }

            @Override
            public void onHttpCallFailed(Throwable e) {
                String errMsg = e.getMessage();
                Log.d(TAG_LOG, "APD - onHttpCallFailed: " + e.getMessage());
                onHttpCallFailedHandler(errMsg);
            }

            // Unlike the other calls, this failure path shows no dialog; it only logs and notifies
            // the listener.
            public void onHttpCallFailedHandler(String errMsg)
            {
                Log.d(TAG_LOG, "APD - onHttpCallFailedHandler: " + errMsg);
                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    /**
     * Fetches push-to-talk data for the camera, using its device ID in the path, and stores it on
     * the camera.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getPushToTalkData(final Context context, final CameraInfo camera, final IAsyncResponseProcessor httpFinishListener)
    {

        final String[] paramsUrl = new String[]{"devices", camera.getDeviceId(), "pushtotalk"};
        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, paramsUrl);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                try {
                    body = result.getBody();
                    boolean isSuccess = true;
                    if (IHttpResponse.HttpUtils.isSuccess(result)) {
                        try {
                            JSONObject jsonDataObject = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());
                            PushToTalkData data = new PushToTalkData(jsonDataObject);
                            // The push-to-talk data is attached to the camera before the listener
                            // is told of success, so the listener can read it from the camera.
                            camera.setPushToTalkData(data);
                        } catch (Throwable e) {
                            Log.e(TAG_LOG, "" + e.getLocalizedMessage());
                            onHttpCallFailedHandler(getResourceString(R.string.request_failed));
                            return;
                        }

                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(isSuccess, req.getMsgId(), null);
                        }

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, 0));
                }

            }

            @Override
            public void onHttpCallFailed(Throwable throwable)
            {
                String errMsg = throwable.getMessage();
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                String title = HttpApi.getResourceString(R.string.request_failed);
                IHttpResponse.HttpUtils.showError(context, title, errMsg);
                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    /**
     * Posts the given query to "library/metadata" and passes the "data" object to the parser
     * before the listener is notified.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getLibraryDataFromTo(final Context context, final IServerResponseParser responseParser, final IAsyncResponseProcessor httpFinishListener, final JSONObject requestParams)
    {
        try
        {
            // toString(2) can throw, and a null requestParams fails here as well. In both cases
            // nothing is sent and the method returns null, so callers must check for a null task.
            Log.d(HttpApi.class.getSimpleName(), "getLibraryDataFromTo() For:" + requestParams.toString(2));
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return null;
        }

        final String[] paramsUrl = new String[]{"library", "metadata"};
        final VuezoneHttpRequest req = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, requestParams, true, paramsUrl);

        final VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse result) {
                String body = null;

                int statusCode = 0;
                String errMsg = null;
                try
                {
                    body = result.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(result))
                    {
                        statusCode = result.getResponseCode();
                        JSONObject jsonDataObject = new JSONObject(body).getJSONObject(IHttpResponse.JSON_NAMES.data.name());
                        if (jsonDataObject != null) {

                            if (responseParser != null)
                            {
                                // An exception thrown by the parser is caught below and routed to
                                // the failure handler, so the listener then receives false.
                                responseParser.parseJsonResponseObject(jsonDataObject);
                            }

                            if (httpFinishListener != null)
                            {
                                httpFinishListener.onHttpFinished(true, req.getMsgId(), null);
                            }
                        }
                    }
                    else
                    {
                        errMsg = getResourceString(R.string.http_status_code) + statusCode;
                    }
                    if (errMsg != null)
                    {
                        onHttpCallFailedHandler(errMsg);

                    }
                }
                catch (Throwable e)
                {
                    onHttpCallFailedHandler(makeErrorMessage(e, body, statusCode));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable e)
            {
                String errMsg = e.getMessage();
                onHttpCallFailedHandler(errMsg);
            }

            public void onHttpCallFailedHandler(String errMsg)
            {
                // A null context only skips the error dialog; the listener is still told the call
                // failed.
                if (context != null)
                {
                    String title = HttpApi.getResourceString(R.string.library_server_problem_no_data);

                    IHttpResponse.HttpUtils.showError(context, title, errMsg);
                }

                if (httpFinishListener != null)
                {
                    httpFinishListener.onHttpFinished(false, req.getMsgId(), errMsg);
                }
            }

        }
        );

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }
	
	/**
	 * All possible actions.
	 * 
	 * Besides base station, it also applies to
	 * camera, device, or anything else that has methods.
	 */
	public enum BS_ACTION {
		/**
		 * Constants are used as wire values through name(), as with set in fullFrameSnapshot, so
		 * renaming one changes what is sent.
		 */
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
		checkSku,
	}
	

	/**
	 * All possible actions on a friend.
	 */
	public enum FRIEND_ACTION {
		edit,
		add,
		remove,
	}

	/**
	 * All possible video (camera) commands.
	 */
	public enum VIDEO_COMMAND {
		/**
		 * The constant names are sent as path segments through name(), so renaming one changes the
		 * request URL.
		 */
		startRecord,
		stopRecord,
		takeSnapshot
	}
	

	/**
	 *	Get the recordings on a certain date.
	 * 
	 * @param fromDate
	 * @param context
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDayRecordings(
			final Context context,
			final DayRecording dayRecording,
			String fromDate,
			final IAsyncResponseProcessor httpFinishListener) {
		
		// dateFrom and dateTo are both fromDate, so the request asks for one day only.
		final JSONObject json = new JSONObject();
		try {
			json.put("dateFrom", fromDate);
			json.put("dateTo", fromDate);
			
			// The day record keeps the same single-day range as the request, set before the call
			// is made.
			dayRecording.setDateFrom(fromDate);
			dayRecording.setDateTo(fromDate);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Recordings are fetched with a POST to users/library, with the date range as body.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, new String[]{"library"});
		
		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {

				@Override
				public void onHttpCallCompleted(IHttpResponse response) {

					String responseString = null;
					String errorMsg = null;
					int status = 0;
					try {

						// Body and status are read first so that the catch below can include them
						// in the error message if parsing fails.
						responseString = response.getBody();
						status = response.getResponseCode();
						if (!IHttpResponse.HttpUtils.isSuccess(response)) {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						} else {
							// A body without a data array throws and is reported through the
							// failure handler, as are errors thrown by parseRecordings.
							JSONObject responseJson = new JSONObject(responseString);
							JSONArray dataJson = responseJson.getJSONArray(IHttpResponse.JSON_NAMES.data.name());
							if (dataJson != null) {
								dayRecording.parseRecordings(dataJson);

								// The listener gets its own try so an exception thrown by the
								// caller is only logged and is not reported a second time as a
								// failed request.
								try {
									if (httpFinishListener != null) {
										httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
									}
								}catch (Throwable t){
									Log.e(TAG_LOG, "Problem on finish in getDayRecordings", t);
								}
							}
						}
						if (errorMsg != null) {
							onHttpCallFailedHandler(errorMsg);
						}
					} catch (Throwable t) {
						String errorMsgServerError = makeErrorMessage(t, responseString, status);
						onHttpCallFailedHandler(errorMsgServerError);
					}
				}



				@Override
				public void onHttpCallFailed(Throwable t) {
					String errorMSg = null;
					if (t != null) {
						t.printStackTrace();
						errorMSg = t.getMessage();
					}
					onHttpCallFailedHandler(errorMSg);
				}

				public void onHttpCallFailedHandler(String errorMsg) {
					// Every failure shows the same recordings title, with the detail text below
					// it.
					String errorMsgServerError = getResourceString(R.string.lib_error_server_cannot_get_recordings);
					IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);

					if (httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
					}
				}

		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

		
	}


	/**
	 * Make an http call to get the device information.
	 * 
	 * This loads all devices rather than one at a time.
	 * 
	 * @param loadAllSettings - whether to update all dependencies
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDevices(
			final Context context,
			final boolean loadAllSettings,
			final IAsyncResponseProcessor httpFinishListener) {

		// The whole device list is loaded in one call to users/devices.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"devices"});
		
		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String responseString = null;
				String errorMsg = null;
				int status = 0;
				try {

					responseString = response.getBody();
					status = response.getResponseCode();

					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						JSONObject responseJson = new JSONObject(responseString);
		            	Log.d(TAG_LOG, "APD get devices response: " + responseJson.toString());
		            	String dataStr = responseJson.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray devicesArray = new JSONArray(dataStr);
		            		// The parse result, not just the HTTP status, decides the success flag
		            		// given to the listener.
		            		boolean success = DeviceUtils.getInstance().parseDevicesJSON(devicesArray, false, loadAllSettings, true);
		            		// notify processors
							if(httpFinishListener != null) {
								// The caller's exception is only printed here so that it does not
								// reach the outer catch and report a successful fetch as failed.
								try {
									httpFinishListener.onHttpFinished(success, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
							}
		            	}
		            }
		            else {
		                errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}

	            }
	            catch (Throwable t) {
					t.printStackTrace();
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				// A blank title is passed, so the dialog shows only the error detail.
				IHttpResponse.HttpUtils.showError(context, " ", errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
	

	/**
	 * Refresh the basic settings on all cameras
	 * @param httpFinishListener
	 * @return
	 */
	public int refreshCameras(
			final  IAsyncResponseProcessor httpFinishListener) {

		// Same endpoint as getDevices, but only basic camera settings are applied to existing
		// objects.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"devices"});
		Log.d("HttpAPI", "users request");
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String responseString = null;
				String errorMsg = null;
				int status = 0;
				try {

					responseString = response.getBody();
					status = response.getResponseCode();

					if (IHttpResponse.HttpUtils.isSuccess(response)) {
						JSONObject json = new JSONObject(responseString);
		            	String dataStr = json.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray jArray = new JSONArray(dataStr);
		            		JSONObject obj;
		            		
		            		final int numDevices = jArray.length();
			            	for(int i = 0; i < numDevices; i++) {
			            		obj = jArray.getJSONObject(i);
			            		final String type = obj.getString("deviceType");
			            		// Only camera, arloq and arloqs entries are applied; base stations
			            		// and other device types in the same list are ignored.
			            		if(type.equals(IHttpResponse.JSON_NAMES.camera.name())
			            				|| type.equals(IHttpResponse.JSON_NAMES.arloq.name())
									|| type.equals(IHttpResponse.JSON_NAMES.arloqs.name())) {
									// Only cameras already known to DeviceUtils are refreshed;
									// devices missing from it, or of other types, are skipped
									// without error.
									final CameraInfo cam = DeviceUtils.getInstance().getCamera(obj.getString("deviceId"));
									if(cam != null) {
										// Parsing holds the camera's monitor, so other code that
										// synchronizes on the same CameraInfo never sees a
										// half-updated camera.
										synchronized (cam) {
											cam.parseDatabaseJsonObject(obj);
										}
									}
			            		}
			            	}
			            	
			            	// notify processors
							if(httpFinishListener != null) {
								try {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
							}
		            	}
		            }
		            else {
		                errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }
	            catch (Throwable t) {
					t.printStackTrace();
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			// Failures here only notify the listener; no error dialog is shown.
			public void onHttpCallFailedHandler(String errorMsg) {
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// The id is returned at once, before the response arrives; callers match it against the id
		// given to onHttpFinished.
		return request.getMsgId();
	}
	

	/**
	 * Make an http call to get the device information.
	 */
	public int getDevice(final String uniqueId,
            final Context context,
            final IAsyncResponseProcessor httpFinishListener) {

		// uniqueId is added as a further path segment, giving users/devices/uniqueId.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"devices", uniqueId});
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				String errorMsg = null;
				String responseString = null;
				try {
					// A non-success status sets no errorMsg here, so such a response reports
					// neither success nor failure.
					if (IHttpResponse.HttpUtils.isSuccess(response)) {

						responseString = response.getBody();
						JSONObject json = new JSONObject(responseString);
						Log.d(TAG_LOG, "APD get device " + uniqueId + ", response: " + json.toString());
		            	final String dataStr = json.getString(IHttpResponse.JSON_NAMES.data.name());
		            	if(dataStr == null) {
		            		errorMsg = getResourceString(R.string.login_server_problem_no_camera_info);
		            	}
		            	else {
		            		JSONArray jArray = new JSONArray(dataStr);
		            		// The response is parsed as a device list even though a single device
		            		// is asked for.
		            		boolean success = DeviceUtils.getInstance().parseDevicesJSON(jArray, false, true, false);
		            		// notify processors
				            if(httpFinishListener != null) {
								try {
									httpFinishListener.onHttpFinished(success, request.getMsgId(), null);
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
				            }
		            	}
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}

	            }
	            catch (Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, 0);
					// The status passed here is always 0, and responseString is set only on
					// success, so an exception in this branch carries no HTTP details.
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// Returned immediately, before the request completes.
		return request.getMsgId();
	
	}
	

	
	/**
	 * Make an http call to get the friends that have permission to see the
	 * cameras.
	 */
	public AsyncTask getFriends(
            final Context context,
            final IAsyncResponseProcessor httpFinishListener) {

		// The parsed library replaces the one held by AppSingleton on every successful call.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, new String[]{"friends"});

		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {

				Log.d("HttpApi getFriends response", response.getBody());

				try {

					int status = response.getResponseCode();

					String errorMsg = null;
		            if(IHttpResponse.HttpUtils.isSuccess(response)) {
						FriendLibrary lib = new FriendLibrary();
						// The whole response object is passed to FriendLibrary, not only its data
						// field.
						lib.parse(new JSONObject(response.getBody()));
		            	AppSingleton.getInstance().setFriendLibrary(lib);
		            	if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
		            	}
		            }
		            else {
		            	errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
					
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
					
	            }
	            catch (Throwable t) {
					// Response errors land here too; the body is read again to look for an error
					// code that should stay silent.
					try {
						JSONObject errorResObj = new JSONObject(response.getBody());
						JSONObject res = errorResObj.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

						final int error = res.getInt(IHttpResponse.JSON_NAMES.error.name());
						// Only reached when the body parses and carries this error code under
						// data; the call then ends without an error dialog and without notifying
						// the listener.
						if(error == 2020){
							// Ignoring this error
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The response body is not passed on here, only the exception and status.
					String errorMsgServerError = extractErrorMessage(t, null, response.getResponseCode());
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				// notify processors
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	
	}
	
	/**
	 * Make an http call to create/edit/remove a friend.
	 */
	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> manageFriend(
			final Context context, 
			final JSONObject json,
			final FRIEND_ACTION action,
            final IAsyncResponseProcessor httpFinishListener) {

		VuezoneHttpRequest.REQUEST method;
		String[] lastStrings;
		// add posts to friends, remove posts to friends/remove, and any other action, edit
		// included, is a PUT to friends.
		if(action == FRIEND_ACTION.add) {
		    method = VuezoneHttpRequest.REQUEST.POST;
			lastStrings = new String[]{"friends"};
		} else if(action == FRIEND_ACTION.remove) {
			method = VuezoneHttpRequest.REQUEST.POST;
			lastStrings = new String[]{"friends", "remove"};
		} else {
		    method = VuezoneHttpRequest.REQUEST.PUT;
			lastStrings = new String[]{"friends"};
		}
		// The JSON body is sent as given; this method does not check that it suits the chosen
		// action.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(method, VuezoneHttpRequest.FRAGMENT.users, json, lastStrings);

		return new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try {

					status = response.getResponseCode();
					
					responseString = response.getBody();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						Log.d("HttpApi manage friend response", response.getBody());
						if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
						}
	                }
		            else {
		            	errorMsg = getResourceString(R.string.http_status_code) + status;
		            }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
					
	            }
	            catch (Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorMsgServerError = getResourceString(R.string.request_failed);
				IHttpResponse.HttpUtils.showError(context, errorMsgServerError, errorMsg);
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * Request a fullframe from a camera.
	 * @param camera
	 * @param httpFinishListener - processor of the response
	 */
	public int fullFrameSnapshot(
			final CameraInfo camera,
			final IAsyncResponseProcessor httpFinishListener) {

		// The request goes to users/<base station xCloudId>/devices/fullFrameSnapshot.
		final String[] lastStrings = new String[]{"devices", "fullFrameSnapshot"};
		final JSONObject json = new JSONObject();
		try {
			json.put("from", camera.getCameraSerial());
			json.put("to", camera.getBasestationSerial());
			// The message goes from the camera serial to its base station serial, with a
			// transaction id made per camera.
			json.put("transId", generateTransactionId(camera));
			// A full frame is asked for by setting the camera's activityState property.
			json.put("action", BS_ACTION.set.name());
			json.put("resource", "cameras/" + camera.getCameraSerial());
			final JSONObject props = new JSONObject();
			props.put("activityState", "fullFrameSnapshot");
			json.put("properties", props);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// The camera must have a parent base station; its xCloudId is used without a null check.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, camera.getParentBasestation().getxCloudId(), lastStrings);
		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try{

					responseString = response.getBody();
					status = response.getResponseCode();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
	                }
	                else {
						// On a failed status the body's data object is shown as the error text; a
						// body that is not JSON, or lacks an object under data, throws and is
						// handled by the catch.
						JSONObject responseJSON = new JSONObject(responseString);
						final JSONObject data = responseJSON.getJSONObject(IHttpResponse.JSON_NAMES.data.name());
						if(data != null) {
							errorMsg =  data.toString();
						}
						else {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						}
	                }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }catch (Throwable t) {

					String errorMsgServerError = extractErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				onHttpCallFailedHandler(t.getMessage());
			}
			
			public void onHttpCallFailedHandler(final String errorMsg) {
				if(httpFinishListener != null) {
						httpFinishListener.onHttpFinished(false, 0, errorMsg);
				}
			}
			
		}).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
		
		// Returned before the response arrives; the request runs on the thread pool.
		return request.getMsgId();
		
	}
	
	
	/**
	 * Make an http call to record.
	 * <p>
	 * Following is a json request:
	 * <code>{"deviceId":"123456789ABC","parentId":"123456789ABC","olsonTimeZone":"America/Los_Angeles"}</code>
	 */
	public int recordCamera(
			final Context context,
			final CameraInfo camera,
			final VIDEO_COMMAND cmd,
			final IAsyncResponseProcessor httpFinishListener) {

		final JSONObject json = new JSONObject();
		try {
			json.put("deviceId", camera.getDeviceId());
			json.put("parentId", camera.getBasestationSerial());
			// Every command except stopRecord carries the camera's time zone.
			if(cmd != VIDEO_COMMAND.stopRecord) {
				json.put("olsonTimeZone", camera.getActualOlsonTimeZone());
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}

		// The command's enum name becomes the last path segment, e.g. takeSnapshot gives
		// devices/takeSnapshot.
		final String[] lastStrings = new String[]{"devices", cmd.name()};
		final BaseStation bs = camera.getParentBasestation();
		// A camera with no parent base station is addressed by its own xCloudId instead.
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, json, true, bs != null ? bs.getxCloudId() : camera.getxCloudId(),
				lastStrings);

		new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
			
			@Override
			public void onHttpCallCompleted(IHttpResponse response) {
				
				String errorMsg = null;
				String responseString = null;
				int status = 0;
				try{

					responseString = response.getBody();
					status = response.getResponseCode();

					if(IHttpResponse.HttpUtils.isSuccess(response)) {
						if(httpFinishListener != null) {
							httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
						}
	                }
	                else {
						JSONObject responseJSON = new JSONObject(responseString);
						final JSONObject data = responseJSON.getJSONObject(IHttpResponse.JSON_NAMES.data.name());
						if(data != null) {
							errorMsg = data.toString();
						}
						else {
							errorMsg = getResourceString(R.string.http_status_code) + status;
						}
	                }
		            
					if(errorMsg != null) {
						onHttpCallFailedHandler(errorMsg);
					}
	            }catch (final Throwable t) {
					String errorMsgServerError = makeErrorMessage(t, responseString, status);
					onHttpCallFailedHandler(errorMsgServerError);
	            }
				
			}

			@Override
			public void onHttpCallFailed(Throwable t) {
				// The camera name is prefixed so the dialog says which camera failed.
				onHttpCallFailedHandler(camera.getDeviceName() + ":" + t.getMessage());
			}
			
			public void onHttpCallFailedHandler(String errorMsg) {
				String errorTitle = HttpApi.getResourceString(R.string.video_command_failed) + cmd.name();
				String errorDetails = errorMsg != null ? errorMsg : "";
				IHttpResponse.HttpUtils.showError(context, errorTitle, errorDetails);
				if(httpFinishListener != null) {
						// The listener gets no error text here; the details only appear in the
						// dialog.
						httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
				}
			}
			
		}, true).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	
		// Returned before the response arrives; the request runs on the thread pool.
		return request.getMsgId();
	}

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
        String[] paths = new String[] {"library", action.name()};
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
                        String responseBody = null;
                        try {
                            if (IHttpResponse.HttpUtils.isSuccess(apHttpResponse)) {
                                responseBody = apHttpResponse.getBody();
                                JSONObject responseJson = new JSONObject(responseBody);
                                JSONObject dataLink = responseJson.getJSONObject("data");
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
                                                String link = content.substring(start, end);
                                                //filter the link for extra spaces.
                                                link = link.replaceAll("\r\n\t ", "").trim();

                                                shareEntity.setCopyLink(link);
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
                                        String emailContent = emailLinkJsonObject.getString("content")
                                                .replaceAll("&nbsp;", "\u00A0");
                                        shareEntity.setContent(emailContent);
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
                            onHttpCallFailedHandler(makeErrorMessage(e, responseBody, 0));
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
                                    SecurityUtils.getInstance().removeCertificates(((CameraInfo) device).getUniqueId());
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

	/*	BASESTATION	*/

	public String setSmartDeviceFlicker(ArloSmartDevice smartDevice, IAsyncSSEResponseProcessor asyncSSEResponseProcessor, final int mode,
										final int autoDefault) throws JSONException {

		// The body nests under "antiFlicker", e.g. mode 1 and autoDefault 0 give
		// {"antiFlicker":{"mode":1,"autoDefault":0}}. JSONException is thrown to the caller here,
		// not swallowed.
		JSONObject properties = new JSONObject();

		properties.put("mode", mode);

		properties.put("autoDefault", autoDefault);
		JSONObject antiFlicker = new JSONObject();
		antiFlicker.put("antiFlicker", properties);
		return callSmartDevice(smartDevice, BS_ACTION.set, BS_RESOURCE.basestation, antiFlicker, asyncSSEResponseProcessor);
	}


	/**
	 * Sets/gets information for a specific mode.
	 *
	 * @param basestation                      the basestation to be called
	 * @param mode                             the mode that will be used for set/get
	 * @param actionGetSetAddDeleteSubscription basestationAction to be performed
	 * @param activeUpdate                     if set, the active property will be updated instead of the rules assigned to a mode
	 */
	public String manageMode(BaseStation basestation, BaseMode mode, BS_ACTION actionGetSetAddDeleteSubscription,
	                         IAsyncSSEResponseProcessor asyncSSEResponseProcessor, Boolean activeUpdate, @Nullable Set<BaseRule> rules) {

		// Any Throwable, including a JSON error or a null mode on set/add/delete, is swallowed and
		// null is returned. Actions other than set, add, delete and get also return null without a
		// request.
		try {
			JSONObject obj;
			switch (actionGetSetAddDeleteSubscription) {
				case set:
					// Any non-null activeUpdate, even FALSE, switches the basestation's active
					// mode; only null edits the mode's name and rule list.
					if (activeUpdate == null) {
						obj = new JSONObject();
						JSONArray rulesArray = new JSONArray();

						// An explicit rules set overrides the mode's own rules, but only on this
						// edit path; add always uses mode.getRules().
						if(rules == null) {
							rules = mode.getRules();
						}
						//get each rule to put all their ids in an array as properties for the new/updated mode
						for (BaseRule mode_rule : rules) {
							rulesArray.put(mode_rule.getId());
						}

						//we're updating the properties of a mode
						obj.put("name", mode.getModeName());
						obj.put("rules", rulesArray);
						// The mode id is passed as a trailing path argument so the edit targets
						// that one mode.
						return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor, mode.getModeId());
					} else {
						//we are setting a new active mode for the provided basestation
						obj = new JSONObject();
						obj.put("active", mode.getModeId());
						// The active-mode change goes to the modes collection without a mode id,
						// carrying only {"active": modeId}.
						return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor);
					}
				case add:
					obj = new JSONObject();
					JSONArray rulesArray = new JSONArray();

					//need to get each rule and put their ids in an array to put as properties for the new mode
					for (BaseRule mode_rule : mode.getRules()) {
						rulesArray.put(mode_rule.getId());
					}

					//we're creating a new mode
					obj.put("name", mode.getModeName());
					obj.put("rules", rulesArray);
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, obj, asyncSSEResponseProcessor);
				case delete:
					// Delete sends no body; the mode id alone picks the target.
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, null, asyncSSEResponseProcessor, mode.getModeId());
				case get:
					// Get lists every mode and never reads mode, so mode may be null for this
					// action.
					return callSmartDevice(basestation, actionGetSetAddDeleteSubscription, BS_RESOURCE.modes, null, asyncSSEResponseProcessor);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gets the schedule rules of the selected basestation.
	 *
	 * @param basestation the basestation
	 */
	public String getSchedule(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.schedule, null, asyncSSEResponseProcessor);
	}

	/**
	 * Updates the schedule rules by providing new ones, that will be assigned to the basestation.
	 *
	 * @param basestation the basestation.
	 * @param schedules   new schedule rules
	 */
	public String setSchedule(BaseStation basestation, JSONObject schedules, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.schedule, schedules, asyncSSEResponseProcessor);
	}

	/**
	 * Updates the active status of the existing schedule rules.
	 *
	 * @param basestation the basestation
	 * @param active      if the schedule is active
	 */
	public String setScheduleActive(BaseStation basestation, boolean active, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("active", active);
			return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.schedule, obj, asyncSSEResponseProcessor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the actual rules registered on the device
	 *
	 * @param basestation the basestation that's getting the rules
	 */
	public String getRules(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.rules, null, asyncSSEResponseProcessor);
	}

	/**
	 * rule_id selects add (null), delete (deleteRule true) or edit.
	 */
	public String changeRules(BaseStation basestation, JSONObject rule, String rule_id, IAsyncSSEResponseProcessor asyncSSEResponseProcessor, boolean deleteRule) {
		// A null rule_id always means add, whatever deleteRule says; deleteRule only matters once
		// an id is given. Analytics events are sent for add and edit, never for delete.
		if (rule_id == null) {
			AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Rules.name(), "Add_Rule", Constants.GAEventsNames.Rules.name());
			return callSmartDevice(basestation, BS_ACTION.add, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor);
		} else if (deleteRule) {
			return callSmartDevice(basestation, BS_ACTION.delete, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor, rule_id);
		} else {
			AppSingleton.getInstance().sendEventGA(Constants.GAEventsNames.Rules.name(), "Edit_Rule", Constants.GAEventsNames.Rules.name());
			return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.rules, rule, asyncSSEResponseProcessor, rule_id);
		}
	}

	public String getAllCameras(BaseStation basestation, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor);
	}

	/**
	 * @param basestation Gets the siren state of a camera connected to basestation
	 */
	public String getSiren(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.siren, null, asyncSSEResponseProcessor);
	}

	/**
	 * @param camera the camera to get the siren state of
	 */
	public String getSiren(CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		// Routed through the parent basestation with the camera's id as a trailing path argument;
		// the basestation overload queries without an id.
		return callSmartDevice(camera.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.siren, null, asyncSSEResponseProcessor, camera.getDeviceId());

	}

	public String getCameraWifi(BaseStation basestation, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {

		// The basestation's wifi resource is queried under the "ap" sub-path.
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.wifi, null, asyncSSEResponseProcessor, "ap");
	}

    public String getBasestation(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
    }

	public String getDoorbells(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.doorbells, null, asyncSSEResponseProcessor);
	}

	public String getChimes(BaseStation basestation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.chimes, null, asyncSSEResponseProcessor);
	}

	public String getBridge(BridgeInfo bridgeInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(bridgeInfo, BS_ACTION.get, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
    }

	public String getLights(BridgeInfo bridgeInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor ) {
        return callSmartDevice(bridgeInfo, BS_ACTION.get, BS_RESOURCE.lights, null, asyncSSEResponseProcessor);
    }

	public String getDeviceUpdateAvailable(BaseStation basestation, BS_RESOURCE device, String id, IAsyncSSEResponseProcessor cb) {
		// The device id and "updateAvailable" are passed as trailing path arguments in that order,
		// under whichever resource the caller gives.
		return callSmartDevice(basestation, BS_ACTION.get, device, null, cb, id, "updateAvailable");
	}

	public String getChimeMelodies(BaseStation basestation, IAsyncSSEResponseProcessor cb) {
		// "melodies" is passed as a trailing path argument under chimes.
		return callSmartDevice(basestation, BS_ACTION.get, BS_RESOURCE.chimes, null, cb, "melodies");
	}

	public String setDeviceStates(ArloSmartDevice smartDevice, JSONObject body, IAsyncSSEResponseProcessor cb) {
		// The request goes to the device's parent with "states" as a sub-resource name and the
		// device id as a trailing argument.
		return callSmartDevice(smartDevice.getParent(), BS_ACTION.set, BS_RESOURCE.devices, "states", body, cb, smartDevice.getDeviceId());
	}

	public String playChime(BaseStation basestation, String id, JSONObject body, IAsyncSSEResponseProcessor cb) {

		// The doorbell id picks the target; the action is playChime on the doorbells resource.
		return callSmartDevice(basestation, BS_ACTION.playChime, BS_RESOURCE.doorbells, body, cb, id);
	}

	public String setMotionSetupMode(int sensitivity, ArloSmartDevice device, boolean enable, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		try {
			object.put("motionSetupModeEnabled", enable);
			// Sensitivity is sent only when enabling; disabling sends the flag alone.
			if (enable)
				object.put("motionSetupModeSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}

		// Only LightInfo goes through getParent() to the lights resource; every other device is
		// cast to CameraInfo, so any other ArloSmartDevice type throws ClassCastException.
		if (device instanceof LightInfo) {
			return callSmartDevice(device.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, device.getDeviceId());
		}
		// Cameras are reached through getParentBasestation(), not getParent().
		return callSmartDevice(((CameraInfo) device).getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, asyncSSEResponseProcessor, device.getDeviceId());
	}

	public String setMotionSetupModeSensitivity(ArloSmartDevice device, int sensitivity, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		try {
			object.put("motionSetupModeSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}
		// Same LightInfo or CameraInfo precondition as setMotionSetupMode.
		if (device instanceof LightInfo) {
			return callSmartDevice(device.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, device.getDeviceId());
		}
		return callSmartDevice(((CameraInfo) device).getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, asyncSSEResponseProcessor, device.getDeviceId());
	}

	public String setLightSetAmbientSensitivity(ArloSmartDevice smartDevice, int sensitivity, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject object = new JSONObject();
		try {
			object.put("alsSensitivity", sensitivity);
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception - " + e.getMessage());
		}

		return callSmartDevice(smartDevice.getParent(), BS_ACTION.set, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
	}

	public String setLightRangeFinderMode(LightInfo smartDevice, boolean start, int duration, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		JSONObject object = new JSONObject();
		// Duration is sent only on start; stop sends an empty object.
		if (start) {
			try {
				object.put("duration", duration);
			} catch (Throwable e) {
				Log.w(TAG_LOG, "Exception - " + e.getMessage());
			}
		}

		if (start) {
			return callSmartDevice(smartDevice.getParent(), BS_ACTION.rangeFinderStart, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
		} else {
			return callSmartDevice(smartDevice.getParent(), BS_ACTION.rangeFinderStop, BS_RESOURCE.lights, object, asyncSSEResponseProcessor, smartDevice.getDeviceId());
		}
	}

    public String setCamera(JSONObject properties, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, properties, asyncSSEResponseProcessor, camera.getDeviceId());
    }

    public String setLTECamera(JSONObject properties, CameraInfo camera, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.lte, properties, asyncSSEResponseProcessor, camera.getDeviceId());
    }


	public String getSignalQuality(CameraInfo cameraInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor){
		// A null camera or a camera without a parent basestation returns null and sends nothing;
		// identifyCamera has no such guard.
		if(cameraInfo != null && cameraInfo.getParentBasestation()!=null)
			return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.getSignalQuality, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor, cameraInfo.getDeviceId());

		return null;
	}

	public String identifyCamera (CameraInfo cameraInfo, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.identify, BS_RESOURCE.cameras, null, asyncSSEResponseProcessor, cameraInfo.getDeviceId());
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBS(final Context context, final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor httpFinishListener) {
		final VuezoneHttpRequest request;
		JSONObject obj = new JSONObject();
		try {
			obj.put("deviceId", baseStation.getDeviceId());
		} catch (Throwable e) {
			Log.w(TAG_LOG, "Exception generated from obj.put(\"deviceId\", baseStation.getDeviceId(). Error=" + Arrays.toString(e.getStackTrace()));
		}
		// This goes through the cloud users/devices/restart path keyed by the xCloudId instead of
		// callSmartDevice. The request is final so the listener can read its message id.
		request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, obj, true, baseStation.getxCloudId(), new String[]{"devices", "restart"});

		// The caller gets back the started task, which runs on the shared thread pool, not the
		// serial executor.
		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								// Success reports a null message and failure an empty string, so
								// callers can tell the two apart by message as well as by flag.
								httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
							} else {
								httpFinishListener.onHttpFinished(false, request.getMsgId(), "");
							}

						} catch (Throwable e) {
							Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name()." +
									" Error=" + Arrays.toString(e.getStackTrace()));
						}
					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						// Transport failures never reach httpFinishListener; the error is shown
						// with the device name as prefix, e.g. "Garage:timeout".
						onHttpCallFailedHandler(baseStation.getDeviceName() + ":" + error.getMessage());
					}

					public void onHttpCallFailedHandler(final String errorMsg) {
						IHttpResponse.HttpUtils.showError(context, " ", errorMsg);
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public String refreshBSUpdateRules(Context context, final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		JSONObject obj = new JSONObject();
		try {
			// The refreshUpdateRules action is sent with performUpdate set to false. Null is
			// returned only when building the body fails.
			obj.put("performUpdate", false);
			Log.d(TAG_LOG, "refreshBSUpdateRules:" + obj.toString());
			return callSmartDevice(baseStation, BS_ACTION.refreshUpdateRules, BS_RESOURCE.basestation, obj, asyncSSEResponseProcessor);
		} catch (Exception e) {
			Log.e(TAG_LOG, "Error adding version, Calling manualUpdateBS");
			e.printStackTrace();
		}

		return null;
	}

	public String checkSku(final GatewayArloSmartDevice baseStation, final IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(baseStation, BS_ACTION.checkSku, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
	}

	public String refreshCountryCode (GatewayArloSmartDevice baseStation, IAsyncSSEResponseProcessor asyncSSEResponseProcessor) {
		return callSmartDevice(baseStation, BS_ACTION.refreshCountryCode, BS_RESOURCE.basestation, null, asyncSSEResponseProcessor);
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> loadGeoLocations(final IAsyncSSEResponseProcessor httpFinishListener) {
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Locations request");
		}
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users,null, true, new String[]{"locations"});

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(IHttpResponse response) {
						try {
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								String bodyResponse = response.getBody();
								if(!"prod".equalsIgnoreCase("prod")){
									Log.d("GeofencingApi", "Locations response: " + bodyResponse);
								}
								JSONObject responseJson = new JSONObject(bodyResponse);
								// A success body without "data" is reported as failure with a null
								// message. With "data", the array goes to parseJsonResponseArray
								// and onHttpFinished is not called.
								if (responseJson.has("data")) {
									JSONArray locationsJson = responseJson.getJSONArray("data");
									httpFinishListener.parseJsonResponseArray(locationsJson);
								} else {
									httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, response.getBody(), response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}
						}
						catch (Throwable e) {
							e.printStackTrace();
							Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name()." +
									" Error=" + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}
					}

					@Override
					public void onHttpCallFailed(Throwable error) {
						// Transport failure here goes to onHttpSSEFailed, not onHttpFinished, so
						// callers must handle both callbacks.
						httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
						Log.e(TAG_LOG, "Failed to load GeoLocations.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> addGeoLocation(GeoLocation location, final IAsyncSSEResponseProcessor httpFinishListener) {
		JSONObject data = location.getJSON();
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Add location request: " + data);
		}
		// The body is taken from location.getJSON() as is.
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, data, true, new String[]{"locations"});

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							String body = response.getBody();
							if(!"prod".equalsIgnoreCase("prod")){
								Log.d("GeofencingApi", "Add location response: " + body);
							}
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								JSONObject json = new JSONObject(body);
								// getString throws when "data" or "id" is missing; the Throwable
								// handler below then reports failure with a null message.
								String id = json.getJSONObject("data").getString("id");
								if(id != null) {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), id);
								}
								else {
									httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, body, response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}

						} catch (NetgearException e) {
							String msg = makeErrorMessage(e, response.getBody(), response.getResponseCode());
							httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
						} catch (Throwable e) {
							e.printStackTrace();
							Log.w(TAG_LOG, "Exception generated from addGeoLocation response handler: " + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}

					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
						Log.e(TAG_LOG, "Failed to load GeoLocations.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}


	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateGeoLocation(String id, JSONObject geoData, final IAsyncResponseProcessor httpFinishListener) {
		// The id is appended to the locations path as the last path argument.
		if(!"prod".equalsIgnoreCase("prod")){
			Log.d("GeofencingApi", "Update location request: " + geoData);
		}
		VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, geoData, true, new String[]{"locations", id});
		// The device identifier goes as the "uuid" query parameter on the PUT.
		Map<String, String> param = new HashMap<>(1);
		param.put("uuid", DeviceIdentifierUtils.getDeviceIdentifier());
		request.setParameters(param);

		return new VuezoneHttpClient(
				VuezoneModel.getConnectTimeout(),
				VuezoneModel.getReadTimeout(),
				new IHttpResponseListener() {
					@Override
					public void onHttpCallCompleted(final IHttpResponse response) {
						try {
							String bodyResponse = response.getBody();
							if(!"prod".equalsIgnoreCase("prod")){
								Log.d("GeofencingApi", "Update location response: " + bodyResponse);
							}
							if (IHttpResponse.HttpUtils.isSuccess(response)) {
								JSONObject jsonObject = new JSONObject(bodyResponse);
								// A success body is still success without "data" or "id"; the id
								// passed on is then null.
								if (jsonObject.has("data")) {
									JSONObject objData = jsonObject.getJSONObject("data");
									String id = objData.has("id") ? objData.getString("id") : null;
									httpFinishListener.onHttpFinished(true, request.getMsgId(), id);
								} else {
									httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
								}
							}
							else {
								String msg = makeErrorMessage(null, bodyResponse, response.getResponseCode());
								httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
							}
						} catch (NetgearException e) {
							String msg = makeErrorMessage(e, response.getBody(), response.getResponseCode());
							httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
						}
						catch (Throwable e) {
							Log.w(TAG_LOG, "Exception generated from addGeoLocation response handler: " + Arrays.toString(e.getStackTrace()));
							httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						}
					}

					@Override
					public void onHttpCallFailed(final Throwable error) {
						// The listener is an IAsyncResponseProcessor, so transport failure is
						// reported through onHttpFinished with a null message.
						httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
						Log.e(TAG_LOG, "Failed to update GeoLocation.");
					}
				}
		).Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

    /**
     * Set geolocation enabled value.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setGeoLocationEnabled(String geoLocationId,
                                                                                    boolean enabled, final IAsyncResponseProcessor httpFinishListener) {
        // The body holds only "geoEnabled". The location is identified by the path
        // users/locations/{geoLocationId}, and the device by the "uuid" query parameter.
        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Set location enabled: " + geoLocationId + "/" + enabled);
        }
        JSONObject objProperties = new JSONObject();
        try {
            objProperties.put("geoEnabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] fragments = new String[]{"locations", geoLocationId};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, objProperties, true, fragments);

        // Capacity 1 matches the single "uuid" entry.
        Map<String, String> parameters = new HashMap<>(1);
        parameters.put("uuid", DeviceIdentifierUtils.getDeviceIdentifier());
        request.setParameters(parameters);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    String strResult = response.getBody();


                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Set location response: " + strResult);
                    }

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        JSONObject json = new JSONObject(strResult);
                        // A success without "data" still reports true, but with a null id. A
                        // "data" object without "id" does the same.
                        if (json.has("data")) {
                            JSONObject jsonData = json.getJSONObject("data");
                            String locationId = jsonData.has("id") ? jsonData.getString("id") : null;
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), locationId);
                        } else {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    } else {
                        // Non-2xx responses pass the built error message as the third argument.
                        // Exceptions caught below pass null there, except NetgearException.
                        String errorMessage = makeErrorMessage(null, strResult, response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (NetgearException e) {
                    String errorMessage = makeErrorMessage(e, response.getBody(), response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    com.torvilor.android.logger.Log.w(TAG_LOG, "Exception generated from setGeoLocationEnabled response handler: " + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                Log.e(TAG_LOG, "Failed to set GeoLocation enabled");
            }

        });

        // THREAD_POOL_EXECUTOR lets these calls run in parallel instead of queuing behind
        // AsyncTask's default serial executor. The returned task lets the caller cancel.
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * isAdd selects POST to create the entry for this phone and PUT to update it. Both use the
     * path users/smartdevices/{deviceIdentifier}.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateUserSmartDevice(UserSmartDevice userSmartDevice, boolean isAdd, final IAsyncResponseProcessor httpFinishListener) {

        JSONObject objProperties = userSmartDevice.getUserPushNotificationsJson();
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d("UserSmartDeviceApi", "Update smartdevice request: isAdd - " + isAdd + " data -" + objProperties);
        }
        String deviceID = DeviceIdentifierUtils.getDeviceIdentifier();
        VuezoneHttpRequest.REQUEST method = isAdd ? VuezoneHttpRequest.REQUEST.POST : VuezoneHttpRequest.REQUEST.PUT;
        String[] fragments = new String[]{"smartdevices", deviceID};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(method, VuezoneHttpRequest.FRAGMENT.users, objProperties, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d("UserSmartDeviceApi", "Update smartdevice response: " + response.getBody());
                    }


                    // On failure the listener gets false with a null message. Only the
                    // NetgearException path builds one from the body.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    } else {
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                    }

                } catch (NetgearException e) {
                    String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                Log.e(TAG_LOG, "Failed to update users smart device.");

            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getGeoSmartDevices(final IAsyncSSEResponseProcessor httpFinishListener) {

        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Get smartdevices request");
        }
        // Passed as one fragment that already contains the separator, not as two fragments.
        String[] fragments = new String[]{"locations/smartdevices"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Get smartdevices response: " + response.getBody());
                    }


                    // On success the listener receives only parseJsonResponseArray, never
                    // onHttpFinished(true, ...). A response without a "data" array is reported as
                    // a failure.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        String strResult = response.getBody();
                        JSONObject json = new JSONObject(strResult);
                        if (json.has("data")) {

                            JSONArray jsonData = json.getJSONArray("data");
                            httpFinishListener.parseJsonResponseArray(jsonData);
                        } else {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    } else {
                        String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                Log.e(TAG_LOG, "Failed to load GeoSmartDevices.");
                httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Unlike getGeoSmartDevices, a transport failure here is reported through onHttpSSEFailed, not
     * onHttpFinished.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getGeoSmartDevicesForGeoLocation(final String geoLocationId, final IAsyncSSEResponseProcessor httpFinishListener) {

        if (!"prod".equalsIgnoreCase("prod")) {
            Log.d("GeofencingApi", "Get smartdevices for location request: " + geoLocationId);
        }

        String[] fragments = new String[]{"locations", geoLocationId, "smartdevices"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                try {
                    if (!"prod".equalsIgnoreCase("prod")) {
                        Log.d("GeofencingApi", "Get smartdevices for location response: " + geoLocationId + "/" + response.getBody());
                    }


                    // Success is delivered through parseJsonResponseArray. A missing "data" array
                    // counts as failure.
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        String strResult = response.getBody();
                        JSONObject json = new JSONObject(strResult);
                        if (json.has("data")) {

                            JSONArray jsonData = json.getJSONArray("data");
                            httpFinishListener.parseJsonResponseArray(jsonData);
                        } else {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(), null);
                        }
                    } else {
                        String errorMessage = makeErrorMessage(null, response.getBody(), response.getResponseCode());
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    }

                } catch (Throwable t) {
                    // Cover any generic exception so this won't affect other listeners
                    String errorMessage = makeErrorMessage(t, null, response.getResponseCode());
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), errorMessage);
                    Log.w(TAG_LOG, "Exception generated from objProperties.put(\"activityState\", activityState.name(). Error=" + Arrays.toString(t.getStackTrace()));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                httpFinishListener.onHttpSSEFailed(false, request.getMsgId(), null, null);
                Log.e(TAG_LOG, "Failed to load GeoSmartDevices.");
            }

        });

        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Should be used only to set the timezone for the basestation
     */
    public String setTimezoneBS(GatewayArloSmartDevice gatewayDevice, NetgearTimeZone zoneChosen, IAsyncSSEResponseProcessor processor) {
        JSONObject data = new JSONObject();
        try {
            data.put("timeZone", zoneChosen.getId());
            data.put("olsonTimeZone", zoneChosen.getLocation());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return callSmartDevice(gatewayDevice, BS_ACTION.set, BS_RESOURCE.basestation, data, processor);
    }

    public String setCameraBrightness(CameraInfo cameraInfo, int value, IAsyncSSEResponseProcessor sseProcessor) {
        JSONObject data = new JSONObject();
        try {
            // Only values in the inclusive range -127..127 are added to the payload.
            if (-127 <= value && value <= 127) {
                data.put("brightness", value);
            } else {
                throw new IllegalArgumentException("Brightness value is out of range.");
            }
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
        // The call goes to the camera's parent basestation, with the camera serial as the extra
        // path fragment.
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, data, sseProcessor, cameraInfo.getCameraSerial());
    }

    /**
     * Adds, removes, gets or updates an activity zone of an Arlo Q camera.
     */
    public String manageArloQActivityZone(CameraInfo iCameraInfo, ActivityZone iActivityZone, BS_ACTION iBsAction, IAsyncSSEResponseProcessor iResponseProcessor) {
        // add and get address the collection {serial}/motionZones. Every other action appends the
        // zone id, so iActivityZone must be non-null for them.
        String[] paths = (iBsAction == BS_ACTION.add || iBsAction == BS_ACTION.get) ? new String[]{iCameraInfo.getCameraSerial(), "motionZones"} :
                new String[]{iCameraInfo.getCameraSerial(), "motionZones", iActivityZone.getId()};
        try {
            // Only add and set carry a body, which is the zone's JSON. Other actions send null.
            JSONObject params = (iBsAction == BS_ACTION.add || iBsAction == BS_ACTION.set ? iActivityZone.getJSONObject() : null);
            return callSmartDevice(iCameraInfo.getParentBasestation(), iBsAction, BS_RESOURCE.cameras, params, iResponseProcessor, paths);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        // Returned only when the zone cannot be serialised. In that case no call was made.
        return "";
    }

    /**
     * POSTs {"zones": [...]} to devices/{uniqueId}/activityzones/migrate. The cloud zone calls use
     * getUniqueId, while the basestation zone calls use the camera serial.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> migrateCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, JSONArray iJSONArray) {

        JSONObject objProperties = new JSONObject();
        try {
            objProperties.put("zones", iJSONArray);
        } catch (JSONException exp) {
            exp.printStackTrace();
            // No request is sent here, so callers must handle a null task.
            return null;
        }

        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", "migrate"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, objProperties, fragments);

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {

                    Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZones response code: " + response.getResponseCode());

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        strResult = response.getBody();
                        Log.d(TAG_LOG, "APD Cloud Activity Zones addCloudActivityZones Response: " + strResult);

                        // httpFinishListener may be null in all the cloud zone methods, so every
                        // callback is guarded.
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    // A response code of 0 is passed because this path can be reached before or
                    // after the code was read.
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            // Shared by exception and transport failure paths so both report false with a message.
            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }

        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCloudActivityZones(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo) {
        // GET devices/{uniqueId}/activityzones replaces the camera's local zone map with the
        // server's list.
        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones"};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    Log.d(TAG_LOG, "APD Cloud Activity Zones getCloudActivityZones response code: " + response.getResponseCode());

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        strResult = response.getBody();
                        Log.d(TAG_LOG, "APD Cloud Activity Zones getCloudActivityZones Response: " + strResult);

                        JSONObject rootJSONObj = new JSONObject(strResult);
                        // Without "data", the local map is left untouched and success is still
                        // reported.
                        if (rootJSONObj.has("data")) {
                            JSONArray responseZonesJSONArr = rootJSONObj.getJSONArray("data");

                            // clear any existing activity zones
                            iCameraInfo.getPropertiesData().getMapActivityZones().clear();

                            // Zones are keyed by id, so a repeated id in the response keeps the
                            // last one. If parsing fails partway, the map has already been cleared
                            // and holds only the zones parsed so far.
                            for (int x = 0; x < responseZonesJSONArr.length(); x++) {
                                JSONObject jSubObject = responseZonesJSONArr.getJSONObject(x);
                                ActivityZone activityZone = new ActivityZone();
                                activityZone.parseJsonResponseObject(jSubObject);
                                iCameraInfo.getPropertiesData().getMapActivityZones().put(activityZone.getId(), activityZone);
                            }
                        }
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The local zone is removed only after the server confirms success. A failed delete leaves the
     * map unchanged.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> deleteCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, ActivityZone iActivityZone) {
        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", iActivityZone.getId()};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.DELETE, VuezoneHttpRequest.FRAGMENT.users, null, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    // Read before the success check so the error message in the catch can include
                    // the body.
                    strResult = response.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(response)) {
                        // Remove the zone from client set.
                        iCameraInfo.getPropertiesData().getMapActivityZones().remove(iActivityZone.getId());
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> updateCloudActivityZone(final IAsyncResponseProcessor httpFinishListener, CameraInfo iCameraInfo, ActivityZone iActivityZone) {
        JSONObject objProperties = new JSONObject();
        try {
            // If serialisation throws, objProperties stays the empty object created above and is
            // still sent.
            objProperties = iActivityZone.getJSONObject();
        } catch (Exception exp) {
            Log.d(TAG_LOG, exp.getMessage());
        }

        String[] fragments = new String[]{"devices", iCameraInfo.getUniqueId(), "activityzones", iActivityZone.getId()};
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, objProperties, fragments);
        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse response) {
                String strResult = null;
                try {
                    Log.d(TAG_LOG, "APD Cloud Activity Zones updateCloudActivityZone response code: " + response.getResponseCode());
                    // Read before the success check so a later exception can report the body.
                    strResult = response.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(response)) {

                        Log.d(TAG_LOG, "APD Cloud Activity Zones updateCloudActivityZone Response: " + strResult);

                        // Update the local store of activity zones.
                        iCameraInfo.getPropertiesData().getMapActivityZones().put(iActivityZone.getId(), iActivityZone);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                        }
                    }
                } catch (Throwable exp) {
                    onHttpCallFailedHandler(makeErrorMessage(exp, strResult, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable t) {
                onHttpCallFailedHandler(t.getMessage());
            }

            public void onHttpCallFailedHandler(String iErrorMessage) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), iErrorMessage);
                }
            }
        });
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Carries the lookup result and error between the resolver thread and the watchdog thread in
     * hostResolve.
     */
    class Wrapper {
        public Throwable ex;
        public InetAddress[] ips;
    }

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
            VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.PING_TIMEOUT, VuezoneModel.PING_TIMEOUT, simpleHttpResponseListener);

            client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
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
        VuezoneHttpClient client = new VuezoneHttpClient(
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

        client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // The message id is returned at once, before the call completes, and is the same id later
        // passed to the listener.
        return request.getMsgId();
    }

    /**
     * Returns a uniformly random 8-digit number: Math.random() is in [0, 1), so the product spans
     * 0 to 89999999 and adding REQUEST_COUNTER_MIN gives 10000000 to 99999999. For example, 0.5
     * gives 45000000 + 10000000 = 55000000.
     */
    private static int getCounter() {
        //Length fixed to be 8 for following number
        return (int) (Math.random() * ((REQUEST_COUNTER_MAX - REQUEST_COUNTER_MIN) + 1)) + REQUEST_COUNTER_MIN;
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
        return extractErrorMessage(e, httpResponseString, responseCode);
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
        final TimerTask watchdogTask = new TimerTask() {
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
        timerWatcher.schedule(watchdogTask, timeout);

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
                        if (watchdogTask != null) {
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
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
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

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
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
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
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

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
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
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(),
                jsonResponseListener);

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * getDeviceSupport V2
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceSupportV2(IHttpResponseListener httpResponseListener) {

        VuezoneHttpClient deviceSupportCall = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getReadTimeout(), httpResponseListener);

        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.devicesupport, null, new String[]{"v2"});
        // Runs on the shared thread pool, so several requests can be in flight at once.
        return deviceSupportCall.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }


    /**
     * changes DeviceProvissioning
     * @param restApiRequest
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> ChangeDeviceProvisioning(final boolean isGet, final JSONArray restApiRequest, final IAsyncResponseProcessor httpFinishListener) {

        String[] UrlFragments = new String[] {"devices", "states"};
        // isGet selects GET or POST on users/devices/states; the JSON array is sent as the request
        // body.
        VuezoneHttpRequest request = new VuezoneHttpRequest(isGet ? VuezoneHttpRequest.REQUEST.GET : VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, true, restApiRequest, UrlFragments);

        final VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),
                VuezoneModel.getReadTimeout(),
                new IHttpResponseListener() {

                    @Override
                    public void onHttpCallCompleted(final IHttpResponse httpResponse) {

                        try {
                            String error = null;
                            if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {

                                if (isGet) {

                                    // The response body must be an object holding the device list
                                    // under "data".
                                    JSONArray restApiResponse = new JSONObject(httpResponse.getBody()).getJSONArray("data");

                                    for (int i = 0; i < restApiResponse.length(); i++) {
                                        JSONObject deviceJson = restApiResponse.getJSONObject(i);
                                        if (deviceJson != null) {
                                            String deviceId = deviceJson.getString("deviceId");
                                            //update
                                            CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);

                                            // Device ids that do not match a known camera are
                                            // ignored.
                                            if (camera != null) {
                                                if (deviceJson.has("state")) {
                                                    // Discovery restarts only when a device moves into
                                                    // provisioned from any other state. This check must
                                                    // run before setState below, because it compares
                                                    // against the old state. valueOf throws on an
                                                    // unknown state string, which sends the whole
                                                    // response to the failure path.
                                                    if(camera.getState() != ArloSmartDevice.DEVICE_STATE.provisioned &&
                                                            ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")) == ArloSmartDevice.DEVICE_STATE.provisioned){
                                                        camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.connecting);
                                                        AppSingleton.getInstance().setDevicesChanged(true);
                                                        // Assumes every known camera has a parent base
                                                        // station.
                                                        camera.getParentBasestation().startDiscovery();
                                                    }

                                                    camera.setState(ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")));
                                                    // A camera built into its base station shares one
                                                    // state, so the parent is updated to match.
                                                    if (camera.isCameraBuiltInBasestation()) {
                                                        camera.getParentBasestation().setState(ArloSmartDevice.DEVICE_STATE.valueOf(deviceJson.getString("state")));
                                                    }
                                                }

                                                // reset
                                                camera.setCVREnabled(false);
                                                if (deviceJson.has("cvrEnabled")) {
                                                    camera.setCVREnabled(deviceJson.getBoolean("cvrEnabled"));
                                                }
                                                if(deviceJson.has("displayOrder")) {
                                                    camera.setDisplayOrder(deviceJson.getInt("displayOrder"));
                                                }

                                            }


                                        }
                                    }
                                }

                                // The device list is re-fetched after every successful GET or
                                // POST. Success is reported with id 0 and an empty message, while
                                // failures report the request's message id.
                                getInstance().getDevices( AppSingleton.getInstance(), false,null);
                                httpFinishListener.onHttpFinished(true, 0, "");
                            } else {
                                // The message is a localized prefix followed by the HTTP status
                                // code.
                                error = HttpApi.getResourceString(R.string.http_status_code) + httpResponse.getResponseCode();
                            }

                            if (error != null) {
                                onHttpCallFailedHandler(error);
                            }
                        } catch (Throwable e) {
                            // Any exception counts as a failed call, including a body that is not
                            // JSON, a missing "data" or "deviceId", or an unknown state. Devices
                            // earlier in the array keep the updates already applied to them.
                            onHttpCallFailedHandler(e.getLocalizedMessage());
                        }




                    }

                    @Override
                    public void onHttpCallFailed(final Throwable throwable) {
                       onHttpCallFailedHandler(throwable.getMessage());
                    }

                    public void onHttpCallFailedHandler(String error){
                        // Failure reports are skipped when no listener was given.
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(false, request.getMsgId(),  error);
                        }
                    }
                });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    /** Format the camera storage */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> formatCameraStorage(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final String deviceId){
        // Returns null without sending anything if the body cannot be built, so callers must
        // handle a null task.
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("deviceId", deviceId);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // The resource becomes "storage/media".
        return callCameraStorage(basestation, BS_ACTION.format, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "media");
    }

    /** Unmount camera storage for safe ejection */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> unmountCameraStorageForEject(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final String deviceId){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("deviceId", deviceId);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.unmount, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "media");
    }

    /** Change camera SD storage enabled/disabled */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveCameraSDStorageSettings(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final boolean enabled, boolean recycle, boolean bestLocalRecording){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("type", "SD");
            objectProperties.put("enabled", enabled);
            objectProperties.put("recycle", recycle);
            // The primary uuid is taken from the base station's current SD policy table.
            objectProperties.put("primaryUuid", basestation.getSDPolicyTable().getPrimaryUuid());
            objectProperties.put("bestLocalRecording", bestLocalRecording);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.set, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "policyTable");
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveUSBStorageSettings(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener, final boolean enabled, boolean recycle, final StorageType type, String usbUuid){
        JSONObject objectProperties = new JSONObject();
        try {
            objectProperties.put("type", type.toString());
            objectProperties.put("enabled", enabled);
            objectProperties.put("recycle", recycle);
            objectProperties.put("primaryUuid", usbUuid);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return callCameraStorage(basestation, BS_ACTION.set, BS_RESOURCE.storage, objectProperties, null, httpFinishListener, "policyTable");
    }

    /** Get The camera storage parameters */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCameraStoragePolicy(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener){
        // Sends the same "get storage" request as getStorageStatus; what the caller reads from the
        // reply is up to the processor.
        return callCameraStorage(basestation, BS_ACTION.get, BS_RESOURCE.storage, null, null, httpFinishListener);
    }

    /** Get The camera storage status */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStorageStatus(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener){
        return callCameraStorage(basestation, BS_ACTION.get, BS_RESOURCE.storage, null, null, httpFinishListener);
    }

    /** Get the new devices known to the base station */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getNewDevices(final BaseStation basestation, final IAsyncSSEResponseProcessor httpFinishListener){
        return callCameraStorage(basestation, BS_ACTION.get, BS_RESOURCE.newDevices, null, null, httpFinishListener);
    }

    public String addNewDevice(final GatewayArloSmartDevice basestation, IAsyncSSEResponseProcessor httpFinishListener, final JSONObject jsonObject){
        return callSmartDevice(basestation, BS_ACTION.add, BS_RESOURCE.newDevices, jsonObject, httpFinishListener);
    }

    /**
     * Sends a body of the form {"devices":[{"serialNumber":...,"modelId":...}]}. A JSONException
     * is ignored, so a partly built body may be sent.
     */
    public String addNewDevice(final GatewayArloSmartDevice basestation, SyncedDevice syncedDevice, IAsyncSSEResponseProcessor httpFinishListener) {

        JSONObject properties = new JSONObject();
        JSONArray devices = new JSONArray();
        JSONObject device = new JSONObject();
        try {
            device.put("serialNumber", syncedDevice.getSerialNumber());
            device.put("modelId", syncedDevice.getModelId());

            devices.put(device);

            properties.put("devices", devices);
        } catch (JSONException e) {
        }

        return addNewDevice(basestation, httpFinishListener, properties);
    }

    /**
     * Sends a storage related call to the device through the notify endpoint.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> callCameraStorage(GatewayArloSmartDevice gateway, BS_ACTION action, BS_RESOURCE resource, JSONObject properties, JSONArray propertiesArray, IAsyncSSEResponseProcessor processor, String... formatResources) {

        JSONObject object = new JSONObject();
        JSONObject request = new JSONObject();
        String transId = geTransactionId();
        String formattedResource = resource.name();
        try {

            request.put("action", action.name());
            // Null entries are skipped, and each other entry is trimmed and appended after a
            // slash. For example, storage with "policyTable" gives "storage/policyTable", and
            // storage with no extra parts stays "storage".
            for (String resourceParam : formatResources) {
                if (resourceParam != null) {
                    formattedResource += "/" + resourceParam.trim();
                }
            }
            request.put("resource", formattedResource);
            request.put("from", VuezoneModel.getUserID());
            request.put("transId", transId);
            request.put("to", gateway.getDeviceId());
            // The device is asked not to publish its response.
            request.put("publishResponse", false);
            // A properties object takes precedence over an array; the array is sent only when the
            // object is null. If both are null, the request carries no "properties" key.
            if (properties != null) {
                request.put("properties", properties);
            } else if (propertiesArray != null) {
                request.put("properties", propertiesArray);
            }
            Log.d(TAG_LOG, "APD - Calling Storage API: " + request.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        VuezoneHttpRequest.REQUEST apiRequest = VuezoneHttpRequest.REQUEST.POST;

        VuezoneHttpRequest httpRequest = null;
        // The v2 notify path adds a "v2" segment and addresses the device by its unique id rather
        // than its device id.
        if (FeatureAvailability.isSubscribeV2Enabled()) {
            httpRequest = new VuezoneHttpRequest(apiRequest, VuezoneHttpRequest.FRAGMENT.users, request, true, gateway.getxCloudId(), new String[]{"devices", "notify", "v2", gateway.getUniqueId()});
        } else {
            httpRequest = new VuezoneHttpRequest(apiRequest, VuezoneHttpRequest.FRAGMENT.users, request, true, gateway.getxCloudId(), new String[]{"devices", "notify", gateway.getDeviceId()});
        }
        JSONObject params = new JSONObject();

        // A failure here is only logged, and the call goes ahead without transId in params.
        try {
            params.put("transId", transId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener gets the same transId as the request body, plus the device, action and
        // formatted resource, so the response can be tied to this call. setUrl and setResource
        // both receive the same string.
        SimpleHttpSSEResponseListener simpleSSEResponseListener = new SimpleHttpSSEResponseListener(processor, httpRequest, params);
        simpleSSEResponseListener.setUrl(formattedResource);
        simpleSSEResponseListener.setTransactionId(transId);
        simpleSSEResponseListener.setArloSmartDevice(gateway);
        simpleSSEResponseListener.setAction(action);
        simpleSSEResponseListener.setResource(formattedResource);
        simpleSSEResponseListener.setPing(false);
        simpleSSEResponseListener.setJsonObject(request);

        DeviceCommunicationHttpClient deviceCommunicationHttpClient = new DeviceCommunicationHttpClient(simpleSSEResponseListener);
        // Runs on the shared thread pool, so several requests can be in flight at once.
        return deviceCommunicationHttpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    public String setSiren(final JSONObject sobjectProperties, final SirenInfo sirenInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        // Loading is set before sending and cleared only in the failure and finished callbacks,
        // not when a properties response arrives.
        sirenInfo.setLoading(true);
        String[] deviceIdArray;
        // Only model VMC5040 puts its own device id in the resource path. Every other model passes
        // a single null entry instead. The array always has exactly one element, so the log line
        // below can read index 0.
        if(!"VMC5040".equalsIgnoreCase(sirenInfo.getModelId())) {
            deviceIdArray = new String[]{null};
        }
        else {
            deviceIdArray = new String[]{sirenInfo.getDeviceId()};
        }
        Log.d(TAG_LOG, "APD Siren properties: " + deviceIdArray[0] + " " + sirenInfo.getModelId() + " " + sirenInfo.getDeviceId() + " " + sobjectProperties.toString());
        return callSmartDevice(sirenInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.siren, sobjectProperties,
                new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(final JSONObject response) {
                        // The siren is updated from the returned properties before the caller's
                        // listener runs, so the caller sees the new state.
                        if (response.has("properties")) {
                            try {
                                JSONObject properties = response.getJSONObject("properties");
                                sirenInfo.updateSirenInfo(properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (httpFinishListener != null) {
                            httpFinishListener.parseJsonResponseObject(response);
                        }

                    }

                    @Override
                    public void parseJsonResponseArray(final JSONArray response) {
                        if (httpFinishListener != null) {
                            httpFinishListener.parseJsonResponseArray(response);
                        }
                    }

                    @Override
                    public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                        sirenInfo.setLoading(false);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpSSEFailed(isEtagMissMatch, eTag, msg, responseCode);
                        }
                    }

                    @Override
                    public void onHttpFinished(boolean success, int eTag, String msg) {
                        Log.d(TAG_LOG, "APD Siren onHttpFinished: " + success + " errMessage: " + msg);
                        sirenInfo.setLoading(false);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(success, eTag, msg);
                        }
                    }
                }, deviceIdArray);
    }

    /**
     * The action argument selects the player command, for example play, pause, stop, prevTrack or
     * nextTrack.
     */
    public String playbackAction(BS_ACTION play, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(station, play, BS_RESOURCE.audioPlayback, null, httpFinishListener, "player");
    }

    /**
     * With a null position no properties are sent, so playback starts without a position.
     */
    public String play(final Integer position, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject sobjectProperties = null;
        if (position != null) {
            sobjectProperties = new JSONObject();
            try {
                sobjectProperties.put("position", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return callSmartDevice(station, BS_ACTION.play, BS_RESOURCE.audioPlayback, sobjectProperties, httpFinishListener, "player");
    }

    public String playTrack(final String trackId, final Integer position, final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject sobjectProperties = new JSONObject();
        try {
            sobjectProperties.put("trackId", trackId);
            if (position != null) {
                sobjectProperties.put("position", position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callSmartDevice(station, BS_ACTION.playTrack, BS_RESOURCE.audioPlayback, sobjectProperties, httpFinishListener, "player");
    }

    public String getAudioPlayback(final BaseStation station, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(station, BS_ACTION.get, BS_RESOURCE.audioPlayback, null, httpFinishListener);
    }

    public String setNightLight(final CameraInfo camera, final Boolean enabled, final CameraInfo.NIGHTLIGHT_MODE mode, final int rgbValue, final long sleepTimeMs, final int brightness, final IAsyncResponseProcessor httpFinishListener){

        JSONObject object = new JSONObject();
        JSONObject nightLight = new JSONObject();
        try {
            if (enabled != null) {
                nightLight.put("enabled", enabled);
            }

            if (mode != null) {
                nightLight.put("mode", mode.name());

                switch (mode) {
                    case rgb: {
                        // Each channel is taken from the ARGB int as 0 to 255, and alpha is
                        // dropped. For example, 0xFFFF8000 gives red 255, green 128, blue 0.
                        final int red = Color.red(rgbValue);
                        final int green = Color.green(rgbValue);
                        final int blue = Color.blue(rgbValue);
                        JSONObject color = new JSONObject();
                        color.put("red", red);
                        color.put("green", green);
                        color.put("blue", blue);
                        nightLight.put("rgb", color);
                        break;
                    }
                    // In temperature mode the same int argument is sent as the temperature value.
                    case temperature:
                        nightLight.put("temperature", rgbValue);
                        break;
                    default:
                        break;
                }
            }
            // A value of -1 means "leave unchanged", and the key is left out of the request.
            if (brightness != -1){
                nightLight.put("brightness", brightness);
            }

            if (sleepTimeMs != -1) {
                // Milliseconds become whole seconds by integer division; for example, 90500 ms is
                // sent as 90.
                nightLight.put("sleepTime", sleepTimeMs / 1000);
            }

            object.put("nightLight", nightLight);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, object, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(final JSONObject response) {
                if (response.has("properties")) {
                    try {
                        JSONObject properties = response.getJSONObject("properties");
                        camera.parsePropertiesJsonObject(properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(true, 0, null);
                }
            }

            // A response that is an array instead of an object is treated as a failure.
            @Override
            public void parseJsonResponseArray(final JSONArray response) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, 0, null);
                }
            }

            @Override
            public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, eTag, msg);
                }
            }

            // Only failures are forwarded from here; success is reported solely from
            // parseJsonResponseObject.
            @Override
            public void onHttpFinished(boolean success, int request, final String errMessage) {
                if (!success) {
                    if (httpFinishListener != null) {
                        httpFinishListener.onHttpFinished(false, request, errMessage);
                    }
                }
            }
        }, camera.getDeviceId());
    }

    public String setAudioPlaybackConfig(final BaseStation station, final SoundLoopbackMode mode, final  Boolean shuffleActive, final Long sleepTime, IAsyncSSEResponseProcessor httpFinishListener) {
        JSONObject properties = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            if (mode != null) {
                params.put("loopbackMode", mode.name());
            }
            if (shuffleActive != null) {
                params.put("shuffleActive", shuffleActive);
            }
            if (sleepTime != null) {
                // Milliseconds become whole seconds by integer division; for example, 1500 ms is
                // sent as 1.
                params.put("sleepTime", sleepTime / 1000);
            }
            properties.put("config", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(station, BS_ACTION.set, BS_RESOURCE.audioPlayback, properties, httpFinishListener, "config");
    }

    public String setAudioPlaybackPlaylist(final BaseStation basestation, final JSONArray playlist, final IAsyncResponseProcessor httpFinishListener){
        JSONObject properties = new JSONObject();
        try {
            properties.put("playlist", playlist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callSmartDevice(basestation, BS_ACTION.set, BS_RESOURCE.audioPlayback, properties, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(final JSONObject response) {
                if (response.has("properties")) {
                    try {
                        JSONObject properties = response.getJSONObject("properties");
                        // The sound player is updated only when the response carries a playlist
                        // array and the base station has a controller.
                        if (properties.optJSONArray("playlist") != null && basestation.getSoundPlayerController() != null) {
                            basestation.getSoundPlayerController().parseJsonResponseObject(properties);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(true, 0, null);
                }
            }

            @Override
            public void parseJsonResponseArray(final JSONArray response) {
                // An array response is routed to the failure path.
                onHttpSSEFailed(false, 0 ,null, null);
            }

            @Override
            public void onHttpSSEFailed(boolean isEtagMissMatch, int eTag, String msg, String responseCode) {
                if (httpFinishListener != null) {
                    // The error message is dropped here; callers always receive null.
                    httpFinishListener.onHttpFinished(false, eTag, null);
                }
            }

            @Override
            public void onHttpFinished(boolean success, int request, final String errMessage) {
                if (!success) {
                    onHttpSSEFailed(false, request, errMessage, null);
                }
            }
        }, "playlist");
    }

    public String getGatewayDevices(final GatewayArloSmartDevice gateway, final IAsyncSSEResponseProcessor httpFinishListener) {
        // A single null entry is passed explicitly, so no device id is added to the resource.
        return callSmartDevice(gateway, BS_ACTION.get, BS_RESOURCE.devices, null, httpFinishListener, new String[]{null});
    }

    /** Switch on/off ambient sensors configuration*/
    public String setAmbientSensorsConfig(final CameraInfo cameraInfo, final JSONObject properties, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, properties, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "config");
    }

    /** Get ambient sensors config*/
    public String getAmbientSensorsConfig(final CameraInfo cameraInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.cameras, null, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "config");
    }

    /** Get ambient sensors history*/
    public String getAmbientSensorsHistory(final CameraInfo cameraInfo, final IAsyncSSEResponseProcessor httpFinishListener){
        return callSmartDevice(cameraInfo.getParentBasestation(), BS_ACTION.get, BS_RESOURCE.cameras, null, httpFinishListener, cameraInfo.getDeviceId(), "ambientSensors", "history");
    }

    /**
     * Permissions are fetched over HTTP only when the database reports them stale and HTTP is
     * allowed. Otherwise they are restored from the database, but only if none are already loaded
     * for the model. All of this runs on a background thread.
     */
    public void fetchPermissions(final boolean canCallHttp, final String modelId, final String permissionsVersion, final String permissionsSchemaVersion, final String filePath) {
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(final Void... params) {
                DatabaseModelController dbModelController = new DatabaseModelController();
                if (dbModelController.permissionsRequiresRefresh(modelId, permissionsVersion, permissionsSchemaVersion) && canCallHttp) {
                    Log.d(TAG_LOG, "Refreshing DevicePermissions for modelId: " + modelId);
                    HttpApi.this.getDevicePermissions(modelId, permissionsVersion, permissionsSchemaVersion, filePath, null);
                }
                else {
                    Log.d(TAG_LOG, "Checking if DevicePermissions exists for modelId: " + modelId);
                    if(!DevicePermissions.hasPermissions(modelId)) {
                        Log.d(TAG_LOG, "Restoring DevicePermissions for modelId: " + modelId);
                        dbModelController.restoreDevicePermissions(modelId);
                    }

                }
                // Reached on both branches, so the database is closed after either a refresh or a
                // restore.
                dbModelController.CloseDatabase();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setSmartAlerts(final CameraInfo camera, CameraInfo.SMART_FEATURES feature, boolean value, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"subscription", "smart", "features", camera.getUniqueId(), "smartFeatures"};
        JSONObject operationJSON = new JSONObject();
        try {
            // The enum constant name is used as the JSON key, so renaming a SMART_FEATURES
            // constant changes what is sent. If the put fails, the request still goes out with an
            // empty object.
            operationJSON.put(feature.name(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                // An exception thrown by the caller's success callback is caught here and then
                // reported as a failure. That means the listener can be called twice, once with
                // true and once with false.
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        // Success reports request id 0, while failures carry request.getMsgId().
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, 0, null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        // THREAD_POOL_EXECUTOR lets this request run alongside other tasks instead of queuing
        // behind them on AsyncTask's serial default executor.
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> sendVAFeedback(final DayRecordingItem recording, final CameraInfo.ANALYTICS_OBJECT analyticsObject, final IAsyncResponseProcessor processor) {
		// The recording is updated only on success. The caller's processor is called afterwards
		// either way, with the same arguments.
		return sendVAFeedback(recording.getUniqueId(), recording.getUtcCreatedDate(), recording.getCreatedDate(), analyticsObject, (success, requestId, errorMessage) -> {
			if (success) {
                recording.setSmartObject(analyticsObject);
                recording.setSmartFeedbackRequired(false);
			}

            if (processor != null) {
                processor.onHttpFinished(success, requestId, errorMessage);
            }
		});
	}

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> sendVAFeedback(String deviceId, long utcCreatedDate, String createdDate, final CameraInfo.ANALYTICS_OBJECT analyticsObject, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"library", deviceId , "feedback"};
        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("utcCreatedDate", utcCreatedDate);
            operationJSON.put("createdDate", createdDate);
            // A null analyticsObject is sent as category Other. Through the recording overload,
            // that same null is stored on the recording when the call succeeds.
            if(analyticsObject != null) {
                operationJSON.put("category", analyticsObject.getFeedbackName());
            } else {
                operationJSON.put("category", "Other");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, 0, null);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> donateVideo(final DayRecordingItem recording, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        String[] endpoint = new String[] {"library", recording.getUniqueId() , "donate"};
        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("utcCreatedDate", recording.getUtcCreatedDate());
            operationJSON.put("createdDate", recording.getCreatedDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        // The recording is marked donated before the listener runs, so the
                        // listener already sees the new state.
                        recording.setDonated(true);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, 0, null);
                        }
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                } catch (Throwable e) {
                    onHttpCallFailedHandler(e.getLocalizedMessage());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
                }
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getCloudLibrarySounds(final IAsyncResponseProcessor httpFinishListener) {
		IHttpResponseListener httpListener = null;

		String[] endpoint = new String[] {"music", "all"};

		// Create web request
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, endpoint);
		// Create http client
		httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					String body = httpResponse.getBody();
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						// A body that is not JSON falls into the catch and is reported as a
						// failure.
						JSONObject jo = new JSONObject(body);
						if (httpFinishListener != null && jo.has("data")) {
							// Only the data object is passed on, serialized back to a string,
							// together with the request id.
							httpFinishListener.onHttpFinished(true, request.getMsgId(), jo.getJSONObject("data").toString());
						}
					} else {
						onHttpCallFailedHandler(null);
					}
				} catch (Throwable e) {
					onHttpCallFailedHandler(e.getLocalizedMessage());
				}
			}

			@Override
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {

				// The failure is logged on every failure path, including a non-success status with
				// a null message.
				Log.e(TAG_LOG, "Failed fetch Cloud Library sounds");
				if (httpFinishListener != null) {
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
				}
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSoundUploadUrl(String soundName, final IAsyncSSEResponseProcessor httpFinishListener) {
		IHttpResponseListener httpListener = null;

		String[] endpoint = new String[] {"music", "upload", soundName};

		// Create web request
		final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, endpoint);
		// Create http client
		httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					String body = httpResponse.getBody();
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						JSONObject jo = new JSONObject(body);
						// A missing data key throws here and is reported as a failure. On a
						// non-success status, the raw body becomes the failure message instead.
						jo = jo.getJSONObject("data");
						if (httpFinishListener != null) {
							httpFinishListener.parseJsonResponseObject(jo);
						}
					} else {
						onHttpCallFailedHandler(body);
					}
				} catch (Throwable e) {
					String errMsg = e.getLocalizedMessage();
					e.printStackTrace();
					onHttpCallFailedHandler(errMsg);
				}
			}

			@Override
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {
				if (httpFinishListener != null) {
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
				}
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public AsyncTask uploadMusicFile(final String uploadUrl, final File file, final IAsyncResponseProcessor responseProcessor) {
		// The file read and the network I/O happen in doInBackground, off the main thread.
		return new AsyncTask<Void, Void, Boolean>() {
			private String body = null;
			@Override
			protected Boolean doInBackground(Void... aVoid) {
				// A missing path or a directory ends the task with false and a null body, without
				// opening a connection.
				if (!file.isFile()) {
					return false;
				}
				int responseCode = 0;

				try {
					FileInputStream fileInputStream = new FileInputStream(file);
					URL url = new URL(uploadUrl);
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("PUT");
					conn.setRequestProperty("Content-Type", "");

					DataOutputStream out = new DataOutputStream(conn.getOutputStream());

					// create a buffer of maximum size

					int bytesAvailable = fileInputStream.available();
					// Chunks are capped at 1 MiB (1,048,576 bytes). For example, a 2,500,000 byte
					// file is sent as 1,048,576, then 1,048,576, then 402,848 bytes. A smaller
					// file goes out in one chunk of its own size.
					int maxBufferSize = 1024 * 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					// read file and write it to the connection
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					// The loop ends when read returns 0 or -1. Each pass sizes the next read from
					// available(), so once it reports 0 the read asks for 0 bytes and the loop
					// stops.
					while (bytesRead > 0)
					{
						out.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					responseCode = conn.getResponseCode();
                    String responseMessage = conn.getResponseMessage();
                    Log.d(TAG_LOG,"Upload music file response: " + responseMessage + "/" + responseCode);
					BufferedReader reader = null;
					// Any status other than 200 is read from the error stream, and that text
					// becomes the body handed to the processor.
					if (responseCode == 200) {
						reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					} else {
						reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
					}
					fileInputStream.close();
					out.flush();
					out.close();

					StringBuilder result = new StringBuilder();
					String line;

					while((line = reader.readLine())!=null) {
						result.append(line);
					}
					body = result.toString();

				} catch (MalformedURLException ex) {

					ex.printStackTrace();
					Log.e(TAG_LOG, "error: " + ex.getMessage(), ex);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Upload file to server Exception", "Exception : "
							+ e.getMessage(), e);
				}

				// Only a 200 counts as success. If an exception is thrown before getResponseCode
				// returns, responseCode stays 0, so the result is false and body stays null.
				return responseCode == 200;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (responseProcessor != null) {
					// This runs on the main thread. The request id is always 0 here, and body is
					// either the server text or null.
					responseProcessor.onHttpFinished(success, 0, body);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDeviceCertificates(final Set<String> uniqueIds, final IAsyncSSEResponseProcessor httpFinishListener) {
        // Every base station in the set is marked as loading before the request is built. Ids that
        // do not resolve to a BaseStation are skipped here and again when the flags are cleared.
        for(String uniqueId : uniqueIds) {
            BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
            if(bs != null){
                bs.setLoadingCertificates(true);
            }
        }

        String[] requestPath = new String[] {"devices", "v2", "security", "cert", "create"};

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("uuid", DeviceIdentifierUtils.getPermanentAppId(AppSingleton.getInstance().getApplicationContext()));
            parameters.put("publicKey", SecurityUtils.getInstance().getPublicKeyPEM());

            JSONArray jsonArray = new JSONArray();
            for(String uniqueId : uniqueIds) {
                jsonArray.put(uniqueId);
            }
            // An empty set still sends the request, with an empty uniqueIds array.
            parameters.put("uniqueIds", jsonArray);
            Log.d("SecurityUtils", "Requesting certs: " + parameters.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VuezoneHttpRequest httpRequest = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, parameters, requestPath);
        IHttpResponseListener httpListener = new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                try {
                    String body = httpResponse.getBody();
                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        JSONObject jo = new JSONObject(body);
                        jo = jo.getJSONObject("data");
                        // Certificates are stored through SecurityUtils before success is
                        // reported. A missing data object or a parse error lands in the catch and
                        // is reported as a failure.
                        SecurityUtils.getInstance().parseCertificates(jo);
                        if (httpFinishListener != null) {
                            httpFinishListener.onHttpFinished(true, 0, null);
                        }
                    } else {
                        onHttpCallFailedHandler(body);
                    }
                } catch (Throwable e) {
                    String errMsg = e.getLocalizedMessage();
                    e.printStackTrace();
                    onHttpCallFailedHandler(errMsg);
                }
                // On the completed path the flags are cleared only after the listener has been
                // told the result, so the listener still sees them set.
                for(String uniqueId : uniqueIds) {
                    BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
                    if(bs != null){
                        bs.setLoadingCertificates(false);
                    }
                }
            }

            @Override
            public void onHttpCallFailed(Throwable throwable) {
                // On a transport failure the order is reversed: the flags are cleared before the
                // listener is told.
                for(String uniqueId : uniqueIds) {
                    BaseStation bs = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, BaseStation.class);
                    if(bs != null){
                        bs.setLoadingCertificates(false);
                    }
                }
                onHttpCallFailedHandler(throwable.getMessage());
            }

            public void onHttpCallFailedHandler(String message) {
                if (httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, httpRequest.getMsgId(), message);
                }
                Log.d(TAG_LOG, "SecurityUtils: Create cert failed: " + message);
            }

        };

        VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
        return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getArloMobileStatistics(final String uniqueId, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

	String[] endpoint = new String[] {"devices", uniqueId, "data", "statistics"};

            final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, false, null, endpoint);
            // Create http client
            httpListener = new IHttpResponseListener() {
                @Override
                public void onHttpCallCompleted(IHttpResponse httpResponse) {
                    try {
                        String body = httpResponse.getBody();
                        if ("prod".equalsIgnoreCase("dev")) {
                            Log.d(HttpApi.TAG_LOG, "MVNO stats: " + body);
                        }
                        if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                            JSONObject jo = new JSONObject(body);
                            jo = jo.getJSONObject("data");

                            ArloMobileStatistics stats = new ArloMobileStatistics(jo);
                            // The camera is looked up by the id inside the response, not by the
                            // uniqueId argument. An unknown id updates no camera, and success is
                            // still reported.
                            CameraInfo camera = DeviceUtils.getInstance().getDeviceByUniqueId(stats.getUniqueId(), CameraInfo.class);
                            if(camera != null){
                                camera.setArloMobileStatistics(stats);
                            }
                            if (httpFinishListener != null) {
                                httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                            }
                        } else {
                            onHttpCallFailedHandler(httpResponse.getBody());
                        }
                    } catch (Throwable e) {
                        String errMsg = e.getLocalizedMessage();
                        e.printStackTrace();
                        onHttpCallFailedHandler(errMsg);
                    }
                }

                @Override
                public void onHttpCallFailed(Throwable throwable) {
                    onHttpCallFailedHandler(throwable.getMessage());
                }

                public void onHttpCallFailedHandler(String message) {
                    if (httpFinishListener != null) {
                        httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
                    }
                }

            };

            VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
            return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public String setCameraOverriddenAlertSettings(CameraInfo camera, RuleOverridden ruleOverriddenInfo, final IAsyncResponseProcessor httpFinishListener) {
        return callSmartDevice(camera.getParentBasestation(), BS_ACTION.set, BS_RESOURCE.cameras, ruleOverriddenInfo.getJSON(), new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                if(jsonObject.has("properties")){
                    // A properties object that fails to parse is only logged, and success is still
                    // reported.
                    try {
                        camera.parsePropertiesJsonObject(jsonObject.getJSONObject("properties"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(true, 0, null);
            }

            @Override
            public void parseJsonResponseArray(JSONArray resultArray) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, 0, null);
            }

            @Override
            public void onHttpSSEFailed(boolean isJsonArray, int requestId, String errorMessage, String body) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, requestId, errorMessage);
            }

            @Override
            public void onHttpFinished(boolean success, int requestId, String errorMessage) {
                // Only failures pass through here. Success reaches the caller from
                // parseJsonResponseObject.
                if(!success && httpFinishListener != null) {
                    httpFinishListener.onHttpFinished(false, requestId, errorMessage);
                }
            }
        }, camera.getDeviceId());
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setTempUnit(final boolean isCelsius, CameraInfo cameraInfo, final IAsyncResponseProcessor httpFinishListener) {
        IHttpResponseListener httpListener = null;

        JSONObject operationJSON = new JSONObject();
        try {
            operationJSON.put("tempUnit", isCelsius ? "C" : "F");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] endpoint = new String[] {"devices", cameraInfo.getUniqueId(), "tempUnit"};

        // Create web request
        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, operationJSON, endpoint);
        // Create http client
        httpListener = new IHttpResponseListener() {
			@Override
			public void onHttpCallCompleted(IHttpResponse httpResponse) {
				try {
					if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
						// The local unit changes only after the server has accepted it. Unlike
						// most calls in this class, the success callback carries the request id.
						cameraInfo.setCelsius(isCelsius);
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
			public void onHttpCallFailed(Throwable throwable) {
				onHttpCallFailedHandler(throwable.getMessage());
			}

			public void onHttpCallFailedHandler(String message) {
				// The log line tolerates a null cameraInfo. The endpoint above has already
				// dereferenced it, though, so a null camera fails before the request is sent.
				Log.e(TAG_LOG, "Failed to set tempUnit for camera: " + ((cameraInfo != null) ? cameraInfo.getDeviceId() : null));
				if (httpFinishListener != null)
					httpFinishListener.onHttpFinished(false, request.getMsgId(), message);
			}

		};

		VuezoneHttpClient httpClient = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), httpListener);
		return httpClient.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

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
     * true means at least one non-basic offer exists. false covers both "none" and "request
     * failed".
     */
    public interface OnPlansAvailableRequestFinishedListener {
        void onPlansAvailableRequestFinished(boolean arePlansAvailable);
    }

    /**
     * Fetches doorbell greeting audio for one language and fills arrayList with the .wav entries.
     * The returned task lets the caller cancel the request.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDoorbellQuickReplys(final List<AudioFileInfo> arrayList, final String language, final IAsyncResponseProcessor httpFinishListener) {
        // Same path as getMelodyInfoItems; the "type" parameter restricts the result to greetings
        // in the given language.
        String[] path = {"devices", "doorbell", "audiofiles"};

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("type", "greeting");
        parameters.put("language", language);
        request.setParameters(parameters);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                String responseBody = null;
                try {
                    responseBody = httpResponse.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        Log.d(TAG_LOG, "APD getDoorbellAudioItems response " + responseBody);


                        JSONObject responseJson = new JSONObject(responseBody);
                        JSONObject data = responseJson.optJSONObject("data");
                        // Each level of the JSON is optional: a missing "data", "playList" or
                        // "greetings" key leads to the empty-list branch rather than an exception.
                        JSONObject playlist = data == null ? null : data.optJSONObject("playList");
                        JSONArray list = playlist == null ? null : playlist.optJSONArray("greetings");

                        if (list != null && list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject audioFileJson = list.getJSONObject(i);
                                AudioFileInfo audioFile = new AudioFileInfo();
                                audioFile.parseJson(audioFileJson);
                                // Each entry is tagged with the language that was requested, not
                                // one read from the response.
                                audioFile.setLanguage(language);
                                // only .wav greetings are kept
                                if (audioFile.getFileName() != null && audioFile.getFileName().contains(".wav")) {
                                    // Results are appended to the caller's list and nothing is
                                    // cleared first, so reusing one list across calls accumulates
                                    // entries. Read the list only after onHttpFinished(true, ...)
                                    // has been called.
                                    arrayList.add(audioFile);
                                }
                            }

                        } else {
                            Log.e("HttpApi", "getDoorbellQuickReplys: playlist array is null or empty");
                        }
                        // Success is reported even when the greetings array is missing or empty;
                        // the caller then sees an unchanged list, not an error.
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable th) {
                    // getBody() may have thrown before assignment, so responseBody can still be
                    // null when the error message is built.
                    onHttpCallFailedHandler(makeErrorMessage(th, responseBody, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable ex) {
                // Throwable.getMessage() may be null, so listeners must accept a null error
                // message.
                onHttpCallFailedHandler(ex.getMessage());
            }

            public void onHttpCallFailedHandler(String msg) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
            }

        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
    /**
     * Fetches the languages available for doorbell audio and appends one Locale per language code
     * to arrayList.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDoorbellAudioLanguages(final List<Locale> arrayList, final IAsyncResponseProcessor httpFinishListener) {
        String[] path = {"devices", "doorbell", "audiofiles", "languages"};

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                String responseBody = null;
                try {
                    responseBody = httpResponse.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        JSONObject responseJson = new JSONObject(responseBody);
                        JSONObject data = responseJson.optJSONObject("data");
                        JSONObject languages = data == null ? null : data.optJSONObject("languages");
                        // the language codes are the keys of the "languages" object
                        if (languages != null) {
                            Iterator<String> languageCodes = languages.keys();
                            while (languageCodes.hasNext()) {
                                String key = languageCodes.next();
                                // Keys come back in the JSONObject's iteration order, which is not
                                // guaranteed to match the server's order. Locale.forLanguageTag
                                // does not throw on an ill-formed tag; it drops the invalid parts.
                                arrayList.add(Locale.forLanguageTag(key));
                            }

                        } else {
                            Log.e(TAG_LOG, "getDoorbellAudioLanguages: language list is null or empty");
                        }
                        // Like the greetings call, this reports success even when the "languages"
                        // object is absent and nothing was added.
                        if (httpFinishListener != null)
                            httpFinishListener.onHttpFinished(true, request.getMsgId(), null);
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, responseBody, 0));
                }
            }

            @Override
            public void onHttpCallFailed(Throwable ex) {
                onHttpCallFailedHandler(ex.getMessage());
            }

            public void onHttpCallFailedHandler(String msg) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false, request.getMsgId(), msg);
            }

        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }
    /**
     * Fetches the doorbell audio file list and hands the whole response object to the listener for
     * parsing.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getMelodyInfoItems(final IAsyncSSEResponseProcessor httpFinishListener) {
        String[] path = {"devices", "doorbell", "audiofiles"};

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(),path);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(final IHttpResponse httpResponse) {
                String responseBody = null;
                // This stays null unless the status is a success and the body parses as a JSON
                // object; any null here goes to the failure handler.
                JSONObject responseJson=null;
                try {

                    responseBody = httpResponse.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        Log.d(TAG_LOG,"APD getMelodyInfoItems response " + responseBody);
                        responseJson = new JSONObject(responseBody);
                    }

                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, responseBody, 0));
                }

                if (httpFinishListener != null) {
                    if( responseJson != null ) {
                        // The listener hears of success before it receives the parsed object, so
                        // onHttpFinished must not rely on data that only parseJsonResponseObject
                        // delivers.
                        httpFinishListener.onHttpFinished(true, 0, null);
                        httpFinishListener.parseJsonResponseObject(responseJson);
                    } else {
                        onHttpCallFailedHandler(null);
                    }
                }
            }

            @Override
            public void onHttpCallFailed(Throwable ex) {
                onHttpCallFailedHandler(ex.getMessage());
            }

            public void onHttpCallFailedHandler(String msg) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false,request.getMsgId(), msg);
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getSipInfo(final IAsyncSSEResponseProcessor httpFinishListener) {
        String[] path = {"devices", "sipInfo"};

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, true, path);

        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(final IHttpResponse httpResponse) {
                String responseBody = null;

                try {

                    responseBody = httpResponse.getBody();
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG_LOG, "getSipInfo response " + responseBody + "; isSuccess: " + IHttpResponse.HttpUtils.isSuccess(httpResponse));
                    }
                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, responseBody, 0));
                }
                if (httpFinishListener != null) {
                    onHttpCallFailedHandler(null);
                }
            }

            @Override
            public void onHttpCallFailed(Throwable ex) {
                onHttpCallFailedHandler(ex.getMessage());
            }

            public void onHttpCallFailedHandler(String msg) {
                if (httpFinishListener != null)
                    httpFinishListener.onHttpFinished(false,request.getMsgId(), msg);
            }
        });

        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    /**
     * Reports whether this phone is inside or outside the given geofenced location by setting the
     * mode to home or away.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> reportGeoDeviceState(final String geoLocationId, final boolean isHome, final OnGeofencingStateReportedCallback callback) {
        // geoLocationId becomes a path segment as given, and this phone's identifier selects the
        // smart device whose mode is set.
        String[] path = {"locations", geoLocationId, "smartdevices", DeviceIdentifierUtils.getDeviceIdentifier(), "modes"};
        VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path);
        // The mode is sent as the string "home" when isHome is true and "away" otherwise.
        // Collections.singletonMap is immutable, so setParameters receives a map that cannot be
        // added to.
        request.setParameters(Collections.singletonMap("mode", isHome ? "home" : "away"));
        VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(), new IHttpResponseListener() {
            @Override
            public void onHttpCallCompleted(IHttpResponse httpResponse) {
                if (callback != null) {
                    // The raw HTTP status is passed on whether or not it means success, so the
                    // callback must judge the code itself.
                    callback.onStateReportCompleted(geoLocationId, isHome, httpResponse.getResponseCode());
                }
            }

            @Override
            public void onHttpCallFailed(Throwable ex) {
                if (callback != null) {
                    // -1 marks a transport failure with no HTTP response, which keeps it apart
                    // from any real status code.
                    callback.onStateReportCompleted(geoLocationId, isHome, -1);
                }
            }
        });
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Updates this phone's smart-device record with whether location services are enabled. Returns
     * the running task, or null when nothing was sent.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> reportGeoDeviceLocationEnabled(final boolean isLocationEnabled, final OnLocationEnabledReportedCallback callback) {

        String[] path;
        // No request is sent and null is returned when there is no current smart device. Callers
        // must therefore null-check the returned task, and the callback is never invoked in that
        // case.
        if (AppSingleton.getInstance().getSmartDevicesManager().getCurrentSmartDevice() != null) {
            try {
                JSONObject pushObject = AppSingleton.getInstance().getSmartDevicesManager().getCurrentSmartDevice().getUserPushNotificationsJson();
                // geoEnabled is added to the existing push-notification JSON, so the PUT sends
                // that whole object along with the flag.
                pushObject.put("geoEnabled", isLocationEnabled);
                path = new String[]{"smartdevices", DeviceIdentifierUtils.getDeviceIdentifier()};
                VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.PUT, VuezoneHttpRequest.FRAGMENT.users, pushObject, true, path);

                VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(),VuezoneModel.getReadTimeout(), new IHttpResponseListener() {
                    @Override
                    public void onHttpCallCompleted(IHttpResponse httpResponse) {
                        if (callback != null) {
                            callback.onLocationEnabledReportedCallback(httpResponse.getResponseCode());
                        }
                    }

                    @Override
                    public void onHttpCallFailed(Throwable ex) {
                        if (callback != null) {
                            callback.onLocationEnabledReportedCallback(-1);
                        }
                    }
                });
                return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } return null;
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getMuteConfiguration(final OnResultProcessor<JSONObject> processor) {
        // The user ID is the first path segment here and in the other preference calls, so it must
        // be available before these are called.
        String[] path = new String[] {VuezoneModel.getUserID(), "preference"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnObjectHttpResponseListener(processor)
        );
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getGateways(final OnResultProcessor<JSONObject> processor) {
        String[] path = new String[] {VuezoneModel.getUserID(), "preferences", "widget", "basestations"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnObjectHttpResponseListener(processor)
        );
    }

    /**
     * The active automations arrive as a JSON array, hence the array listener.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getActiveAutomations(final OnResultProcessor<JSONArray> processor) {
        String[] path = {"devices", "automation", "active"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnArrayHttpResponseListener(processor)
        );
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getDefinitions(final OnResultProcessor<JSONObject> processor, final Set<String> ids) {
        // The query string is built into the last path segment. The ids are joined with commas in
        // the Set's iteration order, so an id must not itself contain a comma. An empty set sends
        // "uniqueIds=" with no value.
        String[] path = {"automation", "definitions?uniqueIds=" + TextUtils.join(",", ids)};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnObjectHttpResponseListener(processor)
        );
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getLocations(final OnResultProcessor<JSONArray> processor) {
        String[] path = {"locations"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnArrayHttpResponseListener(processor)
        );
    }

    /**
     * POST replaces the stored preference with this configuration; the processor receives no
     * result value on success.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> setMuteConfiguration(final MuteConfiguration configuration, final OnResultProcessor<Void> processor) {
        String[] path = new String[] {VuezoneModel.getUserID(), "preference"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.POST, VuezoneHttpRequest.FRAGMENT.users, configuration.toJsonObject(), VuezoneModel.getTokenFromStaticStorage(), path),
                new OnSuccessHttpResponseListener(processor)
        );
    }

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> clearMuteConfiguration(final OnResultProcessor<Void> processor) {
        String[] path = new String[] {VuezoneModel.getUserID(), "preference"};
        return execute(
                new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.DELETE, VuezoneHttpRequest.FRAGMENT.users, null, VuezoneModel.getTokenFromStaticStorage(), path),
                new OnSuccessHttpResponseListener(processor)
        );
    }

    /**
     * Adapts the result-processor listener to an IAsyncResponseProcessor. The message id is always
     * 0 and the error code is dropped.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> execute(@NonNull final VuezoneHttpRequest request, @Nullable final IAsyncResponseProcessor processor) {
        return execute(request, new SimpleHttpResponseListener<Void>(new OnResultProcessor<Void>() {
            @Override
            public void onFailure(final int errorCode, @Nullable final String errorMessage) {
                if (processor != null) {
                    processor.onHttpFinished(false, 0, errorMessage);
                }
            }

            @Override
            public void onSuccess(@Nullable final Void result) {
                if (processor != null) {
                    processor.onHttpFinished(true, 0, null);
                }
            }
        }) {
            @Nullable
            @Override
            protected Void onSuccess(@NonNull final IHttpResponse httpResponse) {
                return null;
            }
        });
    }

    /**
     * Every request in this class runs on AsyncTask.THREAD_POOL_EXECUTOR, so calls issued back to
     * back run in parallel and may finish in any order. For example, a setMuteConfiguration
     * followed at once by clearMuteConfiguration can reach the server either way round.
     */
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> execute(@NonNull final VuezoneHttpRequest request, final IHttpResponseListener listener) {
        final VuezoneHttpClient client = new VuezoneHttpClient(VuezoneModel.getConnectTimeout(), VuezoneModel.getConnectTimeout(),listener);
        return client.Internal_executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public boolean isSSEConnected(){
        return taskSSE != null;
    }

}
