/*
 * A Runnable bound to one WebViewInformational. run passes that instance to the static
 * _lambda$onPageFinished$0, and lambdaFactory$ creates a new Runnable per call, so it can be
 * posted for later execution.
 */
package com.torvilor.android.setup;

final /* synthetic */ class SetupInformational$WebViewInformational$$Lambda$1 implements Runnable {
    private final SetupInformational.WebViewInformational webViewInformational;

    private SetupInformational$WebViewInformational$$Lambda$1(SetupInformational.WebViewInformational webViewInformational) {
        this.webViewInformational = webViewInformational;
    }

    public static Runnable lambdaFactory$(SetupInformational.WebViewInformational webViewInformational) {
        return new SetupInformational$WebViewInformational$$Lambda$1(webViewInformational);
    }

    public void run() {
        SetupInformational.WebViewInformational._lambda$onPageFinished$0(this.webViewInformational);
    }
}
