/*
 * Shows a one-button alert as a DialogFragment, with a title, an optional subtitle and an OK
 * button. The factory stores the title and subtitle in the arguments Bundle, and onCreate reads
 * them back. onCreateView builds the layout from those fields plus the button text and colour set
 * through the setters. It reads each field once, so the setters must run before the view is
 * created. Tapping OK and cancelling the dialog both notify the same dismissal listener.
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

public class ArloAlertDialog extends DialogFragment implements View.OnClickListener {
    private final static String TAG = ArloAlertDialog.class.getSimpleName();
    private String mTitle;
    private String mSubtitle;
    private String mOKButtonText;
    private OnArloAlertDialogDismissedListener mListener;
    private boolean isBlackButton = false;


    /**
     * Title and subtitle travel in the arguments Bundle, so a fragment recreated by the platform
     * gets the same text back. The subtitle may be null.
     */
    public static ArloAlertDialog newInstance(String title, String subtitle) {
        Bundle args = new Bundle(2);
        args.putString("com.torvilor.android.TITLE", title);
        args.putString("com.torvilor.android.DESCRIPTION", subtitle);

        ArloAlertDialog fragment = new ArloAlertDialog();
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
        // A missing title, whether the arguments are absent or hold null, closes the dialog at
        // once; a null subtitle is allowed.
        if(mTitle == null) {
            Log.e(TAG, "Trying to open ArloAlertDialog without title parameter.");
            dismiss();
        }
    }

    public void setCallback(OnArloAlertDialogDismissedListener listener) {
        mListener = listener;
    }

    public void setOKButtonText(String oKButtonText) {
        mOKButtonText = oKButtonText;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.arlo_dialog_alert, null, false);


        ArloTextView textViewTitle = view.findViewById(R.id.alert_dialog_text_title);
        // The title is set semibold only when a subtitle sits below it; a lone title keeps the
        // layout's default typeface.
        if(mSubtitle != null) {
            textViewTitle.setTypeface(OpenSans.SEMIBOLD);
        }
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        textViewTitle.setText(mTitle);

        ArloTextView textViewSubtitle = view.findViewById(R.id.alert_dialog_text_subtitle);
        if(mSubtitle != null) {
            textViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
            textViewSubtitle.setText(mSubtitle);
        } else {
            textViewSubtitle.setVisibility(View.GONE);
        }

        ArloButton buttonOk = view.findViewById(R.id.alert_dialog_button_ok);
        buttonOk.setOnClickListener(this);
        // The flag from setBlackButton picks the black background, otherwise green; it only counts
        // if set before this method runs.
        if(isBlackButton){
            buttonOk.setBackgroundResource(R.drawable.selector_button_black_rounded);
        } else {
            buttonOk.setBackgroundResource(R.drawable.selector_button_green_rounded);
        }
        if(mOKButtonText != null) {
            buttonOk.setText(mOKButtonText);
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
            case R.id.alert_dialog_button_ok:
                if(mListener != null) {
                    mListener.onArloAlertDialogDismissed();
                }
                dismiss();
                break;
        }
    }

    /**
     * Cancelling reports through the same listener as the OK button, so the caller cannot tell the
     * two apart.
     */
    public void onCancel(DialogInterface dialog) {
        if(mListener != null) {
            mListener.onArloAlertDialogDismissed();
        }
        super.onCancel(dialog);
    }

    public void setBlackButton(boolean blackButton) {
        this.isBlackButton = blackButton;
    }
}
