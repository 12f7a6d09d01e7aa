package com.torvilor.android.geo.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

/**
 * Carries the token fetched by the background service back to the caller, on the given handler's
 * thread. The token is null when the fetch failed.
 */
public class OnTokenFetchedCallback extends ResultReceiver {

    public interface Receiver {
        void onTokenFetched(String token);
    }

    private Receiver mReceiver;

    public OnTokenFetchedCallback(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onTokenFetched(resultData != null ? resultData.getString("WakefulIntentService.TOKEN") : null);
        }
    }
}
