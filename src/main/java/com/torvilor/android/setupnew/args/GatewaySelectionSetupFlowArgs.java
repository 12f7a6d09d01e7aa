/*
 * Carries only the chosen ProductType and writes it into a new Bundle under PRODUCT_TYPE;
 * subclasses add their own keys to that bundle.
 */
package com.torvilor.android.setupnew.args;

import android.os.Bundle;

import com.torvilor.android.setupnew.enums.ProductType;

public class GatewaySelectionSetupFlowArgs extends SetupFlowArgs {
    private ProductType productType;

    public GatewaySelectionSetupFlowArgs(ProductType productType) {
        this.productType = productType;
    }

    @Override
    public Bundle generateBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PRODUCT_TYPE", productType);

        return bundle;
    }
}
