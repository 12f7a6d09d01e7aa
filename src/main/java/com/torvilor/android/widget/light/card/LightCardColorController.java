/*
 * Binds a LightCardColorWidget to a LightInfo. The constructor registers this controller as all
 * four of the widget's listeners. refresh pushes the device's mode, colour and pattern, plus the
 * saved palette, into the widget. Widget events are translated and passed on to this controller's
 * own listeners. Colours chosen with the picker are saved to LightColorRepository before they are
 * forwarded, while palette picks are only shown and forwarded. Mode and pattern changes are
 * forwarded without this class writing to the LightInfo.
 */
package com.torvilor.android.widget.light.card;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torvilor.android.devices.lights.LightColorRepository;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.widget.card.DeviceCardWidgetController;

import java.util.List;

/**
 * Light Card color widget controller.
 * Keeps the widget in sync with the light's color mode, color, palette and pattern,
 * and forwards user changes to its listeners.
 */
public class LightCardColorController extends DeviceCardWidgetController<LightCardColorWidget, LightInfo> implements LightCardColorPickerView.OnColorSelectedListener, LightCardColorWidget.OnColorModeChangedListener, LightCardColorWidget.OnBeamWidthChangedListener, LightCardColorPickerView.OnMultiColorClickListener {

    private OnColorSelectedListener mColorListener;
    private OnColorModeChangedListener mModeListener;
    private OnPatternChangedListener mPatternListener;
    private OnMultiColorClickListener multiClickListener;
    
    /**
     * Passed to the repository for every palette read and write.
     */
    private Context mContext;

    public LightCardColorController(Context context, @NonNull LightCardColorWidget widget, @NonNull LightInfo info) {
        super(widget, info);
        mContext = context;

        // The widget events are wired at construction, but each outgoing listener stays null until
        // its setter runs, and events that arrive before then are dropped.
        widget.setOnColorSelectedListener(this);
        widget.setOnModeChangedListener(this);
        widget.setOnBeamWidthChangedListener(this);
        widget.setOnMultiColorClickListener (this);
    }

    @Override
    public void refresh() {
        // The colour controls are enabled for every colour mode except white.
        getWidget().setColorEnabled(getDevice().getColorMode() != LightInfo.ColorMode.white);
        getWidget().setSelectedColor(getDevice().getSingleColor());
        // The palette is reloaded from the repository on each refresh, so colours saved elsewhere
        // appear.
        List<Integer> colors = LightColorRepository.getInstance().getColors(mContext);
        getWidget().setPaletteColors(colors);
        getWidget().setPattern(getDevice().getPattern());
    }

    @Override
    public void onColorSelectedWithPicker(LightCardColorPickerView colorView, int color) {
        //  save the picked color and reload the repository state
        LightColorRepository.getInstance().saveColor(mContext, color);
        List<Integer> colors = LightColorRepository.getInstance().getColors(mContext);
        // display it
        getWidget().setPaletteColors(colors);
        // Unlike the palette path, this one does not call setSelectedColor, because the colour
        // came from the picker circle itself.
        if (mColorListener != null) {
            mColorListener.onColorSelected(this, color);
        }
    }

    @Override
    public void onColorSelectedWithPalette(LightCardColorPickerView colorView, int color) {
        // A palette pick moves the picker to that colour, but nothing is saved to the repository.
        getWidget().setSelectedColor(color);
        if (mColorListener != null) {
            mColorListener.onColorSelected(this, color);
        }
    }

    @Override
    public void onColorModeChanged(LightCardColorWidget lightCardRGBWWidget, boolean rgbWState) {
        if (mModeListener != null) {
            // The widget's boolean maps to a mode: true gives single and false gives white.
            mModeListener.onColorModeChanged(this, rgbWState ? LightInfo.ColorMode.single : LightInfo.ColorMode.white);
        }
    }

    @Override
    public void onBeamWidthChanged(LightCardColorWidget lightCardRGBWWidget, LightInfo.Pattern pattern) {
        // The pattern is passed on unchanged, tagged with this controller as the source.
        if (mPatternListener != null) {
            mPatternListener.onPatternChanged(this, pattern);
        }
    }

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        mColorListener = onColorSelectedListener;
    }

    public void setOnModeChangedListener(OnColorModeChangedListener onModeChangedListener) {
        mModeListener = onModeChangedListener;
    }

    public void setOnPatternChangedListener(OnPatternChangedListener onPatternChangedListener) {
        mPatternListener = onPatternChangedListener;
    }

    public void setOnMultiColorClickListener (OnMultiColorClickListener listener)
    {
        multiClickListener = listener;
    }

    @Override
    public void onMultiColorCliked (LightCardColorPickerView colorPickerView)
    {
        if (multiClickListener != null)
            multiClickListener.onMultiColorClicked (this);
    }


    public interface OnColorSelectedListener {
        void onColorSelected(LightCardColorController controller, int color);
    }

    public interface OnColorModeChangedListener {
        void onColorModeChanged(LightCardColorController controller, LightInfo.ColorMode mode);
    }

    public interface OnPatternChangedListener {
        void onPatternChanged(LightCardColorController controller, LightInfo.Pattern pattern);
    }

    public interface OnMultiColorClickListener {
        void onMultiColorClicked (LightCardColorController controller);
    }
}
