/*
 * Sets up the bridge QR-code scanning screen by reusing the common scan layout and giving it a
 * bridge-specific image and text describing where the QR code is.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;

/**
 * Fragment for scanning QR code of the bridge
 */
public class BridgeSetupScanQRCodeFragment extends SetupScanQRCodeFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The image and description are set only after the superclass has created the view, and
        // that view is returned unchanged.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setImage(R.drawable.img_onboarding_bridge_qrcode);
        setDescription(getString(R.string.bridge_setup_footer_info_qr_code_location));

        return v;
    }

    /**
     * Returns the shared scan-QR layout id, the same one the light variant returns.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.setup_scan_qr_fragment;
    }
}
