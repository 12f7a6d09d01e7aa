/*
 * Contract between the color picker screen and its presenter: the presenter supplies the listener,
 * the current color and the palette colors, and the view reports chosen colors back.
 */
package com.torvilor.android.settings.lights.colorpicker;

import com.torvilor.android.settings.base.view.SettingsView;

import java.util.List;

public interface SettingsLightColorPickerView extends SettingsView {
    void setOnColorChangeListener(OnColorChangeListener listener);
    void setColor(int color);
    void setPaletteColors(List<Integer> colors);
    interface OnColorChangeListener {
        void onColorChanged(int color);
    }
}
