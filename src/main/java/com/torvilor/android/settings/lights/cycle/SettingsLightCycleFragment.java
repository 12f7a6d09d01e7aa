/*
 * Shows the available light cycle durations as a radio list labelled in seconds and reports the
 * user's choice to a presenter. createPresenter picks that presenter by trying wizard,
 * motion/audio action and plain light arguments in that order. setOptions and setCycle each
 * rebuild the whole list, so the marked item follows the last values pushed. Clicking a different
 * entry, either through its radio or the row, forwards the value through OnCycleChangeListener.
 */
package com.torvilor.android.settings.lights.cycle;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.cycle.ModeWizardLightCyclePresenter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.cycle.SettingsLightActionCyclePresenter;

import java.util.ArrayList;
import java.util.List;

public class SettingsLightCycleFragment extends BaseSettingsListViewFragment implements SettingsLightCycleView, IRadioClickedListener, SettingsListView.OnItemClickListener {

    /**
     * The fragment's own list; setOptions copies into it, so the caller's list is not kept.
     */
    private List<Integer> options = new ArrayList<>();
    /**
     * Cycle currently marked as selected. It changes only through setCycle and not on click, so
     * the selection reflects what the presenter pushes.
     */
    private int cycle;
    private OnCycleChangeListener changeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnItemClickListener(this);
        setOnRadioClickListener(this);
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return new ListViewBundle(R.layout.settings_light_cycle_duration, R.id.settings_listview);
    }

    @Override
    public void setupHeader(View rootView) {
        View view = rootView.findViewById(R.id.settings_bar_light);
        if (view == null) {
            return;
        }
        String[] header = new String[]{getBackString(),
                getString(R.string.lights_setting_title_cycle), null};
        bar.setup(view, header, null, this);
    }

    @Override
    public void setOnCycleChangeListener(OnCycleChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * Recreates every item from options. It is called after both setOptions and setCycle,
     * whichever arrives first, so the selection is recomputed each time.
     */
    private void refresh() {
        setItems(Stream.of(options)
                .map(this::createCycleItem)
                .map(item -> (Item) item)
                .toList());
    }

    private EntryItemRadio createCycleItem(int cycle) {
        // The label formats the cycle number into the seconds string; a value of 5 fills that
        // string with 5.
        EntryItemRadio entryItemRadio = new EntryItemRadio(getString(R.string.cw_num_Seconds, cycle), null);
        entryItemRadio.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        entryItemRadio.setClickable(true);
        // The value is stored on the item so onRadioClick can read it back without looking up the
        // list position.
        entryItemRadio.setItemObject(cycle);
        // Exactly the option equal to the current cycle is marked. If no option matches, none is
        // marked.
        entryItemRadio.setSelected(cycle == this.cycle);
        return entryItemRadio;
    }

    @Override
    public void setOptions(List<Integer> options) {
        this.options.clear();
        this.options.addAll(options);
        this.refresh();
    }

    @Override
    public void setCycle(int cycle) {
        this.cycle = cycle;
        this.refresh();
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {
        SettingsLightArguments lightArguments = new SettingsLightArguments();
        ModeWizardArguments wizardArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();
        // Order decides which presenter wins when a bundle parses as more than one argument kind;
        // a bundle matching none yields no presenter.
        if(wizardArguments.parse(arguments)) {
            return new ModeWizardLightCyclePresenter(wizardArguments);
        } else if(settingsMotionAudioArguments.parse(arguments)) {
            return SettingsLightActionCyclePresenter.forDevice(settingsMotionAudioArguments.getDevice(),
                    settingsMotionAudioArguments.getActionDevice(LightInfo.class));
        } else if(lightArguments.parse(arguments)) {
            return new SettingsLightCyclePresenter(lightArguments.getLight());
        } else {
            return null;
        }
    }

    @Override
    public void onRadioClick(EntryItemRadio radioItem) {
        // Unboxes the Integer stored by createCycleItem.
        int cycle = (int) radioItem.getItemObject();
        // Clicking the already selected duration sends nothing, and with no listener set clicks
        // are dropped.
        if(cycle != this.cycle && changeListener != null) {
            changeListener.onCycleChanged(cycle);
        }
    }

    @Override
    public void onItemClick(Item item) {
        // Rows that are not radio entries are ignored.
        if(item instanceof EntryItemRadio) {
            onRadioClick((EntryItemRadio) item);
        }
    }
}
