/*
 * Contract for starting an HTTP GET that reports to a finish processor.
 */
package com.torvilor.android.communication;

import android.content.Context;

public interface IHttpRunner {
    int httpGet(Context context, IAsyncResponseProcessor finishProcessor);
}
