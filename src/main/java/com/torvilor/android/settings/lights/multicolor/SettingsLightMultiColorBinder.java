/*
 * Base for presenters of the multi-color screen: refresh pushes the colors for slots 1, 2 and 3 in
 * turn, then the cycle value.
 */
package com.torvilor.android.settings.lights.multicolor;

import com.torvilor.android.utils.mvp.Binder;

public abstract class SettingsLightMultiColorBinder extends Binder<SettingsLightMultiColorView> {
    @Override
    public void refresh() {
        for(int index = 1; index <= 3; index++) {
            getView().setMultiColor(index, getMultiColor(index));
        }
        getView().setCycle(getCycle());
    }

    protected abstract int getMultiColor(int index);
    protected abstract int getCycle();
}
