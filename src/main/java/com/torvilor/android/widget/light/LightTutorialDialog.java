package com.torvilor.android.widget.light;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torvilor.android.R;

/**
 * Shown on the main screen when the light setup tutorial has been finished: the last word of the
 * tutorial, on where the light's settings are changed.
 */
public class LightTutorialDialog extends DialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.light_tutorial_label_have_fun)
                .setMessage(R.string.light_tutorial_label_change_more)
                .setPositiveButton(R.string.activity_done, null)
                .create();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
