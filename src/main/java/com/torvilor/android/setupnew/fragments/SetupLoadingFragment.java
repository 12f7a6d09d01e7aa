/*
 * Loading page that shows the app-wide wait dialog while it is visible. It tells an ILoadingFlow
 * when the page opens (onStart) and closes (onStop), so the dialog and those notifications bracket
 * the same visible period.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.flow.ILoadingFlow;
import com.torvilor.android.utils.AppSingleton;

/**
 * Setup Fragment which shows a wait dialog while the flow is loading
 */
public class SetupLoadingFragment extends SetupSimpleFragment {

    @Override
    public void onStart() {
        super.onStart();
        AppSingleton.getInstance().startWaitDialog(getContext());
        if (getSetupFlow() instanceof ILoadingFlow) {
            ((ILoadingFlow) getSetupFlow()).onLoadingScreenOpened();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSingleton.getInstance().stopWaitDialog();
        if (getSetupFlow() instanceof ILoadingFlow) {
            ((ILoadingFlow) getSetupFlow()).onLoadingScreenClosed();
        }
    }
}
