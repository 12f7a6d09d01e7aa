/*
 * A palette entry pairs a night-light mode with an int parameter that is an RGB value in rgb mode
 * or a Kelvin temperature in temperature mode. getColor turns the pair into a displayable colour,
 * and equals matches entries by mode and parameter.
 */
package com.torvilor.android.babycam;

import android.graphics.Color;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.utils.TemperatureColor;

/**
 * Model class for color palette color
 */

public class ColorPaletteColor {

    private int parameter;
    private CameraInfo.NIGHTLIGHT_MODE mode;

    public ColorPaletteColor(int parameter, CameraInfo.NIGHTLIGHT_MODE mode) {
        this.parameter = parameter;
        this.mode = mode;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public CameraInfo.NIGHTLIGHT_MODE getMode() {
        return mode;
    }

    public void setMode(CameraInfo.NIGHTLIGHT_MODE mode) {
        this.mode = mode;
    }

    public int getColor(){
        // rgb returns the parameter unchanged, temperature converts the Kelvin value through
        // kelvinToRGB, and any other or null mode gives black.
        if(mode == CameraInfo.NIGHTLIGHT_MODE.rgb){
            return parameter;
        } else if(mode == CameraInfo.NIGHTLIGHT_MODE.temperature){
            return TemperatureColor.kelvinToRGB(parameter);
        }else return Color.BLACK;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;

        if(obj instanceof ColorPaletteColor){
            ColorPaletteColor color = (ColorPaletteColor) obj;
            // Both modes must be non-null, so an entry with a null mode equals nothing, not even
            // itself.
            return mode != null &&
                    color.getMode() != null &&
                    parameter == color.getParameter() &&
                    mode == color.getMode();
        }else return super.equals(obj);
    }
}
