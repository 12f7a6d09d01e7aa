/*
 * Customises the shared QR-scan setup screen: it shows both action buttons with the page model's
 * texts. The primary button routes to the flow's problems-scanning step. The secondary button
 * submits a fixed model string as SIM card data. Both click handlers act only when the owning flow
 * is an ArloGoSetupFlow and otherwise do nothing.
 */
package com.torvilor.android.setupnew.flow;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.fragments.SetupScanQRCodeFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class ArloGoSetupScanQRCodeFragment extends SetupScanQRCodeFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The buttons are made visible after the parent has inflated the layout, so the texts come
        // from the current page model rather than the layout defaults.
        getPrimaryActionTextView().setVisibility(View.VISIBLE);
        getPrimaryActionTextView().setText(setupPageModel.getButtonText());
        getSecondaryActionTextView().setVisibility(View.VISIBLE);
        getSecondaryActionTextView().setText(setupPageModel.getSecondaryActionText());
        return view;
    }

    @Override
    protected void onSecondaryActionClick(){
        if (setupFlow instanceof ArloGoSetupFlow)
        {
            ArloGoSetupFlow setupFlow = (ArloGoSetupFlow) this.setupFlow;
            // Only the first argument is filled, with a fixed model string; the other three are
            // passed as null.
            setupFlow.onSimCardDataEntered("VML4030-100PAS", null, null, null, new OperationCallback()
            {
                @Override
                public void onComplete(boolean success, String errorMessage)
                {
                    if (!success)
                    {
                        // A failed call without a message is still reported, using the generic
                        // unexpected-error text.
                        String errorText = errorMessage != null ? errorMessage : getString(R.string.error_unexpected);
                        VuezoneModel.reportUIError(null, errorText);
                    }
                }

                @Override
                public void onLoading(boolean loading)
                {
                    // The wait dialog is tied to the flow's loading signal, so it is shown on true
                    // and dismissed on false.
                    if (loading)
                    {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                    }
                    else
                    {
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }
            });
        }
    }

    @Override
    protected void onNextClick() {
        // The primary action on this screen does not advance the flow; it opens the
        // problems-scanning path instead.
        if (setupFlow instanceof ArloGoSetupFlow)
        {
            ArloGoSetupFlow setupFlow = (ArloGoSetupFlow) this.setupFlow;
            setupFlow.onProblemsScanningClicked();
        }
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.setup_scan_go_qr_fragment;
    }
}
