/*
 * Collects a name for the location being set up. Continue is enabled only while the text is
 * non-empty and EditTextVerified reports it valid. The keyboard is forced open when the view is
 * created and hidden on Continue and on Back. Continue passes the text to a LocationSetupFlow, and
 * for any other flow it only hides the keyboard.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.torvilor.android.R;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setupnew.flow.LocationSetupFlow;
import com.torvilor.android.widget.ArloButton;

/**
 * Setup page where the user enters a name for the location
 */
public class SetupLocationNameFragment extends SetupSimpleFragment implements View.OnClickListener {

    private ArloButton btnContinue;
    private EditTextVerified etLocationName;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View mainContentView = inflater.inflate(R.layout.setup_location_name_fragment, null);

        etLocationName = (EditTextVerified) mainContentView.findViewById(R.id.etLocationName);
        btnContinue = (ArloButton) mainContentView.findViewById(R.id.setup_fragment_btn_continue);
        // Starts disabled because the field is empty and the watcher fires only on edits.
        btnContinue.setEnabled(false);
        setMainContentView(mainContentView);
        etLocationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, "Home" that passes verification enables Continue, while erasing it
                // back to "" or typing text the field rejects disables it again.
                if (editable.toString().isEmpty() || !etLocationName.isInputValid()) {
                    btnContinue.setEnabled(false);
                } else {
                    btnContinue.setEnabled(true);
                }
            }
        });
        etLocationName.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the forced keyboard opens for the name field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btnContinue.setOnClickListener(v -> {
            // The keyboard is hidden using the field's window token before the name is handed to
            // the flow.
            IBinder binder = etLocationName.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
            if (setupFlow instanceof LocationSetupFlow) {
                ((LocationSetupFlow) setupFlow).onLocationNameSelected(etLocationName.getText().toString());
            }
        });

        return view;
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();

        // Hide the keyboard on back click
        try {
            // The token comes from whatever view has focus, so both the activity and that view
            // must be present.
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
