/*
 * Extends the HTTP completion callback with parsing of JSON object or array responses and a
 * failure callback that carries the resource and action.
 */
package com.torvilor.android.communication;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAsyncSSEResponseProcessor extends IAsyncResponseProcessor{
    void parseJsonResponseObject(JSONObject response);
    void parseJsonResponseArray(JSONArray response);
    void onHttpSSEFailed(boolean success, int httpResponseCode, String resource, String action);

}
