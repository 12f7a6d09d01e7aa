// Stand-in for MPAndroidChart's ViewPortHandler: the chart's zoom limits.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    public void setMaximumScaleX(float xScale) {
        if (xScale == 0f) {
            xScale = Float.MAX_VALUE;
        }
        mMaxScaleX = xScale;
    }
}
