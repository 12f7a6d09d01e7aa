/*
 * Lists the beam-width patterns a light offers as radio items under a section header, with the
 * current pattern checked, and reports the user's pick to a listener. A presenter chosen from the
 * fragment arguments drives it through setOptions and setBeamWidth. Each of those stores its value
 * and rebuilds the whole list. A tap never moves the check mark directly: the fragment only calls
 * the listener, and the checked item changes only when setBeamWidth is called again.
 */
package com.torvilor.android.settings.lights.beamwidth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.beamwidth.ModeWizardLightBeamWidthPresenter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.beamwidth.SettingsLightActionBeamWidthPresenter;

import java.util.ArrayList;
import java.util.List;

public class SettingsLightBeamWidthFragment
    extends BaseSettingsListViewFragment
    implements SettingsLightBeamWidthView, SettingsListView.OnItemClickListener,
               IRadioClickedListener {

  /**
   * Holds a copy of the last option list so each rebuild can recreate every item. setOptions
   * replaces its contents rather than keeping the caller's list.
   */
  private List<LightInfo.Pattern> options = new ArrayList<>();
  /**
   * Stays null until setBeamWidth is called, so until then no item is checked.
   */
  private LightInfo.Pattern selectedBeamWidth;
  private OnBeamWidthChangeListener changeListener;

  @Override
  protected ListViewBundle getListViewBundle() {
    return getDefaultListViewBundle();
  }

  @Override
  public void setupHeader(View view) {
    View settingsBarView = view.findViewById(R.id.settings_bar);
    // Layouts without a settings bar get no header.
    if (settingsBarView == null) {
      return;
    }
    // Holds the back label, the screen title and an empty third entry for the bar.
    String[] title =
        {getBackString(), getString(R.string.lights_setting_label_beam_width), ""};
    bar.setup(settingsBarView, title, null, this);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is both the row listener and the radio listener, so a tap on a row and a tap on
    // its radio both end in onRadioClick.
    setOnItemClickListener(this);
    setOnRadioClickListener(this);
  }

  @Override
  public void setOnBeamWidthChangeListener(OnBeamWidthChangeListener changeListener) {
    this.changeListener = changeListener;
  }

  private void refresh() {
    // Rebuilds the list from scratch: a section header, then one radio item per option in option
    // order. With no options, only the header shows.
    List<Item> items = new ArrayList<>();
    items.clear();
    items.add(new SectionItem(getString(R.string.lights_setting_label_choose_a_beam)));
    Stream.of(options)
        .map(this::createBeamWidthItem)
        .forEach(items::add);
    setItems(items);
  }

  private EntryItemRadio createBeamWidthItem(LightInfo.Pattern pattern) {
    EntryItemRadio item = new EntryItemRadio(
        LightTextUtils.getPatternString(getActivity(), pattern), null);
    item.setItemObject(pattern);
    // Pattern is an enum, so identity comparison finds the selected constant, and a null selection
    // checks nothing.
    item.setSelected(pattern == selectedBeamWidth);
    item.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
    item.setClickable(true);
    return item;
  }

  @Override
  public void setOptions(List<LightInfo.Pattern> options) {
    // Clearing before copying makes a repeated call replace the list rather than append to it.
    this.options.clear();
    this.options.addAll(options);
    refresh();
  }

  @Override
  public void setBeamWidth(LightInfo.Pattern beamWidth) {
    this.selectedBeamWidth = beamWidth;
    refresh();
  }

  @Override
  public SettingsPresenter createPresenter(Bundle arguments) {
    SettingsLightArguments settingsLightArguments = new SettingsLightArguments();
    ModeWizardArguments modeWizardArguments = new ModeWizardArguments();
    SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();
    SettingsPresenter presenter = null;

    // Tries the argument parsers in a fixed order (mode wizard, then motion-audio action, then
    // light settings) and takes the first that succeeds. If none parse, null is returned.
    if (modeWizardArguments.parse(arguments)) {
      presenter = new ModeWizardLightBeamWidthPresenter(modeWizardArguments);
    } else if (settingsMotionAudioArguments.parse(arguments)) {
      presenter = SettingsLightActionBeamWidthPresenter
          .forDevice(settingsMotionAudioArguments.getDevice(),
              settingsMotionAudioArguments.getActionDevice(LightInfo.class));
    } else if (settingsLightArguments.parse(arguments)) {
      presenter = new SettingsLightBeamWidthPresenter(settingsLightArguments.getLight());
    }

    return presenter;
  }

  @Override
  public void onItemClick(Item item) {
    // Rows that are not radio items, such as the section header, are ignored.
    if (item instanceof EntryItemRadio) {
      onRadioClick((EntryItemRadio) item);
    }
  }

  @Override
  public void onRadioClick(EntryItemRadio radioItem) {
    LightInfo.Pattern beamWidth = (LightInfo.Pattern) radioItem.getItemObject();
    // No callback is made for the pattern that is already selected, for an item without a pattern,
    // or before a listener is set.
    if (beamWidth != null && beamWidth != selectedBeamWidth && changeListener != null) {
      changeListener.onBeamWidthChanged(beamWidth);
    }
  }
}
