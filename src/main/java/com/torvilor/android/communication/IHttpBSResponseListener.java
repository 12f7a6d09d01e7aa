/*
 * Abstract listener for a request answered through an SSE event with a matching transaction id.
 * ArloEventsParser fetches it by transId, logs the round trip from getRequestStartTime and passes
 * the event to bsJsonResponseObject.
 */
package com.torvilor.android.communication;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IHttpBSResponseListener extends IHttpResponseListener {

    public abstract void onHttpBSCallFailed(boolean success, int httpResponseCode, String resource, String action);


    public abstract void bsJsonResponseObject(JSONObject response);

    public abstract void bsJsonResponseArray(JSONArray response);

    /**
     * Must be a System.nanoTime value, since the event parser subtracts it from System.nanoTime to
     * log the call duration.
     */
    public abstract long getRequestStartTime();

    public abstract void setRequestStartTime(long requestStartTime);

    public abstract String getTransId();

    public abstract JSONObject getRequestJSONObject();

    public abstract void showBSTimeoutError();

    public abstract JSONObject getRequestJSONArray();

}
