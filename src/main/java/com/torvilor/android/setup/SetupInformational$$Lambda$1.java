/*
 * Adapts an HTTP completion callback into a static call on SetupInformational. lambdaFactory$
 * captures one activity, and onHttpFinished hands that activity plus success, call ID and error
 * message to _lambda$onResume$0.
 */
package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncResponseProcessor;

final /* synthetic */ class SetupInformational$$Lambda$1 implements IAsyncResponseProcessor {
    private final SetupInformational setupInformational;

    private SetupInformational$$Lambda$1(SetupInformational setupInformational) {
        this.setupInformational = setupInformational;
    }

    public static IAsyncResponseProcessor lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$1(setupInformational);
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        SetupInformational._lambda$onResume$0(this.setupInformational, success, callID, errMessage);
    }
}
