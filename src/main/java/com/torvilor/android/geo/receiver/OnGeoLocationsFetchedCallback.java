package com.torvilor.android.geo.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

/**
 * Carries the geofenced locations fetched by the background service back to the caller, on the
 * given handler's thread. The locations come as the JSON array text, or null when the fetch failed.
 */
public class OnGeoLocationsFetchedCallback extends ResultReceiver {

    public interface Receiver {
        void onGeoLocationsFetched(String locations);
    }

    private Receiver mReceiver;

    public OnGeoLocationsFetchedCallback(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onGeoLocationsFetched(resultData != null ? resultData.getString("WakefulIntentService.LOCATIONS_ARRAY") : null);
        }
    }
}
