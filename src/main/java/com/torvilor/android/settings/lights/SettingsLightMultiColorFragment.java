/*
 * A mode-wizard settings screen for one light, listing three color rows and a cycle-duration row,
 * each of which opens a further settings fragment. onCreateView resolves the light, either from
 * the inherited rule by actionDeviceId or from the "com.torvilor.android.LIGHT" argument, then
 * attaches an EntryAdapter over mItems and calls refresh. refresh rebuilds mItems from rule
 * values, falling back to the light's own values, and runs again on every onResume so edits made
 * on the next screens show up on return. onItemClick maps the tapped row to a bundle and hands it
 * to the hosting activity, which is cast to OnSettingItemClickListener.
 */
package com.torvilor.android.settings.lights;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.modes.ModeWizardBaseFragment;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingItemClickListener;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

/**
 * Also serves as the list's click listener, which onCreateView registers on the ListView.
 */
public class SettingsLightMultiColorFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener{

    private EntryItem mItemCycle;
    private EntryItem mItemColor1, mItemColor2, mItemColor3;
    /**
     * Backing list shared with mAdapter; refresh clears and refills this same instance instead of
     * replacing it, then notifies the adapter built over it.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private LightInfo mLightInfo;

    private ListView mListView;
    private EntryAdapter mAdapter;

    /**
     * Returns the screen built on the default settings list view.
     *
     * @return SetupScreen
     */
    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout resource is supplied, with no setup fields; onCreateView looks up
        // R.id.settings_listview in the view the base class returns.
        return new SetupScreen(null, null, null, null, R.layout.settings_default_listview, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View headerLayout = view.findViewById(R.id.settings_bar);
        if (headerLayout != null){
            // The back text is placed first so that onTextCmdClick can recognise it by comparing
            // against getBackString; the third title slot is left null.
            String[] titles = {getBackString(), getString(R.string.cwc_multi_color), null};
            bar.setup(headerLayout, titles, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View childView = super.onCreateView(inflater, container, savedInstanceState);

        // With a rule present, the light is the rule's action device; otherwise the id passed in
        // the arguments is resolved through DeviceUtils.
        if(rule != null) {
            mLightInfo = (LightInfo) rule.getActionDevice(actionDeviceId);
        } else {
            mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        }

        // When no light is found the list and adapter are never created, so refresh must not run;
        // onResume checks the same condition.
        if(mLightInfo == null) {
            delayedFinish();
        } else {

            mListView = (ListView) childView.findViewById(R.id.settings_listview);
            mListView.setOnItemClickListener(this);
            mAdapter = new EntryAdapter(getActivity(), mItems);
            mListView.setAdapter(mAdapter);

            refresh();
        }
        return childView;
    }

    private void refresh() {
        // Clearing first makes repeated calls (from onCreateView and then onResume) rebuild the
        // rows rather than append duplicates.
        mItems.clear();

        mItems.add(new SectionItem(getString(R.string.lights_setup_subtitle_choose_colors)));

        mItemColor1 = new EntryItem(getString(R.string.cw_color_num, 1), null);
        ImageView imageColorCircle1 = new ImageView(getActivity());
        imageColorCircle1.setImageResource(R.drawable.circle_gray);
        int color1;
        // A non-zero value from the rule wins; zero means the rule holds no color for this index,
        // so the light's current color for that index is shown.
        if (rule != null && rule.getMultiColor(actionDeviceId, 1) != 0) {
            color1 = rule.getMultiColor(actionDeviceId, 1);
        } else {
            color1 = mLightInfo.getColor(1);
        }

        // White uses a bordered circle drawable; any other color tints the gray circle through a
        // color filter.
        if (color1 == Color.WHITE) {
            imageColorCircle1.setImageResource(R.drawable.circle_white_border);
        } else {
            imageColorCircle1.setColorFilter(color1);
        }

        // Computed once and reused as padding for all three color circles.
        int dp15px = PixelUtil.dpToPx(getActivity(), 15);
        imageColorCircle1.setPadding(dp15px,dp15px,dp15px,dp15px);
        imageColorCircle1.setScaleType(ImageView.ScaleType.FIT_END);
        mItemColor1.setView(imageColorCircle1);
        mItemColor1.setArrowVisible(true);
        mItemColor1.setCustomLayoutResource(R.layout.list_item_entry_color);

        mItems.add(mItemColor1);


        mItemColor2 = new EntryItem(getString(R.string.cw_color_num, 2), null);

        ImageView imageColorCircle2 = new ImageView(getActivity());
        imageColorCircle2.setImageResource(R.drawable.circle_gray);
        int color2;
        if (rule != null && rule.getMultiColor(actionDeviceId, 2) != 0) {
            color2 = rule.getMultiColor(actionDeviceId, 2);
        } else {
            color2 = mLightInfo.getColor(2);
        }

        if (color2 == Color.WHITE) {
            imageColorCircle2.setImageResource(R.drawable.circle_white_border);
        } else {
            imageColorCircle2.setColorFilter(color2);
        }

        imageColorCircle2.setPadding(dp15px, dp15px, dp15px, dp15px);
        imageColorCircle2.setScaleType(ImageView.ScaleType.FIT_END);
        mItemColor2.setView(imageColorCircle2);
        mItemColor2.setArrowVisible(true);
        mItemColor2.setCustomLayoutResource(R.layout.list_item_entry_color);

        mItems.add(mItemColor2);

        mItemColor3 = new EntryItem(getString(R.string.cw_color_num, 3), null);

        ImageView imageColorCircle3 = new ImageView(getActivity());
        imageColorCircle3.setImageResource(R.drawable.circle_gray);
        int color3;
        if (rule != null && rule.getMultiColor(actionDeviceId, 3) != 0) {
            color3 = rule.getMultiColor(actionDeviceId, 3);
        } else {
            color3 = mLightInfo.getColor(3);
        }

        if (color3 == Color.WHITE) {
            imageColorCircle3.setImageResource(R.drawable.circle_white_border);
        } else {
            imageColorCircle3.setColorFilter(color3);
        }

        imageColorCircle3.setPadding(dp15px, dp15px, dp15px, dp15px);
        imageColorCircle3.setScaleType(ImageView.ScaleType.FIT_END);
        mItemColor3.setView(imageColorCircle3);
        mItemColor3.setArrowVisible(true);
        mItemColor3.setCustomLayoutResource(R.layout.list_item_entry_color);

        mItems.add(mItemColor3);

        mItems.add(new SectionItem(getString(R.string.lights_setting_info_choose_duration)));

        // Same fallback as the colors: a non-zero rule cycle wins, otherwise the light's own
        // cycle, shown as a number of seconds.
        int cycle = rule != null && rule.getMultiColorCycle(actionDeviceId) != 0 ? rule.getMultiColorCycle(actionDeviceId) : mLightInfo.getCycle();

        mItemCycle = new EntryItem(getString(R.string.lights_setting_title_cycle), getString(R.string.cw_num_Seconds, cycle));
        mItemCycle.setArrowVisible(true);
        mItems.add(mItemCycle);

        // Rows were changed in place, so the adapter must be told to redraw them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the list is not set up when no light was found
        if (mLightInfo != null) {
            // Reruns refresh so values changed on the color picker or cycle screen appear when
            // this screen comes back into view.
            refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order refresh adds rows: 0 section header, 1 to 3 the colors, 4
        // section header, 5 the cycle; section headers match no branch and do nothing.
        Item item = mItems.get(position);

        if(item.equals(mItemCycle)) {
            Bundle b = getDefaultBundle();
            // Uses the same key that onCreateView reads, so the next screen resolves the same
            // light.
            b.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
            putDefaultWizardArgs(b);
            SettingsFragmentKlassBundle bundle = new SettingsFragmentKlassBundle(b, SettingsLightCycleFragment.class);
            ((OnSettingItemClickListener) getActivity()).nextFragment(bundle);
        } else if(item.equals(mItemColor1) || item.equals(mItemColor2) || item.equals(mItemColor3)) {
            Bundle b = getDefaultBundle();

            b.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
            // Tells the color picker to edit one slot of the multi-color set rather than a single
            // color.
            b.putString("SettingsLightColorPickerFragment.MODE", SettingsLightColorPickerFragment.Mode.MULTI.name());

            int index;
            // For example, tapping position 2 matches mItemColor2, so index 2 is sent.
            if(item.equals(mItemColor1)) index = 1;
            else if(item.equals(mItemColor2)) index = 2;
            else index = 3;
            b.putInt("SettingsLightColorPickerFragment.MULTI_COLOR_INDEX", index);

            putDefaultWizardArgs(b);
            SettingsFragmentKlassBundle bundle = new SettingsFragmentKlassBundle(b, SettingsLightColorPickerFragment.class);
            ((OnSettingItemClickListener) getActivity()).nextFragment(bundle);
        }
    }


    /**
     * Called when a text button is clicked; the back button returns to the previous screen.
     *
     * @param cmd text of the clicked button
     */
    @Override
    public void onTextCmdClick(String cmd) {
        // Only the back text added in setupHeader is handled; any other command is ignored.
        if(cmd.equals(getBackString())){
            getActivity().onBackPressed();
        }
    }

}
