/*
 * Dialog fragment telling the user that an existing account was detected, built from an inflated
 * layout with a back button and a setup button. Back only dismisses the dialog. Setup first
 * notifies the listener given through setListener, then dismisses. The listener is read at click
 * time, so it can be set any time before the tap.
 */
package com.torvilor.android.setup.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

public class SetupNetgearAccountDetectedFragment extends DialogFragment {

    private OnSetupArloSystemClickedListener mListener;
    private View mButtonBack;
    private View mButtonSetup;

    private ArloTextView mTextViewAccountDetected;

    /**
     * Creates the dialog telling that an account was detected.
     * @param savedInstanceState
     * @return instance of created dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated without a parent because the builder takes the view as the dialog's whole
        // content.
        View view = getActivity().getLayoutInflater().inflate(R.layout.setup_netgear_account_detected, null, false);
        mTextViewAccountDetected = (ArloTextView) view.findViewById(R.id.setup_netgear_account_textview_account_detected);
        mTextViewAccountDetected.setTypeface(AppTypeface.BOLD);
        mButtonBack = view.findViewById(R.id.setup_netgear_account_button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mButtonSetup = view.findViewById(R.id.setup_netgear_account_button_setup);
        mButtonSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered, the setup button acts like back and just closes the
                // dialog.
                if(mListener != null){
                    mListener.onSetupArloSystemClicked();
                }
                dismiss();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Gets listener that will be triggered when user clicks the setup button.
     * @return listener
     */
    public OnSetupArloSystemClickedListener getmListener() {
        return mListener;
    }

    /**
     * Sets listener that will be triggered when user clicks the setup button.
     * @param mListener
     */
    public void setListener(OnSetupArloSystemClickedListener mListener) {
        this.mListener = mListener;
    }

    public interface OnSetupArloSystemClickedListener {
        void onSetupArloSystemClicked();
    }
}
