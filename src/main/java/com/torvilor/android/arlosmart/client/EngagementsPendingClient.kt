/*
 * Marks engagements as no longer pending, first in the shared model and then on the server, then
 * refreshes the feature list once the server replies; the other overloads adapt or drop the
 * callback.
 */
package com.torvilor.android.arlosmart.client

import android.util.Log
import com.torvilor.android.arlosmart.Engagement
import com.torvilor.android.arlosmart.EngagementsPendingModel
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IAsyncResponseProcessor
import org.json.JSONException
import org.json.JSONObject

class EngagementsPendingClient(
        private val engagementsPending: EngagementsPendingModel
) {

    companion object {
        private val TAG: String = EngagementsPendingClient::class.java.simpleName
    }

    fun setEngaged(engagements: Set<Engagement>, callback: ((Boolean, String?) -> Unit)?) {
        // The local flags change before the request, so they read false even if the server call
        // fails.
        engagements.forEach { engagementsPending[it] = false }
        val json = JSONObject()
        try {
            engagements.forEach {
                json.put(it.parameterName, false)
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.message ?: "")
        }

        HttpApi.getInstance().updateArloSmartEngagements(json, object : IAsyncResponseProcessor {
            override fun onHttpFinished(success: Boolean, statusCode: Int, message: String?) {
                callback?.invoke(success, message)
                // Runs after the caller's callback, whether or not the update succeeded.
                HttpApi.getInstance().getArloSmartFeatures(null)
            }
        })

    }

    fun setEngaged(engagements: Set<Engagement>, callback: IAsyncResponseProcessor?) {
        // The lambda form carries no status code, so 0 is passed on.
        setEngaged(engagements, { success, message ->
            callback?.onHttpFinished(success, 0, message)
        })
    }

    fun setEngaged(engagements: Set<Engagement>) {
        setEngaged(engagements, { _, _ -> })
    }

}
