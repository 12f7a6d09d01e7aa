/*
 * Presenter for choosing the device a mode rule acts on, used both inside the mode wizard and when
 * editing an existing rule. In the wizard, it clears the rule's action devices on the first bind,
 * stores the chosen device and moves on to the action step. Outside the wizard, it stores the
 * device, fills a missing trigger with the same device, and goes back.
 */
package com.torvilor.android.modes.actiondevice;

import android.os.Bundle;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.action.ModeWizardActionFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.List;

public class ModeWizardActionDeviceRulePresenter extends ModeWizardActionDevicePresenter {

    private BaseMode mode;
    private boolean isExternal;
    private boolean shouldResetActionDevice = false;

    public ModeWizardActionDeviceRulePresenter(ModeWizardArguments args, boolean isExternal) {
        super(args);

        // If looking up the mode fails, the error is printed and mode stays null.
        try {
            if (this.isModeWizard()) {
                mode = getLocation().getCreatingMode();
                shouldResetActionDevice = true;
            } else {
                mode = AppSingleton.getInstance().getTempMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.isExternal = isExternal;
    }

    @Override
    public void bind(final ModeWizardActionDeviceView view) {
        // The reset runs once, before super.bind fetches the device list through getDevices, so
        // the list is built against a rule with no action devices. Automation rules drop every
        // action device; plain rules clear the single id.
        if (shouldResetActionDevice) {
            shouldResetActionDevice = false;
            //resets the action device
            if (getRule().hasAutomation()) {
                for (String deviceId : getRule().getActionDevicesIds()) {
                    ((ArloRule) getRule()).removeDeviceActions(deviceId);
                }
            } else {
                getRule().setActionDeviceId(null);
            }
        }
        super.bind(view);

        // The bar action reads next inside the wizard and save when editing outside it.
        view.setBarActionText(getString(this.isModeWizard() ? R.string.activity_next : R.string.activity_save));

        // Restores an existing choice; setSelectedDevice rebuilds the list, then checks this
        // device.
        if (getRule().getActionDevice() != null) {
            getView().setSelectedDevice(getRule().getActionDevice());
        }
    }

    @Override
    protected List<ArloSmartDevice> getDevices() {
        return new ArrayList<>(VuezoneModel.getFreeProvisionedDevicesForRuleAction(mode, getRule()));
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice device) {
    }

    @Override
    public void onAction() {
        ArloSmartDevice device = getView().getSelectedDevice();
        if (this.isModeWizard()) {
            Bundle arguments = getDefaultBundle();

            // For automation rules, the reset flag is set again, so returning to this screen
            // clears the added device, and the device id is passed on to the action step.
            if(getRule().hasAutomation()) {
                ((ArloRule) getRule()).addDeviceWithDefaultAction(device);
                shouldResetActionDevice = true;
                arguments.putString("com.torvilor.android.ACTION_DEVICE_ID", device.getDeviceId());
            } else {
                getRule().setActionDeviceId(device.getDeviceId());
            }

            getView().getNavigator().startFragment(new SupportFragmentKlassBundle(arguments, ModeWizardActionFragment.class));
        } else {
            if(getRule().hasAutomation()) {
                ((ArloRule) getRule()).addDeviceWithDefaultAction(device);
            } else {
                getRule().setActionDeviceId(device.getDeviceId());
                // A rule without a trigger gets the chosen device as its trigger too.
                if(getRule().getTriggerDeviceId() == null) {
                    getRule().setTriggerDeviceId(device.getDeviceId(), true);
                }
            }

            getView().onBack();
        }
    }

}
