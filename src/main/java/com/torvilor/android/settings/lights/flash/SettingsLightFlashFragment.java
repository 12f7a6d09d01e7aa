/*
 * Shows a list screen where the user picks one flash value for a light: a section header, then one
 * radio row per option, with the current value checked. The presenter supplies options and the
 * selection through setOptions and setFlash, and each call rebuilds the whole list. A tap on a row
 * does not move the check mark itself. It only reports the choice to the registered change
 * listener, and the screen updates when the presenter pushes the new value back.
 */
package com.torvilor.android.settings.lights.flash;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.flash.ModeWizardLightFlashPresenter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.flash.SettingsLightActionFlashPresenter;

import java.util.ArrayList;
import java.util.List;

public class SettingsLightFlashFragment extends BaseSettingsListViewFragment implements SettingsLightFlashView, IRadioClickedListener, SettingsListView.OnItemClickListener {
    private SettingsLightFlashView.OnFlashChangeListener changeListener;
    /**
     * Own copy of the options, filled by setOptions; it starts empty, so a refresh before any
     * options arrive shows only the section header.
     */
    private List<LightInfo.Flash> options = new ArrayList<>();
    /**
     * Current value, compared by identity when marking rows; it is null until setFlash is called,
     * which leaves every row unchecked.
     */
    private LightInfo.Flash selectedFlash;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both click routes are registered because a tap may arrive as a plain item click or as a
        // radio click; onItemClick forwards radio rows to onRadioClick.
        setOnItemClickListener(this);
        setOnRadioClickListener(this);
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return getDefaultListViewBundle();
    }

    @Override
    public void setupHeader(View anchor) {
        View header = anchor.findViewById(R.id.settings_bar);
        if(header == null) {
            return;
        }
        String titles[] = new String[3];
        titles[0] = getBackString();
        titles[1] = getString(R.string.cw_flash);
        titles[2] = null;
        bar.setup(header, titles, null, this);
    }

    private void refresh() {
        List<Item> items = new ArrayList<>();

        items.add(new SectionItem(getString(R.string.lights_setting_label_what_to_flash)));
        // Rows appear in the order the options list holds them.
        Stream.of(options).map(this::createFlashItem).forEach(items::add);

        setItems(items);
    }

    private EntryItemRadio createFlashItem(LightInfo.Flash flash) {
        EntryItemRadio flashItem = new EntryItemRadio(LightTextUtils.getFlashString(getActivity(), flash), null);
        // The flash is stored on the row so onRadioClick can read it back.
        flashItem.setItemObject(flash);
        flashItem.setSelected(flash == selectedFlash);
        flashItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        flashItem.setClickable(true);
        return flashItem;
    }

    @Override
    public void setOnFlashChangeListener(SettingsLightFlashView.OnFlashChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void setOptions(List<LightInfo.Flash> options) {
        // Copying into the field's own list keeps later changes to the caller's list from reaching
        // this screen.
        this.options.clear();
        this.options.addAll(options);

        refresh();
    }

    @Override
    public void setFlash(LightInfo.Flash flash) {
        selectedFlash = flash;

        refresh();
    }

    @Override
    public SettingsPresenter createPresenter(Bundle fragmentArgs) {
        SettingsLightArguments lightArguments = new SettingsLightArguments();
        ModeWizardArguments modeArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments actionArguments = new SettingsMotionAudioArguments();

        // Argument sets are tried in a fixed order: mode wizard, then motion/audio action, then a
        // plain light. The first that parses picks the presenter, and null is returned when none
        // does.
        if(modeArguments.parse(fragmentArgs)) {
            return new ModeWizardLightFlashPresenter(modeArguments);
        } else if(actionArguments.parse(fragmentArgs)) {
            return SettingsLightActionFlashPresenter.forDevice(actionArguments.getDevice(),
                    actionArguments.getActionDevice(LightInfo.class));
        } else if(lightArguments.parse(fragmentArgs)) {
            return new SettingsLightFlashPresenter(lightArguments.getLight());
        }

        return null;
    }

    @Override
    public void onRadioClick(EntryItemRadio item) {
        LightInfo.Flash flash = (LightInfo.Flash) item.getItemObject();
        // Rows without a flash, and taps on the value already selected, send nothing, so
        // reselecting does not trigger another request.
        if(flash == null || flash == selectedFlash) {
            return;
        }

        if(changeListener != null) {
            changeListener.onFlashChanged(flash);
        }
    }

    @Override
    public void onItemClick(Item item) {
        if(item instanceof EntryItemRadio) {
            onRadioClick((EntryItemRadio) item);
        }
    }
}
