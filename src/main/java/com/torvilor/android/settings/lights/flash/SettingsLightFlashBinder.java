/*
 * Base for presenters of the flash setting screen: refresh pushes the available flash options to
 * the view first, then the currently selected flash.
 */
package com.torvilor.android.settings.lights.flash;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.mvp.Binder;

import java.util.List;

public abstract class SettingsLightFlashBinder extends Binder<SettingsLightFlashView> {
    @Override
    public void refresh() {
        getView().setOptions(getOptions());
        getView().setFlash(getFlash());
    }

    protected abstract List<LightInfo.Flash> getOptions();

    protected abstract LightInfo.Flash getFlash();
}
