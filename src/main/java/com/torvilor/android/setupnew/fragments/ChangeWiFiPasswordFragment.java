/*
 * Lets the user confirm or edit the network SSID as well as the Wi-Fi password, then stores both
 * in the Wi-Fi device setup flow on continue. onCreate reads the current SSID, first asking for
 * fine location permission on newer Android versions when it is not yet granted, and keeps a typed
 * reference to the flow when it is a SetupWiFiDeviceFlow. onCreateView shows the SSID field filled
 * with that value. The continue button is enabled only while a network is available and the SSID
 * field is not empty, and every SSID edit rechecks this.
 */
package com.torvilor.android.setupnew.fragments;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.setupnew.flow.SetupWiFiDeviceFlow;

/**
 * Specialized fragment for changing Wi-Fi password. It is different from {@link WiFiPasswordFragment}
 * by additional SSID editfield.
 */
public class ChangeWiFiPasswordFragment extends WiFiPasswordFragment {

    private static final String TAG = "ChangeWiFiPasswordFragment";

    private String ssid;
    private boolean isLocationPermissionGranted;
    private SetupWiFiDeviceFlow setupWiFiDeviceFlow;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the permission is still missing, the SSID is read inside the granted callback,
        // which can run after onCreateView, so the callback writes the field and refreshes the UI
        // itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && !((IPermissionChecker) getActivity()).isPermissionsGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ((IPermissionChecker) getActivity()).checkPermissionsAndRun(null, () -> {
                isLocationPermissionGranted = true;
                ssid = NetworkUtils.getInstance().getCurrentSsid(getActivity());
                getEditTextSSID().setText(isLocationPermissionGranted ? ssid : "");
                refreshUI();
            }, null, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Otherwise the SSID is read right away, and onCreateView later puts it in the field.
            isLocationPermissionGranted = true;
            ssid = NetworkUtils.getInstance().getCurrentSsid(getActivity());
        }


        // For a flow of any other type, setupWiFiDeviceFlow stays null, and onNextClick then only
        // logs a warning.
        if ((setupFlow instanceof SetupWiFiDeviceFlow)) {
            setupWiFiDeviceFlow = (SetupWiFiDeviceFlow) setupFlow;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(getString(R.string.bridge_setup_title_connecting_to_wifi));
        getEditTextSSID().setVisibility(View.VISIBLE);
        getEditTextSSID().setText(ssid);

        return view;
    }

    @Override
    public void refreshUI() {
        updateContinueButton();
    }

    private void updateContinueButton() {
        // Both conditions must hold; for example, an empty SSID keeps the button disabled even
        // while a network is available.
        if (NetworkUtils.getInstance().isNetworkAvailable() && !getEditTextSSID().getText().isEmpty()) {
            setContinueButtonEnabled(true);
        } else {
            setContinueButtonEnabled(false);
        }
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();

        if (setupWiFiDeviceFlow != null) {
            // The SSID is stored as typed, while the password is trimmed before being saved.
            setupWiFiDeviceFlow.setSsid(getEditTextSSID().getText());
            setupWiFiDeviceFlow.setPassword(getEditTextPassword().getText().trim());
        } else {
            Log.w(TAG, "Password was not saved!");
        }
    }

    @Override
    protected TextWatcher getSSIDEditTextWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This makes continue enabled only while the SSID field is non-empty and a network
                // is available.
                updateContinueButton();
            }
        };
    }

}
