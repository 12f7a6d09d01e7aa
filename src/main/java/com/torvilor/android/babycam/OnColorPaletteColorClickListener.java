/*
 * Callback for a tap on a palette colour, which receives the chosen ColorPaletteColor.
 */
package com.torvilor.android.babycam;

public interface OnColorPaletteColorClickListener {
    void onColorPaletteColorClick(ColorPaletteColor selectedColor);
}
