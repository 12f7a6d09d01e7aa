/*
 * Fetches the gateway list through AutomationRequest and hands the result to an optional caller
 * callback. On an unauthorized failure it logs in once more before trying again. The public method
 * always starts with retried set to false.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.arlosmart.widget.model.Gateway
import com.torvilor.android.communication.processor.OnResultProcessor
import com.torvilor.android.logger.Log

class AutomationClient {

    companion object {
        /**
         * Tag used for the debug log of failed requests.
         */
        val TAG = AutomationClient::class.java.simpleName
    }

    fun getGateways(callback: OnResultProcessor<List<Gateway>>?) {
        getGateways(callback, false)
    }

    /**
     * The retried flag is passed into the second attempt, so a second 401 goes straight to the
     * caller instead of looping. Each attempt builds a new AutomationRequest.
     */
    private fun getGateways(callback: OnResultProcessor<List<Gateway>>?, retried: Boolean) {
        AutomationRequest(
            object : OnResultProcessor<List<Gateway>> {
                override fun onFailure(code: Int, error: String?) {
                    Log.d(TAG, "Request is failed. Error: $error")
                    // On 401, log in again with stored credentials and rerun the whole request once. A
                    // failed login reports the original code and error.
                    if (code == CredentialAuthenticator.NOT_AUTHORIZED && !retried) {
                        CredentialAuthenticator().authenticate { success ->
                            if (success) {
                                getGateways(callback, true)
                            } else {
                                callback?.onFailure(code, error)
                            }
                        }
                    } else {
                        callback?.onFailure(code, error)
                    }
                }

                // A success result, even a null list, is passed on unchanged. When callback is
                // null, both outcomes are dropped.
                override fun onSuccess(result: List<Gateway>?) {
                    callback?.onSuccess(result)
                }
            }
        ).execute()
    }

}
