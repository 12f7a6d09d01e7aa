// Stand-in for MPAndroidChart's XAxis, in the vendor's form with setValuesDivisibleBy (label every
// so many x values) and setCustomFirst (the x index of the first label).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mValuesDivisibleBy = 1;
    private int mCustomFirst;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setValuesDivisibleBy(float divisibleBy) {
        mValuesDivisibleBy = divisibleBy;
    }

    public void setCustomFirst(int customFirst) {
        mCustomFirst = customFirst;
    }
}
