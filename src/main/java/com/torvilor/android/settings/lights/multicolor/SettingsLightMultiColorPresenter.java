/*
 * Presents the multi-color setting of one light. The binder reads the light's three colors and its
 * cycle for the view, and a tap on a color or cycle row opens the matching editing screen. Those
 * screens receive only the light's device id, plus the slot index for a color, and not the light
 * object itself.
 */
package com.torvilor.android.settings.lights.multicolor;

import android.os.Bundle;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.presenter.SettingsDevicePresenter;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class SettingsLightMultiColorPresenter extends SettingsDevicePresenter<LightInfo, SettingsLightMultiColorView> implements SettingsLightMultiColorView.OnMultiColorClickListener, SettingsLightMultiColorView.OnCycleClickListener {
    private SettingsLightMultiColorBinder binder;

    public SettingsLightMultiColorPresenter(LightInfo device) {
        super(device);
    }

    @Override
    public void bind(SettingsLightMultiColorView view) {
        super.bind(view);
        view.setOnCycleClickListener(this);
        view.setOnMultiColorClickListener(this);

        binder = new SettingsLightMultiColorBinder() {
            @Override
            protected int getMultiColor(int index) {
                // The index is the 1-based slot passed by the binder's refresh, from 1 to 3.
                return getDevice().getColor(index);
            }

            @Override
            protected int getCycle() {
                return getDevice().getCycle();
            }
        };

        binder.bind(view);
    }

    @Override
    public void onMultiColorClicked(int index) {
        // Capacity 2 matches the two entries added: device id and slot index.
        Bundle multiColorArgs = new Bundle(2);
        multiColorArgs.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
        multiColorArgs.putInt("com.torvilor.android.MULTI_COLOR_INDEX", index);
        // The color picker opens with these arguments, and the index tells it which of the three
        // colors to edit.
        getView().getNavigator().startFragment(
                new SupportFragmentKlassBundle(multiColorArgs, SettingsLightColorPickerFragment.class));
    }

    @Override
    public void onCycleClicked() {
        Bundle cycleArguments = new Bundle(1);
        cycleArguments.putString("com.torvilor.android.LIGHT", getDevice().getDeviceId());
        getView().getNavigator().startFragment(
                new SupportFragmentKlassBundle(cycleArguments, SettingsLightCycleFragment.class));
    }
}
