/*
 * Shows the status and free space of one USB storage device on a base station and lets the user
 * eject or format it. onCreate resolves the base station and StorageInfo from the fragment
 * arguments, refresh rebuilds the two list rows and the button states from that StorageInfo, and
 * the eject and format buttons send HTTP requests whose replies come back through
 * storageResponseProcessor. The progress and result of those commands arrive as SSE notifications
 * to onNotification, which receives them only between onResume and onPause. The flags
 * bFormatCommandCalled and bUnmountCommandCalled mark a pending command and are read by the button
 * handlers, the response processor and the notification handler to decide which alert, toast or
 * refresh follows.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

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
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.storage.StorageInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own switch listener for the adapter and as an SSE notification listener, registered
 * in onResume and removed in onPause.
 */
public class SettingsUSBFragment extends SettingsBaseFragment implements
        ISwitchClicked, INotificationListener {


    public static final String LOG_TAG = SettingsAboutFragment.class.getName();

    /**
     * items is the adapter's backing list; refresh clears and refills this same list, so the
     * adapter created once in onCreate always shows the latest rows.
     */
    EntryAdapter adapter;
    ArrayList<Item> items = new ArrayList<>();
    View rootView;
    ListView listview = null;


    /**
     * Static, so one pending request slot is shared by every instance of this fragment; onPause
     * cancels and clears it, and the response callbacks set it to null once a reply or failure
     * arrives.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStorageInfoTask;
    /**
     * Both rows are recreated on every refresh rather than updated, so an EntryItem kept from an
     * earlier refresh is no longer in the list.
     */
    EntryItem itemUSBStatus = null;
    EntryItem itemAvailStorage = null;
    Button btnEjectUSBDevice = null;
    Button btnFormatUSBDevice = null;

    BaseStation baseStation;
    StorageInfo storageDevice = null;
    /**
     * Each flag is set just before its request is sent and cleared when a result, an error reply
     * or a failure is seen; while bFormatCommandCalled is true, refresh shows the formatting label
     * and status notifications leave the buttons alone.
     */
    boolean bFormatCommandCalled = false;
    boolean bUnmountCommandCalled = false;
    /**
     * When true, a storage/policyTable reply ends the screen through delayedFinish instead of
     * refreshing it.
     */
    boolean bSavingSettings = false;
    /**
     * Static like getStorageInfoTask; onPause cancels and clears the format, eject and save tasks.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> formatStorageTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> ejectStorageTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> disableOtherStorageSettingsTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveStorageSettingsTask;

    /**
     * Last status the fragment acted on, used by onNotification to spot a change into Ready or
     * InsufficientSpace; it is set from each storage reply and from status notifications that
     * clear the sizes.
     */
    StorageStatus mUSBDeviceStatus;

    /**
     * The title depends on USB_DEVICE_NUMBER: 2 gives the device2 label and any other value,
     * including a missing key, which Bundle.getInt reads as 0, gives device1.
     */
    @Override
    public SetupScreen getSetupScreen() {

        int nUSBDeviceNumber = getArguments().getInt("com.torvilor.android.storage.USB_DEVICE_NUMBER");

        int screenTitleResource = R.string.system_settings_usb_storage_label_usb_device1;
        if (nUSBDeviceNumber == 2)
            screenTitleResource = R.string.system_settings_usb_storage_label_usb_device2;

        return new SetupScreen(null, null, null,
                screenTitleResource,
                R.layout.settings_usb_device, null, new SetupField[0]);
    }

    /**
     * Builds the header with a back entry and the same device title chosen by getSetupScreen; if
     * the layout has no header container, the bar is not set up at all.
     */
    @Override
    public void setupHeader(View rootView) {
        // Header
        View containerView;
        containerView = rootView.findViewById(R.id.settings_bar_fragment_usbdevice_list);
        if (containerView == null) {
            return;
        }

        int nUSBDeviceNumber = getArguments().getInt("com.torvilor.android.storage.USB_DEVICE_NUMBER");
        int screenTitleResource = R.string.system_settings_usb_storage_label_usb_device1;
        if (nUSBDeviceNumber == 2) {
            screenTitleResource = R.string.system_settings_usb_storage_label_usb_device2;
        }

        String[] menuTitles = new String[]{getBackString(), getResourceString(screenTitleResource)};

        bar.setup(containerView, menuTitles, null, this);
    }

    /**
     * Only the back entry is acted on; the match is by exact text, so it works only while the bar
     * shows getBackString unchanged.
     */
    @Override
    public void onTextCmdClick(String text) {
        if (text.equals(getBackString())) {
            onBack();
        }
    }

    /**
     * Resolves the base station and storage device before any view exists so that refresh can read
     * them; storageDevice can be null when the id is not found, which refresh shows as dashes with
     * both buttons disabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String storageDeviceId = getArguments().getString("com.torvilor.android.storage.USB_DEVICEID");
        this.baseStation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        storageDevice = StorageInfo.getStorageDeviceById(storageDeviceId,getArguments().getString("com.torvilor.android.BASESTATION"));

        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnSwitchClickedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The list and both buttons must be looked up before refresh runs at the end of this
        // method, since refresh sets the adapter and enables or disables the buttons.
        rootView = super.onCreateView(inflater,container,savedInstanceState);

        listview = (ListView)rootView.findViewById(R.id.listView_setting_usbdevice_list);
        listview.setDividerHeight(0);

        btnEjectUSBDevice = (ArloButton) rootView.findViewById( R.id.settings_storage_button_eject_usb_device);
        btnEjectUSBDevice.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                hideSoftKeyboard(getActivity());
                // isUserAMonkey is true while the UI is driven by the monkey test tool, so random
                // automated taps never send an eject.
                if (ActivityManager.isUserAMonkey()) return;
                ejectUSBDevice();
            }
        });

        btnFormatUSBDevice = (ArloButton) rootView.findViewById(R.id.settings_storage_button_format_usb_device);
        btnFormatUSBDevice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(getActivity());
                if (ActivityManager.isUserAMonkey()) return;

                // Formatting erases the device, so the request is sent only from the dialog's
                // positive button; Cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(CommonFlowBaseFragment.getResourceString(R.string.system_usb_storage_notification_dialog_title_format_confirmation));
                builder.setMessage(CommonFlowBaseFragment.getResourceString(R.string.system_usb_storage_notification_dialog_text_format_confirmation));
                builder.setCancelable(true)
                        .setPositiveButton(CommonFlowBaseFragment.getResourceString(R.string.activity_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                formatUSBDevice();
                            }
                        })
                        .setNegativeButton(CommonFlowBaseFragment.getResourceString(R.string.activity_cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
                VuezoneModel.setArloTheme(alert);
            }
        });


        // Reports a screen view for analytics each time the view is created.
        AppSingleton.getInstance().sendViewGA("SystemSettings_USB_Device");

        //Refresh Status for the Settings Screen
        refresh();
        return rootView;
    }

    /**
     * Registers for SSE notifications; a command still marked pending from before a pause is
     * dropped, because notifications sent while paused were not delivered to this listener.
     */
    @Override
    public void onResume () {
        super.onResume();
        SseUtils.addSSEListener(this);
        if (bFormatCommandCalled || bUnmountCommandCalled) {
            bFormatCommandCalled=false;
            bUnmountCommandCalled =false;
        }
    }

    /**
     * Stops notification delivery, closes the wait dialog and cancels pending requests so their
     * replies do not drive a paused screen.
     */
    @Override
    public void onPause () {
        super.onPause();
        SseUtils.removeSSEListener(this);

        AppSingleton.getInstance().stopWaitDialog();
        if (getStorageInfoTask    != null) {
            getStorageInfoTask.cancel(true);
            getStorageInfoTask = null;
        }
        if (saveStorageSettingsTask != null) {
            saveStorageSettingsTask.cancel(true);
            saveStorageSettingsTask = null;

        }
        if (ejectStorageTask  != null) {
            ejectStorageTask .cancel(true);
            ejectStorageTask = null;

        }
        if (formatStorageTask  != null) {
            formatStorageTask .cancel(true);
            formatStorageTask = null;

        }



    }

    /**
     * Rebuilds both rows from storageDevice and sets the buttons; it touches views, so callers off
     * the UI thread go through runRefreshOnUIThread. Both buttons start enabled and individual
     * statuses turn them off.
     */
    private void refresh(){


        listview.setAdapter(adapter);

        String dataString;
        items.clear();
        itemUSBStatus = new EntryItem(getResourceString(R.string.system_settings_usb_storage_label_device_status), null, "");
        itemUSBStatus.setTextColorId(R.color.arlo_green);
        if (storageDevice != null) {
            Log.d(TAG_LOG, "APD - USB Device Status: " + storageDevice.getDeviceStatus() );
        }
        btnEjectUSBDevice.setEnabled(true);
        btnFormatUSBDevice.setEnabled(true);
        // While a format is pending, the row shows formatting and both buttons stay enabled
        // whatever the device status is.
        if (!bFormatCommandCalled) {
            // A null device, a null status or NotPresent goes to the final else, which shows a
            // dash and disables both buttons.
            if (storageDevice != null && storageDevice.getDeviceStatus() != null && storageDevice.getDeviceStatus() != StorageStatus.NotPresent) {
                // Not mounted or not ready leaves nothing to eject or format, so both buttons are
                // off.
                if (storageDevice.getDeviceStatus() == StorageStatus.NotMounted || storageDevice.getDeviceStatus() == StorageStatus.NotReady) {
                    itemUSBStatus.setText("—");
                    btnEjectUSBDevice.setEnabled(false);
                    btnFormatUSBDevice.setEnabled(false); // Disable Format button if not mounted
                }
                else if (storageDevice.getDeviceStatus() == StorageStatus.IOError) {
                    itemUSBStatus.setText("—");
                }
                else if (storageDevice.isFormatRequired()) {
                    itemUSBStatus.setText(getResourceString(R.string.system_settings_usb_storage_label_status_requires_formatting));
                    btnEjectUSBDevice.setEnabled(false);
                }
                else if (storageDevice.getDeviceStatus() == StorageStatus.NotWritable) {
                    itemUSBStatus.setText(getResourceString(R.string.system_settings_usb_storage_label_status_requires_formatting));
                }
                else if (storageDevice.getDeviceStatus() == StorageStatus.InsufficientSpace ) {
                    itemUSBStatus.setText(getResourceString(R.string.system_settings_usb_storage_label_status_full));
                }
                //if the device is ready but is not the primary one, recording on it is disabled
                else if (storageDevice.getDeviceStatus() == StorageStatus.Ready &&
                         ((storageDevice.getDeviceStatus() != StorageStatus.Ready) ||
                         (baseStation.getUSBPolicyTable() == null || baseStation.getUSBPolicyTable().getPrimaryUuid().isEmpty()) ||
                         baseStation.getUSBPolicyTable().getPrimaryUuid().contentEquals(storageDevice.getStorageUuid())))
                         {
                    itemUSBStatus.setText(getResourceString(R.string.system_settings_usb_storage_label_status_ready));
                }
                else {
                    itemUSBStatus.setText(getResourceString(R.string.status_label_disabled));
                }
            }
            else {
                itemUSBStatus.setText("—");
                btnEjectUSBDevice.setEnabled(false);
                btnFormatUSBDevice.setEnabled(false);
            }
        }
        else {
            itemUSBStatus.setText(getResourceString(R.string.system_settings_usb_storage_label_status_formatting));
        }

        items.add(itemUSBStatus);

        // Sizes use binary units: a size of 2147483648 bytes gives 2.00GB, and 524288000 free
        // bytes gives 500.00 MB, under 1000, so the row reads "500.00MB / 2.00GB"; from 1000 MB
        // free it switches to GB, so 1048576000 free bytes reads 0.98GB. Size and free both zero
        // means unknown and shows a dash, which is what onNotification sets for error statuses.
        dataString = "—";
        if (storageDevice != null) {
            float fGB_Size =  (float)storageDevice.getBytesSize() /(1024.0f * 1024.0f * 1024.0f);
            float fGB_Free =  (float)storageDevice.getBytesFree() /(1024.0f * 1024.0f * 1024.0f);
            float fMB_Free =  (float)storageDevice.getBytesFree() /(1024.0f * 1024.0f );
            if (storageDevice.getBytesSize() == 0 && storageDevice.getBytesFree() == 0)
                dataString = "—";
            else if (fMB_Free < 1000)
                dataString = String.format(LocaleUtils.getDefaultDisplayLocale(), "%.2fMB / %.2fGB", fMB_Free, fGB_Size);
            else
                dataString = String.format(LocaleUtils.getDefaultDisplayLocale(), "%.2fGB / %.2fGB", fGB_Free, fGB_Size);
        }
        itemAvailStorage = new EntryItem(getResourceString(R.string.system_settings_sd_storage_label_available_storage),null,
                dataString);
        itemAvailStorage.setTextColorId(R.color.arlo_green);
        itemAvailStorage.setTitleMultiline(true);
        items.add(itemAvailStorage);
    }


    /**
     * Sets Unmounting locally and refreshes at once so the row reflects the request; Unmounting
     * matches none of refresh's cases and reads as disabled. Called from the click handler on the
     * UI thread, and the eject button is disabled whenever storageDevice is null.
     */
    private void ejectUSBDevice() {

        storageDevice.setDeviceStatus(StorageStatus.Unmounting);
        refresh();
        bUnmountCommandCalled = true;
        AppSingleton.getInstance().startWaitDialog(getActivity());
        ejectStorageTask = HttpApi.getInstance().unmountCameraStorageForEject(baseStation, storageResponseProcessor, storageDevice.getStorageDeviceId());
    }

    /**
     * Sets the flag before the refresh so the row already shows formatting, and keeps the wait
     * dialog open until the result notification or an error clears the flag.
     */
    private void formatUSBDevice() {
        bFormatCommandCalled = true;
        runRefreshOnUIThread();
        AppSingleton.getInstance().startWaitDialog(getActivity());
        formatStorageTask = HttpApi.getInstance().formatCameraStorage(baseStation, storageResponseProcessor, storageDevice.getStorageDeviceId());
    }

    /**
     * refresh adds only plain entries, so this only logs the switch state and redraws the list.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch switchItem) {
        hideSoftKeyboard(getActivity());

        Log.d (TAG_LOG, "Switch clicked " + switchItem.getTitle() + " and status now  is:" + switchItem.isSwitchOn());
        adapter.notifyDataSetChanged();
    }

    /**
     * One processor serves every request from this fragment: storage info, policy reads, format,
     * eject and saving settings. Replies are told apart by their resource field and the pending
     * flags.
     */
    IAsyncSSEResponseProcessor storageResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean bSucess, int responseCode, String responseText) {
            getStorageInfoTask = null;
            if (!bSucess) {
                storageDevice.setDeviceStatus(StorageStatus.NotPresent);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject jResponse) {
            try {
                Log.d(TAG_LOG, "APD - Storage API Call Results: " + jResponse.toString());
                getStorageInfoTask = null;
                baseStation.parseJsonResponseObjectStorage(jResponse);
                String storageDeviceId = getArguments().getString("com.torvilor.android.storage.USB_DEVICEID");
                baseStation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
                storageDevice = StorageInfo.getStorageDeviceById(storageDeviceId,getArguments().getString("com.torvilor.android.BASESTATION"));
                if (storageDevice != null) {
                    mUSBDeviceStatus = storageDevice.getDeviceStatus();
                }
                else {
                    mUSBDeviceStatus = StorageStatus.NotPresent;
                }
                // The wait dialog stays open while a format or eject is pending; the command's
                // result or an error closes it.
                if (!bFormatCommandCalled && ! bUnmountCommandCalled ) AppSingleton.getInstance().stopWaitDialog();

                if (jResponse.has("resource")) {
                    // Plain storage replies refresh only when no command is pending; while one is
                    // pending, its result is what triggers the refresh.
                    if (jResponse.getString("resource").contentEquals("storage") && !bFormatCommandCalled && !bUnmountCommandCalled) {
                        //refresh...
                        if (getActivity() != null) {
                            runRefreshOnUIThread();
                        }
                    } else if (jResponse.getString("resource").contentEquals("storage/media")) {
                        // An error on storage/media means the format or eject request was refused;
                        // a pending format is checked before a pending eject, and the flags are
                        // cleared only when the error carries a code.
                        if (jResponse.has("error")) {
                            //Error either unable to eject, or unable to format...
                            AppSingleton.getInstance().stopWaitDialog();
                            JSONObject jError = jResponse.getJSONObject("error");
                            if (jError != null) {
                                if (jError.has("code")) {
                                    jError.getInt("code");
                                    if (bFormatCommandCalled) {
                                        bFormatCommandCalled = false;
                                        displayFormatErrorAlert();
                                        runRefreshOnUIThread();
                                    }
                                    else if (bUnmountCommandCalled) {
                                        bUnmountCommandCalled = false;
                                        displayUnmountErrorAlert();
                                    }
                                }
                            }


                        }
                    } else if (jResponse.getString("resource").contentEquals("storage/policyTable")) {
                        // A policy table reply that follows a settings save closes the screen; any
                        // other policy reply just refreshes it.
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
            } catch (Throwable error) {
                Log.d(TAG_LOG, "APD - Exception during parse of Storage API JSON: " + error.getMessage());
                error.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray jResponse) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpSSEFailed(boolean timeout, int responseCode, String human, String debug)
        {
           Log.d(TAG_LOG, "APD - onHttpSSEFailed with errMessage: " + human + " isTimeout: " + timeout);
           // A pending format or eject is cleared and alerted here.
           if (bFormatCommandCalled) {
               bFormatCommandCalled = false;
               displayFormatErrorAlert();
               runRefreshOnUIThread();
           }
           else if (bUnmountCommandCalled) {
               bUnmountCommandCalled = false;
               displayUnmountErrorAlert();
               runRefreshOnUIThread();
           }
           getStorageInfoTask = null;
           AppSingleton.getInstance().stopWaitDialog();
           VuezoneModel.reportUIError("", human);
        }
    };

    /**
     * Handles three kinds of notification: storage status, storage/media command results and
     * localRecordingActive for this base station. UI work goes through runOnUiThread.
     */
    @Override
    public void onNotification(IBSNotification notification) {

        try {
            Log.d(TAG_LOG, "APD IBSNoticiation status: " + notification.getSDCardStatus() + " Action: " + notification.getAction() + " Previous Status: "+ mUSBDeviceStatus);
            if (notification.getResource().contentEquals("storage")) {

                // Only status notifications for this device on this base station change state;
                // storageDevice must be non-null here, otherwise the exception is caught and
                // logged below.
                if (notification.getAction().name().equalsIgnoreCase("status") && notification.getStorageDeviceID().equalsIgnoreCase(storageDevice.getStorageDeviceId()) && baseStation.getDeviceId().equalsIgnoreCase(notification.getDeviceId())) {
                    if (!bFormatCommandCalled) {
                        // A change into Ready or InsufficientSpace turns both buttons back on, for
                        // example previous NotMounted and new Ready. mUSBDeviceStatus is not
                        // updated in this branch, so a repeated Ready still counts as a change.
                        if ((mUSBDeviceStatus != StorageStatus.Ready && notification.getSDCardStatus() == StorageStatus.Ready) ||
                                (mUSBDeviceStatus != StorageStatus.InsufficientSpace && notification.getSDCardStatus() == StorageStatus.InsufficientSpace)) {
                            //device now ready.  enable controls
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    btnEjectUSBDevice.setEnabled(true);
                                    btnFormatUSBDevice.setEnabled(true);
                                }
                            });

                        }
                        //unless the new status is ready, full or not ready, clear the sizes and keep the new status
            else if  (!(notification.getSDCardStatus() == StorageStatus.Ready || notification.getSDCardStatus() == StorageStatus.InsufficientSpace || notification.getSDCardStatus() == StorageStatus.NotReady)) {
                            storageDevice.setBytesFree(0);
                            storageDevice.setBytesSize(0);
                            storageDevice.setDeviceStatus(notification.getSDCardStatus());
                            mUSBDeviceStatus = notification.getSDCardStatus();
                        }
                    }

                }
                //refresh for any storage notification, whichever device it is for
                runRefreshOnUIThread();
            }
            else if (notification.getResource().contentEquals("storage/media") ) {
                // A cmdResult of 0 means success; the flag is cleared before the check, so a
                // repeated result for the same command is ignored.
                if (notification.getAction().name().equalsIgnoreCase("cmdResult") && bFormatCommandCalled) {

                    bFormatCommandCalled = false;
                    if (notification.getCmdResultValue().intValue() == 0) {
                        //display a success message
                        //then refresh...
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(AppSingleton.getInstance(), CommonFlowBaseFragment.getResourceString(R.string.system_usb_storage_notification_dialog_text_formatting_success), Toast.LENGTH_LONG).show();

                                AppSingleton.getInstance().startWaitDialog(getActivity());
                                // Reads the policy table again after formatting; the wait dialog
                                // stays up until its reply arrives.
                                getStorageInfoTask = HttpApi.getInstance().getCameraStoragePolicy(baseStation, storageResponseProcessor);

                                //if recording was disabled and then the USB device was formatted, re-enable recording.
                                if (baseStation.getUSBPolicyTable() != null && !baseStation.getUSBPolicyTable().isRecordingEnabled()) {
                                    AppSingleton.getInstance().startWaitDialog(getActivity());
                                    // Saves with recording on, the current overwrite setting and
                                    // this device's type and uuid.
                                    saveStorageSettingsTask = HttpApi.getInstance().saveUSBStorageSettings(baseStation, storageResponseProcessor, true, baseStation.getUSBPolicyTable().isOverwriteEnabled(), storageDevice.getDeviceType(), storageDevice.getStorageUuid());
                                }
                                refresh();
                            }
                        });

                    }
                    else {
                        //display an error message
                        AppSingleton.getInstance().stopWaitDialog();
                        displayFormatErrorAlert();
                        runRefreshOnUIThread();
                    }

                }
                else if (notification.getAction().name().equalsIgnoreCase("cmdResult") && bUnmountCommandCalled ) {
                    bUnmountCommandCalled = false;
                    if (notification.getCmdResultValue().intValue() == 0) {
                        //display a success message
                        //then refresh...
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                btnEjectUSBDevice.setEnabled(false);
                                btnFormatUSBDevice.setEnabled(false);
                                AppSingleton.getInstance().startWaitDialog(getActivity());
                                getStorageInfoTask = HttpApi.getInstance().getCameraStoragePolicy(baseStation, storageResponseProcessor);
                                Toast.makeText(AppSingleton.getInstance(), CommonFlowBaseFragment.getResourceString(R.string.system_usb_storage_notification_dialog_text_eject_success), Toast.LENGTH_LONG).show();
                                refresh();
                            }
                        });

                    }
                    else {
                        //display an error message
                        AppSingleton.getInstance().stopWaitDialog();
                        displayUnmountErrorAlert();
                    }
                }
            }
            else if (notification.getType() == IBSNotification.NotificationType.localRecordingActive) {
                if (baseStation != null && notification.getGatewayDevice() != null && baseStation.equals(notification.getGatewayDevice())) {
                    runRefreshOnUIThread();
                }
            }
        } catch (Exception error) {
            Log.e(TAG_LOG,"Error while receiving SSE Notification: " + error.getMessage());
        }
    }

    /**
     * Reports the format failure with its localized title and message.
     */
    private void displayFormatErrorAlert() {
        VuezoneModel.reportUIError(getResourceString(R.string.system_usb_storage_notification_dialog_title_formatting_failure), getResourceString(R.string.system_usb_storage_notification_dialog_text_formatting_failure));
    }

    /**
     * Reports the eject failure with its localized title and message.
     */
    private void displayUnmountErrorAlert() {
        VuezoneModel.reportUIError(getResourceString(R.string.system_usb_storage_notification_dialog_title_eject_failure), getResourceString(R.string.system_usb_storage_notification_dialog_text_eject_failure));
    }

    /**
     * Posts refresh to the UI thread; when the fragment has no activity, the refresh is dropped
     * rather than deferred.
     */
    private void runRefreshOnUIThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }

    }

}
