/*
 * Shows the firmware update status for one device. onCreateView resolves the device from the
 * arguments, sets up a list backed by items, and asks DeviceFwUpdater for the update status behind
 * a wait dialog. On success, refresh builds the update row from the device's available update
 * info; on failure, an error message shows. Tapping the row asks for confirmation when the battery
 * allows, and requestUpdate then starts the update; success closes the screen. items, adapter and
 * textMessage are set only once a device is found.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.devices.update.UpdateInfo;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Firmware of one device: asks the device for its update status, shows the available version
 * with its release date, and starts the manual update when that row is tapped and confirmed.
 * The device comes by unique id in "com.torvilor.android.CAMERA_ID",
 * "com.torvilor.android.BASESTATION" or "com.torvilor.android.UNIQUE_ID".
 */
public class SettingsFirmwareUpdateFragment extends SettingsBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Stays null when the arguments name no known device, and then no other view member is set up.
     */
    private ArloSmartDevice mDevice;
    /**
     * Holds at most one row, the available update.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private EntryAdapter adapter;
    private ArloTextView textMessage;

    public SettingsFirmwareUpdateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics view event for this screen.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_DeviceInfo_Firmware");
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_firmware_update, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View view) {
        View header = view.findViewById(R.id.settings_bar_firmware_update);
        if (header == null)
            return;
        String[] titles = {getBackString(), getResourceString(R.string.base_station_settings_label_fw_version), null};
        bar.setup(header, titles, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String uniqueId = null;
        Bundle args = getArguments();
        if (args != null) {
            // The nested defaults set the priority: CAMERA_ID if present, else BASESTATION, else
            // UNIQUE_ID. Bundle.getString(key, default) returns the default when the key is
            // absent.
            uniqueId = args.getString("com.torvilor.android.CAMERA_ID",
                    args.getString("com.torvilor.android.BASESTATION", args.getString("com.torvilor.android.UNIQUE_ID")));
        }
        if (uniqueId != null) {
            // Cameras are looked up first, then any smart device with that unique id.
            mDevice = DeviceUtils.getInstance().getCameraByUniqueId(uniqueId);
            if (mDevice == null) {
                mDevice = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, ArloSmartDevice.class);
            }
        }
        // An unknown or missing device closes the screen.
        if (mDevice == null) {
            delayedFinish();
            return view;
        }

        textMessage = (ArloTextView) view.findViewById(R.id.settings_firmware_update_message);
        adapter = new EntryAdapter(getContext(), items);
        ListView listView = (ListView) view.findViewById(R.id.settings_firmware_update_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The dialog stays up until the status check answers, and it is closed inside the
        // callback.
        AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getString(R.string.base_station_settings_message_retrieving_updates));
        new DeviceFwUpdater(mDevice).checkUpdateStatus((success, errorCode, errorMessage) -> {
            // A detached fragment drops the result.
            if (getActivity() == null) {
                return;
            }
            // UI changes are made on the main thread, since the callback may arrive on another.
            getActivity().runOnUiThread(() -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (success) {
                    refresh();
                } else {
                    showMessage(getString(R.string.manual_fw_error_retrieving_update));
                }
            });
        });
        return view;
    }

    /**
     * One row for the available update; without one only the "no updates" message shows. While
     * the battery is too low the row stays, with the low battery message above it.
     */
    private void refresh() {
        items.clear();
        // Null means the device has no update to offer.
        UpdateInfo updateInfo = mDevice.getAvailableUpdateInfo();
        if (updateInfo == null) {
            showMessage(getString(R.string.label_no_updates_available));
        } else {
            if (DeviceFwUpdater.isBatteryTooLowForUpdate(mDevice)) {
                showMessage(getString(R.string.camera_state_firmware_update_available_low_batt_header) + "\n"
                        + getString(R.string.camera_state_firmware_update_available_low_batt_body));
            } else {
                // Hidden here because a message from an earlier refresh may still be visible.
                textMessage.setVisibility(View.GONE);
            }
            // The release date comes in seconds, so multiplying by 1000L gives milliseconds and
            // keeps the product in long; 1500 seconds, for example, become 1500000 milliseconds.
            // The pattern uses the default locale and time zone.
            String releaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(updateInfo.getReleaseDate() * 1000L));
            // The version is the row title and the formatted date its subtitle.
            EntryItem item = new EntryItem(updateInfo.getVersion(), releaseDate);
            item.setArrowVisible(true);
            items.add(item);
        }
        // Needed even when the list was only cleared, so that a stale row disappears.
        adapter.notifyDataSetChanged();
    }

    private void showMessage(String message) {
        textMessage.setText(message);
        textMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a low battery the tap is ignored; the row stays, under the warning shown by
        // refresh.
        if (DeviceFwUpdater.isBatteryTooLowForUpdate(mDevice)) {
            return;
        }
        // Any position leads here, since the list holds only the update row.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.manual_fw_trigger_update)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestUpdate())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void requestUpdate() {
        // The analytics event is sent before the request, so it counts attempts.
        AppSingleton.getInstance().sendEventGA("DeviceSettings_DeviceInfo_Firmware", "Update", null);
        AppSingleton.getInstance().startWaitDialog(getActivity());
        try {
            // requestUpdate can throw at once when the device has no update, which the catch below
            // handles.
            new DeviceFwUpdater(mDevice).requestUpdate((success, errorCode, errorMessage) -> {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    AppSingleton.getInstance().stopWaitDialog();
                    if (success) {
                        onBack();
                    } else if (errorMessage != null) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            });
        } catch (NoFwUpdateAvailableException e) {
            // Closes the dialog opened above and rebuilds the list from the device's current
            // update info.
            AppSingleton.getInstance().stopWaitDialog();
            refresh();
        }
    }

    @Override
    public void onTextCmdClick(String label) {
        // Only the back label is handled, since the header's third title is null.
        if (label.equals(getBackString())) {
            onBack();
        }
    }
}
