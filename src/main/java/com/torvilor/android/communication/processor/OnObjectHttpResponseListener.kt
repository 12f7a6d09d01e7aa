/*
 * Turns a successful response body into the JSONObject stored under its "data" key, for the base
 * listener to pass on.
 */
package com.torvilor.android.communication.processor

import com.torvilor.android.communication.IHttpResponse
import org.json.JSONException
import org.json.JSONObject

class OnObjectHttpResponseListener(processor: OnResultProcessor<JSONObject>) : SimpleHttpResponseListener<JSONObject>(processor) {
    override fun onSuccess(response: IHttpResponse): JSONObject? {
        try {
            val body = response.body
            val obj = JSONObject(body)
            return obj.getJSONObject("data")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Bad JSON or a missing "data" object gives null, so the processor gets onSuccess(null),
        // not onFailure.
        return null
    }
}
