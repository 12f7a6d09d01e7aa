// Stand-in for MPAndroidChart's Legend: the chart's legend, with the custom entries it is given.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {

    private List<LegendEntry> mCustomEntries = new ArrayList<>();
    private float mFormSize = 8f;

    public void setCustom(List<LegendEntry> entries) {
        mCustomEntries = new ArrayList<>(entries);
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }
}
