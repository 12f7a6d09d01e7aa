/*
 * Informational setup screen whose secondary action, when the flow is an ArloGoSetupFlow, reports
 * that the user has problems scanning.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.ArloGoSetupFlow;

public class SetupArloGoQrErrorFragment extends SetupInformationalFragment {

    @Override
    protected void onSecondaryActionClick() {
        if (getSetupFlow() instanceof ArloGoSetupFlow) {
            ((ArloGoSetupFlow) getSetupFlow()).onProblemsScanningClicked();
        }
    }
}
