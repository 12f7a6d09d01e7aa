/*
 * Shows a single product selection page and, when a product is picked, hands that product type to
 * the flow handler to start its flow. It does not override getNextSetupPageModel, so once the
 * selection page is current the base class returns null.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupProductSelectionFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

public class ProductSelectionSetupFlow extends SetupFlow {

    public ProductSelectionSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler flowHandler) {
        super(resources, setupSessionModel, flowHandler);
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        return new SetupPageModel.Builder(SetupPageType.productSelection, SetupProductSelectionFragment.class)
                .setTitle(resources.getString(R.string.setup_acct_title_select_arlo_device))
                .create();
    }

    @Override
    public ProductType getProductType() {
        // notSelected, because this flow belongs to no single product.
        return ProductType.notSelected;
    }

    public void onProductSelected(ProductType productType) {
        setupFlowHandler.startFlow(productType);
    }
}
