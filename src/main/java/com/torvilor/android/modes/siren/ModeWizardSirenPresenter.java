/*
 * Shared presenter logic for the siren screen. Binding sets the save label, registers itself as
 * both change listeners, and installs the base station's siren wording when the action device's
 * parent is a gateway. It then fills the view with values and the current selection. Subclasses
 * decide where timeout and volume come from and whether volume is offered.
 */
package com.torvilor.android.modes.siren;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;

import java.util.ArrayList;
import java.util.List;

public abstract class ModeWizardSirenPresenter extends ModeWizardPresenter<ModeWizardSirenView> implements ModeWizardSirenView.OnTimeoutChangeListener, ModeWizardSirenView.OnVolumeChangeListener {

    public ModeWizardSirenPresenter(ModeWizardArguments arguments) {
        super(arguments);
    }

    public ModeWizardSirenPresenter(BaseLocation location, boolean isIntruder, BaseRule baseRule, String actionDeviceId) {
        super(location, isIntruder, baseRule, actionDeviceId);
    }

    @Override
    public void bind(ModeWizardSirenView view) {
        super.bind(view);

        view.setBarActionText(getString(R.string.activity_save));
        view.setOnTimeoutChangeListener(this);
        view.setOnVolumeChangeListener(this);

        ArloSmartDevice actionDevice = getActionDevice();
        if (actionDevice != null) {
            ArloSmartDevice basestation = actionDevice.getParent();
            if (basestation!=null && basestation instanceof GatewayArloSmartDevice) {
                view.setNotifyTermStringifier(((GatewayArloSmartDevice) basestation)::getNotifyTerm);
            }
        }

        // Values must be set before the selection, since setTimeout and setVolume only select
        // entries already in the list.
        view.setTimeoutValues(getTimeoutValues());
        view.setTimeout(getTimeout());
        // When volume is unsupported the container is hidden and its bar never receives values, so
        // it stays disabled.
        if (isVolumeSupported()) {
            view.setVolumeVisible(true);
            view.setVolumeValues(getVolumeValues());
            view.setVolume(getVolume());
        } else {
            view.setVolumeVisible(false);
        }
    }

    /**
     * The order faint, normal, loud maps to seek bar positions 0, 1, 2. Resources are read through
     * the bound view, so this needs a view to be bound.
     */
    protected List<Integer> getVolumeValues() {
        List<Integer> list = new ArrayList<>();
        list.add(getView().getResources().getInteger(R.integer.siren_volume_faint));
        list.add(getView().getResources().getInteger(R.integer.siren_volume_normal));
        list.add(getView().getResources().getInteger(R.integer.siren_volume_loud));
        return list;
    }

    protected abstract int getTimeout();

    protected abstract boolean isVolumeSupported();

    protected abstract int getVolume();

    protected abstract List<Integer> getTimeoutValues();
}
