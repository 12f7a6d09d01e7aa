/*
 * Copies a light action's settings from abstract getters into a ModeWizardLightView each time
 * refresh runs. It sets the duration range and then the value, sets the brightness range and value
 * only when brightness is visible, and then sets color mode and flash. Subclasses supply all
 * values, and the binder fixes the order and the visibility branch.
 */
package com.torvilor.android.modes.light;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.mvp.Binder;

public abstract class ModeWizardLightBinder extends Binder<ModeWizardLightView> {
    @Override
    public void refresh() {
        getView().setDurationRange(getMinDuration(), getMaxDuration(), getStepDuration());
        getView().setDuration(getDuration());

        // When brightness is hidden, the brightness range and value getters are never called, so
        // an implementation may skip them.
        if (isBrightnessVisible()) {
            getView().setBrightnessVisible(true);
            getView().setBrightnessRange(getMinBrightness(), getMaxBrightness());
            getView().setBrightness(getBrightness());
        } else {
            getView().setBrightnessVisible(false);
        }

        getView().setColorMode(getColorMode());
        getView().setFlash(getFlash());
    }

    protected abstract int getMinDuration();
    protected abstract int getMaxDuration();
    protected abstract int getStepDuration();
    protected abstract int getDuration();
    protected abstract boolean isBrightnessVisible();
    protected abstract int getMinBrightness();
    protected abstract int getMaxBrightness();
    protected abstract int getBrightness();
    protected abstract LightInfo.ColorMode getColorMode();
    protected abstract LightInfo.Flash getFlash();
}
