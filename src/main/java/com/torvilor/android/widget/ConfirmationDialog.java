/*
 * Asks the user to confirm or cancel, using a DialogFragment with a title, an optional subtitle,
 * and OK and Cancel buttons laid out side by side or stacked. Title and subtitle travel in the
 * arguments Bundle and are read in onCreate. Button texts, orientation and listeners come from
 * setters and are read only when onCreateView builds the layout, so they must be set before the
 * dialog is shown. OK reports onConfirmationOkClicked, while the Cancel button and a cancel of the
 * dialog both report onConfirmationCancelClicked. A separate dismiss listener is passed on from
 * onDismiss.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener{
    private final static String TAG = ConfirmationDialog.class.getSimpleName();
    private String mTitle;
    private String mSubtitle;
    private ConfirmationDialogCallback mCallback;
    private String mOKButtonText;
    private String mCancelButtonText;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Horizontal is the default. setButtonOrientation ignores null, so this field never becomes
     * null.
     */
    private BUTTON_ORIENTATION mButtonOrientation = BUTTON_ORIENTATION.horizontal;

    public static ConfirmationDialog newInstance(String title, String subtitle) {
        Bundle args = new Bundle(2);
        args.putString("com.torvilor.android.TITLE", title);
        args.putString("com.torvilor.android.DESCRIPTION", subtitle);
        ConfirmationDialog fragment = new ConfirmationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mTitle = getArguments().getString("com.torvilor.android.TITLE");
            mSubtitle = getArguments().getString("com.torvilor.android.DESCRIPTION");
        }
        // Without a title the dialog closes at once; a null subtitle is accepted and only hides
        // the subtitle row.
        if(mTitle == null) {
            Log.e(TAG, "Trying to open ConfirmationDialog without title parameter.");
            dismiss();
        }
    }

    public void setCallback(ConfirmationDialogCallback callback) {
        mCallback = callback;
    }

    public void setOKButtonText(String oKButtonText) {
        mOKButtonText = oKButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;

        // Both layouts must use the same view ids, since the lookups below use one set of ids
        // whichever layout was inflated.
        if(mButtonOrientation == BUTTON_ORIENTATION.horizontal){
            view = inflater.inflate(R.layout.dialog_confirmation_horizontal, null, false);
        } else{
            view = inflater.inflate(R.layout.dialog_confirmation_vertical, null, false);
        }

        ArloTextView textViewTitle = view.findViewById(R.id.confirmation_dialog_text_title);
        // The title is set semibold only when a subtitle follows it.
        if(mSubtitle != null) {
            textViewTitle.setTypeface(OpenSans.SEMIBOLD);
        }
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        textViewTitle.setText(mTitle);

        ArloTextView textViewSubtitle = view.findViewById(R.id.confirmation_dialog_text_subtitle);
        if(mSubtitle != null) {
            textViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
            textViewSubtitle.setText(mSubtitle);
        } else {
            textViewSubtitle.setVisibility(View.GONE);
        }

        ArloButton buttonOk = view.findViewById(R.id.confirmation_dialog_button_ok);
        buttonOk.setOnClickListener(this);
        // A null text leaves the label the layout defines; the same holds for the Cancel button
        // below.
        if(mOKButtonText != null) {
            buttonOk.setText(mOKButtonText);
        }
        ArloButton buttonCancel = view.findViewById(R.id.confirmation_dialog_button_cancel);
        buttonCancel.setOnClickListener(this);
        if(mCancelButtonText != null) {
            buttonCancel.setText(mCancelButtonText);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Need to request FEATURE_NO_TITLE
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each button calls its callback before dismissing, and a null callback only skips the
            // notification.
            case R.id.confirmation_dialog_button_cancel:
                if(mCallback != null) {
                    mCallback.onConfirmationCancelClicked();
                }
                dismiss();
                break;
            case R.id.confirmation_dialog_button_ok:
                if(mCallback != null) {
                    mCallback.onConfirmationOkClicked();
                }
                dismiss();
                break;
        }
    }

    /**
     * A cancel of the dialog counts as Cancel, so the callback sees the same event as the Cancel
     * button.
     */
    public void onCancel(DialogInterface dialog) {
        if(mCallback != null) {
            mCallback.onConfirmationCancelClicked();
        }
        super.onCancel(dialog);
    }

    public enum BUTTON_ORIENTATION {
        vertical,
        horizontal
    }

    public void setButtonOrientation(BUTTON_ORIENTATION orientation) {
        if (orientation != null){
            this.mButtonOrientation = orientation;
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener runs after the fragment's own dismissal handling, on whichever
        // path closed the dialog.
        super.onDismiss(dialog);

        if(mOnDismissListener != null){
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
