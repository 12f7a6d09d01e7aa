/*
 * Contract between the flash screen and its presenter: options and the selected flash flow in, and
 * the user's new choice flows out through OnFlashChangeListener.
 */
package com.torvilor.android.settings.lights.flash;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface SettingsLightFlashView extends SettingsView {
    void setOnFlashChangeListener(OnFlashChangeListener changeListener);
    void setOptions(List<LightInfo.Flash> options);
    void setFlash(LightInfo.Flash flash);

    interface OnFlashChangeListener {
        void onFlashChanged(LightInfo.Flash value);
    }
}
