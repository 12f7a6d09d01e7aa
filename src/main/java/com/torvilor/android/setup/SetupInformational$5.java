/*
 * Completion callback for posting a pet tracker profile. It logs the outcome and, only on success,
 * marks the static profile on SetupPetTrackerSummaryActivity as submitted. A failure leaves that
 * flag untouched.
 */
package com.torvilor.android.setup;

import android.util.Log;

import com.torvilor.android.communication.IAsyncResponseProcessor;

class SetupInformational$5 implements IAsyncResponseProcessor {
    final /* synthetic */ SetupInformational setupInformational;

    SetupInformational$5(SetupInformational setupInformational) {
        this.setupInformational = setupInformational;
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        Log.d(SetupInformational.TAG_LOG, "APD - postPetTrackerProfile with result: " + success + " errMessage: " + errMessage);
        if (success) {
            SetupPetTrackerSummaryActivity.petTrackerProfile.setHasBeenSubmitted(true);
        }
    }
}
