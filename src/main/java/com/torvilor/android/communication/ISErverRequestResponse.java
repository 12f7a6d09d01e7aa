/*
 * Response parser that can also return its content as a JSONObject.
 */
package com.torvilor.android.communication;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISErverRequestResponse extends IServerResponseParser {
    JSONObject getJSONObject() throws JSONException;
}
