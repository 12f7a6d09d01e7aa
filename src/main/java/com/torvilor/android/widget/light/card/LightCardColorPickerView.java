/*
 * Combines a colour wheel, a palette of saved colours and a multiple-colour button in one view,
 * and turns their events into three listener interfaces. Touching the wheel reports the start and
 * end of the touch. On release it also reports the wheel's current colour as a picker selection,
 * so a colour is reported once per gesture rather than continuously while dragging. Tapping a
 * palette entry reports that entry's colour as a palette selection, and the button reports a
 * multiple-colour click. setPaletteColors and setSelectedColor push values in from outside.
 */
package com.torvilor.android.widget.light.card;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.babycam.ColorPalette;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.OnColorPickerCircleActionListener;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class LightCardColorPickerView extends RelativeLayout {
    // Listener
    private OnColorSelectedListener mColorSelectedListener;
    /**
     * Called with true when a wheel touch starts and with false when it ends.
     */
    private OnColorCircleTouchedListener mCircleTouchListener;

    // Layout
    private ColorPickerCircle mColorPicker;
    private ColorPalette mColorPalette;

    // multiple colors
    private OnMultiColorClickListener multiClickListener;

    public LightCardColorPickerView(Context context) {
        super(context);
        setup();
    }

    public LightCardColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LightCardColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LightCardColorPickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_light_card_color_picker, this, true);
        mColorPicker = findViewById(R.id.color_picker_widget_color_picker);
        mColorPicker.setInnerCircleEnabled(true);
        mColorPicker.setActionListener(new OnColorPickerCircleActionListener() {
            @Override
            public void onStartTouch(ColorPickerCircle circle) {
                if (mCircleTouchListener != null) {
                    mCircleTouchListener.onColorCircleTouched(LightCardColorPickerView.this, true);
                }
            }

            @Override
            public void onStopTouch(ColorPickerCircle circle) {
                // The end of the touch is reported before the colour, so the listener learns that
                // the drag is over before it receives the selection.
                if (mCircleTouchListener != null) {
                    mCircleTouchListener.onColorCircleTouched(LightCardColorPickerView.this, false);
                }
                if (mColorSelectedListener != null) {
                    mColorSelectedListener.onColorSelectedWithPicker(LightCardColorPickerView.this, circle.getColor());
                }
            }

            @Override
            public void onColorPickerValueChanged(ColorPickerCircle circle, int color) {

            }
        });

        mColorPalette = findViewById(R.id.color_picker_widget_color_palette);
        // The palette hands over an entry object; only its colour value is passed on.
        mColorPalette.setOnColorPaletteColorClickListener(color -> {
            if (mColorSelectedListener != null) {
                mColorSelectedListener.onColorSelectedWithPalette(LightCardColorPickerView.this, color.getColor());
            }
        });

        // multiple colors
        ArloTextView multipleColorButton = findViewById (R.id.color_picker_widget_multiple_color_button);
        multipleColorButton.setTypeface(AppTypeface.BOLD);
        multipleColorButton.setOnClickListener(view ->
        {
            if (multiClickListener != null)
                multiClickListener.onMultiColorCliked (LightCardColorPickerView.this);

        });

    }

    /**
     * Replaces the palette's entries with the given list, for example the repository's saved
     * colours.
     */
    public void setPaletteColors(List<Integer> colors) {
        mColorPalette.setColors(colors);
    }

    /**
     * Sets the wheel's colour from outside, such as the device's stored single colour.
     */
    public void setSelectedColor(int color) {
        mColorPicker.setColor(color);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        mColorSelectedListener = onColorSelectedListener;
    }

    public void setOnColorCircleTouchListener(OnColorCircleTouchedListener onColorCircleTouchListener) {
        mCircleTouchListener = onColorCircleTouchListener;
    }

    public void setOnMultiColorClickListener (OnMultiColorClickListener listener)
    {
        multiClickListener = listener;
    }


    /**
     * The two callbacks tell the sources apart: the wheel, reported on release, and the palette,
     * reported on tap.
     */
    public interface OnColorSelectedListener {
        void onColorSelectedWithPicker(LightCardColorPickerView colorView, int color);

        void onColorSelectedWithPalette(LightCardColorPickerView colorView, int color);
    }

    public interface OnColorCircleTouchedListener {
        void onColorCircleTouched(LightCardColorPickerView colorView, boolean touched);
    }

    public interface OnMultiColorClickListener {
        void onMultiColorCliked (LightCardColorPickerView pickerView);
    }
}
