/*
 * Collects the APN settings (access point name, authentication type, username and password) for a
 * setup flow that implements IApnFlow. It prefills them from the flow's stored ApnData and writes
 * them back when Next is pressed. Every text edit and spinner selection calls updateNextButton,
 * which recomputes whether Next is enabled. Spinner positions map one-to-one onto the order of
 * AuthenticationType.values(), so the adapter labels, the selection by ordinal and the lookup by
 * index all depend on that same enum order.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.enums.AuthenticationType;
import com.torvilor.android.setupnew.flow.IApnFlow;
import com.torvilor.android.widget.EditTextHintMaterial;

public class SetupEditAPNFragment extends SetupSimpleFragment {

    private EditTextHintMaterial mApnEditText;
    private EditTextHintMaterial mUsernameEditText;
    private EditTextHintMaterial mPasswordEditText;
    private Spinner mAuthenticationTypeSpinner;
    /**
     * Starts as NONE, so with no stored data the spinner opens on NONE's position and Next needs
     * only an APN.
     */
    private AuthenticationType mAuthenticationType = AuthenticationType.NONE;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The body is inflated without a parent and passed to setMainContentView, but the lookups
        // below search the superclass's view, so they rely on that call having placed the content
        // inside it.
        View content = inflater.inflate(R.layout.setup_edit_apn_fragment, null);
        setMainContentView(content);

        mApnEditText = (EditTextHintMaterial) view.findViewById(R.id.setup_edit_apn_apn_edittext);
        // All three fields share one watcher, so any edit re-evaluates the Next button.
        mApnEditText.addTextChangedListener(mTextWatcher);

        mUsernameEditText = (EditTextHintMaterial) view.findViewById(R.id.setup_edit_apn_username_edittext);
        mUsernameEditText.addTextChangedListener(mTextWatcher);

        mPasswordEditText = (EditTextHintMaterial) view.findViewById(R.id.setup_edit_apn_password_edittext);
        mPasswordEditText.addTextChangedListener(mTextWatcher);

        mAuthenticationTypeSpinner = (Spinner) view.findViewById(R.id.setup_edit_apn_authentication_type_spinner);
        // Labels are the localized string of each enum constant in values() order, so list
        // position i is the constant whose ordinal is i.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.setup_new_spinner_item_layout, Stream.of(AuthenticationType.values())
                .map(authenticationType -> authenticationType.getString(getActivity()))
                .toList());
        mAuthenticationTypeSpinner.setAdapter(adapter);
        mAuthenticationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps back through values() because the adapter was built in that
                // order.
                mAuthenticationType = AuthenticationType.values()[i];
                updateNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Only non-null stored fields are copied, so missing values keep the empty defaults; each
        // setText fires the watcher and refreshes the button.
        if (setupFlow instanceof IApnFlow) {
            IApnFlow.ApnData apnData = ((IApnFlow) setupFlow).getApnData();
            if (apnData.getApn() != null) {
                mApnEditText.setText(apnData.getApn());
            }
            if (apnData.getUsername() != null) {
                mUsernameEditText.setText(apnData.getUsername());
            }
            if (apnData.getPassword() != null) {
                mPasswordEditText.setText(apnData.getPassword());
            }
            if (apnData.getAuthenticationType() != null) {
                mAuthenticationType = apnData.getAuthenticationType();
            }
        }
        // The selection is applied after the prefill so the spinner shows the stored type rather
        // than NONE.
        mAuthenticationTypeSpinner.setSelection(mAuthenticationType.ordinal());
        // This call is needed because, with nothing prefilled, no text change fires the watcher to
        // set the initial button state.
        updateNextButton();
        return view;

    }

    /**
     * && binds tighter than ||, so credentials matter only for non-NONE types: APN "internet" with
     * NONE enables Next, while a non-NONE type with username "u" and an empty password keeps it
     * disabled.
     */
    private void updateNextButton() {
        setNextButtonEnabled(
                !mApnEditText.isEmpty()
                        && (mAuthenticationType == AuthenticationType.NONE || !mUsernameEditText.isEmpty() && !mPasswordEditText.isEmpty()));
    }

    @Override
    protected void onNextClick() {
        // The data is saved and the flow advanced only for IApnFlow flows; for any other flow Next
        // does nothing.
        if (setupFlow instanceof IApnFlow) {
            ((IApnFlow) setupFlow).setApnData(
                    new IApnFlow.ApnData(
                            mApnEditText.getText(),
                            mAuthenticationType,
                            mUsernameEditText.getText(),
                            mPasswordEditText.getText()));
            super.onNextClick();
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButton();
        }
    };
}
