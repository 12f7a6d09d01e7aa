/*
 * Shows and edits SD-card storage settings for the BaseStation held in bs. onCreate fetches the
 * storage policy, and refresh rebuilds every list row and button state from what bs holds, so any
 * change must be written into bs first. Switch taps save all three policy values together. Eject
 * and format send a command and raise bFormatCommandCalled or bUnmountCommandCalled; the outcome
 * arrives either as an error in storageResponseProcessor or as a cmdResult notification in
 * onNotification, and either one clears the flag. The four static task fields hold in-flight
 * requests so onPause can cancel them.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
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
import com.torvilor.android.storage.PolicyTable;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ISwitchClicked so EntryAdapter can report switch taps to onSwitchClick, and
 * INotificationListener so SSE notifications reach onNotification once onResume registers the
 * fragment.
 */
public class SettingsSDCardFragment extends SettingsBaseFragment implements ISwitchClicked,
                                                                            INotificationListener {
    public final static
    String LOG_TAG = com.torvilor.android.settings.SettingsAboutFragment.class.getName();


    /**
     * These are static, so all instances share them. Each holds the latest request of its kind so
     * onPause can cancel it. Only getStorageInfoTask is also set back to null when a response or
     * failure arrives.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getStorageInfoTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> saveStorageSettingsTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> ejectStorageTask;
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> formatStorageTask;

    /**
     * Built in onCreate around the items list. refresh clears and refills that same list object
     * and then notifies, so the list must never be replaced by a new one.
     */
    EntryAdapter adapter;
    ArrayList<Item> items = new ArrayList<Item>();

    ListView listview = null;

    /**
     * refresh replaces all three switch items with new objects each time it runs. onSwitchClick
     * compares the tapped item against the current ones with equals to tell which switch changed.
     */
    EntryItemSwitch itemSwitchCardRecording  = null;
    EntryItemSwitch itemSwitchBestLocalRecording = null;
    /**
     * Row showing free and total space, or a dash when sizes are unknown or the card needs
     * formatting.
     */
    EntryItem       itemAvailStorage = null;
    EntryItemSwitch itemSwitchAutomaticOverwrite = null;

    /**
     * Assigned in onCreateView. refreshEjectSDCardButton and refreshFormatSDCardButton enable or
     * disable them from the card status.
     */
    Button      btnEjectSDCard  = null;
    Button      btnFormatSDCard = null;

    /**
     * Root view from onCreateView, kept so createCardStatusItem can find the eject warning text in
     * it.
     */
    View v;

    BaseStation bs;
    CameraInfo camera;
    
    /**
     * Last status read from a storage response or taken from a status notification. In this class
     * it is only written to the log.
     */
    StorageStatus mSDCardStatus;

    /**
     * Set when a format or eject command is sent. While either is set, the wait dialog stays up
     * and plain storage responses do not refresh the list. A result, an error, an SSE failure or
     * onResume clears it.
     */
    boolean bFormatCommandCalled   = false;
    boolean bUnmountCommandCalled  = false;
    
    /**
     * Switch states saved by formatSDCard just before it turns all three off. They are put back on
     * the switch items when the format succeeds or fails.
     */
    boolean bOriginalStoragedEnabled;
    boolean bOriginalBestLocalStorageEnabled;
    boolean bOriginalAutomaticOverwrite;

    /**
     * Em dash shown in place of a status or size that has no usable value.
     */
    private final static String STRING_DASH = "\u2014";

    /**
     * Supplies the screen title resource and the settings_sd_card layout, with no setup fields.
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,
                null,
                null,
                R.string.settings_storage_title_storage_settings,
                R.layout.settings_sd_card,
                null,
                new SetupField[]{});
    }

    /**
     * Returns early when the layout has no header bar. The bar shows a back label and the screen
     * title, and taps on it come back through onTextCmdClick.
     */
    @Override
    public void setupHeader(View android_view){
        View headerView = android_view.findViewById(R.id.settings_bar_fragment_sdcard_list);
        if(headerView == null) return;
        String[] titles = new String[] { getBackString(), getResourceString(R.string.settings_storage_title_storage_settings)};
        bar.setup(headerView, titles, null, this);
    }

    /**
     * Only the back label is acted on; any other command text is ignored.
     */
    @Override
    public void onTextCmdClick(String commandText){
        if(commandText.equals(getBackString())) this.onBack();
    }

    /**
     * Requires arguments that carry the SD device ID and either a camera key or a base station
     * key. With a camera key, the camera is looked up and its parent station is used. Otherwise
     * the station is looked up directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSingleton.getInstance().sendViewGA("DeviceSettings_LocalStorage");

        Bundle bundle = this.getArguments();
        if(bundle.containsKey("com.torvilor.android.CAMERA_INFO")){
            camera = DeviceUtils.getInstance().getCamera(getArguments().getString("com.torvilor.android.CAMERA_INFO"));
            bs =camera.getParentBasestation();
        } else {
            bs = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        }
        // Stored on the station so ejectSDCard and formatSDCard can pass it with their commands.
        bs.setStorageDeviceID(bundle.getString("com.torvilor.android.storage.SD_DEVICEID"));
        adapter = new EntryAdapter(getActivity(), items);
        adapter.setOnSwitchClickedListener(this);
        // The wait dialog opened here is closed by storageResponseProcessor, or by onPause when no
        // command is pending.
        AppSingleton.getInstance().startWaitDialog(getActivity());
        // The response goes to storageResponseProcessor, which parses it into bs and refreshes the
        // list when the resource is storage.
        getStorageInfoTask = HttpApi.getInstance().getCameraStoragePolicy(bs, storageResponseProcessor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in v because createCardStatusItem looks up the eject warning view in it.
        v = super.onCreateView(inflater, container, savedInstanceState);

        listview = (ListView) v.findViewById(R.id.listView_setting_sdcard_list);

        listview.setDividerHeight(0);
        listview.setBackground(null);
        listview.setAdapter(adapter);

        btnEjectSDCard = (ArloButton) v.findViewById(R.id.settings_storage_button_eject_sd_card);
        btnEjectSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFlowBaseFragment.hideSoftKeyboard(getActivity());

                // isUserAMonkey is true while the platform's monkey test tool is driving the UI,
                // so automated runs never send an eject command.
                if ( ActivityManager.isUserAMonkey() ) {
                    return;
                }
                AppSingleton.getInstance().sendEventGA("DeviceSettings_LocalStorage_Drive", "Eject", null);
                // Eject starts at once with no confirmation, unlike format below.
                ejectSDCard();
            }
        });

        btnFormatSDCard = (ArloButton) v.findViewById(R.id.settings_storage_button_format_sd_card);
        btnFormatSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFlowBaseFragment.hideSoftKeyboard(getActivity());

                if ( ActivityManager.isUserAMonkey() ) {
                    return;
                }
                AppSingleton.getInstance().sendEventGA("DeviceSettings_LocalStorage_Drive", "Format", null);
                // Format needs confirmation. Only the positive button calls formatSDCard; Cancel
                // has a null listener and just closes the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(CommonFlowBaseFragment.getResourceString(R.string.system_sd_storage_notification_dialog_title_format_confirmation));
                builder.setMessage(CommonFlowBaseFragment.getResourceString(R.string.system_sd_storage_notification_dialog_text_format_confirmation));
                builder.setCancelable(true).setPositiveButton(CommonFlowBaseFragment.getResourceString(R.string.activity_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                formatSDCard();
                            }
                        }).setNegativeButton(CommonFlowBaseFragment.getResourceString(R.string.activity_cancel), null);

                AlertDialog formatConfirmationAlert = builder.create();
                formatConfirmationAlert.show();

                // The theme is applied after show, on the dialog that was created.
                VuezoneModel.setArloTheme(formatConfirmationAlert);

            }
        });

        AppSingleton.getInstance().sendViewGA("SystemSettings_SDCard");
        // Builds the list from whatever bs holds now. If the policy response has not arrived, the
        // policy table may be null, and every switch then shows off.
        refresh();
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(!SseUtils.isSSEListenerAdded(this)) SseUtils.addSSEListener(this);
        // A format or eject still pending when the fragment comes back is dropped. Once the flags
        // are cleared, onNotification ignores that command's cmdResult.
        if (bFormatCommandCalled || bUnmountCommandCalled) {
            bFormatCommandCalled = false;
            bUnmountCommandCalled   = false;
            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!bFormatCommandCalled && !bUnmountCommandCalled)
            AppSingleton.getInstance().stopWaitDialog();

        // Each pending request is cancelled with interruption allowed and its field set to null.
        if (getStorageInfoTask != null) {
            getStorageInfoTask.cancel(true);
            getStorageInfoTask = null;
        }

        if (saveStorageSettingsTask != null) {
            saveStorageSettingsTask.cancel(true);
            saveStorageSettingsTask = null;
        }

        if (ejectStorageTask != null) {
            ejectStorageTask.cancel(true);
            ejectStorageTask = null;
        }

        if (formatStorageTask != null) {
            formatStorageTask.cancel(true);
            formatStorageTask = null;
        }
    }

    /**
     * Eject is enabled only for Ready, NotWritable, IOError and InsufficientSpace, and only when
     * no format is pending. For example, NotPartitioned disables eject but still enables format.
     */
    private void refreshEjectSDCardButton() {
        StorageStatus currentStatus = bs.getSDCardStatus();

        if (!bFormatCommandCalled &&
                ((currentStatus == StorageStatus.Ready) ||
                (currentStatus == StorageStatus.NotWritable) ||
                (currentStatus == StorageStatus.IOError) ||
                (currentStatus == StorageStatus.InsufficientSpace))) {
            btnEjectSDCard.setEnabled(true);
        } else
            btnEjectSDCard.setEnabled(false);
    }


    /**
     * Format is also enabled for NotMountable and NotPartitioned, the states where the card cannot
     * be used until it is formatted.
     */
    private void refreshFormatSDCardButton() {
        StorageStatus currentStatus = bs.getSDCardStatus();

        if (!bFormatCommandCalled &&
                ((currentStatus == StorageStatus.NotMountable) ||
                (currentStatus == StorageStatus.NotPartitioned) ||
                (currentStatus == StorageStatus.Ready) ||
                (currentStatus == StorageStatus.NotWritable) ||
                (currentStatus == StorageStatus.IOError) ||
                (currentStatus == StorageStatus.InsufficientSpace))) {
            btnFormatSDCard.setEnabled(true);
        } else
            btnFormatSDCard.setEnabled(false);
    }

    /**
     * Builds the card status row. Its text is green by default and turns orange with a caution
     * icon for cards that need formatting. While a format is pending, it shows the formatting text
     * with a progress bar.
     */
    private EntryItem createCardStatusItem() {
        final StorageStatus currentStatus = bs.getSDCardStatus();
        // The empty text only seeds the constructor; setText at the end sets the chosen value.
        String             statusString   = "";
        EntryItem          sdCardStatus   =
                new EntryItem(this.getResourceString(R.string.system_settings_sd_storage_label_card_status), null, statusString);
        sdCardStatus.setCustomLayoutResource(R.layout.list_item_entry_alert_graphic);
        sdCardStatus.setCustomLayout(true);
        sdCardStatus.setTextColorId(R.color.arlo_green);

        if (!bFormatCommandCalled) {
            sdCardStatus.setShowProgressBar(false);
            // No status, or any state with no readable card, shows a dash.
            if (currentStatus == null || currentStatus == StorageStatus.NotPresent ||
                    currentStatus == StorageStatus.NotMounted || currentStatus == StorageStatus.NotReady ||
                    currentStatus == StorageStatus.IOError) {
                statusString = STRING_DASH;
            } else if (currentStatus == StorageStatus.NotPartitioned ||
                    currentStatus == StorageStatus.NotMountable) {
                // These states also hide the eject warning text in v.
                statusString = this.getResourceString(R.string.ad2f34984640404daadb14b6478c313af);
                sdCardStatus.setTextColorId(R.color.arlo_bbc_orange);
                sdCardStatus.setAlertDrawableId(R.drawable.ic_caution_yellow);
                View ejectTextView = v.findViewById(R.id.settings_storage_eject_warning_text_view);
                ejectTextView.setVisibility(View.GONE);
            } else  if (currentStatus == StorageStatus.NotWritable) {
                statusString = this.getResourceString(R.string.ad2f34984640404daadb14b6478c313af);
                sdCardStatus.setTextColorId(R.color.arlo_bbc_orange);
                sdCardStatus.setAlertDrawableId(R.drawable.ic_caution_yellow);
            } else if (currentStatus == StorageStatus.InsufficientSpace) {
                statusString = this.getResourceString(R.string.system_settings_sd_storage_label_status_full);
            } else if (currentStatus == StorageStatus.Ready &&
                    (bs.getSDPolicyTable() == null || bs.getSDPolicyTable().isRecordingEnabled())) {
                statusString = this.getResourceString(R.string.cw_good);
            } else {
                statusString = STRING_DASH;
            }
        } else {
            statusString = this.getResourceString(R.string.system_settings_sd_storage_label_status_formatting);
            sdCardStatus.setTextColorId(R.color.arlo_bbc_orange);
            sdCardStatus.setShowProgressBar(true);
        }

        sdCardStatus.setText(statusString);

        return sdCardStatus;
    }

    /**
     * Rebuilds every row in this order: card recording switch, optional best local recording
     * switch, status, available storage, separator, overwrite switch, description. It also resets
     * both buttons, so the screen follows each status change in bs.
     */
    private void refresh() {
        items.clear();

        itemSwitchCardRecording = 
        new EntryItemSwitch(this.getResourceString(R.string.system_settings_sd_storage_label_card_recording), null);
        itemSwitchBestLocalRecording =
                new EntryItemSwitch(this.getResourceString(R.string.system_settings_sd_storage_label_4k_recording), null);
        // While a format is pending, the switches stay as the constructor leaves them and are not
        // set from the policy table.
        if (!bFormatCommandCalled) {
            itemSwitchCardRecording.setSwitchOn(bs.getSDPolicyTable() != null
                    && bs.getSDPolicyTable().isRecordingEnabled());
            itemSwitchBestLocalRecording.setSwitchOn(bs.getSDPolicyTable() != null
                    && bs.getSDPolicyTable().isBestLocalRecordingOn());
        }

        items.add(itemSwitchCardRecording);
        
        // The best local recording switch is always created, because updateSDCardSettings reads
        // it. It is only listed when the policy says the feature is available.
        if(bs.getSDPolicyTable() != null && bs.getSDPolicyTable().isBestLocalRecordingAvailable()){
            items.add(itemSwitchBestLocalRecording);
        }
        
        EntryItem sdCardStatus = createCardStatusItem();

        refreshEjectSDCardButton();
        refreshFormatSDCardButton();
        
        items.add(sdCardStatus);

        // 1024 * 1024 * 1024 is 1,073,741,824, which fits in an int, and the division is done in
        // float. For example, a size of 32,212,254,720 bytes gives 30.00 GB.
        float totalStorageGB = bs.getSDCardSizeBytes() / (float) (1024 * 1024 * 1024);
        float availableStorageGB = bs.getSDCardFreeBytes() / (float) (1024 * 1024 * 1024);
        float availableStorgeMB = bs.getSDCardFreeBytes() / (float) (1024 * 1024);

        // && binds tighter than ||, so this means both sizes are zero, or the card needs
        // formatting.
        boolean isUnIdedifiedStorage = (bs.getSDCardSizeBytes() == 0)
                && (bs.getSDCardFreeBytes() == 0) || isFormattingRequired();
        // Free space under 1000 MB is shown in MB. For example, 524,288,000 free bytes gives
        // "500.00MB / 30.00GB". At 1,048,576,000 bytes free, exactly 1000 MB, it switches to GB
        // and shows 0.98GB. The display locale sets the decimal separator.
        String storageString = isUnIdedifiedStorage ? STRING_DASH :
                (availableStorgeMB < 1000) ? String.format(LocaleUtils.getDefaultDisplayLocale(), "%.2fMB / %.2fGB", availableStorgeMB, totalStorageGB) :
                        String.format(LocaleUtils.getDefaultDisplayLocale(), "%.2fGB / %.2fGB", availableStorageGB, totalStorageGB);

        itemAvailStorage = new EntryItem(this.getResourceString(R.string.system_settings_sd_storage_label_available_storage), null,
                storageString);
        itemAvailStorage.setTextColorId(R.color.arlo_green);
        items.add(itemAvailStorage);

        items.add(new SeparatorItem());

        itemSwitchAutomaticOverwrite = new EntryItemSwitch(this.getResourceString(R.string.settings_storage_label_overwrite_automatically), null);
        if (!bFormatCommandCalled) {
            itemSwitchAutomaticOverwrite.setSwitchOn((bs.getSDPolicyTable() != null) && bs.getSDPolicyTable().isOverwriteEnabled());
        }
        items.add(itemSwitchAutomaticOverwrite);

        // Explanatory text under the overwrite switch, in gray on a white background.
        DescriptionItem item = new DescriptionItem(this.getResourceString(R.string.system_settings_sd_storage_label_automatic_overwrite_description));
        item.setTitleColor(ContextCompat.getColor(getContext(), R.color.options_gray));
        item.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        items.add(item);

        // With no readable card, or while unmounting, the switches are disabled but keep their on
        // or off state.
        if (isEjected()) {
            itemSwitchCardRecording.setEnabled(false);
            itemSwitchBestLocalRecording.setEnabled(false);
            itemSwitchAutomaticOverwrite.setEnabled(false);
        }

        // A single notify after the whole rebuild redraws the list once.
        adapter.notifyDataSetChanged();
    }

    /**
     * Includes Unmounting, which ejectSDCard sets locally before sending its command, so the
     * switches lock at once.
     */
    private boolean isEjected() {
        final StorageStatus currentStatus = bs.getSDCardStatus();
        return currentStatus == null || currentStatus == StorageStatus.NotPresent ||
                currentStatus == StorageStatus.NotMounted || currentStatus == StorageStatus.NotReady ||
                currentStatus == StorageStatus.Unmounting || currentStatus == StorageStatus.IOError;
    }

    /**
     * Covers the states where the card holds no usable filesystem. refresh then hides the size
     * figures.
     */
    boolean isFormattingRequired() {
        final StorageStatus currentStatus = bs.getSDCardStatus();
        return ((currentStatus == StorageStatus.NotPartitioned) ||
                (currentStatus == StorageStatus.NotMountable) ||
                (currentStatus == StorageStatus.NotWritable));
    }

    /**
     * Copies all three switch states into the station's policy table, so later refreshes show
     * them, then sends them. The best local value is sent even when its switch is not listed; it
     * keeps the value refresh gave it. The response goes to storageResponseProcessor.
     */
    private void updateSDCardSettings() {
        AppSingleton.getInstance().startWaitDialog(getActivity());

        PolicyTable policyTable = bs.getSDPolicyTable();
        if(policyTable != null){
            policyTable.setRecordingEnabled(itemSwitchCardRecording.isSwitchOn());
            policyTable.setBestLocalRecordingOn(itemSwitchBestLocalRecording.isSwitchOn());
            policyTable.setOverwriteEnabled(itemSwitchAutomaticOverwrite.isSwitchOn());
            saveStorageSettingsTask = HttpApi.getInstance().saveCameraSDStorageSettings(bs, storageResponseProcessor, policyTable.isRecordingEnabled(), policyTable.isOverwriteEnabled(), policyTable.isBestLocalRecordingOn());
        } else {
            AppSingleton.getInstance().stopWaitDialog();
        }
    }
    
    /**
     * Sets Unmounting locally and refreshes before sending. That disables the switches and both
     * buttons, since Unmounting is in neither button's enabled list.
     */
    private void ejectSDCard() {
        bs.setSDCardStatus(StorageStatus.Unmounting);
        refresh();

        // From here on, parseJsonResponseObject keeps the wait dialog up. The outcome comes as an
        // unmount cmdResult notification, a storage/media error response, or an SSE failure.
        bUnmountCommandCalled = true;
        AppSingleton.getInstance().startWaitDialog(getActivity());
        ejectStorageTask = HttpApi.getInstance().unmountCameraStorageForEject(bs, storageResponseProcessor, bs.getStorageDeviceID());
    }
    
    /**
     * Saves the three switch states, then shows them off while formatting. They are restored from
     * the saved fields once the format result or an error arrives.
     */
    private void formatSDCard() {
        if (itemSwitchCardRecording != null && itemSwitchAutomaticOverwrite != null) {
            bOriginalStoragedEnabled = itemSwitchCardRecording.isSwitchOn();
            bOriginalBestLocalStorageEnabled = itemSwitchBestLocalRecording.isSwitchOn();
            bOriginalAutomaticOverwrite = itemSwitchAutomaticOverwrite.isSwitchOn();
            itemSwitchCardRecording.setSwitchOn(false);
            itemSwitchBestLocalRecording.setSwitchOn(false);
            itemSwitchAutomaticOverwrite.setSwitchOn(false);
            adapter.notifyDataSetChanged();
        }
        // Set before the refresh, so the status row shows formatting with a progress bar and both
        // buttons are disabled.
        bFormatCommandCalled = true;
        runRefreshOnUIThread();

        AppSingleton.getInstance().startWaitDialog(getActivity());
        // The result comes as a format cmdResult notification, a storage/media error response, or
        // an SSE failure.
        formatStorageTask = HttpApi.getInstance().formatCameraStorage(bs, storageResponseProcessor, bs.getStorageDeviceID());
    }


    /**
     * Handles the responses of all four requests. They are told apart by the resource field of the
     * JSON response: storage for policy data, storage/media for eject and format commands.
     */
    IAsyncSSEResponseProcessor storageResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int httpResponseCode, String errorMessage) {
            Log.d(TAG_LOG, "onHttpFinished called with success value: " + success);
            if (getStorageInfoTask != null) {
                getStorageInfoTask = null;
            }

            if (!success) {
                bs.setSDCardStatus(StorageStatus.NotPresent);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject response) {
            try {
                Log.d(TAG_LOG, "APD - Storage API Call Results: " + response.toString());
                getStorageInfoTask = null;
                bs.parseJsonResponseObjectStorage(response);
                mSDCardStatus = bs.getSDCardStatus();

                // While a format or eject is pending, the dialog stays open for the result
                // notification.
                if (!bFormatCommandCalled && !bUnmountCommandCalled)
                    AppSingleton.getInstance().stopWaitDialog();

                if (response.has("resource")) {
                    // A plain storage response refreshes only when no command is pending, so the
                    // formatting or unmounting display is not replaced.
                    if (response.getString("resource").contentEquals("storage") && !bFormatCommandCalled && !bUnmountCommandCalled) {
                        if(getActivity() !=null)
                            runRefreshOnUIThread();
                    } else if (response.getString("resource").contentEquals("storage/media")) {
                        // An error is acted on only when it has a code key. The rollback then
                        // depends on which command was pending.
                        if (response.has("error")) {
                            AppSingleton.getInstance().stopWaitDialog();
                            JSONObject objError = response.getJSONObject("error");
                            if (objError != null) {
                                if (objError.has("code")) {
                                    objError.getInt("code");
                                    // On a failed format, the saved switch states are put back, an
                                    // error is shown, and the list is rebuilt.
                                    if ((bFormatCommandCalled)) {
                                        bFormatCommandCalled = false;
                                        itemSwitchCardRecording.setSwitchOn(bOriginalStoragedEnabled);
                                        itemSwitchBestLocalRecording.setSwitchOn(bOriginalBestLocalStorageEnabled);
                                        itemSwitchAutomaticOverwrite.setSwitchOn(bOriginalAutomaticOverwrite);
                                        displayFormatErrorAlert();
                                        runRefreshOnUIThread();
                                    } else if ((bUnmountCommandCalled)) {
                                        bUnmountCommandCalled = false;
                                        displayUnmountErrorAlert();
                                        requestStoragePolicyOnUIThread();
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other resource also refreshes the list, even while a command is
                        // pending.
                        runRefreshOnUIThread();
                    }
                }
            } catch (Throwable e) {
                Log.d(TAG_LOG, "APD - Exception during parse of Storage API JSON: " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray response) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");

            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void onHttpSSEFailed(boolean isCanceled, int id, final String error, String url) {
            Log.d(TAG_LOG, "APD - onHttpSSEFailed with errMessage: " + error + " isTimeout: "  + isCanceled);
            AppSingleton.getInstance().stopWaitDialog();

            if ((bFormatCommandCalled)) {
                bFormatCommandCalled = false;
                itemSwitchCardRecording.setSwitchOn(bOriginalStoragedEnabled);
                itemSwitchBestLocalRecording.setSwitchOn(bOriginalBestLocalStorageEnabled);
                itemSwitchAutomaticOverwrite.setSwitchOn(bOriginalAutomaticOverwrite);
                displayFormatErrorAlert();
                runRefreshOnUIThread();
            } else if (bUnmountCommandCalled) {
                bUnmountCommandCalled = false;
                displayUnmountErrorAlert();
                requestStoragePolicyOnUIThread();
            }

            getStorageInfoTask = null;
            VuezoneModel.reportUIError("",(error));
        }

    };

    @Override
    public void onSwitchClick(final EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());

        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() +
                " and status now  is:" + mySwitchItem.isSwitchOn());
        if (mySwitchItem.equals(itemSwitchCardRecording)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_LocalStorage", "StorageRecording", null);
            // display alert.
            if (!mySwitchItem.isSwitchOn()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(this.getResourceString(R.string.system_sd_storage_notification_dialog_title_disable_recording_confirmation));
                builder.setMessage(this.getResourceString(R.string.system_sd_storage_notification_dialog_text_disable_recording_confirmation));
                builder.setCancelable(true).setPositiveButton(this.getResourceString(R.string.activity_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                adapter.notifyDataSetChanged();
                                // Yes saves all three switch values, including recording now off.
                                updateSDCardSettings();
                            }
                        }).setNegativeButton(this.getResourceString(R.string.activity_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mySwitchItem.setSwitchOn(true);
                                adapter.notifyDataSetChanged();
                            }
                        });
                AlertDialog disableRecordingConfirmationAlert = builder.create();
                disableRecordingConfirmationAlert.show();

                VuezoneModel.setArloTheme(disableRecordingConfirmationAlert);

                // Returns so nothing is saved until the user answers the dialog.
                return;
            }

        } else if (mySwitchItem.equals(itemSwitchAutomaticOverwrite)) {
            AppSingleton.getInstance().sendEventGA("DeviceSettings_LocalStorage", "AutomaticOverwrite", null);
        } else if (mySwitchItem.equals(itemSwitchBestLocalRecording)){
            adapter.notifyDataSetChanged();
            updateSDCardSettings();
        }

        // All three switch values are sent together, so one tap saves the whole policy.
        updateSDCardSettings();


        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotification(IBSNotification ibsNotification) {
        if ((ibsNotification.getGatewayDevice() != null) && bs != null && ibsNotification.getGatewayDevice().equals(bs)||
            (ibsNotification.getSmartDevice() != null) && (camera != null && ibsNotification.getSmartDevice().equals(camera))) {

            try {

                Log.d(TAG_LOG, "APD IBSNoticiation status: " + ibsNotification.getSDCardStatus()  + " Action: " + ibsNotification.getAction() + " Previous Status: " + mSDCardStatus);

                // A storage resource name or storage resource type marks a status change. The list
                // is refreshed for it in every case.
                if ((ibsNotification.getResource() != null) && ibsNotification.getResource().contentEquals("storage") ||
                        (ibsNotification.getResourceType() == HttpApi.BS_RESOURCE.storage)) {

                    // A status notification with no format pending, and a status other than Ready,
                    // InsufficientSpace or NotReady, is taken as the new status, and the sizes are
                    // zeroed. For example, NotPresent after the card is removed makes the storage
                    // row show a dash. The three excluded states leave bs unchanged.
                    if ((ibsNotification.getAction().name().equalsIgnoreCase("status")) && 
                        ((!bFormatCommandCalled) && (ibsNotification.getSDCardStatus() != StorageStatus.Ready) && (ibsNotification.getSDCardStatus() != StorageStatus.InsufficientSpace) && (ibsNotification.getSDCardStatus() != StorageStatus.NotReady))) {

                        // Should only ever set free and size if absent
                        bs.setSDCardFreeBytes(0);
                        bs.setSDCardSizeBytes(0);

                        // now refresh the underlying status property
                        bs.setSDCardStatus(ibsNotification.getSDCardStatus());
                        mSDCardStatus = ibsNotification.getSDCardStatus();

                    }
                    runRefreshOnUIThread();
                } else if ((ibsNotification.getResource() != null) && ibsNotification.getResource().contentEquals("storage/media")) {
                    if (ibsNotification.getAction().name().equalsIgnoreCase("cmdResult")) {

                        // Format results count only while a format is pending, so a late result
                        // after onResume cleared the flag is ignored.
                        if ((ibsNotification.getCommand().equalsIgnoreCase("format")) && bFormatCommandCalled) {
                            bFormatCommandCalled = false;
                            Log.d(TAG_LOG, "APD - cmdResult format received. " + ibsNotification.getCmdResultValue());
                            // A result value of 0 means success. The work is posted to the UI
                            // thread because it touches views and dialogs.
                            if (ibsNotification.getCmdResultValue() == 0)  {
                                getActivity().runOnUiThread(new Runnable(){

                                    public void run() {
                                        itemSwitchCardRecording.setSwitchOn(bOriginalStoragedEnabled);
                                        itemSwitchBestLocalRecording.setSwitchOn(bOriginalBestLocalStorageEnabled);
                                        itemSwitchAutomaticOverwrite.setSwitchOn(bOriginalAutomaticOverwrite);
                                        Toast.makeText(AppSingleton.getInstance(),
                                                CommonFlowBaseFragment.getResourceString(R.string.system_sd_storage_notification_dialog_text_formatting_success),
                                                Toast.LENGTH_LONG).show();

                                        AppSingleton.getInstance().startWaitDialog(getActivity());
                                        // The flag is already cleared, so this policy response
                                        // will close the wait dialog and refresh the list.
                                        getStorageInfoTask = HttpApi.getInstance().getCameraStoragePolicy(bs, storageResponseProcessor);
                                        
                                        // The request above is asynchronous, so this reads the
                                        // policy table as held before formatting. If recording was
                                        // off there, it is saved as on, with overwrite kept and
                                        // best local taken from the saved switch state.
                                        if(bs.getSDPolicyTable() != null && !bs.getSDPolicyTable().isRecordingEnabled()){
                                            AppSingleton.getInstance().startWaitDialog(getActivity());
                                            saveStorageSettingsTask = HttpApi.getInstance().saveCameraSDStorageSettings(bs, storageResponseProcessor, true, bs.getSDPolicyTable().isOverwriteEnabled(), bOriginalBestLocalStorageEnabled);
                                        }

                                        refresh();

                                    }
                                });
                            } else {
                                // A nonzero result puts back the saved switch states, closes the
                                // dialog, shows the format error and rebuilds the list.
                                itemSwitchCardRecording.setSwitchOn(bOriginalStoragedEnabled);
                                itemSwitchBestLocalRecording.setSwitchOn(bOriginalBestLocalStorageEnabled);
                                itemSwitchAutomaticOverwrite.setSwitchOn(bOriginalAutomaticOverwrite);
                                AppSingleton.getInstance().stopWaitDialog();
                                displayFormatErrorAlert();
                                runRefreshOnUIThread();
                            }
                        } else if ((ibsNotification.getCommand().equalsIgnoreCase("unmount")) && bUnmountCommandCalled) {
                            AppSingleton.getInstance().stopWaitDialog();
                            bUnmountCommandCalled = false;
                            if (ibsNotification.getCmdResultValue() == 0)  {
                                getActivity().runOnUiThread(new Runnable(){

                                    public void run() {
                                        // Both buttons are disabled on success. The refresh below
                                        // then sets them again from the card status in bs.
                                        btnEjectSDCard.setEnabled(false);
                                        btnFormatSDCard.setEnabled(false);
                                        Toast.makeText(AppSingleton.getInstance(),
                                                CommonFlowBaseFragment.getResourceString(R.string.system_sd_storage_notification_dialog_text_eject_success),
                                                Toast.LENGTH_LONG).show();

                                        refresh();
                                    }

                                });

                            } else {
                                // On failure, the policy is requested again to replace the locally
                                // set Unmounting status.
                                displayUnmountErrorAlert();
                                requestStoragePolicyOnUIThread();
                            }
                        }
                    }
                } else if (ibsNotification.getType() == IBSNotification.NotificationType.localRecordingActive &&
                        bs != null &&
                        ibsNotification.getGatewayDevice() != null &&
                        bs.equals(ibsNotification.getGatewayDevice())) {
                    runRefreshOnUIThread();
                }else if (ibsNotification.getResource() != null && ibsNotification.getResource().contentEquals("storage")){
                    runRefreshOnUIThread();
                }

            } catch (Exception exp) {
                Log.e(TAG_LOG, "Error while receiving SSE Notification: " + exp.getMessage());
                exp.printStackTrace();
            }
        }
    }

    /**
     * Reports the format failure title and text through VuezoneModel.
     */
    private void displayFormatErrorAlert() {
        VuezoneModel.reportUIError(this.getResourceString(R.string.system_sd_storage_notification_dialog_title_formatting_failure),(this.getResourceString(R.string.system_sd_storage_notification_dialog_text_formatting_failure)));

    }

    /**
     * Reports the eject failure title and text through VuezoneModel.
     */
    private void displayUnmountErrorAlert() {
        VuezoneModel.reportUIError(this.getResourceString(R.string.system_sd_storage_notification_dialog_title_eject_failure),(this.getResourceString(R.string.system_sd_storage_notification_dialog_text_eject_failure)));
    }

    /**
     * Asks again for the storage policy, from the UI thread, after a failed eject. It is skipped
     * once the fragment has no activity.
     */
    private void requestStoragePolicyOnUIThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // No wait dialog is opened. With the flags cleared, the response refreshes the
                    // list when its resource is storage.
                    getStorageInfoTask = HttpApi.getInstance().getCameraStoragePolicy(bs, storageResponseProcessor);
                }
            });
        }
    }

    /**
     * Posts refresh to the UI thread, so the response and notification handlers can rebuild the
     * list from any thread. Nothing happens when no activity is attached.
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
