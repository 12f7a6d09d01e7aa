/*
 * Sets up the light QR-code scanning screen by reusing the common scan layout and giving it a
 * light-specific image and text describing where the QR code is.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;

/**
 * Fragment for scanning QR code of the light
 */
public class LightSetupScanQRCodeFragment extends SetupScanQRCodeFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The image and description are set only after the superclass has created the view, and
        // that view is returned unchanged.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setImage(R.drawable.img_onboarding_light_qrcode);
        setDescription(getString(R.string.lights_setup_info_location_of_qr_code));

        return v;
    }

    /**
     * Returns the same shared scan-QR layout id as the bridge variant.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.setup_scan_qr_fragment;
    }

}
