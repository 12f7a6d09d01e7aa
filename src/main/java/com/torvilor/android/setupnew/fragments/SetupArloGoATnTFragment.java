/*
 * Informational setup step that asks the setup flow to check that the SIM is activated: once
 * silently when created, and again when continue is pressed.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torvilor.android.setupnew.flow.ArloGoSetupFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

/**
 * Informational fragment about the AT&T SIM.
 * The SIM activation status is checked silently on creation, and again when pressing CONTINUE,
 * in which case errors are reported to the user.
 */
public class SetupArloGoATnTFragment extends SetupInformationalFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false here means a failed check shows no error; only the check from onNextClick
        // reports failures.
        checkSimActivated(false);
    }

    @Override
    protected void onNextClick() {
        checkSimActivated(true);
    }

    private void checkSimActivated(boolean displayError) {
        // Nothing is checked unless the flow is of the expected type.
        if (setupFlow instanceof ArloGoSetupFlow) {

            ((ArloGoSetupFlow) setupFlow).onATnTSimActivatedClicked(new OperationCallback() {
                @Override
                public void onComplete(boolean success, String message) {
                    if (!success && displayError) {
                        VuezoneModel.reportUIError(null, message);
                    }
                }

                @Override
                public void onLoading(boolean loading) {
                    // In both the silent and the user-triggered check, the wait dialog follows the
                    // flow's loading state.
                    if (loading) {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                    } else {
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }
            });
        }

    }
}
