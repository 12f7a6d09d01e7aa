/*
 * Offers three power modes on a seek bar with clickable labels on the left, centre and right.
 * Progress is snapped to 0, 50 or 100, and the label of the current mode is shown in bold.
 * onProgressChanged maps any progress value to a mode index and snaps the bar to it. The listener
 * hears about a change only when a drag ends or a label is clicked, and only if the index differs
 * from the one recorded when that interaction began. setSelectedIndex moves the bar without
 * notifying the listener.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

public class PowerModeSwitch extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private SeekBar mSeekBar;
    private ArloTextView[] mTextViews;
    /**
     * Starts at index 0, matching the left label, which setup() makes bold.
     */
    private int mSelectedIndex = POWER_MODE_BEST_VIDEO_QUALITY;
    private int mLastSelectedIndex = POWER_MODE_BEST_VIDEO_QUALITY;
    private OnPowerModeChangeListener mChangeListener;

    public static final int POWER_MODE_BEST_VIDEO_QUALITY = 0;
    public static final int POWER_MODE_BALANSED   = 1;
    public static final int POWER_MODE_BEST_BATTERY_LIFE = 2;

    public PowerModeSwitch(Context context) {
        super(context);
        setup(context);
    }

    public PowerModeSwitch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        setup(context);
    }

    public PowerModeSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup (Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.power_mode_switch, this, true);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        ArloTextView tvLeft = (ArloTextView) findViewById(R.id.textLeft);
        tvLeft.setTypeface(AppTypeface.BOLD);
        tvLeft.setOnClickListener(this);
        ArloTextView tvRight = (ArloTextView) findViewById(R.id.textRight);
        tvRight.setOnClickListener(this);
        ArloTextView tvCenter = (ArloTextView) findViewById(R.id.textCenter);
        tvCenter.setOnClickListener(this);
        // Array order is left, centre, right, so the positions match mode indices 0, 1 and 2 used
        // by changeBoldTextView.
        mTextViews = new ArloTextView[]{tvLeft,tvCenter,tvRight} ;
    }

    public void setOnPowerModeChangeListener(OnPowerModeChangeListener listener) {
        mChangeListener = listener;
    }

    public void setSelectedIndex(int index) {
        // Index 0, 1 or 2 maps to progress 0, 50 or 100. The resulting onProgressChanged updates
        // mSelectedIndex and the bold label.
        mSeekBar.setProgress(index * 50);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private void changeBoldTextView(int fromIndex, int toIndex) {
        mTextViews[fromIndex].setTypeface(AppTypeface.REGULAR);
        // When fromIndex equals toIndex, the label is set regular and then bold again, so it ends
        // bold.
        mTextViews[toIndex].setTypeface(AppTypeface.BOLD);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int newSelectedIndex = POWER_MODE_BEST_VIDEO_QUALITY;
        // Progress up to 30 selects index 0, 31 to 69 selects 1, and 70 or more selects 2. For
        // example, 40 selects 1.
        if (progress <= 30)
            newSelectedIndex = POWER_MODE_BEST_VIDEO_QUALITY;
        else if (progress > 30 && progress < 70)
            newSelectedIndex = POWER_MODE_BALANSED;
        else if (progress >= 70)
            newSelectedIndex = POWER_MODE_BEST_BATTERY_LIFE;

        changeBoldTextView(mSelectedIndex,newSelectedIndex);
        mSelectedIndex = newSelectedIndex;
        // Snapping a raw value such as 40 to 50 calls back into this method with 50. That value
        // maps to the same index, so the second pass leaves the state unchanged.
        seekBar.setProgress(mSelectedIndex *  50);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Records the mode before a drag so onStopTrackingTouch reports only a net change, not
        // each intermediate step.
        mLastSelectedIndex = mSelectedIndex;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mLastSelectedIndex != mSelectedIndex && mChangeListener != null)
            mChangeListener.onPowerModeChanged(mSelectedIndex);
    }

    @Override
    public void onClick(View v) {
        // setProgress below runs onProgressChanged synchronously, so mSelectedIndex already holds
        // the new mode when the comparison after the switch runs.
        mLastSelectedIndex = mSelectedIndex;
        switch (v.getId()) {
            case R.id.textLeft:
                mSeekBar.setProgress(0);
                break;
            case R.id.textCenter:
                mSeekBar.setProgress(50);
                break;
            case R.id.textRight:
                mSeekBar.setProgress(100);
        }
        // Clicking the label of the mode already selected sends no notification.
        if (mLastSelectedIndex != mSelectedIndex && mChangeListener != null)
            mChangeListener.onPowerModeChanged(mSelectedIndex);
    }

    public interface OnPowerModeChangeListener {
        void onPowerModeChanged(int powerMode);
    }
}
