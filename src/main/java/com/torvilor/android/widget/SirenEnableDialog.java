/*
 * Shows a frameless, transparent confirmation dialog with OK and Cancel buttons and reports the
 * user's choice to a SirenEnableDialogCallback. The owner sets the callback and, if needed, the
 * LTE flag before the view is built, because onCreateView reads the flag once to swap the title
 * text and hide the subtitle. Button taps and back or outside-touch cancellation both reach the
 * callback, and a cancellation is reported the same way as the Cancel button.
 */
package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.OpenSans;

public class SirenEnableDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = SirenEnableDialog.class.getSimpleName();

    private SirenEnableDialogCallback mCallback;
    /**
     * Read only in onCreateView, so setLte must run before the view is created to have any visible
     * effect.
     */
    private boolean isLte = false;

    public SirenEnableDialog() {
    }

    public static interface SirenEnableDialogCallback {
        void onSirenEnableCancelClicked();

        void onSirenEnableOkClicked();
    }


    public void setCallback(SirenEnableDialogCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_siren_enable, null, false);

        final ArloTextView textViewTitle = (ArloTextView) view.findViewById(R.id.siren_dialog_text_title);
        textViewTitle.setTypeface(OpenSans.SEMIBOLD);
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());
        ArloTextView textViewSubtitle = (ArloTextView) view.findViewById(R.id.siren_dialog_text_subtitle);
        textViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSingleton.getTextSizeMediumValue());

        // In LTE mode the title is replaced and the subtitle is removed from the layout, not just
        // emptied.
        if(isLte){
            textViewTitle.setText(getString(R.string.siren_widget_dialog_lte_title_are_you_sure_trigger_alarm));
            textViewSubtitle.setVisibility(View.GONE);
        }

        View buttonOk = view.findViewById(R.id.siren_dialog_button_ok);
        buttonOk.setOnClickListener(this);
        View buttonCancel = view.findViewById(R.id.siren_dialog_button_cancel);
        buttonCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no frame, the layout and the transparent theme supply all of the dialog's visuals.
        int style = DialogFragment.STYLE_NO_FRAME;
        int theme = R.style.Theme_Dialog_Transparent;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set; any failure is logged and the dialog is
        // still returned, just possibly with a title area.
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }


    @Override
    public void onClick(View v) {
        // Without a callback, button taps are ignored entirely and the dialog stays open.
        if (mCallback != null) {
            switch (v.getId()) {
                case R.id.siren_dialog_button_ok:
                    mCallback.onSirenEnableOkClicked();
                    // dismiss does not go through onCancel, so each button tap reports to the
                    // callback only once.
                    dismiss();
                    break;
                case R.id.siren_dialog_button_cancel:
                    mCallback.onSirenEnableCancelClicked();
                    dismiss();
                    break;
            }
        }
    }

    public void setLte(boolean lte){
        isLte = lte;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled by back press or an outside touch; it is reported as a
        // Cancel tap before the default handling.
        if(mCallback != null){
            mCallback.onSirenEnableCancelClicked();
        }
        super.onCancel(dialog);
    }
}
