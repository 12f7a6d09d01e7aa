/*
 * Shows a doorbell's call settings as a list of switches and stores their states in shared
 * preferences. onCreateView finds the doorbell from the unique id argument, takes the call
 * settings from its capabilities as defaults, and builds speaker and mute switches into the list
 * plus a live feed switch kept off it. Stored preference values then override those defaults. Each
 * switch toggle writes all three states back to the same preferences file, which relies on
 * onCreateView having built the switches first.
 */
package com.torvilor.android.settings.doorbell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;

import java.util.ArrayList;

/**
 * Row taps are ignored; only switch toggles have an effect, and they save settings.
 */
public class SettingsDoorbellCallSettingsFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener, ISwitchClicked
{
    private static final String TAG = SettingsDoorbellCallSettingsFragment.class.getName();

    private ListView mListView;
    private ArrayList<Item> mItems = new ArrayList<Item>();
    private DeviceCapabilities mCapabilities = null;
    private EntryAdapter mAdapter;

    /**
     * Never added to mItems, so the user cannot toggle it here, yet its state is still loaded in
     * onCreateView and saved in setCallSettings.
     */
    private EntryItemSwitch mLiveFeedSwitch;
    private EntryItemSwitch mSpeakerSwitch;
    private EntryItemSwitch mMuteSwitch;
    private DoorbellInfo mDoorbellInfo;

    @Override
    public SetupScreen getSetupScreen()
    {
        // The layout given here must contain R.id.customize_listview, which onCreateView looks up
        // and casts to ListView.
        return new SetupScreen(null, null, null, null, R.layout.settings_doorbell_call_settings, null, new SetupField[0]);
    }

    /* (non-Javadoc)
     * @see com.torvilor.android.settings.fragments.SettingsBaseFragment#setupHeader(android.view.View)
     */
    @Override
    public void setupHeader(View rootView)
    {
        final View barView = rootView.findViewById(R.id.settings_bar_doorbell);
        // Layouts without the doorbell bar simply get no header.
        if (barView == null)
            return;

        // Bar elements are back text, title and an empty third slot.
        final String[] strBarElements = new String[] { getBackString(), getString(R.string.chime_device_settings_label_call_settings),
                null };
        this.bar.setup(barView, strBarElements, null, this);
    }

    /*
     * (non-Javadoc)
     * @see com.torvilor.android.settings.fragments.SettingsBaseFragment#onTextCmdClick(java.lang.String)
     */
    @Override
    public void onTextCmdClick(String str)
    {
        // Only the back label, compared against the same getBackString text put into the bar,
        // triggers an action.
        if (str.equals(getBackString()))
        {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        Bundle data = getArguments();

        // Arguments must be present: a null bundle makes getString throw here.
        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(data.getString("com.torvilor.android.UNIQUE_ID"), DoorbellInfo.class);

        if (mDoorbellInfo == null)
        {
            // A missing doorbell calls delayedFinish and returns root without building the list.
            delayedFinish();
            return root;
        }

        mCapabilities = mDoorbellInfo.getDeviceCapabilities();

        if (mCapabilities == null)
        {
            delayedFinish();
            return root;
        }

        // Used only as fallback values when no preference has been stored yet.
        DeviceCapabilities.CallSettings callSettings = mCapabilities.getCallSettings();


        mListView = (ListView) root.findViewById(R.id.customize_listview);
       
        mListView.setOnItemClickListener(this);

        mListView.setDividerHeight(0);

        // initialize the adapter
        mAdapter = new EntryAdapter(getActivity(), mItems);
        // Routes switch toggles to onSwitchClick, and so to setCallSettings.
        mAdapter.setOnSwitchClickedListener(this);
        mListView.setAdapter(mAdapter);

        // initialize the switches; the live feed switch is not shown in the list
        mLiveFeedSwitch = new EntryItemSwitch(getString(R.string.db_call_settings_label_live_feed), null);

        mLiveFeedSwitch.setEnabled(true);

        mLiveFeedSwitch.setDrawableId(R.drawable.ic_youtube_camera);


        mSpeakerSwitch = new EntryItemSwitch(getString(R.string.camera_settings_label_speaker), null);
        mSpeakerSwitch.setEnabled(true);
        mSpeakerSwitch.setDrawableId(R.drawable.btn_doorbell_speaker_on);
        // add to the list
        mItems.add(mSpeakerSwitch);


        mMuteSwitch = new EntryItemSwitch(getString(R.string.db_call_settings_label_mute), null);
        mMuteSwitch.setEnabled(true);
        mMuteSwitch.setDrawableId(R.drawable.btn_doorbell_mute_on);
        // add to the list
        mItems.add(mMuteSwitch);

        // Must name the same "Phoenix" file that setCallSettings writes, or saved states would not
        // be read back.
        SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);

        // A stored value wins over the capability default; for example, a stored callSettingsMute
        // of false shows the mute switch off even if isMute() returns true.
        mLiveFeedSwitch.setSwitchOn(settings.getBoolean(Constants.PREFERENCES_NAMES.callSettingsLiveFeed.name(), callSettings.isLiveFeed()));
        mSpeakerSwitch.setSwitchOn(settings.getBoolean(Constants.PREFERENCES_NAMES.callSettingsSpeaker.name(), callSettings.isSpeaker()));
        mMuteSwitch.setSwitchOn(settings.getBoolean(Constants.PREFERENCES_NAMES.callSettingsMute.name(), callSettings.isMute()));

        // Refreshes the list after both items are added and their states set.
        mAdapter.notifyDataSetChanged();

        
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onSwitchClick(EntryItemSwitch item)
    {
        // Any toggle saves all three switches, regardless of which one changed.
        setCallSettings();
    }

    private void setCallSettings()
    {
        SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Constants.PREFERENCES_NAMES.callSettingsLiveFeed.name(), mLiveFeedSwitch.isSwitchOn());
        editor.putBoolean(Constants.PREFERENCES_NAMES.callSettingsSpeaker.name(), mSpeakerSwitch.isSwitchOn());
        editor.putBoolean(Constants.PREFERENCES_NAMES.callSettingsMute.name(), mMuteSwitch.isSwitchOn());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the caller does not block.
        editor.apply();

    }


}
