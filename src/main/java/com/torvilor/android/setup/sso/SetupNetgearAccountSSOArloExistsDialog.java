/*
 * Dialog fragment with two buttons. Login starts MainActivity with NEW_TASK and CLEAR_TASK, so the
 * existing task, including the setup screens, is cleared and MainActivity becomes its root. Close
 * just dismisses the dialog. The view is inflated without a parent and handed to an
 * AlertDialog.Builder.
 */
package com.torvilor.android.setup.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.main.MainActivity;

/**
 * Dialog for showing Alert that we've found an existing Arlo account
 */

public class SetupNetgearAccountSSOArloExistsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null root because AlertDialog.Builder.setView attaches it to the dialog
        // later.
        View v = getActivity().getLayoutInflater().inflate(R.layout.setup_netgear_account_sso_arlo_exists_dialog, null, false);

        View buttonLogin = v.findViewById(R.id.setup_netgear_account_button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // Without these flags, Back from MainActivity would return to the setup screens
                // still on the stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                dismiss();
            }
        });

        View buttonClose = v.findViewById(R.id.setup_netgear_account_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(v);

        return builder.create();
    }
}
