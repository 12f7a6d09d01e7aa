/*
 * Basestation controller: after the shared widget refresh, it hides the device-on panel and shows
 * the basestation's storage state, with both updates going through the base post helper.
 */
package com.torvilor.android.widget.productinfo;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;

/**
 * Controller for product info view and basestation.
 *
 */

public class ProductInfoBasestationController extends ProductInfoController<BaseStation> {

    public ProductInfoBasestationController(ArloSettingsProductInfoWidget widget, BaseStation device) {
        super(widget, device);
        // Subclasses refresh in their own constructor, because the base constructor only binds the
        // widget and the device.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        post(() -> {
            getWidget().setDeviceOnPanelVisible(false);
            getWidget().setStorageState(getDevice().getStorageState());
        });
    }
}
