/*
 * Adds camera-list options to the gateway selection arguments: multi-select, whether an empty
 * selection is allowed, whether an arrow is shown, and the IDs to preselect. generateBundle starts
 * from the parent's bundle and adds four keys.
 */
package com.torvilor.android.setupnew.args;

import android.os.Bundle;

import com.torvilor.android.setupnew.enums.ProductType;

import java.util.ArrayList;

public class CameraSelectionSetupFlowArgs extends GatewaySelectionSetupFlowArgs {
    private boolean isMultiselect = false;
    private boolean isShowArrow = false;
    private boolean isSelectEmptyList = false;
    /**
     * Goes into the bundle as-is under SELECTED_DEVICES_IDS; a null list is stored as null.
     */
    private ArrayList<String> associatedDoorbellsIds;

    public CameraSelectionSetupFlowArgs(boolean isMultiselect, boolean isShowArrow, boolean isSelectEmptyList, ProductType productType, ArrayList<String> associatedDoorbellsIds) {
        super(productType);
        this.isMultiselect = isMultiselect;
        this.isShowArrow = isShowArrow;
        this.isSelectEmptyList = isSelectEmptyList;
        this.associatedDoorbellsIds = associatedDoorbellsIds;
    }

    @Override
    public Bundle generateBundle() {
        // Calling super first keeps PRODUCT_TYPE in the same bundle as the extra flags.
        Bundle bundle = super.generateBundle();
        bundle.putBoolean("CAN_MULTISELECT", isMultiselect);
        bundle.putBoolean("CAN_SELECT_EMPTY_LIST", isSelectEmptyList);
        bundle.putBoolean("SHOW_ARROW", isShowArrow);
        bundle.putStringArrayList("SELECTED_DEVICES_IDS", associatedDoorbellsIds);

        return bundle;
    }
}
