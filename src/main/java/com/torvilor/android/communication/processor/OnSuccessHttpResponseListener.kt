/*
 * Reports success without reading the response body, so the processor only learns that the call
 * succeeded.
 */
package com.torvilor.android.communication.processor

import com.torvilor.android.communication.IHttpResponse

class OnSuccessHttpResponseListener(processor: OnResultProcessor<Void>) : SimpleHttpResponseListener<Void>(processor) {
    override fun onSuccess(response: IHttpResponse): Void? {
        return null
    }
}
