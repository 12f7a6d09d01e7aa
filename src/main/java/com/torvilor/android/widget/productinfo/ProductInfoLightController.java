/*
 * Light controller: after the shared widget refresh, it pushes only the light's motion and power
 * states to the widget through the base post helper, leaving the device-on panel and storage
 * untouched.
 */
package com.torvilor.android.widget.productinfo;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.widget.ArloSettingsProductInfoWidget;

/**
 * Controller for product info view and light.
 *
 */

public class ProductInfoLightController extends ProductInfoController<LightInfo> {

    public ProductInfoLightController(ArloSettingsProductInfoWidget widget, LightInfo device) {
        super(widget, device);
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        post(() -> {
            getWidget().setMotionState(getDevice().getMotionState());
            getWidget().setPowerState(getDevice().getPowerState());
        });
    }
}
