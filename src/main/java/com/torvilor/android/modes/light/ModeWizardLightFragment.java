/*
 * Shows a light action's settings as a list: a duration seek bar, an optional brightness seek bar,
 * and color and flash rows that open further screens. Each setter from the view interface stores
 * its value in a field and rebuilds the whole list. The fields are the source for drawing, while
 * the seek bar items hold the live values that the getters read back. Seek bar moves and row
 * clicks go to whichever listeners were registered, and the presenter is chosen from the launch
 * arguments.
 */
package com.torvilor.android.modes.light;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.SettingsLightActionPresenter;

import java.util.ArrayList;

public class ModeWizardLightFragment extends BaseSettingsListViewFragment implements ModeWizardLightView, SettingsListView.OnItemClickListener, ISeekBarChangedListener {

    /**
     * Placeholder range used until setDurationRange arrives; max is kept above min so the first
     * seek bar built in onCreateView spans 0..1.
     */
    private int minDuration = 0;
    private int maxDuration = 1;
    private int stepDuration = 1;
    private int duration = 0;

    private boolean isBrightnessVisible = true;
    private int minBrightness = 0;
    private int maxBrightness = 1;
    private int brightness = 0;

    private LightInfo.ColorMode colorMode;
    private LightInfo.Flash flash;

    private EntryItemSeekBar itemDuration;
    private EntryItemSeekBar itemBrightness;
    private EntryItem itemColor;
    private EntryItem itemFlash;

    private OnDurationChangeListener durationChangeListener;
    private OnBrightnessChangeListener brightnessChangeListener;
    private OnOptionClickListener optionClickListener;

    @Override
    public @Nullable
    View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setOnItemClickListener(this);
        setOnSeekbarChangeListener(this);

        // Builds the list once with the placeholder fields; later setters rebuild it with real
        // values.
        refresh();
        return view;
    }

    /**
     * Creates new item objects on every call, so itemDuration, itemColor and itemFlash point at
     * the rows now shown, which the equals checks in the click and seek bar handlers rely on.
     */
    private void refresh() {
        ArrayList<Item> values = new ArrayList<>();
        values.clear();

        values.add(new SectionItem(getResourceString(R.string.mode_wiz_subtitle_how_long_light_on)));
        itemDuration = new EntryItemSeekBar(getResourceString(R.string.mode_wiz_label_for_a_fixed_amount), null, duration, minDuration, maxDuration, stepDuration);
        // Labels the value as a count of seconds by passing the raw seek bar value into the string
        // resource.
        itemDuration.setStringifier((value) -> getString(R.string.rule_label_recording_time_unit_seconds, value));
        values.add(itemDuration);

        values.add(new SectionItem(getResourceString(R.string.mode_wiz_subtitle_additional_options)));
        // When brightness is hidden, itemBrightness is not replaced and keeps whatever row an
        // earlier build created.
        if (isBrightnessVisible) {
            itemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness), null, brightness, minBrightness, maxBrightness);
            // Shows brightness as a share of the maximum, not of the range: value 128 with max 255
            // gives 128/255*100 = 50.2, which rounds to 50%.
            itemBrightness.setStringifier((value) -> Math.round((float) value / maxBrightness * 100f) + "%");
            values.add(itemBrightness);
        }

        itemColor = new EntryItem(getString(R.string.cw_color), LightTextUtils.getColorModeString(getActivity(), colorMode));
        itemColor.setArrowVisible(true);
        values.add(itemColor);

        itemFlash = new EntryItem(getString(R.string.cw_flash), LightTextUtils.getFlashString(getActivity(), flash));
        itemFlash.setArrowVisible(true);
        values.add(itemFlash);

        setItems(values);
    }

    @Override
    public void setOnDurationChangeListener(OnDurationChangeListener listener) {
        durationChangeListener = listener;
    }

    @Override
    public void setOnBrightnessChangeListener(OnBrightnessChangeListener listener) {
        brightnessChangeListener = listener;
    }

    @Override
    public void setOnOptionClickListener(OnOptionClickListener listener) {
        optionClickListener = listener;
    }

    @Override
    public void setDurationRange(int minDuration, int maxDuration, int stepDuration) {
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
        this.stepDuration = stepDuration;
        refresh();
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
        refresh();
    }

    /**
     * Reads the seek bar rather than the field, so it returns where the user dragged even though
     * the field is set only by setDuration.
     */
    @Override
    public int getDuration() {
        return itemDuration.getValue();
    }

    @Override
    public void setBrightnessVisible(boolean visible) {
        isBrightnessVisible = visible;
        refresh();
    }

    @Override
    public void setBrightnessRange(int min, int max) {
        minBrightness = min;
        maxBrightness = max;
        refresh();
    }

    @Override
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        refresh();
    }

    @Override
    public int getBrightness() {
        // Like getDuration, returns the live seek bar value from the last brightness row that was
        // built.
        return itemBrightness.getValue();
    }

    @Override
    public void setColorMode(LightInfo.ColorMode colorMode) {
        this.colorMode = colorMode;
        refresh();
    }

    @Override
    public void setFlash(LightInfo.Flash flash) {
        this.flash = flash;
        refresh();
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return new ListViewBundle(R.layout.mode_wizard_light, R.id.mode_wizard_light_listview);
    }

    @Override
    public void setupHeader(View view) {
        // The header is optional in the layout; without the bar view nothing is set up.
        View headerBar = view.findViewById(R.id.mode_wizard_light_bar);
        if (headerBar == null) {
            return;
        }

        // Titles are the back label, the screen title and an empty third entry.
        String[] titles = new String[]{getBackString(), getResourceString(R.string.mode_wiz_title_light_options), ""};
        bar.setup(headerBar, titles, null, this);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle bundle) {
        final ModeWizardArguments arguments = new ModeWizardArguments();
        final SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();
        if (arguments.parse(bundle)) {
            return new ModeWizardLightRulePresenter(arguments);
        } else if (settingsMotionAudioArguments.parse(bundle)) {
            return SettingsLightActionPresenter.forDevice(settingsMotionAudioArguments.getDevice(), settingsMotionAudioArguments.getActionDevice(LightInfo.class));
        }
        return null;
    }

    @Override
    public void onSeekBarChanged(EntryItemSeekBar item) {
        // The moved row is matched against the rows from the last build; moves on any other row
        // are ignored.
        if (item.equals(itemBrightness)) {
            if (brightnessChangeListener != null) {
                brightnessChangeListener.onBrightnessChange(itemBrightness.getValue());
            }
        }
        else if (item.equals(itemDuration)) {
            if (durationChangeListener != null) {
                durationChangeListener.onDurationChange(itemDuration.getValue());
            }
        }
    }

    @Override
    public void onItemClick(com.torvilor.android.settings.Item item) {
        // Without a listener, clicks on the color and flash rows do nothing.
        if (optionClickListener != null) {
            if (item.equals(itemColor)) {
                optionClickListener.onColorOptionClicked();
            }
            else if (item.equals(itemFlash)) {
                optionClickListener.onFlashOptionClicked();
            }
        }
    }
}
