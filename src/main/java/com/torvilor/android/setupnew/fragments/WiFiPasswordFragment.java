/*
 * Base screen for entering a Wi-Fi password and, where a subclass needs it, an SSID. onCreateView
 * inflates the form, wires a show/hide toggle for the password, hides the keyboard when the
 * password field loses focus, routes Continue to onNextClick and attaches the SSID TextWatcher
 * supplied by the subclass. Subclasses decide which fields and button states apply through
 * refreshUI, which runs once the form is built and again on each resume. The protected getters
 * give subclasses the views, which are set only after onCreateView.
 */
package com.torvilor.android.setupnew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.EditTextHintMaterial;

/**
 * Abstract class used for getting Wi-Fi SSID name and password.
 */
public abstract class WiFiPasswordFragment extends SetupSimpleFragment {

    /**
     * Wi-Fi password edit text field.
     */
    private EditTextHintMaterial editTextPassword;

    /**
     * SSID edit text; its change listener comes from the subclass through getSSIDEditTextWatcher.
     */
    private EditTextHintMaterial editTextSSID;

    /**
     * Button for changing text in password edit text field to visible/invisible.
     */
    private ImageView ivPasswordVisibility;

    /**
     * Button for continue.
     */
    private ArloButton btnContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View subview = inflater.inflate(R.layout.wifi_password_fragment, null);

        editTextPassword = (EditTextHintMaterial) subview.findViewById(R.id.wifi_password_edittext);
        // Losing focus hides the soft keyboard; the activity check skips this when the fragment
        // has no activity.
        editTextPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        ivPasswordVisibility = (ImageView) subview.findViewById(R.id.wifi_password_visibility_image);
        ivPasswordVisibility.setOnClickListener(v -> {
            // switch the password field between hidden and visible input
            if (editTextPassword.getInputType() == EditTextHintMaterial.INPUT_TYPE_PASSWORD) {
                editTextPassword.setInputType(EditTextHintMaterial.INPUT_TYPE_DEFAULT);
                ivPasswordVisibility.setImageResource(R.drawable.ic_visible_on);
            } else {
                editTextPassword.setInputType(EditTextHintMaterial.INPUT_TYPE_PASSWORD);
                ivPasswordVisibility.setImageResource(R.drawable.ic_visible_off);
            }
        });

        btnContinue = (ArloButton) subview.findViewById(R.id.fragment_button_wifi_password_continue);
        btnContinue.setOnClickListener(v -> {
            onNextClick();
        });

        editTextSSID = (EditTextHintMaterial) subview.findViewById(R.id.wifi_ssid_edittext);
        editTextSSID.addTextChangedListener(getSSIDEditTextWatcher());

        // The shared next button is hidden because this layout has its own Continue button.
        setNextButtonVisible(false);
        // refreshUI runs before the content view is set, but every view it can reach through the
        // getters is already assigned above.
        refreshUI();

        setMainContentView(subview);

        ((RequestPermissionsCompatActivity) getActivity()).enableKeyboardHidingOnTouch();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form is redrawn on each resume, so state that changed while the screen was paused is
        // shown.
        refreshUI();
    }

    protected EditTextHintMaterial getEditTextSSID() {
        return editTextSSID;
    }

    protected ArloButton getBtnContinue() {
        return btnContinue;
    }

    protected void setContinueButtonEnabled(boolean enabled) {
        btnContinue.setEnabled(enabled);
    }

    protected EditTextHintMaterial getEditTextPassword() {
        return editTextPassword;
    }

    /**
     * Called from onCreateView and onResume; implementations set field visibility, the title and
     * the Continue state.
     */
    public abstract void refreshUI();

    protected abstract TextWatcher getSSIDEditTextWatcher();
}
