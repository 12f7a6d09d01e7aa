/*
 * Edits one entry of the rule's multi-color list for the action light, chosen by the index given
 * at construction. bind shows that entry in the picker, and each color change is written straight
 * back to the same index, with no binder to refresh.
 */
package com.torvilor.android.modes.light.colorpicker;

import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.ModeWizardPresenter;
import com.torvilor.android.settings.lights.colorpicker.SettingsLightColorPickerView;

@SuppressWarnings("WeakerAccess")
public class ModeWizardLightMultiColorPickerPresenter extends ModeWizardPresenter<SettingsLightColorPickerView>
        implements SettingsLightColorPickerView.OnColorChangeListener {

    private int multiIndex;

    public ModeWizardLightMultiColorPickerPresenter(ModeWizardArguments modeWizardArguments, int multiIndex) {
        super(modeWizardArguments);
        this.multiIndex = multiIndex;
    }

    @Override
    public void bind(SettingsLightColorPickerView view) {
        super.bind(view);

        view.setOnColorChangeListener(this);
        int color = getRule().getMultiColor(getActionDeviceId(), multiIndex);

        view.setColor(color);
    }

    @Override
    public void onColorChanged(int color) {
        getRule().setMultiColor(getActionDeviceId(), multiIndex, color);
    }
}
