package com.torvilor.android.widget.light;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torvilor.android.R;

/**
 * Shown on the main screen once the lights setup tutorial is finished: tells where the new
 * light is controlled. The dismiss listener is told when the dialog goes away.
 */
public class LightTutorialDialog extends DialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;

    public LightTutorialDialog() {
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.light_tutorial_title_security_light)
                .setMessage(R.string.light_tutorial_label_change_more)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
