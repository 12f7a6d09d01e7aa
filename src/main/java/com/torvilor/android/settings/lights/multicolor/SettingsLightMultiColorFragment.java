/*
 * Shows a list screen for a three-color light effect. One section has a row per color slot, each
 * with a circular swatch, and a second section has a cycle row showing the duration in seconds.
 * The presenter pushes each color and the cycle through setMultiColor and setCycle, and every push
 * rebuilds the whole list; onResume rebuilds it too. A tap is only matched to its row and passed
 * to the color or cycle listener, which decides what to open.
 */
package com.torvilor.android.settings.lights.multicolor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.modes.light.multicolor.ModeWizardLightMultiColorPresenter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsListViewFragment;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.settings.lights.SettingsLightArguments;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.light.multicolor.SettingsLightActionMultiColorPresenter;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsLightMultiColorFragment extends BaseSettingsListViewFragment implements SettingsLightMultiColorView, SettingsListView.OnItemClickListener {
    private SettingsLightMultiColorView.OnMultiColorClickListener colorClickListener;
    private SettingsLightMultiColorView.OnCycleClickListener cycleClickListener;

    /**
     * Row references from the latest refresh. onItemClick matches taps against these, so they are
     * replaced every time the list is rebuilt.
     */
    private EntryItem mItemColor1;
    private EntryItem mItemColor2;
    private EntryItem mItemColor3;
    private EntryItem mItemCycle;
    /**
     * Cycle duration shown as a number of seconds; it is 0 until setCycle is called.
     */
    private int cycle;
    /**
     * Colors for slots 1 to 3 are stored at array indexes 0 to 2. All start as -1, so a fresh
     * screen shows three unset swatches.
     */
    private int[] colors = new int[] { -1, -1, -1 };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void setupHeader(View anchor) {
        View header = anchor.findViewById(R.id.settings_bar);
        if(header == null) {
            return;
        }
        String titles[] = new String[3];
        titles[0] = getBackString();
        titles[1] = getString(R.string.cwc_multi_color);
        titles[2] = null;
        bar.setup(header, titles, null, this);
    }

    @Override
    public void setOnMultiColorClickListener(SettingsLightMultiColorView.OnMultiColorClickListener colorClickListener) {
        this.colorClickListener = colorClickListener;
    }

    @Override
    public void setOnCycleClickListener(SettingsLightMultiColorView.OnCycleClickListener cycleClickListener) {
        this.cycleClickListener = cycleClickListener;
    }

    private void refresh() {
        List<Item> items = new ArrayList<>();
        items.clear();

        items.add(new SectionItem(getString(R.string.lights_setup_subtitle_choose_colors)));
        // Slots are numbered from 1, matching the index the presenter passes to setMultiColor.
        mItemColor1 = createMultiColorItem(1);
        items.add(mItemColor1);
        mItemColor2 = createMultiColorItem(2);
        items.add(mItemColor2);
        mItemColor3 = createMultiColorItem(3);
        items.add(mItemColor3);

        items.add(new SectionItem(getString(R.string.lights_setting_info_choose_duration)));
        // The current cycle value fills the placeholder of the seconds string.
        mItemCycle = new EntryItem(getString(R.string.lights_setting_title_cycle), getString(R.string.cw_num_Seconds, cycle));
        mItemCycle.setArrowVisible(true);
        items.add(mItemCycle);

        setItems(items);
    }

    private EntryItem createMultiColorItem(int index) {
        EntryItem item = new EntryItem(getString(R.string.cw_color_num, index), null);
        ImageView colorIcon = new ImageView(getActivity());
        // The gray circle is only the starting image. The branch below either replaces it with a
        // bordered white circle for an unset slot or tints it with the stored color.
        colorIcon.setImageResource(R.drawable.circle_gray);
        // -1 marks a color that is not set
        if(colors[index-1] == -1) {
            colorIcon.setImageResource(R.drawable.circle_white_border);
        } else {
            colorIcon.setColorFilter(colors[index-1]);
        }
        // 15 dp of padding on every side, converted to pixels for this screen's density.
        int padding = PixelUtil.dpToPx(getActivity(), 15);
        colorIcon.setPadding(padding, padding, padding, padding);
        colorIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        colorIcon.setAdjustViewBounds(true);
        TypedValue typedValue = new TypedValue();
        // The theme's preferred list row height, converted to pixels, caps the icon width, so the
        // swatch is never wider than a standard row is tall.
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        colorIcon.setMaxWidth((int) typedValue.getDimension(getActivity().getResources().getDisplayMetrics()));
        item.setView(colorIcon);

        item.setArrowVisible(true);
        item.setCustomLayoutResource(R.layout.list_item_entry_color);
        // The slot number is stored on the row so onItemClick can read it back and pass it to the
        // color listener.
        item.setItemObject(index);

        return item;
    }

    @Override
    public void setMultiColor(int index, int color) {
        // The index must be 1 to 3; any other value falls outside the three-element array and
        // throws ArrayIndexOutOfBoundsException.
        colors[index-1] = color;
        refresh();
    }

    @Override
    public void setCycle(int cycle) {
        this.cycle = cycle;
        refresh();
    }

    @Override
    protected ListViewBundle getListViewBundle() {
        return getDefaultListViewBundle();
    }

    @Override
    public SettingsPresenter createPresenter(Bundle fragmentArgs) {
        SettingsLightArguments lightArguments = new SettingsLightArguments();
        ModeWizardArguments modeArguments = new ModeWizardArguments();
        SettingsMotionAudioArguments actionArguments = new SettingsMotionAudioArguments();

        // Argument sets are tried in order: mode wizard, motion/audio action, then plain light.
        // The first that parses picks the presenter, and null is returned when none does.
        if(modeArguments.parse(fragmentArgs)) {
            return new ModeWizardLightMultiColorPresenter(modeArguments);
        } else if(actionArguments.parse(fragmentArgs)) {
            return SettingsLightActionMultiColorPresenter.forDevice(actionArguments.getDevice(),
                    actionArguments.getActionDevice(LightInfo.class));
        } else if(lightArguments.parse(fragmentArgs)) {
            return new SettingsLightMultiColorPresenter(lightArguments.getLight());
        }

        return null;
    }

    @Override
    public void onItemClick(Item item) {
        // Matching uses the stored row references, so only rows from the current list trigger a
        // listener; if the listener is unset, the tap does nothing.
        if (item.equals(mItemCycle)) {
            if (cycleClickListener != null) {
                cycleClickListener.onCycleClicked();
            }
        } else if (item.equals(mItemColor1) || item.equals(mItemColor2) || item.equals(mItemColor3)) {
            if (colorClickListener != null) {
                colorClickListener.onMultiColorClicked((int) item.getItemObject());
            }
        }
    }
}
