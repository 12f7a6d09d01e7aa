/*
 * Base presenter for a light action's multi-color screen. bind registers this presenter for both
 * color-slot and cycle clicks, and neither click edits a rule here. A color-slot click opens the
 * color picker, and a cycle click opens the cycle screen. Both start from getDefaultBundle, which
 * the color picker extends with the slot index. forDevice returns the doorbell subclass.
 */
package com.torvilor.android.settings.motionaudio.light.multicolor;

import android.os.Bundle;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleFragment;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorView;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motionaudio.BaseSettingsDeviceActionPresenter;

public abstract class SettingsLightActionMultiColorPresenter<T extends ArloSmartDevice> extends BaseSettingsDeviceActionPresenter<T, LightInfo, SettingsLightMultiColorView> implements SettingsLightMultiColorView.OnCycleClickListener, SettingsLightMultiColorView.OnMultiColorClickListener {

    public SettingsLightActionMultiColorPresenter(T device, LightInfo action) {
        super(device, action);
    }

    @Override
    public void bind(SettingsLightMultiColorView view) {
        super.bind(view);
        view.setOnMultiColorClickListener(this);
        view.setOnCycleClickListener(this);
    }

    @Override
    public void onMultiColorClicked(int index) {
        Bundle args = getDefaultBundle();
        // The picker is told which slot was clicked by the index, as reported by the view; for
        // example a click reporting 2 stores 2 under this key.
        args.putInt("com.torvilor.android.MULTI_COLOR_INDEX", index);
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(args, SettingsLightColorPickerFragment.class));
    }

    @Override
    public void onCycleClicked() {
        // The cycle screen gets only the default bundle, with no slot index, because the cycle
        // applies to the whole light.
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightCycleFragment.class));
    }

    /**
     * Non-doorbell devices get null here, so callers must handle a missing presenter.
     */
    public static SettingsLightActionMultiColorPresenter forDevice(ArloSmartDevice device, LightInfo lightInfo) {
        if (device instanceof DoorbellInfo) {
            return new SettingsDoorbellLightMultiColorPresenter((DoorbellInfo) device, lightInfo);
        } else
            return null;
    }
}
