/*
 * Shows a one-button alert as a support DialogFragment built from the arlo_dialog_alert layout.
 * newInstance puts the title and subtitle in the arguments, and onCreate copies them into fields.
 * onCreateView fills the views from those fields plus the button color, label and callback given
 * through the setters. onCreateDialog removes the window title bar so only the inflated layout
 * shows.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppTypeface;

public class ArloAlertSupportDialog extends DialogFragment {
    private static final String TAG = "ArloAlertSupportDialog";

    private String dialogTitle;
    private String dialogSubtitle;
    private boolean isBlackButton = false;
    private PositiveButtonClickListener positiveButtonClick;
    private String okButtonText;


    /**
     * The Bundle keys here must match the ones onCreate reads. A null subtitle is allowed and
     * hides the subtitle view; a null title makes the fragment dismiss itself.
     */
    public static ArloAlertSupportDialog newInstance(String title, String subtitle) {
        Bundle args = new Bundle(2);
        args.putString("com.torvilor.android.TITLE", title);
        args.putString("com.torvilor.android.DESCRIPTION", subtitle);


        ArloAlertSupportDialog retval = new ArloAlertSupportDialog();
        retval.setArguments(args);
        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            dialogTitle = getArguments().getString("com.torvilor.android.TITLE");
            dialogSubtitle = getArguments().getString("com.torvilor.android.DESCRIPTION");
        }

        // A title is required: without one the fragment is dismissed during onCreate instead of
        // showing an empty alert.
        if (dialogTitle == null) {
            Log.e(TAG, "Trying to open ArloAlertDialog without title parameter.");

            dismiss();
        }
    }

    /**
     * The callback, OK label and button color live only in fields, not in the arguments, and are
     * read in onCreateView, so they must be set before the dialog's view is created.
     */
    public void setPositiveButtonCallback(PositiveButtonClickListener positiveButtonClick){
        this.positiveButtonClick = positiveButtonClick;
    }

    public void setOKButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog supplies the window that hosts it.
        View view = inflater.inflate(R.layout.arlo_dialog_alert, null, false);

        ArloTextView title = (ArloTextView)view.findViewById(R.id.alert_dialog_text_title);

        // The title is bold only when a subtitle follows, which sets it apart from the text
        // beneath; a lone title keeps the default face.
        if (dialogSubtitle != null)
            title.setTypeface(AppTypeface.BOLD);

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        title.setText(dialogTitle);

        ArloTextView subtitle = (ArloTextView)view.findViewById(R.id.alert_dialog_text_subtitle);

        if (dialogSubtitle != null) {
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
            subtitle.setText(dialogSubtitle);
        } else
            subtitle.setVisibility(View.GONE);

        ArloButton okButton = (ArloButton)view.findViewById(R.id.alert_dialog_button_ok);
        // The callback runs before dismiss, and the dialog closes whether or not a callback was
        // set.
        okButton.setOnClickListener(v -> {

            if (positiveButtonClick!= null){
                positiveButtonClick.onPositiveButtonClick();
            }

            dismiss();
        });

        if (isBlackButton) {

            okButton.setBackgroundResource(R.drawable.selector_button_black_rounded);
        } else {
            okButton.setBackgroundResource(R.drawable.selector_button_green_rounded);

        }

        // Without a custom label the button keeps the text from the layout.
        if (okButtonText!=null){
            okButton.setText(okButtonText);
        }

        return view;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow()!=null) {
            // requestFeature has to be called before the window's content is set, which is why it
            // happens here, before the view from onCreateView is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    public void setBlackButton(boolean isBlackButton) {
        this.isBlackButton = isBlackButton;
    }

    public interface PositiveButtonClickListener{
        void onPositiveButtonClick();
    }
}
