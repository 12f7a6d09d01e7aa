/*
 * Base for flows that set up one product before another. It keeps the product type expected to
 * follow, taken from the constructor, and a result type that starts equal to it. Subclasses in the
 * package may overwrite the result once they know what comes next.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.models.SetupSessionModel;

public abstract class PrecedingProductSetupFlow extends DeviceDiscoverySetupFlow {
    private ProductType initialFollowingProductType = ProductType.none;
    private ProductType resultFollowingProductType;

    PrecedingProductSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, ProductType initialFollowingProductType) {
        super(resources, setupSessionModel, setupFlowHandler);
        // A null argument becomes none, so both fields are non-null after construction.
        this.initialFollowingProductType = initialFollowingProductType == null ? ProductType.none : initialFollowingProductType;
        this.resultFollowingProductType = this.initialFollowingProductType;
    }

    protected ProductType getInitialFollowingProductType() {
        return initialFollowingProductType;
    }

    @NonNull
    public ProductType getResultFollowingProductType() {
        return resultFollowingProductType;
    }

    void setResultFollowingProductType(@NonNull ProductType resultFollowingProductType) {
        this.resultFollowingProductType = resultFollowingProductType;
    }
}
