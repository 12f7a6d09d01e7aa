package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStationInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;
import java.util.List;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    static private final String TAG_LOG;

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
                                    int mailProgramJlocal = jsonObjectData.getInt("mailProgram");

                                    if (mailProgramJlocal == 0 || mailProgramJlocal == 1) {
                                        VuezoneModel.setMailProgram(mailProgramJlocal);
                                    } else {
                                        Log.e(TAG_LOG, "Unhandled mailProgram value: " + mailProgramJlocal);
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

                                                 JSONObject data = new JSONObject(body);
                                                 // getString on "data" throws when the key is
                                                 // missing, so a response without "data" ends in the
                                                 // catch below and is reported as a failure.
                                                 String camera = data.getString(IHttpResponse.JSON_NAMES.data.name());
                                                 JSONArray items = new JSONArray();

                                                 // Filtering runs only if at least one of modelIds
                                                 // (non-empty), deviceType or deviceIdentifier is
                                                 // set. An empty modelIds list counts as no filter.
                                                 if (discoveryParameters != null && ((discoveryParameters.getModelIds() != null && !discoveryParameters.getModelIds().isEmpty()) ||
                                                         (discoveryParameters.getDeviceTypeString() != null) ||
                                                         (discoveryParameters.getDeviceIdentifier() != null))) {
                                                     //Filter parameters are specified. Lets filter our response.
                                                     JSONObject jsonObject1 = data.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

                                                     JSONArray data1 = jsonObject1.getJSONArray("items");

                                                     items = filterBaseStationLocateResponse(data1, discoveryParameters);
                                                 } else {
                                                     //No filter parameters are specified.  Lets leave response unfiltered.
                                                     JSONObject jsonObject1 = data.getJSONObject(IHttpResponse.JSON_NAMES.data.name());

                                                     items = jsonObject1.getJSONArray("items");
                                                 }

                                                 // The filtered list is written back into the parsed
                                                 // response under "items", so BaseStationInfo only
                                                 // ever sees the devices that passed the discovery
                                                 // filter and never the full server list.
                                                 data.getJSONObject(IHttpResponse.JSON_NAMES.data.name()).put("items", items);
                                                 // An empty item list, including one where every item
                                                 // was filtered out, is reported as a failure with
                                                 // the no-base-station message rather than as an
                                                 // empty success.
                                                 if (camera != null && items.length() != 0) {
                                                     // When additional is false the whole BaseStationInfo
                                                     // is replaced. When it is true the result is merged
                                                     // into the existing one, so a BaseStationInfo must
                                                     // already be set.
                                                     if(!additional)
                                                         AppSingleton.getInstance().setBaseStationInfo(new BaseStationInfo(data, additional));
                                                     else
                                                         AppSingleton.getInstance().getBaseStationInfo().parseAvailableBasestations(data);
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

}
