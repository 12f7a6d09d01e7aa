package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncResponseProcessor;

/**
 * Forwards onHttpFinished, with the captured activity, to the second onContinue handler in
 * SetupInformational.
 */
final /* synthetic */ class SetupInformational$$Lambda$3 implements IAsyncResponseProcessor {
    private final SetupInformational arg$1;

    private SetupInformational$$Lambda$3(SetupInformational setupInformational) {
        this.arg$1 = setupInformational;
    }

    public static IAsyncResponseProcessor lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$3(setupInformational);
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        SetupInformational._lambda$onContinue$2(this.arg$1, success, callID, errMessage);
    }
}
