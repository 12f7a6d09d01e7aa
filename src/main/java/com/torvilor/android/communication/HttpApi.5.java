package com.torvilor.android.communication;

import android.content.Context;
import android.os.AsyncTask;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.pushtotalk.PushToTalkData;
import com.torvilor.android.stream.OnStreamingUrlFetchedCallback;
import com.torvilor.android.timeline.TimelineDayPlaylists;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used for making http calls.
 * Currently it supports {@link AsyncTask}-s execution in parallel by executing them on {@link AsyncTask#THREAD_POOL_EXECUTOR} executor.
 */
public class HttpApi
{

    private static final String TAG_LOG;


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
                JSONObject pepered = new JSONObject(propsJSON);
                params.put("properties",pepered);
            } else {
                String propsJSON = "{\"activityState\":\"startPositionStream\"}";
                JSONObject pepered = new JSONObject(propsJSON);
                params.put("properties",pepered);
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
                                final JSONArray playlistDates = dataObj.getJSONObject("playlist").getJSONArray(playlistDate);
                                final TimelineDayPlaylists playlistDateObj = new TimelineDayPlaylists(playlistDate, playlistDates);
                                camera.addTimelineDayPlaylists(playlistDateObj);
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

}
