/*
 * Doorbell version of the action-device picker: it lists the cameras, lights and sirens that can
 * still be added as actions to the doorbell's rule. When the bar action is pressed, it submits a
 * rule with the selected device added. getDevices feeds bind in the base class, while onAction
 * relies on createTempRule and submitTempRule from the base presenter. The view shows a loading
 * state until the submit callback runs.
 */
package com.torvilor.android.settings.motionaudio.actiondevice;

import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.actiondevice.ModeWizardActionDeviceView;

import java.util.ArrayList;
import java.util.List;

public class SettingsDoorbellActionDevicePresenter extends SettingsActionDevicePresenter<DoorbellInfo> {

    public SettingsDoorbellActionDevicePresenter(DoorbellInfo device) {
        super(device);
    }

    @Override
    public void bind(ModeWizardActionDeviceView view) {
        super.bind(view);
        // The bar action is labelled as a save, since pressing it submits the rule in onAction.
        view.setBarActionText(getString(R.string.activity_save));
    }

    @Override
    protected List<ArloSmartDevice> getDevices() {
        // Without device states or a rule there is nothing to extend, so the picker is given an
        // empty list rather than every device.
        if (getDevice().getStates() != null && getDevice().getStates().getRule() != null) {
            final ArloRule rule = getDevice().getStates().getRule();
            ArloAutomationConfig automationConfig = ArloAutomationConfig.getInstance();
            // Keeps only provisioned cameras, lights or sirens whose parent allows mode editing
            // and is a known automation location. It then drops any device the rule already has
            // actions for, so the same device is not offered twice.
            return DeviceUtils.getInstance().getDeviceStream()
                    .filter(device -> device instanceof CameraInfo || device instanceof LightInfo || device instanceof SirenInfo)
                    .filter(device -> device.getState() == (ArloSmartDevice.DEVICE_STATE.provisioned))
                    .filter(device -> device.getParent() != null && device.getParent().getPermissions().canModesEdit() && automationConfig.getLocationById(device.getParent().getUniqueId()) != null)
                    .filterNot(device -> rule.hasDeviceActions(device.getDeviceId()))
                    .toList();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void onAction() {
        getView().startLoading();
        // The selected device is read from the view when the action is pressed and given a default
        // action on the rule built by createTempRule, and that rule is passed to submitTempRule.
        final ArloRule rule = createTempRule();
        rule.addDeviceWithDefaultAction(getView().getSelectedDevice());
        submitTempRule(rule, (success, code, error) -> {
            // Loading stops before either outcome is handled; on success the screen navigates
            // back, on failure the error is shown and the screen stays open.
            getView().stopLoading();
            if (success) {
                Bundle b = new Bundle();
                b.putBoolean("com.torvilor.android.MOTION_AND_AUDIO", true);
                b.putString("com.torvilor.android.UNIQUE_ID", getDevice().getUniqueId());
                b.putString("com.torvilor.android.ACTION_DEVICE_ID", getView().getSelectedDevice().getDeviceId());
                getView().onBack();
            } else {
                getView().displayError(error);
            }
        });
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice device) {

    }
}
