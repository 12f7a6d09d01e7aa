/*
 * Polls the base station's "devices" resource until an available update shows up, a request fails,
 * or a one-minute timeout fires. start first clears any earlier run, then starts polling and arms
 * the timeout. Each successful response is parsed into the base station, after which
 * availableUpdateInfo is checked. If no update is found, another request is scheduled so that
 * request starts are at least 20 seconds apart. Both handlers and the SSE listener are shared by
 * the polling, retry and timeout paths, and stop clears all three.
 */
package com.torvilor.android.setupnew.flow.basestation

import android.os.Handler
import android.os.SystemClock
import com.torvilor.android.camera.BaseStation
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IAsyncSSEResponseProcessor
import com.torvilor.android.communication.SseUtils
import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.logger.Log
import org.json.JSONArray
import org.json.JSONObject

class AutomationBasestationUpdateChecker(basestation: BaseStation) : BasestationUpdateChecker(basestation) {
    /**
     * Id of the in-flight request, passed to SseUtils.removeBSListener by stop; reset to null once
     * an object response arrives.
     */
    private var transactionId: String? = null
    /**
     * Kept apart from timeoutHandler so postRetry can clear pending retries without cancelling the
     * overall timeout; Handler() binds to the Looper of the constructing thread.
     */
    private val retryHandler = Handler()
    private val timeoutHandler = Handler()

    override fun start(processor: OnUpdateCheckedListener?) {
        // Without this, calling start twice would leave an earlier retry or timeout running next
        // to the new one.
        stop()
        startPolling(processor)
        registerPollingTimeout(processor)
    }

    override fun stop() {
        SseUtils.removeBSListener(transactionId)
        retryHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    private fun startPolling(processor: OnUpdateCheckedListener?) {
        val startTime = SystemClock.uptimeMillis()
        requestDevices { success, errorMessage ->
            if (success) {
                Log.d(TAG, "checkUpdateStatus result: $success")
                if (basestation.availableUpdateInfo != null) {
                    Log.d(TAG, "BaseStation has available update: ${basestation.availableUpdateInfo?.version}")
                    stop()
                    processor?.onSuccess(true)
                } else {
                    // Keeps request starts 20 s apart: a response after 5000 ms gives 20000 - 5000
                    // = 15000 ms of wait, and one after 25000 ms gives -5000, so the next request
                    // goes out at once.
                    val delay = DEVICES_REQUEST_DEBOUNCE_MILLIS - (SystemClock.uptimeMillis() - startTime)
                    Log.d(TAG, "BaseStation FW check: retry in $delay")
                    if (delay > 0) {
                        postRetry({ startPolling(processor) }, delay)
                    } else {
                        startPolling(processor)
                    }
                }
            } else {
                Log.d(TAG, "BaseStation FW update check failed")
                stop()
                processor?.onFailure(errorMessage)
            }
        }
    }

    private fun registerPollingTimeout(processor: OnUpdateCheckedListener?) {
        timeoutHandler.postDelayed({
            // Cancels any pending retry and removes the SSE listener before reporting.
            stop()
            Log.d(TAG, "BaseStation FW update check: timeout")
            Log.d(TAG, "BaseStation is already up-to-date with version ${basestation.swVersion}")
            timeoutHandler.removeCallbacksAndMessages(null)
            // Finding no update within the window counts as success with no update, not as
            // failure.
            processor?.onSuccess(false)
        }, POLLING_TIMEOUT_MILLIS)
    }

    fun postRetry(runnable: (() -> Unit)?, delay: Long) {
        // Ensures at most one retry is queued at a time.
        retryHandler.removeCallbacksAndMessages(null)
        retryHandler.postDelayed(runnable?.let { r -> Runnable { r() } }, delay)
    }

    private fun requestDevices(callback: ((Boolean, String?) -> Unit)?) {
        Log.d(TAG, "Requesting \"devices\"")

        // Requires basestation to be an ArloSmartDevice, or the cast throws ClassCastException.
        transactionId = HttpApi.getInstance().callSmartDevice(
                basestation as ArloSmartDevice,
                HttpApi.BS_ACTION.get,
                HttpApi.BS_RESOURCE.devices,
                null,
                object : IAsyncSSEResponseProcessor {
                    override fun parseJsonResponseObject(response: JSONObject) {
                        Log.d(TAG, "Response for \"devices\": $response")
                        // The caller reads basestation.availableUpdateInfo right after this, so
                        // parsing must come before the callback.
                        basestation.deviceResourcesDiscoverer.parseJsonResponseObject(response)
                        transactionId = null
                        callback?.invoke(true, null)
                    }

                    override fun parseJsonResponseArray(array: JSONArray) {
                        // nothing to do here
                    }

                    override fun onHttpFinished(success: Boolean, id: Int, errMessage: String?) {
                        Log.d(TAG, "Finished \"devices\": $success")
                        // Success is reported only through parseJsonResponseObject, so here the
                        // callback fires only on failure.
                        if (success.not()) {
                            callback?.invoke(false, errMessage)
                        }
                    }

                    override fun onHttpSSEFailed(isTimeout: Boolean, id: Int, errMessage: String, transId: String) {
                        // SSE failures, timeouts included, take the same failure path as a failed
                        // HTTP call.
                        onHttpFinished(false, id, errMessage)
                    }
                })
    }

    companion object {
        private val TAG = AutomationBasestationUpdateChecker::class.java.simpleName

        private const val DEVICES_REQUEST_DEBOUNCE_MILLIS = 20000L // Check each 20 sec
        private const val POLLING_TIMEOUT_MILLIS = 60000L // Stop checking after 1 min
    }
}
