/*
 * Contract between the color settings presenter and its screen. The presenter pushes the mode,
 * pattern, single color and editability rule, and it registers two listeners through which the
 * screen reports a chosen mode or an edit request for a mode.
 */
package com.torvilor.android.settings.lights.color;

import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.base.view.SettingsView;

public interface SettingsLightColorView extends SettingsView {

    interface OnColorModeEditClickListener {
        void onColorModeEditClick(LightInfo.ColorMode colorMode);
    }

    interface OnColorModeChangeListener {
        void onColorModeChanged(LightInfo.ColorMode colorMode);
    }

    void setOnColorModeChangeListener(OnColorModeChangeListener changeListener);

    void setOnColorModeEditClickListener(OnColorModeEditClickListener changeListener);

    void setColorMode(LightInfo.ColorMode colorMode);

    void setEditableWhenUnselected(boolean enable);

    void setPattern(LightInfo.Pattern pattern);

    void setSingleColor(int singleColor);
}
