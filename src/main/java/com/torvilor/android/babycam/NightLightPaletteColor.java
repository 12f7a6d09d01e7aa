/*
 * Holds one night-light palette entry as a mode plus an int parameter and turns it into a color on
 * demand. In rgb mode the parameter is the color itself, and in temperature mode it is passed to
 * TemperatureColor.kelvinToRGB. Equality compares mode and parameter so that entries can be
 * matched against each other.
 */
package com.torvilor.android.babycam;

import android.graphics.Color;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.utils.TemperatureColor;

public class NightLightPaletteColor
{
    private int parameter;
    private CameraInfo.NIGHTLIGHT_MODE mode;

    public NightLightPaletteColor(int parameter, CameraInfo.NIGHTLIGHT_MODE mode)
    {
        this.parameter = parameter;
        this.mode = mode;
    }

    public int getParameter()
    {
        return parameter;
    }

    public void setParameter(int parameter)
    {
        this.parameter = parameter;
    }

    public CameraInfo.NIGHTLIGHT_MODE getMode()
    {
        return mode;
    }

    public void setMode(CameraInfo.NIGHTLIGHT_MODE mode)
    {
        this.mode = mode;
    }

    public int getColor()
    {
        // A null mode, or any mode other than the two handled below, falls through and yields
        // black.
        int color = Color.BLACK;

        if (mode == CameraInfo.NIGHTLIGHT_MODE.rgb)
        {
            color = parameter;
        }
        else if (mode == CameraInfo.NIGHTLIGHT_MODE.temperature)
        {
            color = TemperatureColor.kelvinToRGB(parameter);
        }

        return color;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o != null)
        {
            if (o instanceof NightLightPaletteColor)
            {
                NightLightPaletteColor npc = (NightLightPaletteColor) o;
                // A null mode on either side makes the result false, so an entry without a mode
                // never equals anything, not even itself.
                if (mode != null && npc.getMode() != null && parameter == npc.getParameter() && mode == npc.getMode())
                    result = true;
            }
            else
            {
                // Any other type falls back to Object.equals reference identity.
                result = super.equals(o);
            }
        }
        return result;
    }
}
