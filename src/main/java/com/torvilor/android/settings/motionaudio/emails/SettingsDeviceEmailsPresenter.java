/*
 * Base presenter for editing the notification email list of a device's rule. Binding registers it
 * as the email-change listener and fills the view with items from the subclass, and forDevice
 * picks the subclass by device type.
 */
package com.torvilor.android.settings.motionaudio.emails;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.modes.emails.ModeWizardEmailsView;
import com.torvilor.android.settings.motionaudio.BaseSettingsMotionAudioPresenter;

import java.util.List;

public abstract class SettingsDeviceEmailsPresenter<V extends ArloSmartDevice> extends BaseSettingsMotionAudioPresenter<V, ModeWizardEmailsView> implements ModeWizardEmailsView.OnEmailsChangedListener {

    public SettingsDeviceEmailsPresenter(V device) {
        super(device);
    }

    @Override
    public void bind(ModeWizardEmailsView view) {
        super.bind(view);
        view.setOnEmailsChangedListener(this);
        view.setEmails(getEmails());
    }

    protected abstract List<ModeWizardEmailsView.EmailItem> getEmails();

    /**
     * Returns a presenter only for doorbells; every other device, including null, yields null.
     */
    public static SettingsDeviceEmailsPresenter forDevice(ArloSmartDevice device) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellEmailsPresenter((DoorbellInfo) device);
        } else {
            return null;
        }
    }
}
