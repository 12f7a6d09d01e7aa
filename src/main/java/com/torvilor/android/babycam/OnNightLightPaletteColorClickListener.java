package com.torvilor.android.babycam;

/**
 * Interface definition for a callback to be invoked when color within Night Light color picker is clicked.
 */
public interface OnNightLightPaletteColorClickListener
{
    /**
     * Called when color within Night Light color picker is clicked.
     */
    void onNightLightPaletteColorClick(NightLightPaletteColor nightLightPaletteColor);
}
