/*
 * Serializable callback pair that receives a parsed JSON response as either an object or an array.
 */
package com.torvilor.android.communication;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IServerResponseParser extends Serializable {

    void parseJsonResponseObject(JSONObject data);
    void parseJsonResponseArray(JSONArray data);
}
