/*
 * Base for presenters of the action-device picker. Binding registers the presenter as the view's
 * selection listener and then fills the view with the list a subclass returns from getDevices, so
 * the picker is repopulated on each bind.
 */
package com.torvilor.android.modes.actiondevice;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;

import java.util.List;

public abstract class ModeWizardActionDevicePresenter extends ModeWizardPresenter<ModeWizardActionDeviceView> implements ModeWizardActionDeviceView.OnDeviceSelectedListener {

    public ModeWizardActionDevicePresenter(BaseLocation location, boolean isExternal, BaseRule rule) {
        super(location, isExternal, rule);
    }

    public ModeWizardActionDevicePresenter(ModeWizardArguments args) {
        super(args);
    }

    @Override
    public void bind(final ModeWizardActionDeviceView view) {
        super.bind(view);
        view.setOnDeviceSelectedListener(this);
        view.setDevices(getDevices());
    }

    protected abstract List<ArloSmartDevice> getDevices();

}
