/*
 * Lets the user pick a camera's auto live-streaming mode from the options its capabilities offer:
 * off, Wi-Fi only, or always. refresh builds one check row per offered option and ticks the row
 * matching the camera's current mode. A tap on a row or on its check mark goes to
 * refreshSelection, which moves the tick and, only when the mode actually changes, stores it on
 * the camera object and in the local database for the current user. Back only navigates away.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

public class SettingsCameraVideoAutoStreamingFragment extends SettingsBaseFragment implements ICheckClickedListener, AdapterView.OnItemClickListener
{
    public final static String TAG = "com.torvilor.android.settings.SettingsCameraVideoAutoStreamingFragment";

    ///constructor
    public SettingsCameraVideoAutoStreamingFragment()
    {
        super();
    }


    @Override
    public void setupHeader(View rootView)
    {
        View settingsBar = rootView.findViewById(R.id.settings_bar_video_streaming);
        if (settingsBar != null)
        {
            String[] titles = {
                getBackString(),
                getResourceString(R.string.settings_video_label_auto_livestreaming)};
            bar.setup(settingsBar, titles, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String strCmd)
    {
        if (strCmd.equals(getBackString())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // Requires the "com.torvilor.android.CAMERA_ID" argument, and it must name a known camera.
        // The camera and its capabilities are read once here.
        String cameraId = bundle.getString("com.torvilor.android.CAMERA_ID");
        mCameraInfo = DeviceUtils.getInstance().getCamera(cameraId);
        mDeviceCapabilities = mCameraInfo.getDeviceCapabilities();

        mListView = rootView.findViewById(R.id.settings_video_streaming_listview);
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(this);

        // The adapter wraps mItems itself, so refresh can clear and refill that list in place.
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mAdapter.setOnCheckClickedListener(this);

        refresh();

        return rootView;
    }

    /**
     * Does nothing when the fragment is not attached. Rows are always added in the order off,
     * Wi-Fi, always, each only if the capabilities offer it, so a row's position depends on which
     * options exist.
     */
    private void refresh()
    {
        if (!isAdded())
            return;

        // Off
        mItems.clear();
        if (mDeviceCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.off))
        {
            mItemOff = new EntryItemCheck(getResourceString(R.string.common_word_cap_off), getResourceString(R.string.settings_video_info_manual_livestreaming));
            mItemOff.setTickIcon(true);
            mItemOff.setClickable(true);
            mItems.add(mItemOff);
        }

        // Wifi
        if (mDeviceCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.wifi))
        {
            mItemWifi = new EntryItemCheck(getResourceString(R.string.settings_video_subtitle_on_wifi_only), getResourceString(R.string.settings_video_info_auto_livestreaming_wifi));
            mItemWifi.setTickIcon(true);
            mItemWifi.setClickable(true);
            mItems.add(mItemWifi);
        }

        // Always
        if (mDeviceCapabilities.getAutoStream().hasOption(DeviceCapabilities.AutoStreamOption.on))
        {
            mItemAlways = new EntryItemCheck(getResourceString(R.string.settings_video_subtitle_always), getResourceString(R.string.settings_video_info_livestreaming_always));
            mItemAlways.setTickIcon(true);
            mItemAlways.setClickable(true);
            mItems.add(mItemAlways);
        }

        // Selection.
        mCurrentMode = mCameraInfo.getQuickStreamMode();
        // A mode that is none of the three leaves every row unticked.
        if (mCurrentMode == DeviceCapabilities.AutoStreamOption.off) {
            mItemOff.setSelected(true);
        } else if (mCurrentMode == DeviceCapabilities.AutoStreamOption.wifi) {
            mItemWifi.setSelected(true);
        } else if (mCurrentMode == DeviceCapabilities.AutoStreamOption.on) {
            mItemAlways.setSelected(true);
        }

        // We have to restore model adapter.
        mListView.setAdapter(mAdapter);
        KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null,
                null,
                null,
                null,
                R.layout.settings_new_camera_video_auto_streaming,
                null,
                new SetupField[0]);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Members.
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private CameraInfo mCameraInfo;
    private DeviceCapabilities mDeviceCapabilities;
    private EntryItemCheck mItemOff;
    private EntryItemCheck mItemWifi;
    private EntryItemCheck mItemAlways;

    private ArrayList<Item> mItems = new ArrayList<Item>();
    private ListView mListView = null;
    private EntryAdapter mAdapter = null;

    /**
     * Starts as off, then refresh replaces it with the camera's stored mode.
     */
    private DeviceCapabilities.AutoStreamOption mCurrentMode = DeviceCapabilities.AutoStreamOption.off;

    /**
     * Updates the in-memory camera first, then saves the mode under the camera's device id and the
     * current user id, using a new controller that is closed after the single write.
     */
    private void updateCameraSettings()
    {
        mCameraInfo.setQuickStreamMode(mCurrentMode);

        DatabaseModelController databaseModelController = new DatabaseModelController();
        String userId = VuezoneModel.getUserID();
        databaseModelController.saveQuickStreamMode(mCameraInfo.getDeviceId(), userId, mCameraInfo.getQuickStreamMode());
        databaseModelController.CloseDatabase();
    }

    @Override
    public void onPause()
    {
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mItems directly, which matches because the adapter shows that same
        // list. Only check rows react.
        Item item = mItems.get(position);
        if (item.isCheck())
        {
            refreshSelection((EntryItemCheck) item);
        }
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        refreshSelection(item);
    }

    /**
     * Maps the tapped row to a mode by comparing references; a row that is none of the three falls
     * back to off. Tapping the row that is already selected only re-ticks it and saves nothing.
     * For example, with Wi-Fi current, tapping Always unticks every row, ticks Always, sets the
     * mode to on and saves it.
     */
    private void refreshSelection(EntryItemCheck item) {
        DeviceCapabilities.AutoStreamOption newValue = DeviceCapabilities.AutoStreamOption.off;
        if (item == mItemOff)
        {
            newValue = DeviceCapabilities.AutoStreamOption.off;
        }
        else if (item == mItemWifi)
        {
            newValue = DeviceCapabilities.AutoStreamOption.wifi;
        }
        else if (item == mItemAlways)
        {
            newValue = DeviceCapabilities.AutoStreamOption.on;
        }

        if (mCurrentMode == newValue)
        {
            item.setSelected(true);
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            // The cast holds because refresh adds only EntryItemCheck rows.
            for(Item e : mItems) {
                ((EntryItemCheck) e).setSelected(false);
            }

            item.setSelected(true);
            mAdapter.notifyDataSetChanged();

            mCurrentMode = newValue;
            updateCameraSettings();
        }
    }
}
