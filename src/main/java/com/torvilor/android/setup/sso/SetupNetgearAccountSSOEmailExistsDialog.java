/*
 * Dialog fragment whose single button opens the sign-in screen on top of the current activity and
 * then dismisses itself. No email extra is sent, so the sign-in screen's email field opens empty
 * and editable.
 */
package com.torvilor.android.setup.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvilor.android.R;

/**
 * Dialog for showing Alert that the email is already in use
 */

public class SetupNetgearAccountSSOEmailExistsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null root; setView below attaches it to the dialog.
        View v = getActivity().getLayoutInflater().inflate(R.layout.setup_netgear_account_sso_exists_dialog, null, false);

        View buttonGoLogin = v.findViewById(R.id.setup_netgear_account_button_go_login);
        buttonGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SetupNetgearAccountSignin.class));

                dismiss();
            }
        });

        builder.setView(v);

        return builder.create();
    }
}
