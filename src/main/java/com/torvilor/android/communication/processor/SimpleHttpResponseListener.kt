/*
 * Checks the HTTP outcome, lets a subclass parse a successful response into T, and sends the
 * result or a failure to an optional processor.
 */
package com.torvilor.android.communication.processor

import com.torvilor.android.communication.IHttpResponse
import com.torvilor.android.communication.IHttpResponseListener

abstract class SimpleHttpResponseListener<T> : IHttpResponseListener {

    protected abstract fun onSuccess(response: IHttpResponse): T?

    private val processor: OnResultProcessor<T>?

    constructor(processor: OnResultProcessor<T>?) {
        this.processor = processor
    }

    override fun onHttpCallCompleted(response: IHttpResponse?) {
        try {
            if (response != null && IHttpResponse.HttpUtils.isSuccess(response)) {
                val o = onSuccess(response)
                processor?.onSuccess(o)
            } else {
                // A null response reports code 0; a response that is not a success reports its own
                // code, with no message.
                processor?.onFailure(response?.responseCode ?: 0, null)
            }
        } catch (e: Throwable) {
            // Exceptions thrown while parsing or inside the processor end in onFailure(0,
            // message).
            onHttpCallFailed(e)
        }
    }

    override fun onHttpCallFailed(ex: Throwable?) {
        processor?.onFailure(0, ex?.message)
    }
}
