/*
 * Chooses which owned base station a chime is set up under and stops the flow when that station
 * already holds its maximum number of chimes. getGatewayDevices supplies the candidate list, and
 * onDeviceSelected records the choice and either shows a limit dialog or advances the flow.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.List;
import java.util.Set;

public class ChimeBaseSelectionSetupFlow extends BaseSelectionSetupFlow {
    /**
     * Creates main setup model
     *
     * @param resources       android system resources
     */
    protected ChimeBaseSelectionSetupFlow(Resources resources, SetupSessionModel sessionModel, SetupFlowHandler setupFlowHandler, ProductType productType) {
        super(resources, sessionModel, setupFlowHandler, productType);
    }

    @Override
    public List<BaseStation> getGatewayDevices() {
        // Keeps only provisioned base stations of the basestation type, owned by the user, whose
        // capabilities list support for the given model ID; a missing capabilities or
        // supported-devices object excludes the station.
        return DeviceUtils.getInstance().getGatewayDevices()
                .filter(baseStation ->
                        baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation
                                && baseStation.isOwnerRole()
                                && baseStation.getState() == ArloSmartDevice.DEVICE_STATE.provisioned
                                && baseStation.getDeviceCapabilities() != null
                                && baseStation.getDeviceCapabilities().getSupportedDevices() != null
                                && baseStation.getDeviceCapabilities().getSupportedDevices().hasSupportedModelId("AC1001"))
                .toList();
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice device) {
        // Stored first, because the lookups below use getSelectedDeviceId.
        setDevice(device);
        Set<ChimeInfo> chimes = DeviceUtils.getInstance().getProvisionedDevicesByParentId(getSelectedDeviceId(), ChimeInfo.class);
        DeviceCapabilities deviceCapabilities = DeviceUtils.getInstance().getBaseStation(getSelectedDeviceId()).getDeviceCapabilities();
        // Without a supported-devices entry no limit is known, and the flow advances.
        if (deviceCapabilities.getSupportedDevices() != null) {
            int maxOnboardLimit = deviceCapabilities.getSupportedDevices().getMaxDevices(ArloSmartDevice.DEVICE_TYPE.chime);
            // With a limit of 2 and 2 provisioned chimes, the dialog is shown and the flow stays
            // on this page; with 1 chime it advances.
            if (chimes.size() >= maxOnboardLimit) {
                AlertModel alertModel = new AlertModel();
                alertModel.setTitle(resources.getString(R.string.chime_setup_dialog_cannot_onboard_anymore));
                alertModel.setMessage(resources.getString(R.string.chime_setup_dialog_text_cannot_onboard_anymore));
                alertModel.setPositiveButton(new AlertButton(resources.getString(R.string.activity_ok), null));
                setupFlowHandler.showDialog(alertModel);
                return;
            }
        }
        setupFlowHandler.onNext();
    }
}
