/*
 * Copies the color mode, pattern and single color from three subclass-supplied getters into the
 * bound view on each refresh, in that order, so the subclass decides where the values come from.
 */
package com.torvilor.android.settings.lights.color;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.mvp.Binder;

public abstract class SettingsLightColorBinder extends Binder<SettingsLightColorView> {

    @Override
    public void refresh() {
        getView().setColorMode(getColorMode());
        getView().setPattern(getPattern());
        getView().setSingleColor(getSingleColor());
    }

    protected abstract LightInfo.ColorMode getColorMode();

    protected abstract LightInfo.Pattern getPattern();

    protected abstract int getSingleColor();

}
