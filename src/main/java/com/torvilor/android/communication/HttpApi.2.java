package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.logger.Log;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {
    private static final String TAG_LOG;

    private HashMap<String, FetchCapabilitiesTaskModel> mFetchCapabilitiesTasks = new HashMap<>();

    /**
     * Record of an in-flight capabilities fetch, stored under its key in mFetchCapabilitiesTasks.
     * The code here only checks whether an entry exists, so the stored fields are not read back
     * when de-duplicating.
     */
    private class FetchCapabilitiesTaskModel {
        private String modelId;
        private String interfaceVersion;
        private String interfaceSchemaVersion;
        private AsyncTask asynkTask;

        public FetchCapabilitiesTaskModel(final String modelId, final String interfaceVersion, final String interfaceSchemaVersion, final AsyncTask asynkTask) {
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
                                    // Result codes: 1 means the email is unused. 2 means it is
                                    // used and the arlo flag is false. 3 means it is used and the
                                    // flag is true or absent.
                                    if (!isEmailUsed)           //email not used
                                        callback.onEmailUsageChecked(1);
                                    else if (!onlyArlo)
                                        callback.onEmailUsageChecked(2);
                                    else
                                        callback.onEmailUsageChecked(3);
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
        String modelNoSwitch = modelId.toLowerCase();

        // The file name is the lowercased model id and the interface version joined by an
        // underscore. For example, "ABC123" with version "2" gives "abc123_2.json".
        String searchKey = String.format("%s_%s.json", new Object[]{modelNoSwitch, interfaceVersion});

        // Capabilities are fetched from the service root, so a "/hmsweb" segment in the configured
        // base URL is removed.
        String capabilitiesURLProduction = AppSingleton.getInstance().getVuezoneUrl().replace("/hmsweb", "");

        final VuezoneHttpRequest request = new VuezoneHttpRequest(VuezoneHttpRequest.REQUEST.GET,
                VuezoneHttpRequest.FRAGMENT.capabilities,
                null,
                false,
                new String[]{modelNoSwitch, searchKey});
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
        AsyncTask<Void, Void, Void> getPermissionsTask = new AsyncTask<Void, Void, Void>() {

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
                    else
                        reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));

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

        return getPermissionsTask;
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

}
