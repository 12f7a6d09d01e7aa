/*
 * Checks once for a firmware update by fetching the base station. The response is parsed into the
 * base station, and the listener then gets onSuccess(true) or onSuccess(false), depending on
 * whether availableUpdateInfo is set afterwards. A failed request or SSE failure goes to
 * onFailure. There is no polling or timeout, so stop only has to remove the SSE listener.
 */
package com.torvilor.android.setupnew.flow.basestation

import com.torvilor.android.camera.BaseStation
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IAsyncSSEResponseProcessor
import com.torvilor.android.communication.SseUtils
import com.torvilor.android.logger.Log
import org.json.JSONArray
import org.json.JSONObject

class LegacyBasestationUpdateChecker(basestation: BaseStation) : BasestationUpdateChecker(basestation) {

    /**
     * Set by requestDevices and used by stop to remove the listener; cleared once the response
     * object arrives.
     */
    private var transactionId: String? = null

    override fun start(processor: OnUpdateCheckedListener?) {
        // Removes the listener of any earlier request before a new one starts.
        stop()

        requestDevices { success, errorMessage ->
            if (success) {
                // Reads the state just written by parseJsonResponseObject in requestDevices.
                if (basestation.availableUpdateInfo != null) {
                    Log.d(TAG, "BaseStation has available update: ${basestation.availableUpdateInfo?.version}")
                    processor?.onSuccess(true)
                } else {
                    Log.d(TAG, "BaseStation is already up-to-date with version ${basestation.swVersion}")
                    processor?.onSuccess(false)
                }
            } else {
                Log.d(TAG, "BaseStation FW update check failed")
                processor?.onFailure(errorMessage)
            }
        }
    }

    override fun stop() {
        SseUtils.removeBSListener(transactionId)
    }

    private fun requestDevices(callback: ((Boolean, String?) -> Unit)?) {
        transactionId = HttpApi.getInstance().getBasestation(basestation, object : IAsyncSSEResponseProcessor {
            override fun parseJsonResponseObject(`object`: JSONObject) {
                basestation.deviceResourcesDiscoverer.parseJsonResponseObject(`object`)

                // Cleared before the callback runs, so a later stop passes null rather than a
                // finished transaction.
                transactionId = null
                callback?.invoke(true, null)
            }

            override fun parseJsonResponseArray(array: JSONArray) {
                // nothing to do here
            }

            override fun onHttpFinished(success: Boolean, id: Int, errMessage: String?) {
                // A successful finish is reported only through parseJsonResponseObject.
                if (success.not()) {
                    callback?.invoke(false, errMessage)
                }
            }

            override fun onHttpSSEFailed(isTimeout: Boolean, id: Int, errMessage: String?, transId: String?) {
                // A timeout and any other SSE failure both end in onFailure with errMessage.
                onHttpFinished(false, id, errMessage)
            }
        })
    }

    companion object {
        private val TAG = LegacyBasestationUpdateChecker::class.java.simpleName
    }
}
