/*
 * Informational screen whose secondary action starts the lights setup flow through the flow
 * handler.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.setupnew.enums.ProductType;

public class SetupBridgeActiveFragment extends SetupInformationalFragment {

    @Override
    protected void onSecondaryActionClick() {
        setupFlow.getFlowHandler().startFlow(ProductType.lights);
    }
}
