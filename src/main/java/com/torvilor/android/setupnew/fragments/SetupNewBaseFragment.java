/*
 * Base class for the new setup pages. On attach it takes the shared SetupFlow from the host, and
 * on create it reads its own SetupPageModel from the fragment arguments. While resumed it receives
 * the activity's back presses and passes them to the flow's handler. For pages marked
 * go-next-on-timeout, it calls onNext after the delay set in the model.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.torvilor.android.setupnew.OnActivityBackPressListener;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.flow.SetupFlow;
import com.torvilor.android.setupnew.flow.SetupFlowProvider;

public class SetupNewBaseFragment extends Fragment implements OnActivityBackPressListener {

    /**
     * Taken from the host activity when attached. If the host does not implement
     * SetupFlowProvider, this stays null.
     */
    protected SetupFlow setupFlow;
    /**
     * Per-page settings (titles, navigation flags, timeout) read from the arguments Bundle in
     * onCreate.
     */
    protected SetupPageModel setupPageModel;

    private Handler mTimeoutHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SetupFlowProvider) {
            setupFlow = ((SetupFlowProvider) context).getSetupFlow();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure here, such as missing arguments or an object of the wrong type, is
            // caught and printed, and setupPageModel stays null.
            setupPageModel = (SetupPageModel) getArguments().getSerializable("com.torvilor.android.SETUP_PAGE_MODEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register this fragment as the receiver for back press event
        if (getActivity() instanceof SetupActivity) {
            ((SetupActivity) getActivity()).setOnActivityBackPressListener(this);
        }
        if (setupPageModel.isGoNextOnTimeout()) {
            // Pending callbacks are cleared before a new Handler is posted, so resuming more than
            // once queues only one automatic onNext.
            if (mTimeoutHandler != null) {
                mTimeoutHandler.removeCallbacksAndMessages(null);
            }
            mTimeoutHandler = new Handler();
            mTimeoutHandler.postDelayed(() -> setupFlow.getFlowHandler().onNext(), getSetupPageModel().getPageDisplayTimeoutCustom());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister this fragment as the receiver for back press event
        if (getActivity() instanceof SetupActivity) {
            ((SetupActivity) getActivity()).setOnActivityBackPressListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timeout is cancelled in onStop, not onPause. A pending advance can therefore still
        // fire while the page is paused but not yet stopped.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
    }

    @Override
    public void onActivityBackPressed() {
        onBackClick();
    }

    protected void onBackClick() {
        // A null page model allows back navigation. Otherwise the model's flag decides whether the
        // back press reaches the flow.
        if (setupPageModel == null || setupPageModel.isBackNavigationAvailable()) {
            setupFlow.getFlowHandler().onBack();
        }
    }

    public SetupFlow getSetupFlow() {
        return setupFlow;
    }

    public SetupPageModel getSetupPageModel() {
        return setupPageModel;
    }

}
