package com.torvilor.android.babycam;

/**
 * Interface definition for a callback to be invoked when color picker value changed.
 */
public interface OnNightLightColorPickerActionListener
{
    /**
     * Reports each value change, separately from the touch start and stop calls.
     */
    void onNightLightValueChanged(NightLightColorPicker view, int value);
    void onStartTouch(NightLightColorPicker view);
    void onStopTouch(NightLightColorPicker view);
}
