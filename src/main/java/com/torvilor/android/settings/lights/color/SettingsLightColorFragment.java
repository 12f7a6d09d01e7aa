/*
 * Shows a list of three radio rows (white, single color and multi color) for choosing how a light
 * is colored. The presenter pushes values through the view setters into the colorMode, pattern and
 * singleColor fields, and each setter rebuilds the whole list. onResume also rebuilds it.
 * createPresenter picks a presenter by trying the mode wizard, then motion/audio action, then
 * plain light argument parsing. Clicks on a row or its radio go to the change listener only when
 * they name a different mode. Edit clicks go to the edit listener. The fragment never changes
 * colorMode itself on a click; the selection moves only when the presenter calls setColorMode.
 */
package com.torvilor.android.settings.lights.color;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.color.ModeWizardLightColorPresenter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.color.SettingsLightActionColorPresenter;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

public class SettingsLightColorFragment extends BaseSettingsListViewFragment implements SettingsLightColorView, SettingsListView.OnItemClickListener, OnSettingEditClickListener, IRadioClickedListener {

    /**
     * When true, every row shows its edit control; when false, only the selected row does. The new
     * value takes effect at the next refresh, because setEditableWhenUnselected does not rebuild
     * the list.
     */
    private boolean isEditableWhenUnselected = false;

    private EntryItemRadio mItemWhiteColor;

    /**
     * Until the presenter sets colorMode it stays null, so no row matches and every row is drawn
     * unselected.
     */
    private LightInfo.ColorMode colorMode;
    private int singleColor;
    private LightInfo.Pattern pattern;

    private EntryItemRadio mItemSingleColor;
    private EntryItemRadio mItemMultiColor;

    private SettingsLightColorView.OnColorModeChangeListener changeListener;
    private SettingsLightColorView.OnColorModeEditClickListener editClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for radio, row and edit events so that list interactions reach
        // onRadioClick, onItemClick and onSettingEditClicked.
        setOnRadioClickListener(this);
        setOnItemClickListener(this);
        setOnEditClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from the stored fields each time the fragment comes back to the
        // foreground.
        refresh();
    }

    @Override
    public void setupHeader(View view) {
        View barView = view.findViewById(R.id.settings_bar);

        // Layouts without a settings bar skip header setup entirely.
        if (barView == null) {
            return;
        }

        // Three title slots: the back label, the screen title and an empty third slot.
        String[] titles = new String[]{getBackString(), getString(R.string.cw_color), null};
        this.bar.setup(barView, titles, null, this);
    }

    @Override
    public void setOnColorModeChangeListener(OnColorModeChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void setOnColorModeEditClickListener(OnColorModeEditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    /**
     * Builds every row from scratch on each call and replaces the previous row fields. A row is
     * selected when its item object equals colorMode, so at most one row is selected.
     */
    private void refresh() {
        ArrayList<Item> items = new ArrayList<>();

        SectionItem sectionItemColor = new SectionItem(getString(R.string.lights_setting_label_how_to_color));
        items.add(sectionItemColor);

        // The white row's subtitle shows the display name of the current pattern.
        String patternName = LightTextUtils.getPatternString(getActivity(), pattern);
        mItemWhiteColor = new EntryItemRadio(getString(R.string.common_word_color_white), patternName);
        mItemWhiteColor.setItemObject(LightInfo.ColorMode.white);

        mItemWhiteColor.setSelected(colorMode == LightInfo.ColorMode.white);
        mItemWhiteColor.setCustomLayoutResource(R.layout.list_item_entry_color);
        // A row is editable if it is selected or if editing of unselected rows has been enabled.
        mItemWhiteColor.setEditable(isEditableWhenUnselected || mItemWhiteColor.isSelected());
        mItemWhiteColor.setClickable(true);
        mItemWhiteColor.setItemObject(LightInfo.ColorMode.white);
        items.add(mItemWhiteColor);

        mItemSingleColor = new EntryItemRadio(getString(R.string.cwc_single_color), null);

        // The single color row carries a gray circle tinted with singleColor, so the row previews
        // the chosen color.
        ImageView dotImageView = new ImageView(getActivity());
        dotImageView.setImageResource(R.drawable.circle_gray);
        dotImageView.setColorFilter(singleColor);
        // 15 dp of padding on every side, converted to pixels for this screen's density.
        int padding = PixelUtil.dpToPx(getActivity(), 15);
        dotImageView.setPadding(padding, padding, padding, padding);
        dotImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        TypedValue tv = new TypedValue();
        // listItemHeight holds the theme's preferred list item height in pixels. It caps the
        // dot's width so the dot fits inside a row.
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        int listItemHeight = (int) tv.getDimension(getActivity().getResources().getDisplayMetrics());
        dotImageView.setMaxWidth(listItemHeight);
        // With adjustViewBounds on, the height follows the capped width, which keeps the dot's
        // proportions.
        dotImageView.setAdjustViewBounds(true);

        mItemSingleColor.setView(dotImageView);

        mItemSingleColor.setItemObject(LightInfo.ColorMode.single);
        mItemSingleColor.setSelected(colorMode == LightInfo.ColorMode.single);
        mItemSingleColor.setCustomLayoutResource(R.layout.list_item_entry_color);
        mItemSingleColor.setEditable(isEditableWhenUnselected || mItemSingleColor.isSelected());
        mItemSingleColor.setClickable(true);
        items.add(mItemSingleColor);


        mItemMultiColor = new EntryItemRadio(getString(R.string.cwc_multi_color), null);

        mItemMultiColor.setItemObject(LightInfo.ColorMode.multi);
        mItemMultiColor.setSelected(colorMode == LightInfo.ColorMode.multi);
        // The multi color row uses a different layout, with a check on the left and an edit
        // control, and has no preview view.
        mItemMultiColor.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
        mItemMultiColor.setEditable(isEditableWhenUnselected || mItemMultiColor.isSelected());
        mItemMultiColor.setClickable(true);

        items.add(mItemMultiColor);

        // Hands the new list to the base fragment, which replaces whatever was shown before.
        setItems(items);
    }

    @Override
    public void setColorMode(LightInfo.ColorMode colorMode) {
        this.colorMode = colorMode;
        // Each of these setters rebuilds the whole list. A binder refresh therefore rebuilds it
        // three times, once per value.
        refresh();
    }

    @Override
    public void setPattern(LightInfo.Pattern pattern) {
        this.pattern = pattern;
        refresh();
    }

    @Override
    public void setSingleColor(int color) {
        this.singleColor = color;
        refresh();
    }

    @Override
    public void setEditableWhenUnselected(boolean editable) {
        // Only stores the flag; the rows change at the next refresh.
        this.isEditableWhenUnselected = editable;
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return new ListViewBundle(R.layout.settings_default_listview, R.id.settings_listview);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle params) {
        SettingsLightArguments settingsLightArguments = new SettingsLightArguments();
        ModeWizardArguments modeWizardArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments settingsMotionAudioArguments = new SettingsMotionAudioArguments();

        // Argument types are tried in this order, and the first whose parse succeeds decides the
        // presenter. If none parses, null is returned.
        if (modeWizardArguments.parse(params))
            return new ModeWizardLightColorPresenter(modeWizardArguments);
        else if (settingsMotionAudioArguments.parse(params))
            return SettingsLightActionColorPresenter.forDevice(settingsMotionAudioArguments.getDevice(), settingsMotionAudioArguments.getActionDevice(LightInfo.class));
        else if (settingsLightArguments.parse(params))
            return new SettingsLightColorPresenter(settingsLightArguments.getLight());
        return null;
    }

    @Override
    public void onItemClick(Item item) {
        // Tapping anywhere on a radio row counts as tapping its radio; other item types, such as
        // the section header, are ignored.
        if(item instanceof EntryItemRadio)
            onRadioClick((EntryItemRadio) item);
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        LightInfo.ColorMode colorMode = (LightInfo.ColorMode) item.getItemObject();
        // An edit click on a row without a color mode, or with no edit listener registered, does
        // nothing.
        if (colorMode == null || editClickListener == null) return;
        editClickListener.onColorModeEditClick(colorMode);
    }

    @Override
    public void onRadioClick(EntryItemRadio item) {
        LightInfo.ColorMode colorMode = (LightInfo.ColorMode) item.getItemObject();
        // Clicking the mode that is already selected does nothing. The stored colorMode is left
        // unchanged here, so the radio only moves once the presenter pushes the new mode.
        if (colorMode == this.colorMode || changeListener == null) return;
        changeListener.onColorModeChanged(colorMode);
    }
}
