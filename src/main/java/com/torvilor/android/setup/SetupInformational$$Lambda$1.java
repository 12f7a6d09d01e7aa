package com.torvilor.android.setup;

import com.torvilor.android.communication.IAsyncResponseProcessor;

/**
 * Click-free callback holder that forwards onHttpFinished to SetupInformational's onResume
 * handler, with the captured instance.
 */
final /* synthetic */ class SetupInformational$$Lambda$1 implements IAsyncResponseProcessor {
    private final SetupInformational arg$1;

    private SetupInformational$$Lambda$1(SetupInformational setupInformational) {
        this.arg$1 = setupInformational;
    }

    public static IAsyncResponseProcessor lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$1(setupInformational);
    }

    public void onHttpFinished(boolean success, int callID, String errMessage) {
        SetupInformational._lambda$onResume$0(this.arg$1, success, callID, errMessage);
    }
}
