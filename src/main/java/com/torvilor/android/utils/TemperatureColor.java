package com.torvilor.android.utils;

import android.graphics.Color;

/**
 * Colour of white light at a colour temperature, for the night light's temperature picker.
 */
public class TemperatureColor {

    /**
     * Opaque RGB colour of a black body at the given temperature in kelvin, by the usual curve
     * fit (Tanner Helland) over 1000 K to 40000 K: 2700 K is a warm orange white, 6600 K white,
     * higher values turn blue.
     */
    public static int kelvinToRGB(int kelvin) {
        double temperature = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double red;
        double green;
        double blue;

        if (temperature <= 66) {
            red = 255;
            green = 99.4708025861 * Math.log(temperature) - 161.1195681661;
        } else {
            red = 329.698727446 * Math.pow(temperature - 60, -0.1332047592);
            green = 288.1221695283 * Math.pow(temperature - 60, -0.0755148492);
        }

        if (temperature >= 66) {
            blue = 255;
        } else if (temperature <= 19) {
            blue = 0;
        } else {
            blue = 138.5177312231 * Math.log(temperature - 10) - 305.0447927307;
        }

        return Color.rgb(clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(double value) {
        return (int) Math.round(Math.max(0, Math.min(255, value)));
    }
}
