/*
 * Shows the white beam patterns a light supports as radio rows and applies the one the user picks.
 * If the inherited rule is set, the light is the rule's action device, the patterns come from its
 * on-action capabilities, and a choice is only stored in the rule. Otherwise the light is looked
 * up by the id passed in the arguments, the patterns come from its light-setting capabilities, and
 * a choice is sent to the device with HttpApi.setLight. refresh rebuilds the rows and runs on
 * create, on resume, after each click and after the server replies.
 */
package com.torvilor.android.settings.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.modes.ModeWizardBaseFragment;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightBeamWidthFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, IRadioClickedListener {

    private LightInfo mLightInfo;
    private ArrayList<Item> mItems = new ArrayList<>();
    private EntryAdapter mAdapter;
    private ListView mListView;
    private DeviceCapabilities mCapabilities;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null,
                null, R.layout.settings_default_listview,
                null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.settings_bar);
        if (view != null) {
            String[] text = new String[] { getBackString(), getString(R.string.lights_setting_label_beam_width), null};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (rule != null) {
            // In rule mode the light is taken from the rule's action device instead of the global
            // device list.
            mLightInfo = (LightInfo) rule.getActionDevice(actionDeviceId);
        } else {
            mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        }
        if (mLightInfo == null) {
            // Without a light the screen closes; mCapabilities stays null, so later refresh calls
            // return at once.
            delayedFinish();
        } else {
            mCapabilities = mLightInfo.getDeviceCapabilities();

            mListView = v.findViewById(R.id.settings_listview);

            mListView.setOnItemClickListener(this);

            mAdapter = new EntryAdapter(getActivity(), mItems);
            mAdapter.setOnRadioClickedListener(this);

            mListView.setAdapter(mAdapter);

            refresh();
        }

        return v;
    }

    private void refresh() {
        // nothing to show without white beam patterns in the light settings capabilities
        if (mCapabilities == null || (rule == null && (mCapabilities.getLightSetting() == null || mCapabilities.getLightSetting().getColor() == null || mCapabilities.getLightSetting().getColor().getWhite() == null || mCapabilities.getLightSetting().getColor().getWhite().getPattern() == null))) {
            return;
        }

        // rules need white beam patterns in the on-action capabilities
        if (rule != null && (mCapabilities.getLightOnActionColor() == null || mCapabilities.getLightOnActionColor().getWhite() == null || mCapabilities.getLightOnActionColor().getWhite().getPattern() == null)) {
            return;
        }

        // The items are cleared only after both capability checks pass, so a failed check leaves
        // the previous rows as they were.
        mItems.clear();

        // The section header takes position 0, so the radio rows start at position 1.
        mItems.add(new SectionItem(getString(R.string.lights_setting_label_choose_a_beam)));

        DeviceCapabilities.EnumHolder<String> patternHolder;

        if (rule != null) {
            patternHolder = mCapabilities.getLightOnActionColor().getWhite().getPattern();
        } else {
            patternHolder = mCapabilities.getLightSetting().getColor().getWhite().getPattern();
        }

        for (String patternString: patternHolder.getValues()) {
            try {
                // valueOf throws for any string that is not the name of a Pattern constant; such
                // values are logged and skipped. For example, if the capabilities list two values
                // and only one is a known name, the list shows the header plus one radio row.
                LightInfo.Pattern pattern = LightInfo.Pattern.valueOf(patternString);
                EntryItemRadio item = new EntryItemRadio(LightTextUtils.getPatternString(getActivity(), pattern), null);
                item.setItemObject(pattern);
                // The checked row is the rule's stored pattern in rule mode, or the light's
                // current pattern otherwise.
                item.setSelected(rule != null ? rule.getLightPattern(actionDeviceId) == pattern : mLightInfo.getPattern() == pattern);

                item.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);

                item.setClickable(true);

                mItems.add(item);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto mItems, which the adapter shares, so the header row is
        // passed over by the type check.
        Item item = mItems.get(position);

        if (item instanceof EntryItemRadio) {
            onRadioClick((EntryItemRadio) item);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onRadioClick(EntryItemRadio myRadio) {
        // The item object is the Pattern that refresh attached to the row.
        LightInfo.Pattern pattern = (LightInfo.Pattern) myRadio.getItemObject();

        if (pattern != null) {
            if (rule != null) {
                rule.setLightPattern(actionDeviceId, pattern);
            } else {
                // Choosing the pattern that is already set sends no request.
                if (pattern != mLightInfo.getPattern()) {
                    final LightInfo.Pattern backupPattern = mLightInfo.getPattern();
                    // The pattern is set locally before the request so the refresh at the end of
                    // this method already shows the new choice; backupPattern restores it if the
                    // server reports failure.
                    mLightInfo.setPattern(pattern);

                    JSONObject json = new JSONObject();
                    try {
                        json.put("pattern", pattern.name());
                        // The request repeats the light's current duration and forces white colour
                        // mode along with the new pattern.
                        json.put("duration", mLightInfo.getDuration());
                        json.put("colorMode", LightInfo.ColorMode.white.name());
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                        HttpApi.getInstance().setLight(json, mLightInfo, true, (success, id, errMessage) -> {
                            // The reply is handled only while the fragment is still attached; in
                            // that case the wait dialog is closed and the rows are redrawn with
                            // the confirmed or restored pattern.
                            if (isAdded() && getActivity() != null) {
                                if (!success) {
                                    mLightInfo.setPattern(backupPattern);
                                }
                                AppSingleton.getInstance().stopWaitDialog();
                                refresh();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // This refresh runs at once in every case, so the checked row moves before any server
        // reply arrives.
        refresh();
    }


}
