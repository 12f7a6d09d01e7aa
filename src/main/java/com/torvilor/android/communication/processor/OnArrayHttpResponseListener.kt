/*
 * Turns a successful response body into the JSONArray stored under its "data" key, which the base
 * listener then passes to its processor.
 */
package com.torvilor.android.communication.processor

import com.torvilor.android.communication.IHttpResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnArrayHttpResponseListener(processor: OnResultProcessor<JSONArray>) : SimpleHttpResponseListener<JSONArray>(processor) {

    override fun onSuccess(response: IHttpResponse): JSONArray? {
        try {
            val body = response.body
            val obj = JSONObject(body)
            return obj.getJSONArray("data")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Bad JSON or a missing "data" array gives null, so the processor gets onSuccess(null),
        // not onFailure.
        return null
    }
}
