/*
 * Lets the user pick the gateway that new devices will be added to, or choose to add a new one.
 * The first page depends on how many gateways DeviceUtils lists. With none it shows a stub, with
 * one it shows a confirmation with that gateway preselected, and with several it shows a selection
 * list. The primary and secondary actions record isNewBaseStation for whoever reads it next. A
 * selected gateway is only passed on to the parent flow when it is online.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupFragmentStub;
import com.torvilor.android.setupnew.fragments.SetupGatewayDetectedFragment;
import com.torvilor.android.setupnew.fragments.SetupGatewaySelectionFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.List;

public class BaseSelectionSetupFlow extends PrecedingProductSetupFlow {

    private static final String TAG = "BaseSelectionSetupFlow";

    private boolean isNewBaseStation;

    /**
     * Cameras use this class, doorbell and chime use their own subclasses, and every other product
     * type returns null.
     */
    public static BaseSelectionSetupFlow createInstance(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler
            , ProductType baseProductType) {
        switch (baseProductType) {
            case cameras:
                return new BaseSelectionSetupFlow(resources, setupSessionModel, setupFlowHandler, baseProductType);
            case doorbell:
                return new DoorBellBaseSelectionSetupFlow(resources, setupSessionModel, setupFlowHandler, baseProductType);
            case chime:
                return new ChimeBaseSelectionSetupFlow(resources, setupSessionModel, setupFlowHandler, baseProductType);
            default:
                return null;
        }
    }

    protected BaseSelectionSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, ProductType baseProductType) {
        super(resources, setupSessionModel, setupFlowHandler, baseProductType);
    }

    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel() {

        // The gateway list is read fresh on each call, so the page reflects the current device
        // set.
        List<BaseStation> baseDevices = getGatewayDevices();

        if (baseDevices.isEmpty()) {
            // With no gateways there is nothing to choose, so a stub page is shown and kept off
            // the back stack.
            return new SetupPageModel.Builder(SetupPageType.addGatewayStub, SetupFragmentStub.class)
                    .setAddToBackStack(false)
                    .create();
        } else if (baseDevices.size() == 1) {
            BaseStation baseDevice = baseDevices.get(0);
            // The only gateway is selected before its page appears, so the continue action needs
            // no extra pick.
            setSelectedDeviceId(baseDevice.getDeviceId());
            int imageResourceId = baseDevice.getDrawableIdBig();

            return new SetupPageModel.Builder(SetupPageType.gatewayDetected, SetupGatewayDetectedFragment.class)
                    .setTitle(resources.getString(R.string.bs_setup_title_arlo_bs_detected))
                    .setDescription(resources.getString(R.string.bs_setup_info_add_your_device, baseDevice.getDeviceName()))
                    .setImageResourceId(imageResourceId)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setSecondaryActionText(resources.getString(R.string.system_setup_cam_button_add_new_base_station))
                    .setSecondaryImageResourceId(R.drawable.ic_add_green)
                    .create();
        } else {
            // Several gateways: the user picks one on this page, and the pick arrives through
            // onDeviceSelected.
            return new SetupPageModel.Builder(SetupPageType.gatewaySelection, SetupGatewaySelectionFragment.class)
                    .setTitle(resources.getString(R.string.bs_setup_title_select_bs_or_hub))
                    .setDescription(resources.getString(R.string.bs_setup_confirm_info_choose_bs_to_add_cam))
                    .setSecondaryImageResourceId(R.drawable.ic_add_green)
                    .setSecondaryActionText(resources.getString(R.string.system_setup_cam_button_add_new_base_station))
                    .create();
        }

    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        // The parent's next page takes precedence; this override only records the user's choice
        // and itself always returns null.
        SetupPageModel baseSetupPageModel = super.getNextSetupPageModel();
        if (baseSetupPageModel != null) {
            return baseSetupPageModel;
        }

        switch (currentSetupPageModel.getSetupPageType()) {

            case addGatewayStub:
                isNewBaseStation = true;
                break;
            case gatewaySelection:
                isNewBaseStation = false;
                break;
            case gatewayDetected:
                // The list is re-read and its first entry is selected again; it is added to the
                // discovered devices only if absent, so repeated passes do not add duplicates.
                List<BaseStation> baseDevices = getGatewayDevices();
                if (!baseDevices.isEmpty()) {
                    BaseStation baseDevice = baseDevices.get(0);
                    setSelectedDeviceId(baseDevice.getDeviceId());
                    if (!getDiscoveredDevices().contains(baseDevice)) {
                        getDiscoveredDevices().add(baseDevice);
                    }
                }
                isNewBaseStation = false;
                break;
        }
        return null;
    }

    public boolean isNewBaseStation() {
        return isNewBaseStation;
    }

    /**
     * Copies the gateway stream into a new list on each call.
     */
    public List<BaseStation> getGatewayDevices() {
        return DeviceUtils.getInstance().getGatewayDevices().toList();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case gatewaySelection:
                case gatewayDetected:
                    // "Add new base station" on either the detected or the selection page marks a
                    // new gateway, and the parent's secondary action is bypassed.
                    isNewBaseStation = true;
                    return null;
            }
        }

        return null;
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice selectedDevice) {
        // Devices that are not a BaseStation are ignored; online gateways go to the parent's
        // selection, offline ones only get a dialog, and any other status does nothing.
        if (selectedDevice instanceof BaseStation) {
            GatewayArloSmartDevice.ConnectivityStatus status = ((BaseStation) selectedDevice).getConnectivityStatus();
            switch (status) {
                case online:
                    super.onDeviceSelected(selectedDevice);
                    break;
                case offline:
                    showGatewayOfflineDialog();
                    break;
            }
        }

    }

    private void showGatewayOfflineDialog() {
        AlertModel dialog = new AlertModel();
        dialog.setTitle(resources.getString(R.string.camera_state_device_offline_due_to_bs_offline_header));
        dialog.setMessage(resources.getString(R.string.camera_state_device_offline_due_to_bs_offline_text));
        // The dialog has a single OK button with no action attached.
        dialog.setPositiveButton(new AlertButton(resources.getString(R.string.activity_ok), null));

        setupFlowHandler.showDialog(dialog);
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // This flow discovers nothing, so it supplies no discovery call parameters.
        return null;
    }

    @Override
    public ProductType getProductType() {
        return null;
    }
}
