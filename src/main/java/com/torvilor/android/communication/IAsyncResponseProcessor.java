/*
 * Receives the outcome of an HTTP call: a success flag, a response code and an optional error
 * message.
 */
package com.torvilor.android.communication;

import android.support.annotation.Nullable;

public interface IAsyncResponseProcessor {
    void onHttpFinished(boolean success, int httpResponseCode, @Nullable String errorMessage);
}
