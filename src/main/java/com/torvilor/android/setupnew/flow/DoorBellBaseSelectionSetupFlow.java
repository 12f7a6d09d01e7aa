/*
 * Narrows base station selection for doorbell setup to gateways that can host the doorbell model,
 * and refuses a gateway already at its doorbell limit. A choice is recorded through the inherited
 * setDevice. The count of doorbells provisioned under that gateway is then compared with the
 * capability maximum, and the flow advances only if the count is below it.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.List;
import java.util.Set;

public class DoorBellBaseSelectionSetupFlow extends BaseSelectionSetupFlow {

    protected DoorBellBaseSelectionSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, ProductType productType) {
        super(resources, setupSessionModel, setupFlowHandler, productType);
    }

    @Override
    public List<BaseStation> getGatewayDevices() {
        // Only provisioned, owned base stations that support the doorbell model
        return DeviceUtils.getInstance().getGatewayDevices()
                .filter(baseStation -> baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation && baseStation.isOwnerRole() && baseStation.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && baseStation.getDeviceCapabilities() != null && baseStation.getDeviceCapabilities().getSupportedDevices() != null && baseStation.getDeviceCapabilities().getSupportedDevices().hasSupportedModelId("AAD1001"))
                .toList();
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice device) {
        setDevice(device);

        // Check if the device can support more devices
        Set<DoorbellInfo> doorbellsOnHub = DeviceUtils.getInstance().getProvisionedDevicesByParentId(getSelectedDeviceId(), DoorbellInfo.class);
        DeviceCapabilities deviceCapabilities = DeviceUtils.getInstance().getBaseStation(getSelectedDeviceId()).getDeviceCapabilities();
        if (deviceCapabilities != null && deviceCapabilities.getSupportedDevices() != null) {
            int maxDoorbells = deviceCapabilities.getSupportedDevices().getMaxDevices(ArloSmartDevice.DEVICE_TYPE.doorbell);
            // At or above the maximum, the dialog is shown and the flow stays on this page. For
            // example, a limit of two with two doorbells already present blocks setup. Without
            // capability data no limit is enforced and the flow advances.
            if (doorbellsOnHub.size() >= maxDoorbells) { // Enforce limit
                AlertModel alertModel = new AlertModel();
                alertModel.setTitle(resources.getString(R.string.db_setup_dialog_header_cannot_onboard_anymore));
                alertModel.setMessage(resources.getString(R.string.db_setup_dialog_text_header_cannot_onboard_anymore));
                alertModel.setPositiveButton(new AlertButton(resources.getString(R.string.activity_ok), null));
                setupFlowHandler.showDialog(alertModel);
                return;
            }
        }

        setupFlowHandler.onNext();
    }
}
