/*
 * Declares the callbacks a base-station response handler implements: parse a JSON object or array
 * reply, or handle a failed call.
 */
package com.torvilor.android.communication;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAsyncBSResponseProcessor extends IAsyncResponseProcessor {
	void parseJsonResponseObject(JSONObject object);
	void parseJsonResponseArray(JSONArray array);
	void onHttpBSFailed(boolean isSse, Integer errorCode, String errorMessage, String errorDetails);
}
