/*
 * Shows a list screen for choosing how a light is colored: white, a single color or multiple
 * colors. It works either on a live light or, when `rule` is set, on a light action stored in that
 * rule. refresh rebuilds the three radio entries from the rule's stored values or from the light's
 * current state. It runs on creation, on resume, after a radio change and on device notifications
 * for this light. Picking a radio in rule mode only writes the rule; otherwise the new colorMode
 * is sent to the light through HttpApi behind a wait dialog, and the local LightInfo is updated on
 * success. Each entry's edit action opens a deeper fragment for that mode.
 */
package com.torvilor.android.settings.lights;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardBaseFragment;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.OnSettingItemClickListener;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class   SettingsLightColorFragment extends ModeWizardBaseFragment implements
        AdapterView.OnItemClickListener, OnSettingEditClickListener, IRadioClickedListener {

    /**
     * Light being configured; when it is null the fragment finishes without building the list, so
     * later callbacks check it before calling refresh.
     */
    private LightInfo mLightInfo;
    private EntryAdapter mAdapter;
    /**
     * Backing list handed to mAdapter once; refresh clears and refills this same instance, so the
     * adapter only needs notifyDataSetChanged rather than being recreated.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    /**
     * Kept so onSettingEditClicked can tell which entry was edited by comparing with equals; all
     * three are replaced on every refresh.
     */
    private EntryItemRadio mItemSingleColor;
    private EntryItemRadio mItemMultiColor;
    private EntryItemRadio mItemWhiteColor;

    private ListView mListView;

    @Override
    public SetupScreen getSetupScreen() {
        // Only the list layout is supplied and there are no setup fields, because the rows are
        // built in code by refresh.
        return new SetupScreen(null, null, null, null, (R.layout.settings_default_listview), null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {

        View barView = view.findViewById(R.id.settings_bar);
        if (barView != null) {
            // The back label is also the command text that onTextCmdClick compares against to
            // trigger back navigation.
            String[] titles = {getBackString(), getString(R.string.cw_color), null};
            this.bar.setup(barView, titles, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // In rule mode the light comes from the rule's action device; otherwise it is looked up by
        // the device id passed in the arguments under the LIGHT key.
        if (rule != null) {
            mLightInfo = (LightInfo) rule.getActionDevice(actionDeviceId);
        } else {
            mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        }

        if (mLightInfo == null) {
            // Without a light there is nothing to show, so the list view and adapter are never set
            // up.
            delayedFinish();
        } else {
            mListView = (ListView) v.findViewById(R.id.settings_listview);
            mListView.setOnItemClickListener(this);
            mAdapter = new EntryAdapter(getActivity(), mItems);
            mAdapter.setOnRadioClickedListener(this);
            mAdapter.setOnEditClickListener(this);
            mListView.setAdapter(mAdapter);
            refresh();
        }

        return v;
    }


    final void refresh() {
        // rebuild the list of items
        mItems.clear();
        mItems.add(new SectionItem(getString(R.string.lights_setting_label_how_to_color)));

        // The pattern from the rule, or the light's own pattern, becomes the white entry's
        // subtitle text.
        LightInfo.Pattern activePattern = rule != null ? rule.getLightPattern(actionDeviceId) : mLightInfo.getPattern();
        // add white color item
        mItemWhiteColor = new EntryItemRadio(getString(R.string.common_word_color_white), LightTextUtils.getPatternString(getActivity(), activePattern));
        mItemWhiteColor.setItemObject(LightInfo.ColorMode.white);
        mItemWhiteColor.setSelected(rule != null ? (rule.getLightColorMode(actionDeviceId) == LightInfo.ColorMode.white) : (mLightInfo.getColorMode() == LightInfo.ColorMode.white));
        mItemWhiteColor.setCustomLayoutResource(R.layout.list_item_entry_color);
        // In rule mode only the selected entry offers editing; outside a rule all three entries
        // are editable whichever mode is active.
        mItemWhiteColor.setEditable(rule == null || mItemWhiteColor.isSelected());
        mItemWhiteColor.setClickable(true);
        mItemWhiteColor.setItemObject(LightInfo.ColorMode.white);
        mItems.add(mItemWhiteColor);

        // add single color item
        mItemSingleColor = new EntryItemRadio(getString(R.string.cwc_single_color), null);
        // Stays 0 (fully transparent) if the capability chain or parsing fails; for example a
        // default of "0xFF8800" becomes "#FF8800", which Color.parseColor accepts.
        int defaultSingleColor = 0;
        // Any failure along the chain, such as a missing capability level or a malformed string,
        // is swallowed and leaves the default at 0.
        try {
            DeviceCapabilities deviceCapability = mLightInfo.getDeviceCapabilities();
            String defaultHexColor = deviceCapability.getLightSetting().getColor().getSingle().getDefaultColor();
            defaultHexColor = defaultHexColor.replace("0x", "#");
            defaultSingleColor = Color.parseColor(defaultHexColor);
        } catch (Exception ex) {}
        ImageView imageColorCircle = new ImageView(getActivity());
        imageColorCircle.setImageResource(R.drawable.circle_gray);

        int defaultColor = defaultSingleColor;
        // In rule mode the rule's single color wins only when nonzero, else the device default is
        // kept; outside a rule the light's current single color is used and the default is
        // ignored.
        if (rule != null) {
            if (rule.getSingleColor(actionDeviceId) != 0) {
                defaultColor = rule.getSingleColor(actionDeviceId);
            }
        } else {
            defaultColor = mLightInfo.getSingleColor();
        }

        imageColorCircle.setColorFilter(defaultColor);
        int padding = PixelUtil.dpToPx(getActivity(), 15);
        imageColorCircle.setPadding(padding, padding, padding, padding);
        imageColorCircle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        TypedValue tv = new TypedValue();
        Activity activity = getActivity();

        // Resolves the theme's preferred list row height in pixels and uses it as the circle's
        // maximum width, so the swatch fits inside the row.
        activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        int w = (int) tv.getDimension(activity.getResources().getDisplayMetrics());
        imageColorCircle.setMaxWidth(w);
        imageColorCircle.setAdjustViewBounds(true);
        mItemSingleColor.setView(imageColorCircle);
        mItemSingleColor.setItemObject(LightInfo.ColorMode.single);
        if (rule != null) {
            mItemSingleColor.setSelected(rule.getLightColorMode(actionDeviceId) == LightInfo.ColorMode.single);
        } else {
            mItemSingleColor.setSelected(mLightInfo.getColorMode() == LightInfo.ColorMode.single);
        }
        mItemSingleColor.setCustomLayoutResource(R.layout.list_item_entry_color);
        mItemSingleColor.setEditable(rule == null || mItemSingleColor.isSelected());
        mItemSingleColor.setClickable(true);
        mItems.add(mItemSingleColor);

        // add multi color item
        mItemMultiColor = new EntryItemRadio(getString(R.string.cwc_multi_color), null);
        mItemMultiColor.setItemObject(LightInfo.ColorMode.multi);
        if (rule != null) {
            mItemMultiColor.setSelected(rule.getLightColorMode(actionDeviceId) == LightInfo.ColorMode.multi);
        } else {
            mItemMultiColor.setSelected(mLightInfo.getColorMode() == LightInfo.ColorMode.multi);
        }

        mItemMultiColor.setCustomLayoutResource((R.layout.list_item_entry_left_check_edit));
        mItemMultiColor.setEditable(rule == null || mItemMultiColor.isSelected());
        mItemMultiColor.setClickable(true);
        mItems.add(mItemMultiColor);

        // Called only after the list is fully rebuilt, so the adapter never redraws a half-filled
        // list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLightInfo != null) {
            // Rebuilds the rows on return so that values changed on a screen opened from here are
            // shown.
            refresh();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Position indexes mItems directly; index 0 is the section header, which the instanceof
        // check ignores.
        final Item item = mItems.get(position);

        if (item instanceof EntryItemRadio) {
            onRadioClick((EntryItemRadio) item);
        }
    }

    @Override
    public void onTextCmdClick(final String text) {
        if (text.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        Bundle args = new Bundle();
        if (item.equals(mItemWhiteColor)) {
            // Each branch passes the light's device id, and in rule mode also the wizard
            // arguments, so the next screen works on the same light and rule.
            args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
            if (rule != null)
                putDefaultWizardArgs(args);

            SettingsFragmentKlassBundle settingsFragmentKlass = new SettingsFragmentKlassBundle(args, SettingsLightBeamWidthFragment.class);
            ((OnSettingItemClickListener) getActivity()).nextFragment(settingsFragmentKlass);

        } else if (item.equals(mItemSingleColor)) {
            args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
            // The mode is passed by enum name, telling the picker to edit the single color.
            args.putString("SettingsLightColorPickerFragment.MODE", SettingsLightColorPickerFragment.Mode.SINGLE.name());
            if (rule != null)
                putDefaultWizardArgs(args);

            SettingsFragmentKlassBundle settingsFragmentKlass = new SettingsFragmentKlassBundle(args, SettingsLightColorPickerFragment.class);
            ((OnSettingItemClickListener) getActivity()).nextFragment(settingsFragmentKlass);
        } else if (item.equals(mItemMultiColor)) {
            args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
            SettingsFragmentKlassBundle settingsFragmentKlass = new SettingsFragmentKlassBundle(args, SettingsLightMultiColorFragment.class);
            if(rule != null) {
                putDefaultWizardArgs(args);
            }
            ((OnSettingItemClickListener) getActivity()).nextFragment(settingsFragmentKlass);
        }
    }

    @Override
    public void onRadioClick(EntryItemRadio myRadio) {

        // The item object was set in refresh to the entry's ColorMode, so the cast yields white,
        // single or multi.
        final LightInfo.ColorMode selectedColorMode = (LightInfo.ColorMode) myRadio.getItemObject();
        // In rule mode the choice is only stored in the rule with no network call; refresh then
        // moves the selection and editability to the new entry.
        if (rule != null) {
            rule.setLightColorMode(actionDeviceId, selectedColorMode);
            refresh();
            return;
        }
        // Tapping the already active mode sends nothing.
        if (selectedColorMode != null && selectedColorMode != mLightInfo.getColorMode()) {
            JSONObject json = new JSONObject();
            try {
                json.put("colorMode", selectedColorMode.name());
                AppSingleton.getInstance().startWaitDialog(getActivity());
                HttpApi.getInstance().setLight(json, mLightInfo, true, (success, id, errMessage) -> {
                    // If the fragment is detached when the response arrives, a success is still
                    // recorded on the light and the dialog closed, but the error report and
                    // refresh are skipped because they need the attached activity.
                    if (!isAdded() || getActivity() == null) {
                        if (success) {
                            mLightInfo.setColorMode(selectedColorMode);
                        }
                        AppSingleton.getInstance().stopWaitDialog();
                        return;
                    }

                    if (success) {
                        mLightInfo.setColorMode(selectedColorMode);
                    } else {
                        // On failure the light keeps its old mode, so the following refresh moves
                        // the radio back to it.
                        VuezoneModel.reportUIError(null, errMessage);
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                    refresh();
                });
            } catch (JSONException e) {
                // json.put runs before startWaitDialog, so when it throws no dialog has been
                // opened and none needs closing.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        super.onNotification(notification);

        // make sure we are getting notifications on this device.
        if (!(notification instanceof DeviceNotification)) {
            // Only device notifications can concern this light; others are left to the base class.
            return;
        }

        // Notifications for other devices are ignored, which avoids needless rebuilds while
        // another light changes.
        if (notification.getSmartDevice() == null || !notification.getSmartDevice().equals(mLightInfo)) {
            return;
        }

        // refresh needs the activity for strings and views, so a detached fragment skips it.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        // refresh touches the adapter and views, so it is posted to the UI thread whatever thread
        // delivered the notification.
        getActivity().runOnUiThread(() -> refresh());
    }

}
