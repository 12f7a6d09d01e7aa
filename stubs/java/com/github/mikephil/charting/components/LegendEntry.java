// Stand-in for MPAndroidChart's LegendEntry: one custom legend line, its label and colour.
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;
    public int formColor;
}
