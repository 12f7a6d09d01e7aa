/*
 * Shows a color wheel and a palette of saved colors for a light, and chooses the presenter that
 * drives it from the argument bundle. createPresenter tries mode-wizard arguments first, then
 * motion/audio action arguments, then plain light arguments, and picks a single-color or a
 * multi-color variant by the multi-color index. The presenters in this package register as the
 * change listener and push the current color through setColor. After that, releasing the wheel or
 * tapping a palette entry forwards the color to that listener. Palette contents are loaded from
 * LightColorRepository when the view is created and written back in onStop.
 */
package com.torvilor.android.settings.lights.colorpicker;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.babycam.ColorPalette;
import com.torvilor.android.babycam.ColorPaletteColor;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.OnColorPaletteColorClickListener;
import com.torvilor.android.babycam.OnColorPickerCircleActionListener;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.devices.lights.LightColorRepository;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.colorpicker.ModeWizardLightMultiColorPickerPresenter;
import com.torvilor.android.modes.light.colorpicker.ModeWizardLightSingleColorPresenter;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.colorpicker.SettingsLightActionColorPickerPresenter;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;

import java.util.Arrays;
import java.util.List;

public class SettingsLightColorPickerFragment extends BaseSettingsViewFragment implements SettingsLightColorPickerView, OnColorPickerCircleActionListener, OnColorPaletteColorClickListener {
    private ColorPickerCircle mColorPicker;
    private ColorPalette mColorPalette;
    /**
     * Fallback palette of six fixed colors, used only when the repository returns null.
     */
    private static final Integer[] COLORS = new Integer[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
            Color.RED,
            Color.MAGENTA,
            Color.YELLOW
    };

    /**
     * Assigned by the presenter and possibly never set, so each callback checks it for null before
     * forwarding.
     */
    private OnColorChangeListener changeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        mColorPicker = (ColorPickerCircle) view.findViewById(R.id.settings_light_color_picker);
        // The wheel is configured before the listener is attached, so setup calls cannot reach
        // onStopTouch with a half-built view.
        mColorPicker.setInnerCircleEnabled(true);
        mColorPicker.setMode(ColorPickerCircle.MODE.color);
        mColorPicker.setActionListener(this);
        mColorPalette = (ColorPalette) view.findViewById(R.id.settings_light_color_palette);
        // A null result means nothing has been stored yet, so the palette falls back to COLORS. A
        // non-null list, even an empty one, is used as it is.
        List<Integer> savedColors = LightColorRepository.getInstance().getColors(getActivity());
        if(savedColors == null) {
            mColorPalette.setColors(Arrays.asList(COLORS));
        } else {
            mColorPalette.setColors(savedColors);
        }
        mColorPalette.setOnColorPaletteColorClickListener(this);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves whatever the palette holds at stop time, including colors added through setColor
        // and onStopTouch during this session, so the next onCreateView shows them again.
        LightColorRepository.getInstance().setColors(getActivity(), mColorPalette.getColorValues());
    }

    @Override
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setColor(int color) {
        // Presenters call this on bind and again when rolling back a failed change. Each call also
        // hands the color to the palette's addColor, so a rolled-back color goes into the palette
        // as well.
        mColorPicker.setColor(color);
        mColorPalette.addColor(new ColorPaletteColor(color, CameraInfo.NIGHTLIGHT_MODE.rgb));
    }

    @Override
    public void setPaletteColors(List<Integer> colors) {
        mColorPalette.setColors(colors);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        // -1 means no slot is given and selects a single-color presenter. Any other value, for
        // example 2, selects the multi-color presenter for slot 2.
        int multiIndex = arguments.getInt("com.torvilor.android.MULTI_COLOR_INDEX", -1);
        SettingsLightArguments lightArguments = new SettingsLightArguments();
        ModeWizardArguments wizardArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();
        // Order decides the mode. If a bundle parses as more than one argument kind, the earlier
        // branch wins.
        if(wizardArguments.parse(arguments)) {
            if(multiIndex == -1) {
                return new ModeWizardLightSingleColorPresenter(wizardArguments);
            } else {
                return new ModeWizardLightMultiColorPickerPresenter(wizardArguments, multiIndex);
            }
        } else if(settingsMotionAudioArguments.parse(arguments)) {
            if(multiIndex == -1) {
                return SettingsLightActionColorPickerPresenter.single(settingsMotionAudioArguments.getDevice(),
                        settingsMotionAudioArguments.getActionDevice(LightInfo.class));
            } else {
                return SettingsLightActionColorPickerPresenter.multi(settingsMotionAudioArguments.getDevice(),
                        settingsMotionAudioArguments.getActionDevice(LightInfo.class), multiIndex);
            }
        } else if(lightArguments.parse(arguments)) {
            if(multiIndex == -1) {
                return new SettingsLightSingleColorPickerPresenter(lightArguments.getLight());
            } else {
                return new SettingsLightMultiColorPickerPresenter(lightArguments.getLight(), multiIndex);
            }
        } else {
            // A bundle matching none of the three argument kinds yields no presenter.
            return null;
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.settings_light_color_picker);
    }

    @Override
    public void setupHeader(View rootView) {
        View view = rootView.findViewById(R.id.settings_bar_light);
        // Layouts without this bar get no header setup.
        if (view == null) {
            return;
        }
        String[] header = new String[]{getBackString(),
                getString(R.string.lights_setting_title_choose_color), null};
        bar.setup(view, header, null, this);
    }

    @Override
    public void onStartTouch(ColorPickerCircle view) {
    }

    @Override
    public void onStopTouch(ColorPickerCircle view) {
        // The released color is added to the palette before the listener is notified, so it is
        // kept even if the presenter later rolls the device back.
        mColorPalette.addColor(new ColorPaletteColor(view.getColor(), CameraInfo.NIGHTLIGHT_MODE.rgb));
        if (changeListener != null) {
            changeListener.onColorChanged(view.getColor());
        }
    }

    /**
     * Intermediate drag values are ignored; a color is committed only in onStopTouch, so one drag
     * produces at most one change request.
     */
    @Override
    public void onColorPickerValueChanged(ColorPickerCircle view, int color) {
    }

    @Override
    public void onColorPaletteColorClick(ColorPaletteColor color) {
        // A palette tap moves the wheel and forwards the color, but unlike onStopTouch it does not
        // add the color to the palette again.
        mColorPicker.setColor(color.getColor());
        if (changeListener != null) {
            changeListener.onColorChanged(color.getColor());
        }
    }
}
