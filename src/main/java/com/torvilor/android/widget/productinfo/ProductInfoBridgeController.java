/*
 * Bridge controller: it runs the shared widget refresh and then hides the device-on panel, so
 * bridges get no on/off toggle here and no other widget state is set.
 */
package com.torvilor.android.widget.productinfo;

import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;

/**
 * Controller for product info view and bridge.
 *
 */

public class ProductInfoBridgeController extends ProductInfoController<BridgeInfo> {

    public ProductInfoBridgeController(ArloSettingsProductInfoWidget widget, BridgeInfo device) {
        super(widget, device);
        // Refreshing at construction fills the widget as soon as the controller exists.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        post(() -> {
            getWidget().setDeviceOnPanelVisible(false);
        });
    }
}
