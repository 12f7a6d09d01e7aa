/*
 * Presenter for the multi-color light step of the mode wizard. On bind it registers itself for
 * both click callbacks and fills the view through an anonymous binder that reads each color slot
 * and the cycle value from the rule for the action device. Clicking a color opens the color picker
 * with the slot index added to the default bundle. Clicking the cycle opens the cycle screen with
 * the plain default bundle.
 */
package com.torvilor.android.modes.light.multicolor;

import android.os.Bundle;

import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerFragment;
import com.torvilor.android.settings.lights.cycle.SettingsLightCycleFragment;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorBinder;
import com.torvilor.android.settings.lights.multicolor.SettingsLightMultiColorView;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

public class ModeWizardLightMultiColorPresenter extends ModeWizardPresenter<SettingsLightMultiColorView>
        implements SettingsLightMultiColorView.OnCycleClickListener, SettingsLightMultiColorView.OnMultiColorClickListener {

    private SettingsLightMultiColorBinder binder;

    public ModeWizardLightMultiColorPresenter(ModeWizardArguments arguments) {
        super(arguments);
    }

    @Override
    public void bind(SettingsLightMultiColorView view) {
        super.bind(view);
        view.setOnCycleClickListener(this);
        view.setOnMultiColorClickListener(this);
        // The binder gets its values through getRule() keyed by getActionDeviceId() whenever it
        // asks, rather than from values copied at bind time.
        binder = new SettingsLightMultiColorBinder() {
            @Override
            protected int getMultiColor(int index) {
                return getRule().getMultiColor(getActionDeviceId(), index);
            }

            @Override
            protected int getCycle() {
                return getRule().getMultiColorCycle(getActionDeviceId());
            }
        };
        binder.bind(view);
    }

    @Override
    public void onMultiColorClicked(int colorIndex) {
        Bundle bundle = getDefaultBundle();
        // The clicked slot index travels in the bundle under this key, next to the defaults from
        // getDefaultBundle().
        bundle.putInt("com.torvilor.android.MULTI_COLOR_INDEX", colorIndex);
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(bundle, SettingsLightColorPickerFragment.class));
    }

    @Override
    public void onCycleClicked() {
        getView().getNavigator().startFragment(new SupportFragmentKlassBundle(getDefaultBundle(), SettingsLightCycleFragment.class));
    }
}
