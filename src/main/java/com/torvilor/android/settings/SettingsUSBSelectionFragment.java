/*
 * Shows and edits a base station's USB recording settings: two switches (record to USB, overwrite
 * automatically) and one radio row for each connected USB drive, the selected row being the
 * primary drive. onCreate resolves the base station and its drive 1 and drive 2 records, and
 * refresh() rebuilds the whole list from them and from the base station's USB policy table. Switch
 * taps, radio taps and the confirmation dialog send settings through HttpApi with
 * storageResponseProcessor. Its parsed replies, and storage SSE notifications received between
 * onResume and onPause, reload both drives under a shared lock and refresh on the UI thread.
 * Tapping a drive row opens SettingsUSBFragment for that drive.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.storage.StorageType;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment show the USB selection screen for the Gen4 BS
 */
public class SettingsUSBSelectionFragment extends SettingsBaseFragment implements IRadioClickedListener, AdapterView.OnItemClickListener, ISwitchClicked, INotificationListener {
    /**
     * Built once in onCreate over the items list, so refresh() only has to refill items and notify
     * it rather than replace the adapter.
     */
    EntryAdapter adapter;
    /**
     * Base station looked up in onCreate from the fragment's arguments; refresh(), the click
     * handlers and the status helpers all read its USB policy table, and onNotification compares
     * it with each notification's gateway device.
     */
    BaseStation bs;

    /**
     * Backing list of the adapter, cleared and refilled by each refresh(); onItemClick indexes it
     * by the tapped position, so it must match what the ListView shows.
     */
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Only assigned in onCreateView; refresh() drives the display through the adapter, not through
     * this reference.
     */
    ListView listview = null;

    // asynctask to get USB storage settings
    private AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStoragePolicyTask = null;

    /**
     * Drive 1 and drive 2 are looked up again after each storage response and each storage
     * notification, and refresh() reads them on the UI thread. The response path, the notification
     * path and refresh() hold mStorageDevicesLock so that refresh() never sees one drive updated
     * and the other not.
     */
    StorageInfo storageDevice1 = null;
    StorageInfo storageDevice2 = null;
    private final Object mStorageDevicesLock = new Object();

    // Switch to select whether file should be stored on the USB device (instead of cloud)
    EntryItemSwitch itemSwitchUSBRecording = null;

    // Switch to select whether old files should be automatically deleted
    EntryItemSwitch itemSwitchAutomaticOverwrite = null;

    // Description item with text about the Automatically Delete Old Files switch
    DescriptionItem itemAutomaticOverwriteDescription = null;

    // Bool to track the progress of pushing storage settings to the BS
    boolean bSavingSettings = false;

    // Radio button for first USB drive in the list
    EntryItemRadio itemRadioUSB1 = null;

    // Radio button for second USB drive in the list
    EntryItemRadio itemRadioUSB2 = null;

    // asynctask to save USB storage settings
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveStorageSettingsTask = null;

    /**
     * Static like saveStorageSettingsTask, so it is shared by every instance of this fragment;
     * holds the save started from the confirmation dialog, and onPause cancels it.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> disableOtherStorageSettingsTask = null;



    // Async Response Processor for storage policy table
    IAsyncSSEResponseProcessor storageResponseProcessor = new IAsyncSSEResponseProcessor() {

        // Runs when a request ends; each task reference is dropped so onPause does not cancel a
        // finished task. On success the wait dialog is left for parseJsonResponseObject to stop
        // after it has parsed the reply.
        @Override
        public void onHttpFinished(boolean bSuccess, int errorCode, String detailMessage) {

            if (getStoragePolicyTask != null) {
                getStoragePolicyTask = null;
            }

            if (saveStorageSettingsTask != null) {
                saveStorageSettingsTask = null;
            }

            if (disableOtherStorageSettingsTask !=null ) {
                disableOtherStorageSettingsTask = null;
            }

            // On failure no parsed reply will follow, so the wait dialog would otherwise stay up.
            if (!bSuccess) {
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        // Synchronized on the processor object, so two replies are parsed one after the other; the
        // drive fields are still swapped under mStorageDevicesLock because refresh() and
        // onNotification take that lock, not this one.
        @Override
        public synchronized void parseJsonResponseObject(JSONObject jObject) {
            try {
                Log.d(TAG_LOG, "APD - Storage API Call Results: " + jObject.toString());
                // Parse storage data
                bs.parseJsonResponseObjectStorage(jObject);

                // Refresh storage objects
                synchronized (mStorageDevicesLock) {
                    // Looks the drives up by the base station id from the fragment's arguments,
                    // the same key onCreate used to resolve bs.
                    storageDevice1 = StorageInfo.getStorageDeviceByDeviceNumber(1, getArguments().getString("com.torvilor.android.BASESTATION"));
                    storageDevice2 = StorageInfo.getStorageDeviceByDeviceNumber(2, getArguments().getString("com.torvilor.android.BASESTATION"));
                }

                if (jObject.has("resource")) {
                    // Only a policy-table reply can end the screen: when bSavingSettings was set,
                    // the flag is cleared and delayedFinish() runs; any other reply, or a
                    // policy-table reply with the flag clear, just rebuilds the list.
                    if (jObject.getString("resource").contentEquals("storage/policyTable"))  { // Storage Policy Response
                        if (bSavingSettings) {
                           bSavingSettings = false;
                            delayedFinish();
                        }
                        else {
                            runRefreshOnUIThread();
                        }
                    } else {

                        runRefreshOnUIThread();
                    }

                }

                // Stops the wait dialog for every reply that parsed, whatever its resource; an
                // exception thrown above skips this, and the catch below only logs it.
                AppSingleton.getInstance().stopWaitDialog();


            } catch (Throwable t) {
                Log.d(TAG_LOG, "APD - Exception during parse of Storage API JSON: " + t.getMessage());
                t.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jArray) {
            // Array replies are not expected here; they are logged and otherwise ignored, so the
            // wait dialog is not stopped on this path.
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpSSEFailed(boolean error, int errorCode, String detailMessage, String optional_message) {
            // Unlike onHttpFinished, this path leaves getStoragePolicyTask set, clears only the
            // two save tasks, then stops the wait dialog and reports the message through
            // VuezoneModel.
            Log.d(TAG_LOG, "APD - onHttpSSEFailed with errMessage: " + detailMessage + " isTimeout: " + error);
            if (saveStorageSettingsTask != null) {
                saveStorageSettingsTask = null;
            }

            if (disableOtherStorageSettingsTask !=null ) {
                disableOtherStorageSettingsTask = null;
            }

            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", detailMessage);
        }
    };

    @Override
    public SetupScreen getSetupScreen() {
        // Screen built with the storage-settings title and the USB device selection layout, with
        // no input fields.
        return new SetupScreen(null, null, null, R.string.settings_storage_title_storage_settings,
                R.layout.settings_usb_device_selection, null, new SetupField[0]);
    }


    @Override
    public void setupHeader(View view) {
        View bar_view = view.findViewById(R.id.settings_bar_fragment_usbdevice_list);

        // Returns without a header when the layout has no bar view.
        if (bar_view == null) {
            return;
        }
        // Three header entries: the back label, the screen title and an empty third entry;
        // onTextCmdClick matches taps against the back label.
        String[] menuItems = new String[]{getBackString(), getResourceString(R.string.settings_storage_title_storage_settings), ""};

        // integration new header bar
        bar.setup(bar_view, menuItems, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {

        if (cmd.equals(getBackString())) {
            onBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("DeviceSettings_LocalStorage");

        // The drives are fetched here, before any view exists, so onCreateView's first refresh()
        // already has them; the base station must be found, since bs.getDeviceId() is called next.
        bs = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        storageDevice1 = StorageInfo.getStorageDeviceByDeviceNumber(1,bs.getDeviceId());
        storageDevice2 = StorageInfo.getStorageDeviceByDeviceNumber(2,bs.getDeviceId());

        adapter = new EntryAdapter(getActivity(), items);
        // The adapter reports switch and radio taps back to onSwitchClick and onRadioClick; row
        // taps come through onItemClick, set in onCreateView.
        adapter.setOnSwitchClickedListener(this);
        adapter.setOnRadioClickedListener(this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("SystemSettings_USB_Device_SELECTION");
        listview = (ListView)rootView.findViewById(R.id.listView_setting_usbdevice_list);
        listview.setDividerHeight(0);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        // First build of the list; it needs bs and the adapter from onCreate, and the activity,
        // since refresh() inflates custom row layouts.
        refresh();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications are only received while resumed; onPause removes the listener again.
        SseUtils.addSSEListener(this);


    }


    @Override
    public void onPause() {
        super.onPause();
        SseUtils.removeSSEListener(this);
        // Leaving the screen stops the wait dialog and cancels the two save requests; any reply
        // still delivered afterwards finds no activity in runRefreshOnUIThread and skips the
        // refresh.
        AppSingleton.getInstance().stopWaitDialog();

        if (saveStorageSettingsTask !=null ) {
            saveStorageSettingsTask.cancel(true);
            saveStorageSettingsTask = null;
        }

        if (disableOtherStorageSettingsTask !=null ) {
            disableOtherStorageSettingsTask.cancel(true);
            disableOtherStorageSettingsTask = null;
        }


    }


    @Override
    public void onRadioClick(EntryItemRadio item) {

        // A drive is acted on only when canDeviceBeActivated allows it: present, Ready or
        // InsufficientSpace, a policy table exists, and it is not already primary. Other taps just
        // fall through to the refresh() at the end.
        if ( (item.equals(itemRadioUSB1)) && (canDeviceBeActivated(storageDevice1))) {

            // Check if the other USB drive is active (in which case show a confirmation dialog before taking action)
            if ((StorageInfo.getNumberActiveStorageDevicesForBS(bs.getDeviceId())==2) && (bs.getUSBPolicyTable() != null) &&  (bs.getUSBPolicyTable().getPrimaryUuid().contentEquals(storageDevice2.getStorageUuid()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResourceString(R.string.system_usb_storage_notification_dialog_title_enable_confirmation));
                builder.setMessage(getResourceString(R.string.system_usb_storage_notification_dialog_text_enable_confirmation));
                builder.setCancelable(true)
                        .setPositiveButton(getResourceString(R.string.activity_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppSingleton.getInstance().startWaitDialog(getActivity());
                                // The confirmed save keeps the recording and overwrite flags from
                                // the current policy table rather than the switches, and names
                                // drive 1's own device type and uuid as the new target.
                                disableOtherStorageSettingsTask = HttpApi.getInstance().saveUSBStorageSettings(bs, storageResponseProcessor, bs.getUSBPolicyTable().isRecordingEnabled(), bs.getUSBPolicyTable().isOverwriteEnabled(), storageDevice1.getDeviceType(), storageDevice1.getStorageUuid());
                                itemRadioUSB1.setSelected(true);
                                itemRadioUSB2.setSelected(false);

                            }
                        })
                        .setNegativeButton(getResourceString(R.string.activity_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel rebuilds the list so the radios again show which drive
                                // the stored data marks as primary.
                                runRefreshOnUIThread();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                VuezoneModel.setArloTheme(alert);


            }
            else {

                // Selection is set locally first because updateUSBDeviceSettings reads the
                // selected radio to choose the uuid it sends.
                itemRadioUSB1.setSelected(true);

                if (itemRadioUSB2 != null) {
                    itemRadioUSB2.setSelected(false);
                }

                // Must run before the refresh() at the end of this method, which replaces both
                // radio items with new ones selected from isPrimary().
                updateUSBDeviceSettings(false);
            }

        }
        else if ((item.equals(itemRadioUSB2)) && (canDeviceBeActivated(storageDevice2))){
            // Check if the other USB drive is active (in which case show a confirmation dialog before taking action)
            if ((StorageInfo.getNumberActiveStorageDevicesForBS(bs.getDeviceId())==2) && (bs.getUSBPolicyTable() != null) &&  (bs.getUSBPolicyTable().getPrimaryUuid().contentEquals(storageDevice1.getStorageUuid()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResourceString(R.string.system_usb_storage_notification_dialog_title_enable_confirmation));
                builder.setMessage(getResourceString(R.string.system_usb_storage_notification_dialog_text_enable_confirmation));
                builder.setCancelable(true)
                        .setPositiveButton(getResourceString(R.string.activity_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppSingleton.getInstance().startWaitDialog(getActivity());
                                // Sends drive 2's type and uuid with the flags taken from the
                                // current policy table.
                                disableOtherStorageSettingsTask = HttpApi.getInstance().saveUSBStorageSettings(bs, storageResponseProcessor, bs.getUSBPolicyTable().isRecordingEnabled(), bs.getUSBPolicyTable().isOverwriteEnabled(), storageDevice2.getDeviceType(), storageDevice2.getStorageUuid());
                                itemRadioUSB1.setSelected(false);
                                itemRadioUSB2.setSelected(true);

                            }
                        })
                        .setNegativeButton(getResourceString(R.string.activity_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                runRefreshOnUIThread();

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                VuezoneModel.setArloTheme(alert);


            }
            else {

                itemRadioUSB2.setSelected(true);

                if (itemRadioUSB1!= null) {
                    itemRadioUSB1.setSelected(false);
                }

                updateUSBDeviceSettings(false);
            }

        }

        // Runs on every tap, including right after a dialog is shown, since show() does not wait
        // for an answer; the list then reflects the stored primary flags until a reply or
        // notification refreshes it.
        refresh();
    }

    @Override
    public void onNotification(IBSNotification obj) {
        try {
            if (obj.getResourceType()!= HttpApi.BS_RESOURCE.storage) {
                return;
            }

            if ((bs == null) || (!bs.equals(obj.getGatewayDevice()))) {
                return;
            }


            // Both drives are replaced under the lock so refresh() never combines a new drive 1
            // with an old drive 2.
            synchronized (mStorageDevicesLock) {
                storageDevice1 = StorageInfo.getStorageDeviceByDeviceNumber(1, bs.getDeviceId());
                storageDevice2 = StorageInfo.getStorageDeviceByDeviceNumber(2, bs.getDeviceId());


            }

            // Notifications need not arrive on the UI thread, so the rebuild is posted there.
            runRefreshOnUIThread();
        } catch (Exception e) {
            Log.e(TAG_LOG,"Error while receiving SSE Notification: " + e.getMessage());
        }
    }

    /**
     * Skips the refresh when the fragment has no activity, as after detaching; otherwise posts
     * refresh() to the UI thread, which the adapter update needs.
     */
    private void runRefreshOnUIThread() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();

            }
        });
    }

    /**
     * Rebuilds every row from scratch in a fixed order: recording switch, overwrite switch,
     * overwrite description, separator, then drive rows or the no-drive message. Switch states
     * come from the policy table and are off when it is missing.
     */
    private void refresh(){
        items.clear();



        // Switch for Storage to use USB Drive  as storage
        itemSwitchUSBRecording = new EntryItemSwitch(getResourceString(R.string.system_settings_usb_storage_label_device_recording),null);
        itemSwitchUSBRecording.setTitleMultiline(true);
        itemSwitchUSBRecording.setSwitchOn((bs.getUSBPolicyTable() != null) && (bs.getUSBPolicyTable().isRecordingEnabled()));
        items.add(itemSwitchUSBRecording);

        // Switch for option to disable automatic overwrite of USB drive
        itemSwitchAutomaticOverwrite = new EntryItemSwitch(getResourceString(R.string.settings_storage_label_overwrite_automatically),null);
        itemSwitchAutomaticOverwrite.setTitleMultiline(true);
        itemSwitchAutomaticOverwrite.setSwitchOn((bs.getUSBPolicyTable() != null) && (bs.getUSBPolicyTable().isOverwriteEnabled()));
        items.add(itemSwitchAutomaticOverwrite);


        // Description for UI option to disable automatic overwrite of USB drive
        itemAutomaticOverwriteDescription = new DescriptionItem(getResourceString(R.string.settings_storage_info_allow_new_recording));
        itemAutomaticOverwriteDescription.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        items.add(itemAutomaticOverwriteDescription);

        // Add separator between the switch section and the USB drive section
        SeparatorItem separator = new SeparatorItem();
        separator.setHeightSeparator(1);
        items.add(separator);


        // Cleared before the rows are rebuilt, so a drive that is no longer connected leaves its
        // radio null; onRadioClick, onItemClick and updateUSBDeviceSettings then treat it as
        // absent.
        itemRadioUSB1 = null;
        itemRadioUSB2 = null;

        synchronized (mStorageDevicesLock) {


            // If the first USB drive is connected, display the drive in the 2nd section of the page
            if ((storageDevice1 != null) && (!isUSBDeviceNotConnected(storageDevice1))) {
                String label = getResourceString(R.string.system_settings_usb_storage_label_usb_device1);
                // Uses the drive's own label when it is not empty, else the generic first-drive
                // label; assumes getStorageLabel() does not return null.
                if (!storageDevice1.getStorageLabel().equalsIgnoreCase("")) {
                    label = storageDevice1.getStorageLabel();
                }
                itemRadioUSB1 = new EntryItemRadio(label, getStorageDeviceStatus(storageDevice1));
                itemRadioUSB1.setClickable(true);
                itemRadioUSB1.setCustomLayout(true);
                LinearLayout customEditLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_entry_left_check_edit, null);
                itemRadioUSB1.setCustomView(customEditLayout);
                // Selection mirrors the drive's primary flag from the stored data, which overrides
                // any selection made locally before this refresh.
                itemRadioUSB1.setSelected(storageDevice1.isPrimary());
                itemRadioUSB1.setArrowVisible(true);

                items.add(itemRadioUSB1);

            }

            // If the second USB drive is connected, display the drive in the 2nd section of the page
            if ((storageDevice2 != null) && (!isUSBDeviceNotConnected(storageDevice2))) {
                String label = getResourceString(R.string.system_settings_usb_storage_label_usb_device2);
                if (!storageDevice2.getStorageLabel().equalsIgnoreCase("")) {
                    label = storageDevice2.getStorageLabel();
                }
                itemRadioUSB2 = new EntryItemRadio(label, getStorageDeviceStatus(storageDevice2));
                itemRadioUSB2.setClickable(true);
                itemRadioUSB2.setCustomLayout(true);
                LinearLayout customEditLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_entry_left_check_edit, null);
                itemRadioUSB2.setCustomView(customEditLayout);
                itemRadioUSB2.setSelected(storageDevice2.isPrimary());
                itemRadioUSB2.setArrowVisible(true);

                items.add(itemRadioUSB2);

            }

            // If neither USB drive is connected, show a message
            if (((storageDevice1 == null) || isUSBDeviceNotConnected(storageDevice1)) && ((storageDevice2 == null) || (isUSBDeviceNotConnected(storageDevice2)))) {
                EntryItem item = new EntryItem(getResourceString(R.string.system_settings_gen4_bs_storage_label_no_usb_devices), null);
                item.setEnabled(false);
                items.add(item);
            }
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> fragmentListView, View view, int position, long id) {
        hideSoftKeyboard(getActivity());
        // Position indexes items directly, which holds because every row in items is shown with no
        // header in front of it.
        Item it = items.get(position);

        if (it instanceof EntryItemRadio) {
            EntryItemRadio entryItemRadio = (EntryItemRadio) it;

            // Identity comparison against the radios built by the latest refresh(), so only the
            // current rows open the edit screen, with that drive's storage id, number and base
            // station id.
            if (entryItemRadio == itemRadioUSB1) {
                // Launch the USB edit Fragment for first USB drive
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.storage.USB_DEVICEID",storageDevice1.getStorageDeviceId());
                args.putInt("com.torvilor.android.storage.USB_DEVICE_NUMBER",storageDevice1.getDeviceNumber());
                args.putString("com.torvilor.android.BASESTATION",bs.getDeviceId());

                startNextFragment(new SupportFragmentKlassBundle(args, SettingsUSBFragment.class));

            } else if (entryItemRadio == itemRadioUSB2) {

                // Launch the USB edit Fragment for second USB drive
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.storage.USB_DEVICEID",storageDevice2.getStorageDeviceId());
                args.putInt("com.torvilor.android.storage.USB_DEVICE_NUMBER",storageDevice2.getDeviceNumber());
                args.putString("com.torvilor.android.BASESTATION",bs.getDeviceId());

                startNextFragment(new SupportFragmentKlassBundle(args, SettingsUSBFragment.class));
            }
        }
    }



    @Override
    public void onSwitchClick(EntryItemSwitch item) {
        hideSoftKeyboard(getActivity());
        // The switch object has already changed state; the save below reads the switches as they
        // now stand.
        adapter.notifyDataSetChanged();
        updateUSBDeviceSettings(false);




    }

    /**
     * Sends the full USB policy from the current screen state: both switches, storage type USB and
     * the uuid of the selected drive. delayExit is stored in bSavingSettings so a policy-table
     * reply ends the screen instead of refreshing it.
     */
    private void updateUSBDeviceSettings(boolean delayExit) {
        // Wait dialog
        bSavingSettings  = delayExit;
        AppSingleton.getInstance().startWaitDialog(getActivity());

        String deviceUUID = "";

        // Check for which of the USB devices is enabled. This might get used if no device is enabled or it might get used if a device is enabled
        if ((itemRadioUSB1!= null) && (itemRadioUSB1.isSelected())) {
            deviceUUID =  storageDevice1.getStorageUuid();
        }
        else if ((itemRadioUSB2!= null) && (itemRadioUSB2.isSelected())) {
            deviceUUID =  storageDevice2.getStorageUuid();
        }

        saveStorageSettingsTask = HttpApi.getInstance().saveUSBStorageSettings(bs, storageResponseProcessor, itemSwitchUSBRecording.isSwitchOn(), itemSwitchAutomaticOverwrite.isSwitchOn(), StorageType.USB, deviceUUID);
    }


    /**
     * Return a localized string for the status  of the USB storage device
     * @param usbDevice StorageInfo object for th USB storage device
     * @return String with the status for the USB storage device
     */
    private String getStorageDeviceStatus(StorageInfo usbDevice) {
        // Ordered checks: the first three states share the disabled label with the fallback;
        // format-required or NotWritable reads as needs formatting, InsufficientSpace as full. A
        // Ready drive reads ready only when there is no policy table, the primary uuid is empty,
        // or it is this drive; e.g. a Ready drive 2 while drive 1 is primary reads disabled.
        String result;
        if ((usbDevice.getDeviceStatus() == null) || (usbDevice.getDeviceStatus() == StorageStatus.NotPresent)) {
            result = getResourceString(R.string.status_label_disabled);
        } else if ((usbDevice.getDeviceStatus() == StorageStatus.NotMounted) || (usbDevice.getDeviceStatus() == StorageStatus.NotReady)) {
            result = getResourceString(R.string.status_label_disabled);
        } else if (usbDevice.getDeviceStatus() == StorageStatus.IOError) {
            result = getResourceString(R.string.status_label_disabled);
        } else if ((usbDevice.isFormatRequired()) || (usbDevice.getDeviceStatus() == StorageStatus.NotWritable)) {
            result = getResourceString(R.string.system_settings_usb_storage_label_status_requires_formatting);
        } else if (usbDevice.getDeviceStatus() == StorageStatus.InsufficientSpace) {
            result = getResourceString(R.string.system_settings_usb_storage_label_status_full);
        } else if (((usbDevice.getDeviceStatus()==StorageStatus.Ready)) && ((usbDevice.getDeviceStatus()!=StorageStatus.Ready) || (bs.getUSBPolicyTable()==null) || (bs.getUSBPolicyTable().getPrimaryUuid().isEmpty()) || (bs.getUSBPolicyTable().getPrimaryUuid().contentEquals(usbDevice.getStorageUuid()))))  {
            result = getResourceString(R.string.system_settings_usb_storage_label_status_ready);
        } else {
            result = getResourceString(R.string.status_label_disabled);
        }

        return result;
    }

    /**
     * Determine if the USB device is physically connected/mounted to the BS
     * @param usbDevice StorageInfo object for the USB storage device
     * @return true if the USB device is not connected/mounted, false if it is
     */
    private boolean isUSBDeviceNotConnected(StorageInfo usbDevice) {
        // True for a null status and for NotPresent, NotMounted, NotReady and IOError; any other
        // status, such as Ready, InsufficientSpace or NotWritable, counts as connected.
        boolean result = false;

        if ((usbDevice.getDeviceStatus() == null) || (usbDevice.getDeviceStatus() == StorageStatus.NotPresent)) {
            result = true;
        } else if (usbDevice.getDeviceStatus() == StorageStatus.NotMounted) {
            result = true;
        } else if (usbDevice.getDeviceStatus() == StorageStatus.NotReady){
            result = true;
        } else if (usbDevice.getDeviceStatus() == StorageStatus.IOError) {
            result = true;
        }

        return result;
    }


    /**
     *  Determine if the USB device can be activated (i.e. be set as  primary device
     * @param usbDevice  StorageInfo object for the USB storage device
     * @return  true if the USB device can be activated, false if not
     */
    private boolean canDeviceBeActivated(StorageInfo usbDevice) {
        // Only a Ready or InsufficientSpace drive starts out eligible; a null drive or any other
        // status is never activatable.
        boolean result = false;

        if (usbDevice == null) {
            result = false;
        } else if (usbDevice.getDeviceStatus() == StorageStatus.Ready){
            result = true;
        } else if (usbDevice.getDeviceStatus() == StorageStatus.InsufficientSpace) {
            result = true;
        }

        // Check that a policy table exists and the USB device is not already active
        if (result && ((bs.getUSBPolicyTable()==null) || (bs.getUSBPolicyTable().getPrimaryUuid().contentEquals(usbDevice.getStorageUuid())))){
            result = false;
        }

        return result;
    }
}
