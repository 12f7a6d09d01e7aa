// Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts): a plain View usable
// from XML that keeps the data, axis, legend and description settings the program gives it and
// draws nothing. A tap selects the entry of the first data set nearest to the tapped x (the data's
// x range spread over the view's width) and tells the value-selected listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected OnChartValueSelectedListener mSelectionListener;
    protected boolean mDrawMarkers = true;
    private final GestureDetector mGestureDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selectAt(e.getX());
                return true;
            }
        });
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void selectAt(float touchX) {
        if (mSelectionListener == null) {
            return;
        }
        // Only the first data set is searched, and an empty or missing set, or a view not yet laid
        // out, reports nothing selected.
        DataSet<? extends Entry> set = mData != null && mData.getDataSetCount() > 0 ? mData.getDataSetByIndex(0) : null;
        if (set == null || set.getEntryCount() == 0 || getWidth() == 0) {
            mSelectionListener.onNothingSelected();
            return;
        }
        // Spreads the data's x range linearly over the whole view width, with no axis offsets or
        // zoom, while the library maps a touch through its view-port transform. For example, an x
        // range of 0 to 10 on a 500 px view maps a tap at 250 px to x = 5.
        float x = set.getXMin() + (set.getXMax() - set.getXMin()) * touchX / getWidth();
        Entry entry = set.getEntryForXValue(x);
        mSelectionListener.onValueSelected(entry, new Highlight(entry.getX(), entry.getY(), 0));
    }
}
