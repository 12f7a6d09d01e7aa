/*
 * Declares what the light-action presenter can set and read on its settings screen, plus three
 * listener types for the user's edits. Setters push values in, and getDuration and getBrightness
 * read back what the user chose.
 */
package com.torvilor.android.modes.light;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.view.SettingsListView;

public interface ModeWizardLightView extends SettingsListView {
    void setOnDurationChangeListener(OnDurationChangeListener durationChangeListener);
    void setOnBrightnessChangeListener(OnBrightnessChangeListener brightnessChangeListener);
    void setOnOptionClickListener(OnOptionClickListener optionClickListener);
    void setDurationRange(int min, int max, int step);
    void setDuration(int duration);
    int getDuration();
    void setBrightnessVisible(boolean visible);
    void setBrightnessRange(int min, int max);
    void setBrightness(int brightness);
    int getBrightness();
    void setColorMode(LightInfo.ColorMode colorMode);
    void setFlash(LightInfo.Flash flash);

    /**
     * Listeners report a new seek bar value or a click on the color or flash row.
     */
    interface OnDurationChangeListener {
        void onDurationChange(int duration);
    }
    interface OnBrightnessChangeListener {
        void onBrightnessChange(int brightness);
    }
    interface OnOptionClickListener {
        void onColorOptionClicked();
        void onFlashOptionClicked();
    }
}
