package com.torvilor.android.smartanalytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.torvilor.android.wakeful.WakefulIntentService;

/**
 * Carried in the feedback intent to WakefulIntentService; hands the outcome of sending the
 * feedback to its Receiver on the handler's thread.
 */
public class OnArloSmartFeedbackSentCallback extends ResultReceiver {

    private Receiver mReceiver;

    public OnArloSmartFeedbackSentCallback(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onFeedbackSent(resultData != null && resultData.getBoolean(WakefulIntentService.SUCCESS, false));
        }
    }

    public interface Receiver {
        void onFeedbackSent(boolean success);
    }
}
