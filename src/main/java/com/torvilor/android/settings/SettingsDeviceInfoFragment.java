/*
 * Shows read-only details for one device and links to its firmware update and regulatory screens.
 * onCreateView resolves mDevice from the unique-id argument, trying cameras first and then any
 * smart device, and buildDeviceInfoItems turns it into rows for firmware, hardware, an optional
 * modem version, the serial number and, for doorbells, a regulatory entry. The firmware row shows
 * an update alert instead of the version when the device, or a camera's gateway parent, has an
 * update the user may apply. onItemClick tells rows apart by their title text, and onNotification
 * closes the screen once a watched camera no longer counts as reactivated.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.doorbell.SettingsDoorbellRegulatoryFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

/**
 * Fragment showing basic device information.
 */
public class SettingsDeviceInfoFragment extends SettingsBaseFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView and read by onItemClick and onNotification. It stays null if the lookup
     * fails, in which case the screen leaves at once.
     */
    private ArloSmartDevice mDevice;

    /** {@inheritDoc}. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the view on every creation of the fragment.
        AppSingleton.getInstance().sendViewGA("DeviceSettings_DeviceInfo");
    }

    /** {@inheritDoc}. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without arguments there is no device to show, so the screen leaves and returns the bare
        // base view.
        if (getArguments() == null) {
            Log.e(TAG_LOG, "Missing arguments for this fragment!");
            onBack();
            return view;
        }
        String deviceID = getArguments().getString("com.torvilor.android.UNIQUE_ID");
        if (deviceID != null) {
            // Cameras are looked up first; other device types only if no camera has this id.
            mDevice = DeviceUtils.getInstance().getCameraByUniqueId(deviceID);
            if (mDevice == null) {
                mDevice = DeviceUtils.getInstance().getDeviceByUniqueId(deviceID, ArloSmartDevice.class);
            }
        }
        // Also reached when the argument has no id at all.
        if (null == mDevice) {
            onBack();
            return view;
        }

        // The rows are built once; notifications do not rebuild them.
        ArrayList<Item> items = buildDeviceInfoItems(mDevice);
        EntryAdapter adapter = new EntryAdapter(getContext(), items);
        ListView listView = (ListView) view.findViewById(R.id.settings_device_info_listview);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    private ArrayList<Item> buildDeviceInfoItems(ArloSmartDevice device) {
        ArrayList<Item> items = new ArrayList<Item>();

        // Cameras always get firmware and hardware rows, blank if unknown. Other devices get a row
        // only for each version that is non-null.
        if (device instanceof CameraInfo) {
            CameraInfo cam = (CameraInfo) device;
            // True only for the hard-coded model id, compared case-insensitively; a null model id
            // gives false.
            boolean lteAccessory = cam.getModelId() != null
                    && cam.getModelId().equalsIgnoreCase("VML4030");

            // Cameras of that model show the LTE system version from their properties instead of
            // the software version.
            String version = (lteAccessory) ? cam.getPropertiesData().getLteSystemVersion() : cam.getSwVersion();

            if (version == null) {
                version = "";
            }

            EntryItem firmwareItem = new EntryItem(getResourceString(R.string.label_firmware), null);
            firmwareItem.setArrowVisible(true);

            //Running through update checking
            boolean updated;
            //1st check - camera's own update
            updated = cam.isUpdateAvailable() && cam.getPermissions().canUpdateDevice();
            // Remembers whether the camera's own update set the flag, so the urgency below is read
            // from the same source.
            boolean ownUpdate = updated;
            //2nd check - basestation's update
            updated = updated || (cam.hasGateway() &&
                    cam.getParentBasestation() != null &&
                    cam.getParentBasestation().isUpdateAvailable()
                    && cam.getParentBasestation().getPermissions().canUpdateDevice());

            if (updated) {
                // Inflated with the application context and no parent view; the result becomes the
                // row's custom view.
                LayoutInflater inflater = (LayoutInflater) AppSingleton.getInstance()
                        .getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout header = (LinearLayout) inflater.inflate(R.layout.settings_list_item_text_view_layout, null);
                ArloTextView alertLabel = (ArloTextView) header.findViewById(R.id.tvListViewRightText);
                ImageView alertImage = (ImageView) header.findViewById(R.id.settings_image_alert);
                boolean isUrgent = ownUpdate
                        ? cam.getAvailableUpdateInfo().isUrgent()
                        : cam.getParentBasestation().getAvailableUpdateInfo().isUrgent();
                // An urgent update shows the caution icon, the "update required" text and orange;
                // otherwise the info icon, the "update available" text and green.
                if (isUrgent) {
                    alertImage.setImageResource(R.drawable.ic_caution_yellow);
                    alertLabel.setText(getString(R.string.system_device_settings_label_info_update_required));
                    alertLabel.setTextColor(getResourceColor(R.color.arlo_bbc_orange));
                } else {
                    alertImage.setImageResource(R.drawable.ic_infomation_green);
                    alertLabel.setText(getString(R.string.system_settings_alert_label_update_available));
                    alertLabel.setTextColor(getResourceColor(R.color.arlo_green));
                }
                // The alert view is shown in place of the version text.
                firmwareItem.setView(header);
            } else {
                firmwareItem.setText(version);
                firmwareItem.setTextColorId(R.color.arlo_green);
            }
            items.add(firmwareItem);

            String hwVersion = cam.getHwVersion();
            EntryItem hw = new EntryItem(getResourceString(R.string.label_hardware), null);
            if (hwVersion == null) {
                hwVersion = "";
            }
            hw.setText(hwVersion);
            hw.setTextColorId(R.color.arlo_green);
            items.add(hw);

            // The modem row is added only for that model and only when the parent reports a
            // non-empty LTE firmware version.
            if (lteAccessory) {
                BaseStation bs = cam.getParentBasestation();
                if (bs != null
                        && bs.getLteFwVersion() != null
                        && !bs.getLteFwVersion().isEmpty()) {

                    EntryItem lteItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_modem_version), null);
                    lteItem.setText(bs.getLteFwVersion());
                    lteItem.setTextColorId(R.color.arlo_green);
                    items.add(lteItem);
                }
            }

        } else {
            if (mDevice.getSwVersion() != null) {
                EntryItem firmwareItem = new EntryItem(getResourceString(R.string.label_firmware), null);
                // The arrow is shown only when a manual update is allowed, which matches the rows
                // onItemClick acts on.
                firmwareItem.setArrowVisible(mDevice.isManualUpdateAllowed());

                // Unlike the camera path, this path also requires manual updates to be allowed.
                boolean updated = mDevice.isUpdateAvailable()
                        && mDevice.getPermissions().canUpdateDevice()
                        && mDevice.isManualUpdateAllowed();
                if (updated
                        || (mDevice instanceof CameraInfo
                        && mDevice.hasGateway()
                        && mDevice.getParent() != null
                        && mDevice.getParent().isUpdateAvailable()
                        && mDevice.getParent().getPermissions().canUpdateDevice())) {

                    LayoutInflater inflater = (LayoutInflater) AppSingleton.getInstance()
                            .getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout header = (LinearLayout) inflater.inflate(R.layout.settings_list_item_text_view_layout, null);
                    ArloTextView alertLabel = (ArloTextView) header.findViewById(R.id.tvListViewRightText);
                    ImageView alertImage = (ImageView) header.findViewById(R.id.settings_image_alert);
                    // Urgency comes from the device when its own update triggered the alert, and
                    // otherwise from its parent.
                    boolean isUrgent = updated
                            ? mDevice.getAvailableUpdateInfo().isUrgent()
                            : mDevice.getParent().getAvailableUpdateInfo().isUrgent();
                    if (isUrgent) {
                        alertImage.setImageResource(R.drawable.ic_caution_yellow);
                        alertLabel.setText(getString(R.string.system_device_settings_label_info_update_required));
                        alertLabel.setTextColor(getResourceColor(R.color.arlo_bbc_orange));
                    } else {
                        alertImage.setImageResource(R.drawable.ic_infomation_green);
                        alertLabel.setText(getString(R.string.system_settings_alert_label_update_available));
                        alertLabel.setTextColor(getResourceColor(R.color.arlo_green));
                    }
                    firmwareItem.setView(header);
                } else {
                    firmwareItem.setText(mDevice.getSwVersion());
                    firmwareItem.setTextColorId(R.color.arlo_green);
                }
                items.add(firmwareItem);
            }
            if (mDevice.getHwVersion() != null) {
                EntryItem hw = new EntryItem(getResourceString(R.string.label_hardware), null);
                hw.setText(mDevice.getHwVersion());
                hw.setTextColorId(R.color.arlo_green);
                items.add(hw);
            }
        }

        // Every device gets a serial row; a null id is shown as blank.
        String serialNumber = device.getDeviceId();
        EntryItem serialItem = new EntryItem(
                getResourceString(R.string.system_setup_label_serial_number), null);
        if (serialNumber == null) {
            serialNumber = "";
        }
        serialItem.setText(serialNumber);
        serialItem.setTextColorId(R.color.arlo_green);
        items.add(serialItem);

        // The regulatory row has no value text; onItemClick finds it by its title.
        if (device instanceof DoorbellInfo) {
            EntryItem regulatory = new EntryItem(getResourceString(R.string.chime_settings_device_info_label_regulatory), null);
            regulatory.setArrowVisible(true);
            items.add(regulatory);
        }

        return items;
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Only the layout is supplied, with no fields.
        return new SetupScreen(null, null, null, null,
                R.layout.settings_device_info, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View bar) {
        // Narrows to this screen's bar; if it is missing, no header is set up.
        bar = bar.findViewById(R.id.settings_bar_device_info);
        if (bar == null) return;
        final String[] titles = {
                getBackString(),
                getResourceString(R.string.system_settings_device_settings_label_device_info),
                null
        };
        this.bar.setup(bar, titles, null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Keeps the keyboard from staying open over the next screen.
        hideSoftKeyboard(getActivity());
        Item curItem = (Item) parent.getAdapter().getItem(position);
        if (curItem.getType() == ITEM_TYPE.entryItem) {
            EntryItem item = (EntryItem) curItem;
            // Rows are identified by comparing titles case-insensitively with the localized
            // strings used to build them.
            if (item.getTitle().equalsIgnoreCase(getResourceString(R.string.label_firmware))) {
                //check update
                boolean goArloBaby = mDevice instanceof BaseStation && mDevice.getPermissions().canUpdateDevice();
                goArloBaby = goArloBaby
                        || (mDevice instanceof CameraInfo
                        && mDevice.hasGateway()
                        && mDevice.getParent() != null
                        && mDevice.getParent().getPermissions().canUpdateDevice());
                if (goArloBaby) {
                    //open update screen
                    Bundle bundle = new Bundle();
                    // Both keys carry the same unique id. The hard-coded model id is passed as a
                    // camera id, and everything else as a base station.
                    if (mDevice.getModelId().equalsIgnoreCase("VML4030")) {
                        bundle.putString("com.torvilor.android.CAMERA_ID", mDevice.getUniqueId());
                    } else {
                        bundle.putString("com.torvilor.android.BASESTATION", mDevice.getUniqueId());
                    }
                    startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsFirmwareUpdateFragment.class));
                } else if (mDevice.isManualUpdateAllowed()
                        && mDevice.getPermissions().canUpdateDevice()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.torvilor.android.UNIQUE_ID", mDevice.getUniqueId());
                    startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsFirmwareUpdateFragment.class));
                }
            } else if (item.getTitle().equalsIgnoreCase(getResourceString(R.string.chime_settings_device_info_label_regulatory))) {
                //open doorbell regulatory screen
                Bundle bundle = new Bundle();
                // The regulatory screen receives the device by the same unique-id key this
                // fragment was opened with.
                bundle.putString("com.torvilor.android.UNIQUE_ID", mDevice.getUniqueId());
                startNextFragment(new SupportFragmentKlassBundle(bundle, SettingsDoorbellRegulatoryFragment.class));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNotification(IBSNotification notif) {
        // Any exception while checking the notification is logged, and the screen stays open.
        try {
            //Check for device disconnected
            if (mDevice instanceof CameraInfo &&
                    ((notif.isTransactionSse()
                            && notif.getResourceType() == HttpApi.BS_RESOURCE.cameras)
                            || (notif.getSmartDevice() != null
                            && notif.getSmartDevice().getDeviceId().equals(mDevice.getDeviceId())))) {
                CameraInfo cam = (CameraInfo) mDevice;
                boolean isReactivated;
                // The camera still counts as present if it is deactivated or synced, or if its
                // connection state is available. In any other case the screen closes through
                // delayedFinish.
                isReactivated = cam.getState() == ArloSmartDevice.DEVICE_STATE.deactivated
                        || cam.getState() == ArloSmartDevice.DEVICE_STATE.synced;
                isReactivated = isReactivated ||
                        cam.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available;
                if (!isReactivated) {
                    //Disconnect detected
                    delayedFinish();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + ex.getMessage());
        }
    }
}
