/*
 * Edits the rule's single color for the action light: bind registers this presenter as the
 * listener and shows the stored color, and each pick is written straight to the rule.
 */
package com.torvilor.android.modes.light.colorpicker;

import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerView;

/**
 * Controller for Settings Single Color screen on Rule View Page.
 */
@SuppressWarnings("WeakerAccess")
public class ModeWizardLightSingleColorPresenter extends ModeWizardPresenter<SettingsLightColorPickerView>
        implements SettingsLightColorPickerView.OnColorChangeListener {

    public ModeWizardLightSingleColorPresenter(ModeWizardArguments modeWizardArguments) {
        super(modeWizardArguments);
    }

    @Override
    public void bind(SettingsLightColorPickerView view) {
        super.bind(view);

        view.setOnColorChangeListener(this);

        // A stored 0 reaches the view as is; unlike the color summary screen, there is no fallback
        // to the device default color here.
        int singleColor = getRule().getSingleColor(getActionDeviceId());
        view.setColor(singleColor);
    }

    @Override
    public void onColorChanged(int color) {
        getRule().setSingleColor(getActionDeviceId(), color);
    }


}
