/*
 * Wraps a SetupInformational instance as an HTTP completion listener. Each completion forwards the
 * activity with success flag, call ID and error message to the static _lambda$onContinue$1;
 * lambdaFactory$ creates a new wrapper per call.
 */
package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncResponseProcessor;

final /* synthetic */ class SetupInformational$$Lambda$2 implements IAsyncResponseProcessor {
    private final SetupInformational setupInformational;

    private SetupInformational$$Lambda$2(SetupInformational setupInformational) {
        this.setupInformational = setupInformational;
    }

    public static IAsyncResponseProcessor lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$2(setupInformational);
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        SetupInformational._lambda$onContinue$1(this.setupInformational, success, callID, errMessage);
    }
}
