/*
 * HTTP client whose request runs only after the SSE connection has started. doInBackground first
 * waits up to 20 seconds for SseUtils to report SSE as started. It then either delegates to the
 * superclass request or returns a response holding a localized timeout error without sending
 * anything.
 */
package com.torvilor.android.communication;

import android.os.SystemClock;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class DeviceCommunicationHttpClient extends VuezoneHttpClient {
    private static final String TAG = "DeviceCommunicationHttpClient";
    private static final long WAIT_TIMEOUT_MILLIS = 20_000L;

    public DeviceCommunicationHttpClient(IHttpResponseListener receiver) {
        super(VuezoneModel.getConnectTimeout(), VuezoneModel.getReadTimeout(), receiver);
    }

    @Override
    protected IHttpResponse doInBackground(VuezoneHttpRequest... params) {
        final long startedTimeMillis = SystemClock.uptimeMillis();
        // Wait until SSE is started or the timeout elapses
        for (; ; ) {
            if (SseUtils.isSseStarted()) {
                break;
            }
            if (timeoutElapsed(startedTimeMillis)) {
                break;
            }
        }
        // Checked again because the loop also exits on timeout; if SSE starts in the final
        // instant, the request still goes ahead.
        if (!SseUtils.isSseStarted()) {
            response = new VuezoneHttpResponse();
            String timeoutErrorMessage = AppSingleton.getInstance().getResources().getString(R.string.status_timeout_no_response);
            response.setException(new Throwable(timeoutErrorMessage));
            return response;
        }
        return super.doInBackground(params);
    }

    private boolean timeoutElapsed(long startedTimeMillis) {
        // uptimeMillis does not count deep sleep, and the wait ends only once more than 20,000 ms
        // have passed.
        return SystemClock.uptimeMillis() - startedTimeMillis > WAIT_TIMEOUT_MILLIS;
    }
}
