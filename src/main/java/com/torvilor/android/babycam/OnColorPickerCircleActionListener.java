/*
 * Callbacks from a ColorPickerCircle for each colour change and for when a touch starts and stops.
 */
package com.torvilor.android.babycam;

public interface OnColorPickerCircleActionListener {
    void onColorPickerValueChanged(ColorPickerCircle colorPickerCircle, int color);
    void onStartTouch(ColorPickerCircle colorPickerCircle);
    void onStopTouch(ColorPickerCircle colorPickerCircle);
}
