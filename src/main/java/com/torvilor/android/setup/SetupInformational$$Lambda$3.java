/*
 * Wraps a SetupInformational instance as an HTTP completion listener. onHttpFinished passes the
 * captured activity and all three result values to the static _lambda$onContinue$2; each
 * lambdaFactory$ call builds a fresh wrapper.
 */
package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncResponseProcessor;

final /* synthetic */ class SetupInformational$$Lambda$3 implements IAsyncResponseProcessor {
    private final SetupInformational setupInformational;

    private SetupInformational$$Lambda$3(SetupInformational setupInformational) {
        this.setupInformational = setupInformational;
    }

    public static IAsyncResponseProcessor lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$3(setupInformational);
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        SetupInformational._lambda$onContinue$2(this.setupInformational, success, callID, errMessage);
    }
}
