/*
 * Template for filling the cycle view: refresh pushes the available options first and then the
 * current cycle, with subclasses supplying both values.
 */
package com.torvilor.android.settings.lights.cycle;

import com.torvilor.android.utils.mvp.Binder;

import java.util.List;

public abstract class SettingsLightCycleBinder extends Binder<SettingsLightCycleView> {
    @Override
    public void refresh() {
        getView().setOptions(getOptions());
        getView().setCycle(getCycle());
    }

    protected abstract List<Integer> getOptions();
    protected abstract int getCycle();

}
