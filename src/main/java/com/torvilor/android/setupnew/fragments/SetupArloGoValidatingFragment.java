/*
 * Informational screen tied to QR validation: each time it starts it asks an ArloGoSetupFlow to
 * begin validation, passing null, and each time it stops it cancels that validation.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.ArloGoSetupFlow;

public class SetupArloGoValidatingFragment extends SetupInformationalFragment {

    @Override
    public void onStart() {
        super.onStart();

        if (getSetupFlow() instanceof ArloGoSetupFlow) {
            ((ArloGoSetupFlow) getSetupFlow()).onQrValidationStart(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getSetupFlow() instanceof ArloGoSetupFlow) {
            ((ArloGoSetupFlow) getSetupFlow()).onQrValidationCancel();
        }
    }
}
