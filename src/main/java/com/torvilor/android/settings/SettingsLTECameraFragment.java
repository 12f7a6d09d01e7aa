/*
 * Shows and edits the settings of one LTE camera and its parent base station. onCreateView looks
 * the camera up from the fragment arguments, starts a storage query, and builds the fixed
 * video/audio list and the two button handlers. refresh() then rebuilds the general, SD card,
 * network and status lists from the camera's current properties, or hides them while the camera
 * cannot be configured. Switch taps and Save put pending values in mCachedSettings and send them
 * through HttpApi. Replies arrive in bsResponseProcessor, which reparses the camera, refreshes the
 * lists and finishes the screen at most once, using finishingLock and isFinishing. Server-sent
 * notifications, data model events and time zone callbacks come back into refresh or setupTimeZone
 * through runOnUiThread, and mConnectionStateLock guards the connection state that the send paths
 * read.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.ArloSmartDevice;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for a single LTE camera. It handles header commands, switch taps, row clicks,
 * server-sent notifications, time zone list loading and data model changes. Most rows are rebuilt
 * on every refresh, so handlers compare against the current item fields or against row titles.
 */
public class SettingsLTECameraFragment extends SetupBaseFragment implements
        ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener,
        NetgearTimeZone.OnNetgearTimeZonesParsed, DataModelEventClassListener {

    public static final String TAG_LOG = SettingsArloQCameraFragment.class.getName();

    /**
     * Adapter over items for the main list. It is created once in onCreateView and reattached on
     * each online refresh. showPrivacyActive and setupTimeZone notify it after changing rows.
     */
    EntryAdapter adapter;
    EntryItem itemPositionMode;
    EntryItem itemMotionDetectionTest;
    /**
     * Container for the settings that only apply to a reachable camera. refresh shows it or hides
     * it together with the main list.
     */
    View viewOnlineSettings;
    ArloButton btnFactoryReset;
    ListView listViewVideoAudio;

    EntryItem itemVideoSettings;
    EntryItem itemAudioSettings;

    /**
     * List holding the device info row; refresh gives it a new adapter each time.
     */
    ListView listViewStatus = null;

    // sd card settings
    EntryItem itemSDCard;

    // lte settings
    EntryAdapter adapterLTE;
    /**
     * These LTE rows are recreated by displayLTEListViewItem on every refresh, and onItemClick
     * matches itemAPNSettings and itemNetworkMode by equals against the latest instances.
     */
    EntryItem itemSignalStrength;
    EntryItem itemNetworkMode;
    EntryItem itemAPNSettings;

    /**
     * Row showing the parent base station's name, or a cached name if one is pending. It is
     * matched by equals in onItemClick to open the base station name screen.
     */
    private EntryItem itemBSName;
    // general settings
    EntryItem itemBattery;
    /**
     * The switches are matched by equals in onSwitchClick. itemSwitchPrivacy stays null until
     * refresh finds a known privacy state and an admin or owner role.
     */
    EntryItemSwitch itemSwitchLed;
    EntryItemSwitch itemSwitchPrivacy;
    EntryItemSwitch itemSwitchRoaming;
    /**
     * Time zone row. Its subtitle starts as a "getting information" text and is replaced later by
     * setupTimeZone or by the parse-failure callback.
     */
    private EntryItem itemTimeZone;

    // other settings
    EntryItem itemDeviceInfo;
    EntryCheckGroup checkGroup;
    SelectAreaImageView iv;
    ArloTextView tvStatus;

    /**
     * Rows of the main list; refresh clears it and refills it in place so the shared adapter sees
     * the new rows.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    ArloButton btnRemoveDevice;
    /**
     * Rows of the status list, rebuilt the same way as items.
     */
    ArrayList<Item> itemsStatus = new ArrayList<Item>();
    CameraInfo camera;
    /**
     * Set once a finish path has started. A switch tap sets it to true so the settings reply does
     * not close the screen, and Save resets it to false so the reply does close it.
     */
    private Boolean isFinishing = false;
    /**
     * Lock held while isFinishing is tested and set, so only one of the finish paths goes on to
     * finish the screen.
     */
    private final Object finishingLock = new Object();

    /**
     * SD card values filled in by storageResponseProcessor. sdCardStatus becomes the SD row
     * subtitle on the next refresh, and it stays empty if no storage query was started.
     */
    String sdCardStatus = "";
    boolean bAutomaticOverwrite = false;
    long lSDCardSizeBytes = 0;
    long lSDCardFreeBytes = 0;
    /**
     * Storage device id handed to the SD card screen. It starts from the base station and is
     * replaced by the "deviceId" of the first media entry in a storage reply.
     */
    String sStorageDeviceID = "";
    /**
     * Root view from onCreateView. displaySDCardListViewItem, displayLTEListViewItem and the
     * offline branch of refresh find their list views in it.
     */
    View v = null;

    /**
     * Rows of the network list; displayLTEListViewItem replaces this list with a new one on every
     * call.
     */
    ArrayList<Item> listConnectivityItems = new ArrayList<Item>();
    /**
     * Pending edits keyed by CACHED_SETTING. The send paths build their JSON from it and clear it
     * once a request is issued or skipped. A successful remove or reboot also clears it.
     */
    private CachedSettings mCachedSettings = new CachedSettings();
    /**
     * True when the parent base station was in the synced state when the view was created; refresh
     * then disables the name row.
     */
    boolean bIsSynced = false;
    /**
     * Last connection state this screen acted on. refresh updates it, onNotification compares it
     * with the camera's live state, and the send paths only send while it is available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;
    private final Object mConnectionStateLock = new Object();
    /**
     * Base station status last applied by setupTimeZone. handleDataModelChange compares it with
     * the live status to skip repeated time zone updates.
     */
    private BaseStation.BS_STATUS mCurrentBSStatus;


    /**
     * Here we set the titlebar buttons that will be shown by default and the listener
     *
     * @param v the view that contains the header
     */
    @Override
    public void setupHeader(View v) {
        // The header is optional; without this view the bar is not set up and the Save command
        // cannot be toggled.
        View view = v.findViewById(R.id.settings_bar_edit_lte);
        if (view != null) {
            // Labels in left, title, right order. The right one is Save, which setupTimeZone
            // disables while no time zone is chosen.
            String[] text = {getBackString(), getResourceString(R.string.camera_settings_label_title), getSaveString()};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Commands are told apart by comparing the tapped label with the Back and Save strings.
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
            // Clearing the flag lets the reply handler finish the screen after this save. If
            // nothing is pending, updateCameraSettings sends nothing and the screen stays open.
            isFinishing = false;
            updateCameraInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v is kept in a field because later calls look up list views in it.
        v = super.onCreateView(inflater, container, savedInstanceState);

        SetupInformational.cameraId = null;
        // The camera is looked up by the id passed in the arguments under
        // "com.torvilor.android.CAMERA_INFO".
        camera = VuezoneModel.getCamera(this.getArguments().getString("com.torvilor.android.CAMERA_INFO"));
        // The synced state is read once here, so a later change of base station state does not
        // re-enable the name row until the view is recreated.
        bIsSynced =camera.getParentBasestation().getState() == ArloSmartDevice.DEVICE_STATE.synced;

        // The storage query runs only while the base station is online. Otherwise sdCardStatus
        // stays empty until a notification triggers callSDCardStorageInfo.
        if (camera != null && camera.getParentBasestation().isOnline()) {
            sStorageDeviceID = camera.getParentBasestation().getStorageDeviceID();
            // Placeholder subtitle for the SD row until storageResponseProcessor replaces it.
            sdCardStatus = getString(R.string.status_label_getting_status);
            HttpApi.getInstance().getCameraStorage(getActivity(), camera.getParentBasestation(), storageResponseProcessor);
        }
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        // Seeds the recorded state so the first notification only refreshes if the state has
        // changed since now.
        mCurrentConnectionState = propertiesData.getConnectionState();

        tvStatus = (ArloTextView) v.findViewById(R.id.settings_lte_camera_status_textview);
        // The status text reads the camera's live state, not the recorded field.
        updateStatusTextView();

        listview = (ListView) v.findViewById(R.id.listView_settings_lte);
        listview.setOnItemClickListener(this);
        // The main adapter is created here but attached to listview only in the online branch of
        // refresh.
        adapter = new EntryAdapter(activity, items);

        viewOnlineSettings = v.findViewById(R.id.settings_lte_online_settings_layout);
        listViewVideoAudio = (ListView) v.findViewById(R.id.settings_lte_motion_listview);
        ArrayList<Item> listVideoAudioItems = new ArrayList<Item>();
        // The video/audio list is built once and not rebuilt by refresh. onItemClick recognises
        // its rows by their title strings.
        listVideoAudioItems.add(new SectionItem(getResourceString(R.string.system_settings_subtitle_video_audio)));

        itemVideoSettings = new EntryItem(getResourceString(R.string.system_settings_label_video_settings), null);
        itemVideoSettings.setArrowVisible(true);
        listVideoAudioItems.add(itemVideoSettings);

        itemAudioSettings = new EntryItem(getResourceString(R.string.system_settings_label_audio_settings), null);
        itemAudioSettings.setArrowVisible(true);
        listVideoAudioItems.add(itemAudioSettings);

        itemMotionDetectionTest = new EntryItem(getResourceString(R.string.camera_settings_label_motion_detection_test), null);
        itemMotionDetectionTest.setArrowVisible(true);
        listVideoAudioItems.add(itemMotionDetectionTest);

        itemPositionMode = new EntryItem(getResourceString(R.string.camera_settings_label_position_mode), null);
        itemPositionMode.setArrowVisible(true);
        listVideoAudioItems.add(itemPositionMode);
        listViewVideoAudio.setAdapter(new EntryAdapter(activity, listVideoAudioItems));
        listViewVideoAudio.setOnItemClickListener(this);


        listViewStatus = (ListView) v.findViewById(R.id.settings_lte_fw_listview);
        listViewStatus.setOnItemClickListener(this);

        btnFactoryReset = (ArloButton) v.findViewById(R.id.settings_lte_button_restart);
        // Factory reset first requests a QR code. Only after that succeeds does it ask for
        // confirmation and open the reset how-to page of the setup flow.
        btnFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(activity);
                // ActivityManager.isUserAMonkey reports whether the UI is being driven by the
                // monkey test tool; the request is skipped in that case.
                if (ActivityManager.isUserAMonkey() == false) {
                    getQRCodeForQWiFiTask = HttpApi.getInstance().GetQRCodeForFactoryReset(getActivity(), new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            // Drops the task reference once the reply arrives, whether or not it
                            // succeeded.
                            getQRCodeForQWiFiTask = null;
                            AppSingleton.getInstance().stopWaitDialog();
                            if (success) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setTitle(SetupBaseFragment.getResourceString(R.string.system_settings_lte_camera_dialog_factory_reset_title));
                                builder.setMessage(SetupBaseFragment.getResourceString(R.string.system_settings_lte_camera_dialog_factory_reset_message));
                                builder.setCancelable(true)
                                        .setPositiveButton(SetupBaseFragment.getResourceString(R.string.activity_yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The two extras tell SetupInformational which flow
                                                // to run and which page to open in it.
                                                Intent intent = new Intent(getActivity(), SetupInformational.class);
                                                intent.putExtra("currentPageType", SetupInformational.SetupType.lteCamera_settings);
                                                intent.putExtra("currentPage", SetupInformational.SetupPages.lte_reset_howto);
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(SetupBaseFragment.getResourceString(R.string.activity_cancel), null);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                // The theme is applied after show, once the dialog's views exist.
                                VuezoneModel.setArloTheme(alertDialog);

                            } else {
                                VuezoneModel.reportUIError("", errMessage);
                            }
                        }
                    });
                }
            }
        });

        btnRemoveDevice = (ArloButton) v.findViewById(R.id.settings_lte_button_deactivate);
        // Removing the device asks for confirmation naming the camera, then calls removeCamera
        // while a wait dialog is shown.
        btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideSoftKeyboard(activity);
                if (ActivityManager.isUserAMonkey() == false) {
                    new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null,
                        String.format(SetupBaseFragment.getResourceString(R.string.camera_settings_label_confirm_remove_camera),
                            camera.getDeviceName()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppSingleton.getInstance().startWaitDialog(activity);
                                HttpApi.getInstance().removeCamera(activity, camera, new IAsyncResponseProcessor() {
                                    @Override
                                    public void onHttpFinished(boolean success, int id, String errMessage) {
                                        AppSingleton.getInstance().stopWaitDialog();
                                        if (success) {
                                            // On success the local model is updated right away:
                                            // the base station becomes deactivated and the camera
                                            // removed.
                                            camera.getParentBasestation().setState(ArloSmartDevice.DEVICE_STATE.deactivated);
                                            camera.setState(ArloSmartDevice.DEVICE_STATE.removed);

                                            new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null,
                                                    SetupBaseFragment.getResourceString(R.string.camera_settings_label_success_remove_camera));
                                            mCachedSettings.clear();
                                            // NEW_TASK together with CLEAR_TASK restarts the main
                                            // screen in a fresh task, so back navigation cannot
                                            // return to this camera.
                                            Intent intent = new Intent(activity, MainScreenActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            VuezoneModel.reportUIError("", errMessage);
                                        }
                                    }
                                });
                            }
                        }, null);
                }
            }
        });
        // Builds the lists for the first time, or hides them if the camera cannot be configured
        // yet.
        refresh();

        // onStart removes this listener before adding it again, so this registration is not added
        // a second time when onStart follows.
        AppSingleton.getInstance().addSSEListener(this);

        return v;
    }

    /**
     * Rebuilds the screen from the camera's current data. It must run on the UI thread, which is
     * why every background caller posts it through runOnUiThread.
     */
    public void refresh() {
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        // The send paths in updateCameraSettings and updateLTECameraSettings lock this same object
        // while they read the state to decide whether to send.
        synchronized (mConnectionStateLock) {
            mCurrentConnectionState = propertiesData.getConnectionState();
        }

        updateStatusTextView();
        // The lists show only when the camera is neither connecting nor unavailable, is
        // provisioned, and has initialized capabilities; any other case takes the hiding branch.
        if (mCurrentConnectionState != IBSNotification.ConnectionState.connecting && mCurrentConnectionState != IBSNotification.ConnectionState.unavailable && camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && camera.getCapabilities().isInitialized()) {
            listview.setVisibility(View.VISIBLE);
            viewOnlineSettings.setVisibility(View.VISIBLE);
            btnFactoryReset.setVisibility(View.VISIBLE);
            // Both lists are cleared and refilled, so the item fields point to new rows after each
            // refresh.
            items.clear();
            itemsStatus.clear();


            itemBSName = new EntryItem(getString(R.string.base_station_settings_label_name), null);
            itemBSName.setArrowVisible(true);
            // A pending cached name wins over the base station's stored name and keeps the row
            // enabled.
            if (mCachedSettings.containsString(CACHED_SETTING.name)) {
                itemBSName.setSubtitle(mCachedSettings.getString(CACHED_SETTING.name));
                itemBSName.setEnabled(true);
            } else {
                if (camera != null) {
                    itemBSName.setSubtitle(camera.getParentBasestation().getDeviceName());
                }

                itemBSName.setEnabled(true);
                // A synced base station disables the name row unless a cached name is pending.
                if (bIsSynced) {
                    itemBSName.setEnabled(false);
                }
            }
            items.add(itemBSName);

            Boolean privacyActive = propertiesData.isPrivacyActive();
            // The privacy switch is added only when the camera reports a privacy state and the
            // user is admin or owner of the base station.
            if (privacyActive != null && (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole())) {
                itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                // The switch means "camera on", so it is the inverse of privacyActive:
                // privacyActive false shows the switch on.
                itemSwitchPrivacy.setSwitchOn(!privacyActive);
                // The switch stays disabled while a privacy change is in progress;
                // handleDataModelChange re-enables it on a matching camera change.
                itemSwitchPrivacy.setEnabled(camera.isPrivacyUpdating() ? false : true);
                items.add(itemSwitchPrivacy);
            }

            itemSwitchRoaming = new EntryItemSwitch(getResourceString(R.string.system_settings_lte_camera_label_roaming), null);
            itemSwitchRoaming.setSwitchOn(camera.getParentBasestation().getLteRoamingAllowed());
            itemSwitchRoaming.setEnabled(true);
            items.add(itemSwitchRoaming);

            // The battery row view is inflated anew on each refresh and attached to a new
            // EntryItem.
            LinearLayout layoutBattery = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.custom_view_with_battery_graphic,
                            null);

            ArloTextView tvBatterySignalPercentage = (ArloTextView) layoutBattery.findViewById(R.id.list_item_entry_battery_signal_percentage);
            // The same battery level drives both the text and the drawable level. For example, 80
            // shows "80%" and sets level 80 on battery_levels.
            tvBatterySignalPercentage.setText(camera.getPropertiesData().getBatteryLevel() + "%");
            ImageView ivBatterySignalIcon = (ImageView) layoutBattery.findViewById(R.id.settings_imageview_battery_level);
            ivBatterySignalIcon.setImageResource(R.drawable.battery_levels);
            ivBatterySignalIcon.setImageLevel(camera.getPropertiesData().getBatteryLevel());

            String sBatteryTech = camera.getPropertiesData().getBatteryTech();
            String sChargingState = camera.getPropertiesData().getChargingState();
            String sChargerTech = camera.getPropertiesData().getChargerTech();

            // The icon is chosen in order. Charging stopped by heat, cold or a wrong charger gives
            // the not-charging icon. Otherwise, no battery (None or NotSupported) gives the power
            // cable. Otherwise, charging "On" gives the charging icon, and "Off" with a Regular,
            // QuickCharger or SolarCharger charger gives the charged icon. Any other combination
            // keeps the level icon; for example Off with another charger type.
            if (sChargingState.equalsIgnoreCase("OffTooHot") ||
                    sChargingState.equalsIgnoreCase("OffTooCold") ||
                    sChargingState.equalsIgnoreCase("OffWrongCharger")) {
                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_not_charging);
            } else {
                if (sBatteryTech.equalsIgnoreCase("None") ||
                        sBatteryTech.equalsIgnoreCase("NotSupported")) {
                    ivBatterySignalIcon.setImageResource(R.drawable.ic_power_cable);
                } else {
                    if (sChargingState.equalsIgnoreCase("On")) {
                        ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charging);
                    } else if (sChargingState.equalsIgnoreCase("Off")){
                        if (sChargerTech.equalsIgnoreCase("Regular") ||
                                sChargerTech.equalsIgnoreCase("QuickCharger") ||
                                sChargerTech.equalsIgnoreCase("SolarCharger") ) {
                            ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charged);
                        }
                    }
                }
            }


            itemBattery = new EntryItem(getResourceString(R.string.system_settings_camera_label_battery), null);
            itemBattery.setView(layoutBattery);
            items.add(itemBattery);

            items.add(new SeparatorItem());
            itemTimeZone = new EntryItem(getResourceString(R.string.base_station_settings_label_time_zone), null);
            itemTimeZone.setEnabled(true);
            itemTimeZone.setArrowVisible(true);
            // Placeholder until the time zone is resolved.
            itemTimeZone.setSubtitle(getResourceString(R.string.status_getting_information));
            items.add(itemTimeZone);

            // If the time zone list has not been loaded, it is parsed in the background, and the
            // parsed callback calls setupTimeZone only when the base station is online.
            if (VuezoneModel.getTimeZones() == null) {
                NetgearTimeZone.asyncGetNetgearTimeZones(this);
            } else {
                setupTimeZone();
            }

            itemSwitchLed = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_status_light), null);
            // A value still pending in mCachedSettings wins over the camera property. This
            // happens, for example, while a rename reply is awaited and the LED change has not
            // been sent yet.
            if (mCachedSettings.containsBoolean(CACHED_SETTING.LED)) {
                itemSwitchLed.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.LED));
            } else {
                // A null property shows the switch off.
                itemSwitchLed.setSwitchOn(propertiesData.getIdleLedEnable() == Boolean.TRUE);
            }
            items.add(itemSwitchLed);

            // The SD and network lists are rebuilt with the current sdCardStatus and base station
            // values.
            displaySDCardListViewItem();
            displayLTEListViewItem();

            itemsStatus.add(new SeparatorItem());

            itemDeviceInfo = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_device_info), null);
            itemDeviceInfo.setArrowVisible(true);
            // The device info row gets a badge when either the camera or its base station has an
            // update available.
            if (VuezoneModel.IsUpdateAvailable(camera) || VuezoneModel.IsUpdateAvailable(camera.getParentBasestation())) {
                itemDeviceInfo.setView(getAlertView()); //add blue circle
            }
            itemsStatus.add(itemDeviceInfo);

            // This local adapter shadows the field: the status list gets a new adapter each time,
            // while the main list keeps the field adapter.
            EntryAdapter adapter = new EntryAdapter(activity, itemsStatus);
            listViewStatus.setAdapter(adapter);
            listview.setAdapter(this.adapter);
            // Switch taps from the main list arrive in onSwitchClick.
            this.adapter.setOnSwitchClickedListener(this);

            AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        } else {
            // Hiding branch. tvStatus, updated above, tells the user why the lists are gone.
            listview.setVisibility(View.GONE);
            viewOnlineSettings.setVisibility(View.GONE);
            listViewVideoAudio.setVisibility(View.GONE);
            ListView listViewSDCard = (ListView) v.findViewById(R.id.settings_lte_sd_card_listview);
            listViewSDCard.setVisibility(View.GONE);

        }
    }

    /**
     * LED and roaming taps are stored and sent immediately, each through its own request.
     * isFinishing is set first so the reply handler keeps the screen open. A privacy tap is sent
     * as a separate camera update with its own reply handler.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {

        hideSoftKeyboard(getActivity());

        Log.d(TAG_LOG, "Switch clicked " +
                mySwitchItem.getTitle() + " and status now  is:" +
                mySwitchItem.isSwitchOn());

        if (mySwitchItem.equals(itemSwitchLed)) {
            mCachedSettings.putSetting(CACHED_SETTING.LED, itemSwitchLed.isSwitchOn());
            // Marks the finish as already taken, so bsResponseProcessor only stops the wait dialog
            // when the LED reply arrives.
            isFinishing = true;
            updateCameraSettings();
        } else if (mySwitchItem.equals(itemSwitchRoaming)) {
            mCachedSettings.putSetting(CACHED_SETTING.roamingAllowed, itemSwitchRoaming.isSwitchOn());
            isFinishing = true;
            // Roaming is sent through setLTECamera rather than setCamera.
            updateLTECameraSettings();
        } else if (mySwitchItem.equals(itemSwitchPrivacy)) {
            // switchOn is the new switch position after the tap. For example, turning the switch
            // on (true) sends privacyActive false, and a failure restores privacyActive true,
            // which shows the switch off again.
            final boolean switchOn = mySwitchItem.isSwitchOn();
            AppSingleton.getInstance().startWaitDialog(activity);

            // The model is updated before the request, so refreshes during the request show the
            // new value.
            camera.getPropertiesData().setPrivacyActive(!switchOn);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("privacyActive", !switchOn);
                HttpApi.getInstance().setCamera(activity, jsonObject, camera, new IAsyncBSResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        Log.d(TAG_LOG, "onHttpFinished: " + success + "; " + errMessage);
                        // Only a failed request is handled here; on success the wait dialog stays
                        // until the camera reply is parsed.
                        if (!success) {
                            showPrivacyActive(switchOn);
                            AppSingleton.getInstance().stopWaitDialog();
                        }
                    }


                    @Override
                    public void parseJsonResponseObject(JSONObject object) {
                        Log.d(TAG_LOG, "parseJsonResponseObject: " + object.toString());
                        // The camera's reported privacyActive is applied even if it differs from
                        // what was requested. A reply without it leaves the optimistic value in
                        // place.
                        if (object.has("properties")) {
                            try {
                                JSONObject properties = object.getJSONObject("properties");
                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    showPrivacyActive(privacyActive);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray array) {
                        Log.d(TAG_LOG, "parseJsonResponseArray: " + array.toString());

                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
                        Log.d(TAG_LOG, "onHttpBSFailed: " + errMessage);
                        // A base station failure rolls back to the state from before the tap.
                        showPrivacyActive(switchOn);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG_LOG, "Bad responce: " + e.getMessage());
                showPrivacyActive(switchOn);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        // Redraws the main list for every switch, including the optimistic privacy change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores privacyActive on the camera and shows it on the switch, which is its inverse. A failed
     * request passes the state from before the tap.
     */
    private void showPrivacyActive(boolean privacyActive) {
        camera.getPropertiesData().setPrivacyActive(privacyActive);
        itemSwitchPrivacy.setSwitchOn(!privacyActive);
        // View.post runs the redraw on the UI thread, because the HTTP callbacks that call this
        // method may come from another thread.
        listview.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Describes the screen for the setup base: title and layout, with no input fields.
        return new SetupScreen(null, null, null, R.string.camera_settings_label_title, R.layout.settings_lte_camera, null, new SetupField[]{
        });
    }


    /**
     * A rename is pending exactly when a name is cached.
     */
    private boolean isNameUpdateNeeded() {
        // check if name changed
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }


    private void updateCameraInfo() {
        updateCameraSettings();
    }

    /**
     * Sends pending edits. With a cached name, it renames first and sends the other cached
     * settings from the rename reply. Without one, it sends the cached settings directly. When the
     * cache is empty, nothing happens.
     */
    private void updateCameraSettings() {
        if (isNameUpdateNeeded()) {
            // The name is copied before the async call because the cache entry is removed in the
            // reply.
            final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);
            AppSingleton.getInstance().startWaitDialog(activity);
            HttpApi.getInstance().renameCamera(activity, enteredName, camera, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (success) {
                        camera.setDeviceName(enteredName);
                        // The same name is written to the camera and to its base station, matching
                        // the name row, which shows the base station name.
                        camera.getParentBasestation().setDeviceName(enteredName);
                        // Both change events are raised so other screens listening to the model
                        // update their names.
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.BASESTATION_CHANGE, camera.getBasestationSerial());
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAMERA_CHANGE, camera.getDeviceId());
                        activity.setModifiedFlag(true);

                        activity.updateDisplayedSettingsItems();
                        AppSingleton.getInstance().setCamerasChanged(true);
                        // The name is removed before the emptiness check, so only the remaining
                        // settings decide whether a second request is sent.
                        mCachedSettings.remove(CACHED_SETTING.name);

                        if (!mCachedSettings.isEmpty()) {
                            synchronized (mConnectionStateLock) {
                                // The second request is sent only while the recorded state is
                                // available. Otherwise the wait dialog is stopped, and the
                                // remaining edits are cleared below without being sent.
                                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                                    try {
                                        HttpApi.getInstance().setCamera(activity, getNewCameraSettings(), camera, bsResponseProcessor);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        AppSingleton.getInstance().stopWaitDialog();
                                    }
                                } else {
                                    AppSingleton.getInstance().stopWaitDialog();
                                }

                                // The cache is cleared whether the request was sent, failed to
                                // build, or was skipped.
                                mCachedSettings.clear();
                            }
                        } else {
                            // Nothing else to send, so the screen finishes unless another path has
                            // already started finishing it.
                            AppSingleton.getInstance().stopWaitDialog();
                            synchronized (finishingLock) {
                                if (isFinishing) {
                                    return;
                                }
                                isFinishing = true;
                            }

                            delayedFinish();
                        }

                    } else {
                        VuezoneModel.reportUIError("", errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }
            });
        } else if (!mCachedSettings.isEmpty()) {
            synchronized (mConnectionStateLock) {
                // Here the cached settings are sent directly. If the camera is not available, the
                // screen closes instead and the cache is cleared without sending.
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setCamera(activity, getNewCameraSettings(), camera, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                } else {
                    finish();
                }

                mCachedSettings.clear();
            }
        }
    }

    /**
     * Same send pattern as updateCameraSettings, but for the LTE settings request.
     */
    private void updateLTECameraSettings() {
        if (!mCachedSettings.isEmpty()) {
            synchronized (mConnectionStateLock) {
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setLTECamera(activity, getNewLTECameraSettings(), camera, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                } else {
                    finish();
                }

                mCachedSettings.clear();
            }
        }
    }

    /**
     * Builds the camera properties from the cache. A cached LED value of true gives
     * {"idleLedEnable":true}; with no LED entry the object is empty.
     */
    JSONObject getNewCameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.LED)) {
            objectProperties.put("idleLedEnable", mCachedSettings.getBoolean(CACHED_SETTING.LED));
        }
        return objectProperties;
    }
    /**
     * Builds the LTE properties from the cache. A cached roaming value of false gives
     * {"roamingAllowed":false}; with no entry the object is empty.
     */
    JSONObject getNewLTECameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();
        if (mCachedSettings.containsBoolean(CACHED_SETTING.roamingAllowed)){
            objectProperties.put("roamingAllowed", mCachedSettings.getBoolean(CACHED_SETTING.roamingAllowed));
        }
        return objectProperties;
    }

    /**
     * Shared click handler for all lists. Rows built once in onCreateView are routed by title;
     * rows rebuilt by refresh are routed by identity with the item fields.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());

        // The item comes from the adapter of the list that was clicked, so positions are never
        // mixed between lists.
        Item item = (Item) parent.getAdapter().getItem(position);
        if (item instanceof EntryItemCheck) {
            checkGroup.onCheck((EntryItemCheck) parent.getAdapter().getItem(position));
        } else if (item.getType() == ITEM_TYPE.entryItem) {
            String sItemTitle = ((EntryItem) item).getTitle();
            if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_position_mode))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsPositionModeFragment.class));
                return;
            } else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_motion_detection_test))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsMotionDetectionTestFragment.class));
                return;
            } else if (sItemTitle.equalsIgnoreCase(getResourceString(R.string.base_station_settings_label_time_zone))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsTimeZoneFragment.class));
                return;
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_video_settings))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTEVideoSettingsFragment.class));
                return;
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_audio_settings))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTEAudioSettingsFragment.class));
                return;
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_device_settings_label_device_info))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));
                return;
            } else if (item.equals(itemAPNSettings)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTEAPNEditFragment.class));
                return;
            } else if (item.equals(itemSDCard)) {
                // Only admins and owners can open the SD card screen; for others the click does
                // nothing.
                if (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole()) {
                    Bundle args = new Bundle();
                    // The storage id comes from the last storage reply, or from the base station
                    // if no reply has set it.
                    args.putString("com.torvilor.android.storage.SD_DEVICEID", sStorageDeviceID);
                    args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsSDCardFragment.class));
                }
                return;
            } else if (item.equals(itemBSName)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());
                SettingsFragmentKlassBundle klassBundle=new SettingsFragmentKlassBundle(args, SettingsLTEBasestationNameFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(itemNetworkMode)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsLTENetworkModeFragment.class));
                return;
            }
        }
    }

    /**
     * Refreshes only when the camera's connection state differs from the recorded one. That
     * applies to transaction notifications about cameras, and to notifications naming this camera.
     * Because refresh records the new state, repeated notifications with the same state cause no
     * more work.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        try {
            boolean bRefresh = false;
            if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                if(mCurrentConnectionState != camera.getPropertiesData().getConnectionState()){
                    // The storage query is repeated on each state change, so the SD status follows
                    // the camera coming online or going offline.
                    callSDCardStorageInfo();
                    bRefresh = true;
                }
            } else {
                if (notification.getCameraInfo() != null && notification.getCameraInfo().getDeviceId().equals(camera.getDeviceId())) {
                    if(mCurrentConnectionState != camera.getPropertiesData().getConnectionState()){
                        callSDCardStorageInfo();
                        bRefresh = true;
                    }
                }
            }

            if (bRefresh) {
                // refresh touches views, so it is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                        if (listview.getAdapter() != null) {
                            ((EntryAdapter) listview.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception is logged and kept from reaching the notification sender.
            Log.e(TAG_LOG,"Exception caught in onNotification(): "+e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // register again for SSE events, paired with the removal in onStop
        AppSingleton.getInstance().removeSSEListener(this);
        AppSingleton.getInstance().addSSEListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The SSE listener is registered in onCreateView and again in onStart, and removed here.
        AppSingleton.getInstance().removeSSEListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data model events are received only between resume and pause.
        VuezoneModel.addDataModelListener(this);
        // Each resume rebuilds the lists from the current model data.
        refresh();
    }

    @Override
    public void onPause() {

        hideSoftKeyboard(getActivity());
        super.onPause();

        VuezoneModel.removeDataModelListener(this);
        // A pending reboot request is cancelled on pause and its wait dialog closed.
        if (rebootBSTask != null) {
            rebootBSTask.cancel(true);
            rebootBSTask = null;

            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    /**
     * Returns to the root settings screen by clearing the fragment back stack, at most once per
     * finishing cycle.
     */
    private void goToSettingsFragment() {
        synchronized (finishingLock) {
            if (isFinishing) {
                return;
            }
            isFinishing = true;
        }

        activity.clearFragmentsBackStack();
    }

    /**
     * Finds the loaded time zone whose location matches the base station's. With no match it
     * returns the choose-a-place placeholder, which setupTimeZone treats as unset.
     */
    private String getTimeZoneUi() {
        String location = camera.getParentBasestation().getNetgearTimeZone().getLocation();
        NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(location);

        String sRet = getString(R.string.system_setup_timezone_choose_place_holder);
        if (timeZone != null) {
            sRet = timeZone.getUi();
        }
        return sRet;
    }

    /**
     * Synchronizes on the text view itself, which serializes calls to this method.
     */
    private void updateStatusTextView() {
        synchronized (tvStatus) {
            IBSNotification.ConnectionState state = camera.getPropertiesData().getConnectionState();
            boolean isCapabilitiesInitialized = camera.getCapabilities().isInitialized();
            // Three cases apply in order. A reachable camera with initialized capabilities hides
            // the text. An unavailable camera shows offline, even without capabilities. A
            // connecting camera, or uninitialized capabilities, shows getting status. Other
            // combinations leave the text as it was.
            if (state == IBSNotification.ConnectionState.available && isCapabilitiesInitialized) {
                tvStatus.setVisibility(View.GONE);
            } else if (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable) {
                tvStatus.setText(getResourceString(R.string.status_label_offline));
                tvStatus.setVisibility(View.VISIBLE);
            } else if (state == IBSNotification.ConnectionState.connecting || !isCapabilitiesInitialized) {
                tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                tvStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the base station status and updates the time zone row to match it. The view work is
     * posted with runOnUiThread because this method is also reached from background callbacks.
     */
    private void setupTimeZone() {
            mCurrentBSStatus = camera.getParentBasestation().getStatus();
            switch (mCurrentBSStatus) {
                case ONLINE:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the time zone list is already loaded when we get here
                            String timeZoneUi = getTimeZoneUi();
                            if (timeZoneUi != null) {
                                itemTimeZone.setSubtitle(timeZoneUi);
                                itemTimeZone.setEnabled(true);

                                // With no time zone chosen, the title turns red and Save is
                                // disabled until the user chooses one.
                                if (timeZoneUi.contentEquals(getString(R.string.system_setup_timezone_choose_place_holder))) {
                                    itemTimeZone.setTitleTextColorId(R.color.arlo_alert_red);
                                    bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
                                } else {
                                    bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                                }
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                // An offline base station shows offline and disables the row, so the time zone
                // screen cannot be opened.
                case OFFLINE:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemTimeZone.setSubtitle(getResourceString(R.string.status_label_offline));
                            itemTimeZone.setEnabled(false);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    break;
                // While the status is unknown, the row shows getting status and stays disabled.
                case UNKNOWN:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemTimeZone.setSubtitle(getResourceString(R.string.status_label_getting_status));
                            itemTimeZone.setEnabled(false);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
    }


    /**
     * Static, so a pending reboot request is shared by all instances; onPause cancels it.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBSTask = null;
    /**
     * Holds the pending factory reset QR request until its reply arrives.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask=null;

    /**
     * Reply handler for a base station reboot command. On success it shows a rebooting notice;
     * when that notice is dismissed, it marks the base station offline and the camera unavailable,
     * clears the cache, and returns to the root settings screen.
     */
    IAsyncBSResponseProcessor bsResponseProcessorReboot = new IAsyncBSResponseProcessor() {

        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // The request is finished, so the task reference is dropped before the reply is
            // handled.
            rebootBSTask = null;
            Log.d(TAG_LOG, "==== BS command request accepted by hmsweb.Waiting for basestation response .... ======");
            AppSingleton.getInstance().stopWaitDialog();
            if (success) {
                new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null, SetupBaseFragment.getResourceString(R.string.base_station_settings_message_rebooting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // make the basestation look offline while it reboots
                        camera.getParentBasestation().setOnline(false);
                        camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.unavailable);

                        mCachedSettings.clear();

                        goToSettingsFragment();
                    }
                }, null);
                return;
            } else {
                String cErrorTitle = SetupBaseFragment.getResourceString(R.string.base_station_settings_label_title_error);
                VuezoneModel.reportUIError(cErrorTitle, errMessage);
                Log.e(TAG_LOG, "Basestation command request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
            }
        }

        @Override
        public void parseJsonResponseObject(JSONObject object) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

        }

        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            Log.e(TAG_LOG, "Reboot failed");
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errMessage);
        }
    };

    /**
     * Reply handler for the camera and LTE settings requests. onHttpFinished only reports
     * acceptance; the camera's answer comes later in parseJsonResponseObject.
     */
    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            if (success) {
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                // Accepted requests clear the cache, and the wait dialog stays open until the
                // camera answers.
                mCachedSettings.clear();
            } else {
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {
            try {
                Log.d(TAG_LOG, "APD - LTE JSON: " + object.toString());
                HttpApi.BS_ACTION action;
                // "new" is a Java keyword, so it maps to the NEW constant
                if (object.getString("action").equals("new")) {
                    action = HttpApi.BS_ACTION.NEW;
                } else {
                    // valueOf throws for an action name it does not know. The catch below turns
                    // that into an error alert.
                    action = HttpApi.BS_ACTION.valueOf(object.getString("action"));
                }
                switch (action) {
                    case is:
                        // The camera model takes the new values from the reply before the lists
                        // are rebuilt from it.
                        camera.parseJsonResponseObject(object);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }

                        synchronized (finishingLock) {
                            // Set after a switch tap or an earlier finish: the screen stays open
                            // and only the wait dialog is stopped.
                            if (isFinishing) {
                                AppSingleton.getInstance().stopWaitDialog();
                                return;
                            }
                            isFinishing = true;
                        }

                        // After a Save, the first matching reply closes the screen.
                        delayedFinish();

                        break;
                    default:
                        Log.e(TAG_LOG, "Response action is not type is");
                        // Any other action is shown as a failure, with the reply indented by 2
                        // spaces.
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                                getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                }
            } catch (Throwable e) {
                // The alert itself can throw, for example from toString(2), so it has its own
                // catch that still stops the wait dialog.
                try {
                    Log.e(TAG_LOG, "Mode parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    AppSingleton.getInstance().stopWaitDialog();
                }
            }
            // Stops the wait dialog on every path that did not return early.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            AppSingleton.getInstance().stopWaitDialog();
            VuezoneModel.reportUIError("", errMessage);
        }
    };

    /**
     * Reply handler for the storage query. It fills the SD fields from the first media entry and
     * refreshes so the SD row shows the new status.
     */
    IAsyncBSResponseProcessor storageResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // A failed query marks the SD card disabled; success waits for the parsed reply.
            if (!success) {
                sdCardStatus = getResourceString(R.string.status_label_disabled);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {
            try {
                JSONObject jsonPropertiesObject = null;
                if (object.has("properties")) {
                    jsonPropertiesObject = object.getJSONObject("properties");
                }

                JSONArray jsonMediaArr = null;
                if (jsonPropertiesObject != null && jsonPropertiesObject.has("media")) {
                    jsonMediaArr = jsonPropertiesObject.getJSONArray("media");
                }

                if (jsonMediaArr != null && jsonMediaArr.length() > 0) //we have at least one card or USB inserted
                {

                    // Only the first media entry is used; any others in the array are ignored.
                    JSONObject jsonStorageObject = jsonMediaArr.getJSONObject(0);

                    // The status reads enabled only when the entry has both status and recycle,
                    // its status is "Ready", and the base station's SD policy has recording
                    // enabled. For example, a Ready card with recording turned off shows disabled,
                    // and so does any other status string.
                    if (jsonStorageObject.has("status") && jsonStorageObject.has("recycle")) {
                        if (jsonStorageObject.getString("status").contentEquals("Ready")) {
                            if (camera.getParentBasestation().getSDPolicyTable() != null) {
                                if (camera.getParentBasestation().getSDPolicyTable().isRecordingEnabled()) {
                                    sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                                } else {
                                    sdCardStatus = getResourceString(R.string.status_label_disabled);
                                }
                            } else {
                                sdCardStatus = getResourceString(R.string.status_label_disabled);
                            }
                        } else {
                            sdCardStatus = getResourceString(R.string.status_label_disabled);
                        }
                    } else {
                        sdCardStatus = getResourceString(R.string.status_label_disabled);
                    }

                    // Each remaining field is read only if present; missing keys keep the values
                    // from earlier replies.
                    if (jsonStorageObject.has("recycle")) {
                        bAutomaticOverwrite = jsonStorageObject.getBoolean("recycle");
                    }
                    if (jsonStorageObject.has("size")) {
                        lSDCardSizeBytes = jsonStorageObject.getLong("size");
                    }
                    if (jsonStorageObject.has("free")) {
                        lSDCardFreeBytes = jsonStorageObject.getLong("free");
                    }
                    if (jsonStorageObject.has("deviceId")) {
                        sStorageDeviceID = jsonStorageObject.getString("deviceId");
                    }
                } else {
                    sdCardStatus = getResourceString(R.string.status_label_disabled);
                }

                // getActivity is null after the fragment is detached; the refresh is skipped then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            } catch (Throwable e) {
                // Parsing errors show an error alert with the raw reply. Failures while showing
                // that alert are only printed.
                try {
                    Log.e(TAG_LOG, "Camera storage parsing failed", e);
                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {

            try {

                // A timeout gets a fixed no-response message; other failures show the server's
                // message.
                if (isTimeout) {
                    VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
                } else {
                    VuezoneModel.reportUIError("", errMessage);
                }
            } catch (Throwable e) {
                Log.d(TAG_LOG, "BS Failed " + errMessage);
            }
        }
    };

    /**
     * Rebuilds the storage section with one SD row whose subtitle is the current sdCardStatus. It
     * gives the list a new adapter and shows it again, since the hiding branch of refresh hides
     * it.
     */
    private void displaySDCardListViewItem(
    ) {
        ListView listViewSDCard = (ListView) v.findViewById(R.id.settings_lte_sd_card_listview);

        ArrayList<Item> listSDCardItems = new ArrayList<Item>();

        SectionItem sectionSDCard = new SectionItem(getResourceString(R.string.prefs_label_storage_title));
        listSDCardItems.add(sectionSDCard);

        itemSDCard = new EntryItem(getResourceString(R.string.system_settings_sd_storage_label_sd_card), null);

        itemSDCard.setArrowVisible(true);
        itemSDCard.setSubtitle(sdCardStatus);

        listSDCardItems.add(itemSDCard);

        EntryAdapter adapterSDCard = new EntryAdapter(activity, listSDCardItems);
        listViewSDCard.setAdapter(adapterSDCard);
        listViewSDCard.setOnItemClickListener(this);

        listViewSDCard.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the network section with a new list and adapter on each call. Rows are added after
     * the adapter is attached, and the final notify makes them appear.
     */
    private void displayLTEListViewItem() {

        ListView listView = (ListView) v.findViewById(R.id.settings_lte_network_listview);

        listConnectivityItems = new ArrayList<Item>();

        adapterLTE = new EntryAdapter(activity, listConnectivityItems);

        listView.setAdapter(adapterLTE);
        listView.setOnItemClickListener(this);

        // Without a parent base station the list stays empty.
        if (camera.getParentBasestation() != null) {

            SectionItem sectionNetwork = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network));
            listConnectivityItems.add(sectionNetwork);

            itemAPNSettings = new EntryItem(getResourceString(R.string.system_settings_lte_camera_label_apn_settings), null);
            itemAPNSettings.setArrowVisible(true);
            listConnectivityItems.add(itemAPNSettings);

            LinearLayout layoutLTEInfo = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.custom_view_with_lte_graphic,
                            null);
            ArloTextView tvLTESSID = (ArloTextView) layoutLTEInfo.findViewById(R.id.list_item_entry_lte_ssid);
            ArloTextView tvLTESignalPercentage = (ArloTextView) layoutLTEInfo.findViewById(R.id.list_item_entry_lte_signal_percentage);
            ImageView ivLTESignalIcon = (ImageView) layoutLTEInfo.findViewById(R.id.settings_imageview_lte_level);

            camera.getPropertiesData();

            itemSignalStrength = new EntryItem(getResourceString(R.string.system_settings_lte_camera_label_signal_strength), null);

            // An online base station shows its network name and signal level as the icon level.
            // Offline shows disabled and hides the icon.
            if (camera.getParentBasestation().isOnline()) {
                tvLTESSID.setText(camera.getParentBasestation().getLteNetworkName());
                ivLTESignalIcon.setImageLevel(camera.getParentBasestation().getLteSignalStrength());
                ivLTESignalIcon.setVisibility(View.VISIBLE);
            } else {
                tvLTESSID.setText(getResourceString(R.string.status_label_disabled));
                ivLTESignalIcon.setVisibility(View.GONE);
            }
            // The percentage text is always hidden in this row.
            tvLTESignalPercentage.setVisibility(View.GONE);
            itemSignalStrength.setView(layoutLTEInfo);
            listConnectivityItems.add(itemSignalStrength);

            itemNetworkMode = new EntryItem(getString(R.string.system_settings_lte_camera_label_network_mode), null);
            itemNetworkMode.setArrowVisible(true);
            // Known modes map to labels: "auto", "lteOnly" and "wcdmaOnly", compared ignoring
            // case. Any other value leaves the subtitle unset.
            if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("auto")) {
                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_auto));
            } else if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("lteOnly")) {
                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_lte));
            } else if (camera.getParentBasestation().getLteNetworkMode().equalsIgnoreCase("wcdmaOnly")) {
                itemNetworkMode.setSubtitle(getResourceString(R.string.system_settings_lte_camera_network_mode_label_hspa));
            }

            listConnectivityItems.add(itemNetworkMode);

            EntryItem itemBand = new EntryItem(getString(R.string.system_settings_lte_camera_label_band), null);
            // The band number is shown with a fixed prefix. For example, band 5 shows "HSPA B5".
            itemBand.setSubtitle("HSPA B" + camera.getParentBasestation().getLteRfBand());
            listConnectivityItems.add(itemBand);

            EntryItem itemIPAddress = new EntryItem(getString(R.string.system_settings_lte_camera_label_ip_address), null);
            itemIPAddress.setSubtitle(camera.getParentBasestation().getLteWwanIpAddr());
            listConnectivityItems.add(itemIPAddress);

            EntryItem itemIMEI = new EntryItem(getString(R.string.system_settings_lte_camera_label_imei_info), null);
            itemIMEI.setSubtitle(camera.getParentBasestation().getLteImei());
            listConnectivityItems.add(itemIMEI);

            EntryItem itemModemVersion = new EntryItem(getString(R.string.system_settings_lte_camera_label_modem_version), null);
            itemModemVersion.setSubtitle(camera.getParentBasestation().getLteFwVersion());
            listConnectivityItems.add(itemModemVersion);
        }
        adapterLTE.notifyDataSetChanged();
    }

    /**
     * Unlike onCreateView, this queries storage without checking whether the base station is
     * online. A failure then marks the SD card disabled through storageResponseProcessor.
     */
    private void callSDCardStorageInfo() {
        if (camera != null) {
            HttpApi.getInstance().getCameraStorage(getActivity(), camera.getParentBasestation(), storageResponseProcessor);
        }
    }


    /**
     * Called once the time zone list is loaded. If the base station is not online, the row keeps
     * its placeholder until a base station change calls setupTimeZone.
     */
    @Override
    public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
        if (camera.getParentBasestation().getStatus() == BaseStation.BS_STATUS.ONLINE) {
            setupTimeZone();
        }
    }

    @Override
    public void onNetgearTimeZonesParseFailed() {
        activity.runOnUiThread(new Runnable() {
            //since this is called on the network thread that does the json parsing,
            //and the timezone might be set from the UI, we have to do this also on the UI thread, to avoid data corruption
            @Override
            public void run() {
                itemTimeZone.setSubtitle(getResourceString(R.string.status_label_error));
                itemTimeZone.setEnabled(false);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Handles model change events between resume and pause.
     */
    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass change = (DataModelEventClass) e;

        switch (change.getEventType()) {
            case BASESTATION_CHANGE:
                // The time zone row is updated only after the list is loaded and only when the
                // base station status differs from the last one applied. Repeated events with the
                // same status do nothing.
                if (this.camera != null && this.itemTimeZone != null && VuezoneModel.getTimeZones() != null && mCurrentBSStatus != camera.getParentBasestation().getStatus()) {
                    setupTimeZone();
                }
                break;
            case CAMERA_CHANGE:
                // An empty device id counts as a change to every camera. When the privacy update
                // has finished, the privacy switch is enabled again.
                if (this.itemSwitchPrivacy != null && (change.getDeviceID().isEmpty() || change.getDeviceID().equals(camera.getDeviceId()))) {
                    itemSwitchPrivacy.setEnabled(camera.isPrivacyUpdating() ? false : true);
                }
                break;
            default:
                break;
        }
    }
}
