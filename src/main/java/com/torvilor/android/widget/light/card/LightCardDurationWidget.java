package com.torvilor.android.widget.light.card;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.card.DeviceCardWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget representing UI controls for managing "duration" setup of lights.
 * <p>
 * Generally consists of three parts:
 * <ul>
 * <li> Title, "duration" label
 * <li> Current duration label
 * <li> Seekbar which allows for selecting the duration
 * </ul>
 */
public class LightCardDurationWidget extends DeviceCardWidget {
    private ArloTextView mDurationTextView;
    private ArloTextView mMinTextView;
    private ArloTextView mMaxTextView;
    private SeekBar mSeekBar;

    /**
     * Starts empty, so createView shows the disabled state until setValues is called.
     */
    private List<String> mValues = new ArrayList<>();
    /**
     * Index into mValues. setValues resets it to 0.
     */
    private int mSelectedIndex = 0;


    /**
     * Callback for duration changes.
     */
    public interface OnDurationChangedListener {
        /**
         * Method that is called when new duration is selected in UI.
         *
         * @param widget   Widget on which callback has occured.
         * @param newIndex Index of selected new duration in the list of possible durations.
         */
        void onDurationChanged(LightCardDurationWidget widget, int newIndex);
    }

    private OnDurationChangedListener mListener;

    public LightCardDurationWidget(@NonNull Context context) {
        super(context);
    }

    public LightCardDurationWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LightCardDurationWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected View createView() {

        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_light_card_duration, null);
        ArloTextView textView = root.findViewById(R.id.duration_widget_title_textview);
        textView.setTypeface(AppTypeface.BOLD);

        mDurationTextView = (ArloTextView) root.findViewById(R.id.duration_widget_duration_textview);

        mSeekBar = (SeekBar) root.findViewById(R.id.duration_widget_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the label follows the thumb. The selection is committed in
                // onStopTrackingTouch, so the listener fires at most once per gesture.
                if (fromUser) {
                    displaySelected(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSelected(seekBar.getProgress(), true);
            }
        });

        mMinTextView = (ArloTextView) root.findViewById(R.id.duration_widget_min_textview);

        mMaxTextView = (ArloTextView) root.findViewById(R.id.duration_widget_max_textview);


        processValues(mValues);

        return root;
    }

    private void displaySelected(int index) {
        mDurationTextView.setText(mValues.get(index));
    }

    /**
     * Null or empty values clear all labels and disable the seekbar.
     */
    private void processValues(List<String> values) {
        if (values == null || values.isEmpty()) {
            mMinTextView.setText("");
            mMaxTextView.setText("");
            mDurationTextView.setText("");
            mSeekBar.setMax(1);
            mSeekBar.setEnabled(false);
            return;
        }

        mSeekBar.setEnabled(true);
        // Seekbar progress is the list index: 4 values give the range 0..3.
        mSeekBar.setMax(values.size() - 1);

        String max = mValues.get(mValues.size() - 1);
        String min = mValues.get(0);
        String selected = mValues.get(mSelectedIndex);

        mMaxTextView.setText(max);
        mMinTextView.setText(min);
        mDurationTextView.setText(selected);
    }

    /**
     * Sets currently selected duration.
     *
     * @param index New duration represented by its index in the list of possible durations.
     */
    public void setSelectedIndex(int index) {
        // Programmatic progress does not pass the fromUser check, so onSelected is called
        // directly. It is called with fromUser false so the listener is not notified.
        mSeekBar.setProgress(index);
        onSelected(index, false);
    }

    /**
     * Sets values of durations available for selection.
     *
     * @param values List of possible duration strings.
     */
    public void setValues(List<String> values) {
        // Selection resets to 0, so callers set the index again afterwards, as the controller
        // does.
        mValues = values;
        mSelectedIndex = 0;
        processValues(mValues);
    }

    /**
     * With no values nothing changes. Otherwise the label is always refreshed. The index is stored
     * only when it differs, and the listener is notified only for user gestures.
     */
    private void onSelected(int index, boolean fromUser) {
        if (mValues == null || mValues.isEmpty()) {
            return;
        }
        displaySelected(index);

        if (mSelectedIndex != index) {
            mSelectedIndex = index;

            if (fromUser) {
                notifyDurationChanged(index);
            }
        }
    }

    /**
     * Sets callback for when duration changes.
     *
     * @param listener New callback for when duration changes, or null to remove.
     */
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mListener = listener;
    }

    private void notifyDurationChanged(int newIndex) {
        if (mListener != null) {
            mListener.onDurationChanged(this, newIndex);
        }
    }
}
