package com.torvilor.android.widget.light.card;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.card.DeviceCardWidget;

import java.util.List;

/**
 * Class representing UI widget responsible for cycle beam width and color, along with switching between these two options.
 * <p>
 * Widget is composed out of:
 * <ul>
 * <li> Switch used for selecting whether mColorPicker or beam is displayed
 * <li> mBeamView allows selection of beam of light width and offset
 * <li> mColorPicker is a color wheel mixed with palette of standard colors
 * </ul>
 */

public class LightCardColorWidget extends DeviceCardWidget {

    private Switch mModeSwitch;
    private LightCardColorPickerView mColorPicker;
    private boolean isColorEnabled = true;
    private View view;
    private LightCardColorPickerView.OnColorSelectedListener mColorSelectedListener;
    private LightCardColorPickerView.OnMultiColorClickListener multiClickListener;
    private OnColorCircleTouchedListener mCircleTouchedListener;
    private OnColorModeChangedListener mModeChangedListener;
    private OnBeamWidthChangedListener mBeamWidthListener;
    private LightCardColorBeamView mBeamView;
    private int beamHeight = 0;

    /**
     * Callback for beam width change.
     */
    public interface OnBeamWidthChangedListener {
        /**
         * Method that is called when beam width changes.
         *
         * @param widget     Object on which callback has occured.
         * @param newPattern New beam of light pattern, representing width and centering of beam.
         */
        void onBeamWidthChanged(LightCardColorWidget widget, LightInfo.Pattern newPattern);
    }

    /**
     * Callback for color mode (between Color / Beam) changes.
     */
    public interface OnColorModeChangedListener {
        /**
         * Method called when color mode control changes,
         *
         * @param widget Object on which callback has occured.
         * @param isColorEnabled True if new mode is color mode, false if new mode is beam mode.
         */
        void onColorModeChanged(LightCardColorWidget widget, boolean isColorEnabled);
    }

    /**
     * Callback that is called when color circle is touched.
     */
    public interface OnColorCircleTouchedListener {
        /**
         * Method that is called when color circle touch event starts or stops.
         * @param widget Object on which callback has occured.
         * @param circleTouched True if color circle is touched, false if it is released.
         */
        void onColorCircleTouched(LightCardColorWidget widget, boolean circleTouched);
    }

    public LightCardColorWidget(@NonNull Context context) {
        super(context);
    }

    public LightCardColorWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LightCardColorWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View createView() {
        // The root is kept in a field because beamViewSetup looks up the beam container through
        // it, including later calls from onConfigurationChanged.
        view = LayoutInflater.from(getContext()).inflate(R.layout.widget_light_card_color, null);

        ArloTextView textView = view.findViewById(R.id.color_widget_title_textview);
        textView.setTypeface(AppTypeface.BOLD);

        mModeSwitch = (Switch)view.findViewById(R.id.color_widget_mode_switch);
        // The switch goes through onModeSwitched, which ignores a state equal to isColorEnabled.
        // This is why displayControls can call setChecked without firing the mode listener a
        // second time.
        mModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onModeSwitched(isChecked));

        mColorPicker = (LightCardColorPickerView) view.findViewById(R.id.color_widget_color_picker);
        // The picker's touch events are re-sent with this widget as the source. The listener field
        // is read when each event arrives, so a listener set or cleared later still takes effect.
        mColorPicker.setOnColorCircleTouchListener((widget, circleTouched) -> {
            if(mCircleTouchedListener != null) {
                mCircleTouchedListener.onColorCircleTouched(this, circleTouched);
            }
        });

        // Color selections are passed on with the picker, not this widget, as the source. The
        // listener is read at event time, so it may be replaced or set to null at any point.
        mColorPicker.setOnColorSelectedListener(new LightCardColorPickerView.OnColorSelectedListener() {
            @Override
            public void onColorSelectedWithPicker(LightCardColorPickerView widget, int color) {
                if (mColorSelectedListener != null) {
                    mColorSelectedListener.onColorSelectedWithPicker(widget, color);
                }
            }

            @Override
            public void onColorSelectedWithPalette(LightCardColorPickerView widget, int color) {
                if (mColorSelectedListener != null) {
                    mColorSelectedListener.onColorSelectedWithPalette(widget, color);
                }
            }
        });

        mColorPicker.setOnMultiColorClickListener(view ->
        {
            if (multiClickListener != null)
            {
                multiClickListener.onMultiColorCliked(view);
            }
        });

        mBeamView = (LightCardColorBeamView)view.findViewById(R.id.color_widget_beam_view);
        // Beam changes are reported with this widget as the source, not the beam view.
        mBeamView.setOnBeamWidthChangedListener((beamViewWidget, newPattern) -> {
            if (mBeamWidthListener != null) {
                mBeamWidthListener.onBeamWidthChanged(this, newPattern);
            }
        });

        // Saves the beam view's height from the inflated layout before any orientation change is
        // applied. beamViewSetup uses it as the container height outside landscape, so it must be
        // read first.
        beamHeight = ((ConstraintLayout.LayoutParams)mBeamView.getLayoutParams()).height;
        beamViewSetup(getResources().getConfiguration().orientation);

        return view;
    }

    /**
     * Re-sizes the beam container on every configuration change, so rotating back from landscape
     * restores the saved height.
     */
    public void onConfigurationChanged(Configuration newConfig){

        super.onConfigurationChanged(newConfig);
        beamViewSetup(newConfig.orientation);

    }

    /**
     * Sets the beam image container's height: half the display height in landscape (a display 1080
     * px tall gives 540), otherwise beamHeight. Does nothing while the container has no layout
     * params.
     */
    private void beamViewSetup(int orientation){
        ConstraintLayout containerLayout = (ConstraintLayout)view.findViewById(R.id.beam_widget_imageview_container);
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();

        if(containerLayoutParams == null)
            return;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE){

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            containerLayoutParams.height =(int)(0.5 * metrics.heightPixels);
            containerLayout.setLayoutParams(containerLayoutParams);
        }
        else {
            containerLayoutParams.height =beamHeight;
            containerLayout.setLayoutParams(containerLayoutParams);
        }
    }

    /**
     * Acts only on an actual change. When displayControls calls setChecked with the current value,
     * the call returns here without notifying.
     */
    private void onModeSwitched(boolean isChecked) {
        if (isColorEnabled != isChecked) {
            isColorEnabled = isChecked;
            displayControls(isColorEnabled);
            if (mModeChangedListener != null) {
                mModeChangedListener.onColorModeChanged(this, isColorEnabled);
            }
        }
    }

    /**
     * Exactly one of the picker and the beam view is shown at a time. The hidden one is GONE, so
     * it takes no space.
     */
    private void displayControls(boolean isColorEnabled) {
        mModeSwitch.setChecked(isColorEnabled);
        mColorPicker.setVisibility(isColorEnabled ? VISIBLE : GONE);
        mBeamView.setVisibility(isColorEnabled ? GONE : VISIBLE);
    }

    /**
     * Sets selected color in the color wheel.
     * @param color Color to be selected.
     */
    public void setSelectedColor(int color) {
        mColorPicker.setSelectedColor(color);
    }

    /**
     * Sets palette of available standard colors.
     * @param colors List of colors to populate palette with.
     */
    public void setPaletteColors(List<Integer> colors) {
        mColorPicker.setPaletteColors(colors);
    }

    /**
     * Sets control mode - color or beam.
     * @param colorEnabled True for color control mode, false otherwise.
     */
    public void setColorEnabled(boolean colorEnabled) {
        // Changes the mode without notifying the mode listener: the setChecked call re-enters
        // onModeSwitched with an equal value.
        isColorEnabled = colorEnabled;
        displayControls(isColorEnabled);
    }

    /**
     * Sets currently selected mBeamView pattern.
     * @param pattern New currently selected beam pattern.
     */
    public void setPattern(LightInfo.Pattern pattern) {
        mBeamView.setPattern(pattern);
    }

    /**
     * Sets callback for color selection in color wheel or palette.
     * @param listener New color selection callback, or null to remove.
     */
    public void setOnColorSelectedListener(LightCardColorPickerView.OnColorSelectedListener listener) {
        mColorSelectedListener = listener;
    }

    /**
     * Sets callback for color wheel touch.
     * @param listener New callback, or null to remove.
     */
    public void setOnColorCircleTouchedListener(OnColorCircleTouchedListener listener) {
        mCircleTouchedListener = listener;
    }

    /**
     * Sets callback for color mode (color / beam) change.
     * @param listener New color mode changed callback, or null to remove.
     */
    public void setOnModeChangedListener(OnColorModeChangedListener listener) {
        mModeChangedListener = listener;
    }

    /**
     * Sets callback for beam width / centering change.
     * @param listener New beam changed callback, or null to remove.
     */
    public void setOnBeamWidthChangedListener(OnBeamWidthChangedListener listener) {
        mBeamWidthListener = listener;
    }

    /**
     * Sets the callback for the picker's multi-color click, or null to remove it.
     */
    public void setOnMultiColorClickListener(LightCardColorPickerView.OnMultiColorClickListener listener) {
        multiClickListener = listener;
    }
}
