/*
 * Screen shown when a bridge for light setup exists. Next selects the first bridge DeviceUtils
 * offers for light setup, by its device ID, and the secondary action asks the flow to add a new
 * bridge. Both do nothing unless the flow is a LightBridgeSelectionFlow.
 */
package com.torvilor.android.setupnew.fragments;

import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.setupnew.flow.LightBridgeSelectionFlow;

public class SetupBridgeDetectedFragment extends SetupInformationalFragment {

    @Override
    protected void onNextClick() {
        if(setupFlow instanceof LightBridgeSelectionFlow) {
            LightBridgeSelectionFlow lightBridgeSelectionFlow = (LightBridgeSelectionFlow) setupFlow;
            BridgeInfo bridge = (BridgeInfo) DeviceUtils.getInstance().getBridgesForLightSetup()
                    .findFirst().orElse(null);
            // With no eligible bridge, pressing Next does nothing.
            if(bridge != null) {
                lightBridgeSelectionFlow.onBridgeSelected(bridge.getDeviceId());
            }
        }
    }

    @Override
    protected void onSecondaryActionClick() {
        if(setupFlow instanceof LightBridgeSelectionFlow){
            LightBridgeSelectionFlow lightBridgeSelectionFlow = (LightBridgeSelectionFlow) setupFlow;
            lightBridgeSelectionFlow.onAddNewBridge();
        }
    }
}
