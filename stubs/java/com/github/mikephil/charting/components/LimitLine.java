// Stand-in for MPAndroidChart's LimitLine: a line across the chart at one axis value.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

    private final float mLimit;
    private int mLineColor = 0xffed5b5b;
    private float[] mDash;

    public LimitLine(float limit) {
        mLimit = limit;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDash = new float[]{lineLength, spaceLength, phase};
    }
}
