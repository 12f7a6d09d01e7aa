/*
 * Lets the user pick a light's flash mode, either for a rule's action or directly on the light.
 * When the inherited rule is set, the light and its options come from the rule, and a pick is only
 * stored in the rule. Otherwise the light comes from the fragment arguments, and a pick is applied
 * locally, posted to the device, and undone if the request fails. refresh rebuilds the list as a
 * section header followed by one radio row per recognised flash value, and ticks the current mode.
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLightFlashFragment extends ModeWizardBaseFragment implements AdapterView.OnItemClickListener, IRadioClickedListener {

    private EntryAdapter mAdapter;
    /**
     * Position 0 holds a section header, so rows are matched to modes through each item's stored
     * Flash value rather than by index.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private DeviceCapabilities mCapabilities;
    private LightInfo mLightInfo;

    private ListView mListView;

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_default_listview, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {

        View view = v.findViewById(R.id.settings_bar);

        if (view != null) {

            String[] text = { getBackString(), getString(R.string.cw_flash), null };
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With a rule, the light is the rule's action device; otherwise it is looked up from the
        // "com.torvilor.android.LIGHT" argument. If no light is found, the screen closes.
        if (rule != null) {
            // actionDeviceId picks which of the rule's action devices is being edited.
            mLightInfo = (LightInfo)rule.getActionDevice(actionDeviceId);
        }
        else {
            mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        }

        if (mLightInfo == null) {
            delayedFinish();
        } else {
            // Capabilities may be null; refresh then returns without adding rows.
            mCapabilities = mLightInfo.getDeviceCapabilities();
            mListView = (ListView) v.findViewById(R.id.settings_listview);
            mListView.setOnItemClickListener(this);

            mAdapter = new EntryAdapter(getActivity(), mItems);
            mAdapter.setOnRadioClickedListener(this);
            mListView.setAdapter(mAdapter);

            refresh();
        }

        return v;
    }

    private void refresh() {

        // Even in rule mode, the light setting's flash capability must exist, although the rule's
        // options are read from getLightOnActionFlash.
        if ((mCapabilities == null) || (mCapabilities.getLightSetting() == null) || (mCapabilities.getLightSetting().getFlash() == null))
            return;

        mItems.clear();

        mItems.add(new SectionItem(getString(R.string.lights_setting_label_what_to_flash)));

        List<String> flashStrings;

        if (rule != null) {
            flashStrings = mCapabilities.getLightOnActionFlash().getValues();
        }
        else {
            flashStrings = mCapabilities.getLightSetting().getFlash().getValues();
        }

        for (String flashString : flashStrings) {
            try {
                // Values are enum names. A value that matches no Flash constant makes valueOf
                // throw IllegalArgumentException, and that row is left out.
                LightInfo.Flash flashMode = LightInfo.Flash.valueOf(flashString);
                EntryItemRadio item = new EntryItemRadio(LightTextUtils.getFlashString(getActivity(), flashMode), null);

                item.setItemObject(flashMode);
                if (rule != null) {
                    // In rule mode the rule's stored mode is ticked; otherwise the light's current
                    // mode is.
                    item.setSelected(rule.getLightFlash(actionDeviceId) == flashMode);
                }
                else {
                    item.setSelected(mLightInfo.getFlash() == flashMode);
                }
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

        // This also runs when no light was found; mCapabilities is then null and refresh returns
        // early.
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item item = mItems.get(position);

        // Skips the section header, which is not a radio row.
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

        LightInfo.Flash flashMode = (LightInfo.Flash)myRadio.getItemObject();
        if (rule != null) {
            // In rule mode nothing is sent; the choice is only stored in the rule.
            rule.setLightFlash(actionDeviceId, flashMode);
        }
        else {
            // Picking the mode that is already active sends no request.
            if ((mLightInfo != null) && (flashMode != mLightInfo.getFlash())) {
                LightInfo.Flash backupFlash = mLightInfo.getFlash();
                mLightInfo.setFlash(flashMode);

                JSONObject json = new JSONObject();

                try {

                    json.put("flash", flashMode.name());
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    HttpApi.getInstance().setLight(json, mLightInfo, true, (success, id, errMessage) -> {
                        // Both the rollback and stopping the wait dialog happen only while the
                        // fragment is still attached.
                        if (isAdded() && getActivity() != null) {
                            //fail
                            if (!success) mLightInfo.setFlash(backupFlash);
                            AppSingleton.getInstance().stopWaitDialog();
                            refresh();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Redraws at once so the new tick shows before the request returns; the callback redraws
        // again with the final value.
        refresh();
    }


}
