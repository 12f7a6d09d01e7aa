/*
 * A click listener bound to one SetupInformational. Each click passes that activity and the
 * clicked view to the static _lambda$HideFooterByPage$3; lambdaFactory$ returns a new listener per
 * call.
 */
package com.torvilor.android.setup;

import android.view.View;

final /* synthetic */ class SetupInformational$$Lambda$4 implements View.OnClickListener {
    private final SetupInformational setupInformational;

    private SetupInformational$$Lambda$4(SetupInformational setupInformational) {
        this.setupInformational = setupInformational;
    }

    public static View.OnClickListener lambdaFactory$(SetupInformational setupInformational) {
        return new SetupInformational$$Lambda$4(setupInformational);
    }

    public void onClick(View view) {
        SetupInformational._lambda$HideFooterByPage$3(this.setupInformational, view);
    }
}
