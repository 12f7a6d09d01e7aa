package com.torvilor.android.communication;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.torvilor.android.logger.Log;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************************
 * Class to make http requests. It does it asynchronously.									*
 ********************************************************************************************/

public class HttpApi {
    private static final String TAG_LOG;

    public interface OnOffersRequestFinishedListener {
        void onOffersRequestFinished(List<ServicePlanModel> plansForOffer);

        void onOffersRequestFailed(String errorMessage);
    }

    public interface OnPlansAvailableRequestFinishedListener {
        void onPlansAvailableRequestFinished(boolean savedPlans);
    }

    /**
     * NEW is written in capitals because new is a reserved word in Java.
     */
    public enum BS_ACTION {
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
        checkSku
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
        diagnostics, updateAvailable, storage,
        siren, lte, audioPlayback, bridge, lights,
        devices, doorbells, chimes, activeAutomations, newDevices
    }

    public enum LIB_ACTION {
        favorite,
        recycle
    }

    public enum FRIEND_ACTION {
        edit,
        add,
        remove
    }

    public enum VIDEO_COMMAND {
        startRecord, stopRecord, takeSnapshot
    }

    public interface ResponseProcessor<T> {
        void onFinished(boolean result, T object, String error);
    }

    class Wrapper {
        public Throwable ex;
        public InetAddress[] ips;
    }

    private AsyncTask taskSSE=null;

    private class FetchCapabilitiesTaskModel{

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


                        JSONObject all = new JSONObject(responseBody);
                        JSONObject data = all.optJSONObject("data");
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
                        JSONObject all = new JSONObject(responseBody);
                        JSONObject data = all.optJSONObject("data");
                        JSONObject languages = data == null ? null : data.optJSONObject("languages");
                        // the language codes are the keys of the "languages" object
                        if (languages != null) {
                            Iterator<String> languagesSet = languages.keys();
                            while (languagesSet.hasNext()) {
                                String key = languagesSet.next();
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
                JSONObject all=null;
                try {

                    responseBody = httpResponse.getBody();

                    if (IHttpResponse.HttpUtils.isSuccess(httpResponse)) {
                        Log.d(TAG_LOG,"APD getMelodyInfoItems response " + responseBody);
                        all = new JSONObject(responseBody);
                    }

                } catch (Throwable th) {
                    onHttpCallFailedHandler(makeErrorMessage(th, responseBody, 0));
                }

                if (httpFinishListener != null) {
                    if( all != null ) {
                        // The listener hears of success before it receives the parsed object, so
                        // onHttpFinished must not rely on data that only parseJsonResponseObject
                        // delivers.
                        httpFinishListener.onHttpFinished(true, 0, null);
                        httpFinishListener.parseJsonResponseObject(all);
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
