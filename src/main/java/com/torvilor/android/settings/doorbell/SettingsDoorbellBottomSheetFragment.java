/*
 * Bottom sheet with quick actions for one doorbell, identified by a unique ID set before it is
 * shown. onCreateView resolves the doorbell and fills a list from refresh. Row clicks and switch
 * changes either dismiss the sheet and open the notification duration dialog, the motion audio
 * activity or the device settings fragment, or, when the switch is turned off, clear notification
 * blocking. While resumed, the sheet listens for SSE notifications and rebuilds its rows when one
 * concerns this doorbell or its base station.
 */
package com.torvilor.android.settings.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ExpandedBottomSheetDialogFragment;
import com.torvilor.android.settings.IFragmentFlowListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioActivity;

import java.util.ArrayList;

public class SettingsDoorbellBottomSheetFragment extends ExpandedBottomSheetDialogFragment
        implements AdapterView.OnItemClickListener, ISwitchClicked, INotificationListener {

    private static final String TAG = SettingsDoorbellBottomSheetFragment.class.getName();

    private EntryAdapter mAdapter;
    private EntryItemSwitch mNotificationsItem;

    private ListView mListView;
    private DoorbellInfo mDoorbellInfo;

    private EntryItem mMotionItem;
    private EntryItem mDeviceSettingsItem;

    /**
     * The adapter is built on this same list instance, so refresh edits it in place and then
     * notifies the adapter.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private String mUniqueID;

    /**
     * Must be called before onCreateView, which resolves the doorbell from this ID.
     */
    public void setDoorbellUniqueID(String uniqueID) {
        mUniqueID = uniqueID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_doorbell_bottom_sheet, container, false);

        mDoorbellInfo = DeviceUtils.getInstance().getDeviceByUniqueId(mUniqueID, DoorbellInfo.class);
        // If the doorbell is unknown, the sheet is empty and refresh is never called, so the
        // adapter stays unset.
        if (mDoorbellInfo == null) {
            return root;
        }

        mListView = (ListView) root.findViewById(R.id.listView_settings);
        mListView.setOnItemClickListener(this);
        mAdapter = new EntryAdapter(getActivity(), mItems);
        mAdapter.setOnSwitchClickedListener(this);
        mListView.setAdapter(mAdapter);

        refresh();

        return root;
    }

    /**
     * Rows are rebuilt in a fixed order. The motion row appears only with motion-audio permission
     * and non-null states, and the device settings row is always last. Without that permission the
     * list holds one row.
     */
    private void refresh() {
        mItems.clear();

        // motion audio settings
        if (mDoorbellInfo.getPermissions().canChangeMotionAudioSettings() && mDoorbellInfo.getStates() != null) {
            // A new item object is created on each refresh, and onItemClick compares rows against
            // these fields, so they must be reassigned here.
            mMotionItem = new EntryItem(getString(R.string.mode_wiz_activity_motion_settings), null);
            mMotionItem.setEnabled(true);
            mMotionItem.setArrowVisible(true);
            mItems.add(mMotionItem);
        }

        // device settings
        mDeviceSettingsItem = new EntryItem(getString(R.string.base_station_settings_label_settings), null);
        mDeviceSettingsItem.setEnabled(true);
        mDeviceSettingsItem.setArrowVisible(true);
        mItems.add(mDeviceSettingsItem);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSwitchClick(EntryItemSwitch entryItemSwitch) {
        if (entryItemSwitch.equals(mNotificationsItem)) {
            Log.d(TAG, "Notifications switched " + mNotificationsItem.isSwitchOn());

            // act after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            // Both branches wait 300 ms on the main thread before acting. Turning the switch on
            // dismisses the sheet and opens the duration dialog; turning it off stops blocking
            // with a duration of 0.
            if (mNotificationsItem.isSwitchOn()) {
                // switch is now ON => show notification duration dialog (or fragment) to configure until when to turn notifications OFF
                handler.postDelayed(() -> {
                    dismiss();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    SettingsDoorbellNotificationDurationFragment notificationDurationFragment = new SettingsDoorbellNotificationDurationFragment();
                    notificationDurationFragment.setDoorbellUniqueID(mUniqueID);
                    notificationDurationFragment.show(fm, "NotificationDurationFragment");
                }, 300);

            } else {
                // switch is now OFF => stop blocking notifications
                handler.postDelayed(() -> SettingsDoorbellNotificationDurationFragment.setBlockNotifications(getContext(),
                        SettingsDoorbellBottomSheetFragment.this,
                        mDoorbellInfo,
                        false, 0), 300);

            }
        } else {
            // Any other switch simply dismisses the sheet.
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mAdapter.getItem(position);
        // A null adapter item is ignored.
        if (item == null) {
            return;
        }

        if (item.equals(mNotificationsItem)) {
            dismiss();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            SettingsDoorbellNotificationDurationFragment notificationDurationFragment = new SettingsDoorbellNotificationDurationFragment();
            notificationDurationFragment.setDoorbellUniqueID(mUniqueID);
            notificationDurationFragment.show(fm, "NotificationDurationFragment");

        } else if (item.equals(mMotionItem)) {
            // The motion settings open as a separate activity without dismissing the sheet.
            Intent intent = new Intent(getActivity(), SettingsMotionAudioActivity.class);
            intent.putExtra("com.torvilor.android.UNIQUE_ID", mUniqueID);
            startActivity(intent);
        } else if (item.equals(mDeviceSettingsItem)) {
            Log.d(TAG, "Clicked on Device Settings");
            // The sheet is dismissed before the next fragment is requested. The cast requires the
            // host activity to implement IFragmentFlowListener.
            dismiss();
            Bundle arguments = new Bundle();
            arguments.putString("com.torvilor.android.UNIQUE_ID", mUniqueID);
            ((IFragmentFlowListener) getActivity()).nextFragment(new SupportFragmentKlassBundle(arguments, SettingsDoorbellDeviceSettingsFragment.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The SSE listener is registered only while resumed and removed in onPause, so no refresh
        // happens while the sheet is paused.
        SseUtils.addSSEListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onNotification(IBSNotification base) {
        // The cast assumes every notification delivered here is a DeviceNotification.
        DeviceNotification notification = (DeviceNotification) base;
        // A refresh happens when the notification's smart device has this doorbell's unique ID, or
        // its gateway's device ID equals the doorbell's parent ID. The activity check skips a
        // detached sheet.
        if (mDoorbellInfo != null && getActivity() != null && ((notification.getSmartDevice() != null &&
                notification.getSmartDevice().getUniqueId().equals(mDoorbellInfo.getUniqueId())) ||
                notification.getGatewayDevice() != null &&
                        notification.getGatewayDevice().getDeviceId().equals(mDoorbellInfo.getParentId()))) {
            // The refresh runs on the UI thread because it changes the adapter's list and notifies
            // the list view.
            getActivity().runOnUiThread(this::refresh);
        }
    }

}
