/*
 * Base presenter for siren action settings. bind labels the bar action as save and registers for
 * timeout and volume changes. It installs a notify-term stringifier when the siren's parent is a
 * gateway device, then fills in the timeout choices and value. Volume controls are filled in only
 * if the subclass supports volume. Subclasses supply the values and the save handling, and
 * forDevice picks the subclass.
 */
package com.torvilor.android.settings.motionaudio.siren;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.siren.ModeWizardSirenView;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

import java.util.List;

public abstract class SettingsSirenActionPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, SirenInfo, ModeWizardSirenView> implements ModeWizardSirenView.OnTimeoutChangeListener, ModeWizardSirenView.OnVolumeChangeListener {
    public SettingsSirenActionPresenter(T device, SirenInfo siren) {
        super(device, siren);
    }

    @Override
    public void bind(ModeWizardSirenView modeWizardView) {
        super.bind(modeWizardView);

        modeWizardView.setBarActionText(getString(R.string.activity_save));

        modeWizardView.setOnTimeoutChangeListener(this);
        modeWizardView.setOnVolumeChangeListener(this);

        // With a null siren, a null parent or a parent that is not a gateway, no stringifier is
        // set by this method.
        ArloSmartDevice parent = getActionDevice() != null ? getActionDevice().getParent() : null;
        if(parent != null && parent instanceof GatewayArloSmartDevice) {
            modeWizardView.setNotifyTermStringifier(((GatewayArloSmartDevice) parent)::getNotifyTerm);
        }

        // The timeout choices are set before the current timeout, so the selection is applied to a
        // populated list.
        modeWizardView.setTimeoutValues(getTimeoutValues());
        modeWizardView.setTimeout(getTimeout());

        // When volume is not supported, the control is hidden and its values and selection are
        // never set.
        if(isVolumeSupported()) {
            modeWizardView.setVolumeVisible(true);
            modeWizardView.setVolumeValues(getVolumeValues());
            modeWizardView.setVolume(getVolume());
        } else {
            modeWizardView.setVolumeVisible(false);
        }
    }

    /**
     * Returns null for any device that is not a DoorbellInfo, so callers must check the result.
     */
    public static SettingsSirenActionPresenter forDevice(ArloSmartDevice device, SirenInfo actionDevice) {
        if(device instanceof DoorbellInfo) {
            return new SettingsDoorbellSirenActionPresenter((DoorbellInfo) device, actionDevice);
        }

        return null;
    }

    protected abstract boolean isVolumeSupported();
    protected abstract int getVolume();
    protected abstract int getTimeout();
    protected abstract List<Integer> getTimeoutValues();
    protected abstract List<Integer> getVolumeValues();
}
