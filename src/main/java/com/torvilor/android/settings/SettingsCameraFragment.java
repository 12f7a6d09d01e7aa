/*
 * Drives the settings screen for a single camera. It shows the camera name, privacy, image
 * inversion, night vision, power mode and zoom area, along with battery, Wi-Fi, firmware and
 * serial details, and lets the user remove the camera. Edits go into mCachedSettings first. A save
 * or a switch toggle calls updateCameraSettings, which renames the camera over HTTP first and then
 * sends the remaining cached values as one setCamera request, whose replies arrive in
 * bsResponseProcessor. refresh rebuilds all rows from the camera's CameraInfo. onNotification and
 * handleDataModelChange keep the rows current while the server-sent-event and data model listeners
 * are registered, and isFinishing under finishingLock makes the screen finish at most once.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.ArloSmartDevice;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.OnSelectionAreaChangedListener;
import com.torvilor.android.utils.SelectAreaImageView;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.EventObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents fragment for camera settings.
 */
public class SettingsCameraFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener, DataModelEventClassListener {


    ArloButton btnDeactivate;
    EntryItemSwitch itemSwitchPrivacy;
    /**
     * Rows of the main settings list. The adapter is built over this list in onCreateView, and
     * each refresh clears and refills it before the list view is given the adapter again.
     */
    ArrayList<Item> items = new ArrayList<>();
    ListView listview = null;
    EntryAdapter adapter = null;
    EntryItemSwitch switchInvertImage;
    EntryItemSwitch switchNightVision;
    EntryItem itemMotionTest;
    EntryItem itemPositionMode;
    EntryItem itemWifi;
    EntryItem itemBattery;
    View viewOnlineSettings;
    ArloTextView tvStatus;
    EntryGroup groupEntry = null;
    ListView listViewStatus = null;
    ArrayList<Item> itemsStatus = new ArrayList<>();
    EntryItem itemFWVersion = null;
    EntryItem itemSerialNumber = null;

    ArrayList<EntryItemCheck> itemsPowerChecks = new ArrayList<>();
    EntryCheckGroup checkGroup;

    ListView listViewSection;

    /**
     * Decides whether a completed update closes the screen. Save resets it to false so the reply
     * finishes the screen. A switch toggle sets it to true first, so the reply to an immediate
     * invert or night-vision change leaves the screen open.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();
    View v = null;

    /**
     * Camera model looked up in onCreateView from the fragment arguments. Every row and check in
     * this class reads its PropertiesData.
     */
    CameraInfo info;
    /**
     * Connection state that the view was last built for. Notifications compare it with the model's
     * current state to choose between a full refresh and a partial update, and
     * updateCameraSettings sends settings only while it is available.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;

    private SelectAreaImageView iv;
    private ImageView ivTakeSnapshot;
    private ProgressBar pbTakeSnapshot;
    private EditTextVerified editViewCameraName;
    /**
     * Pending user edits keyed by CACHED_SETTING. A key is present only if the user changed that
     * value. refresh prefers cached values over model values, and getNewCameraSettings puts only
     * present keys into the request. It is kept across view recreation on the same fragment
     * instance and cleared after an accepted update or a removal.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    /**
     * Shared reply handler for setCamera requests that carry cached settings. It is used from both
     * branches of updateCameraSettings.
     */
    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // Success here only means the server accepted the request. The camera's actual answer
            // arrives later in parseJsonResponseObject, but the cache is cleared now, so refresh
            // falls back to model values from then on.
            if (success)
            {
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                mCachedSettings.clear();//if updates went ok we clear our cached values
            }
            else
            {
                // On rejection the cached edits are kept, so a later save sends them again.
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject object) {
            try
            {
                HttpApi.BS_ACTION action;

                // The lowercase "new" is mapped by hand because new is a Java keyword and cannot
                // be an enum constant name. Any other unknown action makes valueOf throw
                // IllegalArgumentException, which lands in the catch below.
                if (object.getString("action").equals("new"))
                    action = HttpApi.BS_ACTION.NEW;
                else
                    action = HttpApi.BS_ACTION.valueOf(object.getString("action"));

                if (action == HttpApi.BS_ACTION.is)
                {
                    String resource = object.getString("resource");

                    // Takes the text after the first slash. For example "cameras/ABC" gives index
                    // 7 and cameraId "ABC". With no slash, indexOf returns -1 and substring(0)
                    // keeps the whole string.
                    int index = resource.indexOf("/");
                    String cameraId = resource.substring(index + 1);

                    if (!cameraId.equals(info.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                    }
                    else
                    {
                        JSONObject objProperties = object.getJSONObject("properties");

                        // An answer that carries activityState only has its value checked through
                        // valueOf, where an unknown name throws into the catch. Only an answer
                        // without it is treated as the settings result.
                        if (!objProperties.isNull("activityState"))
                        {
                            String state = objProperties.getString("activityState");
                            IBSNotification.ActivityState.valueOf(state);
                        }
                        else
                        {
                            // The model is updated from the answer before the screen closes. The
                            // check-and-set under finishingLock lets only the first completion
                            // call delayedFinish.
                            info.parseJsonResponseObject(object);

                            synchronized (finishingLock)
                            {
                                // True after a switch-triggered update or after an earlier finish.
                                // In that case only the wait dialog is stopped and the screen
                                // stays open.
                                if (isFinishing) {
                                    AppSingleton.getInstance().stopWaitDialog();
                                    return;
                                }

                                isFinishing = true;
                            }

                            delayedFinish();
                        }
                    }
                }
                else
                {
                    Log.e(TAG_LOG, "Response action is not type is");

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                }
            } catch (Throwable e) {
                try {

                    Log.e(TAG_LOG, "Mode parsing failed", e);

                    new Alert(getActivity(), Alert.ALERT_TYPE.ERROR).show(getResourceString(android.R.string.dialog_alert_title), getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
            // Reached after a normal finish request, a device id mismatch, a non-"is" action, or
            // an activityState answer. Each of these paths ends with the wait dialog closed.
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            Log.e(TAG_LOG, "Array returned from BaseStation not expected!");
        }

        @Override

        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            AppSingleton.getInstance().stopWaitDialog();

            if (isTimeout)
                VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
            else
                VuezoneModel.reportUIError("", errMessage);
        }
    };

    /**
     * TAG is a short fixed name used by the privacy callbacks, and TAG_LOG is the fully qualified
     * class name used for most other logs.
     */
    public static final String TAG = "SettingsCameraFragment";
    public static final String TAG_LOG = SettingsCameraFragment.class.getName();

    @Override
    public void setupHeader(View v) {
        // set header text in setup bar
        View bar = v.findViewById(R.id.settings_bar_edit_camera);
        if (bar != null) {
            String row[] = new String[3];
            row[0] = getBackString();
            row[1] = getResourceString(R.string.camera_settings_label_title);
            row[2] = getSaveString();
            this.bar.setup(bar, row, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String name) {
        if(name.equals(getBackString())){
            activity.onBackPressed();
        }else if(name.equals(getSaveString())){
            isFinishing = false;
            updateCameraInfo();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("CameraSettings_Main");

        // Each new view may request a snapshot automatically again, even if an earlier attempt
        // failed.
        hadTakeFFSnapshotOnceFailed = false;

        // The camera is found by the device id string stored under this argument key. The
        // arguments must contain that key for info to resolve.
        info = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_INFO"));
        viewOnlineSettings = v.findViewById(R.id.settings_camera_online_settings);
        mCurrentConnectionState = info.getPropertiesData().getConnectionState();
        tvStatus = (ArloTextView) v.findViewById(R.id.settings_camera_status_textview);
        updateStatusTextView();

        //Set name
        editViewCameraName = (EditTextVerified) v.findViewById(R.id.settings_camera_name);
        editViewCameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    hideSoftKeyboard(getActivity());
                }
            }
        });
        editViewCameraName.setRegExp(getResourceString(R.string.regexpr_device_name));
        // A cached name wins over the model, so an unsaved edit survives when the view is rebuilt
        // on the same fragment instance.
        if (mCachedSettings.containsString(CACHED_SETTING.name))
        {
            editViewCameraName.setText(mCachedSettings.getString(CACHED_SETTING.name));
        }
        else
        {
            editViewCameraName.setText(info.getDeviceName());
        }
        //limit renaming to owners only
        editViewCameraName.setEnabled(info.isOwnerRole());

        // The watcher is added after the initial setText, so loading the field does not cache a
        // name. Only user edits mark a rename as needed.
        editViewCameraName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change caches the full text, so isNameUpdateNeeded stays true even if the
                // user types the original name back.
                mCachedSettings.putSetting(CACHED_SETTING.name, editable.toString());
            }
        });

        listview = (ListView) v.findViewById(R.id.listView_settings_camera);
        listview.setOnItemClickListener(this);
        // The adapter wraps the same items list that refresh fills. This fragment is registered as
        // the switch listener so toggles reach onSwitchClick.
        adapter = new EntryAdapter(activity, items);
        adapter.setOnSwitchClickedListener(this);

        listViewSection = (ListView) v.findViewById(R.id.listView_settings_pan_section);

        ivTakeSnapshot = (ImageView) v.findViewById(R.id.settings_camera_take_snapshot_imageview);
        ivTakeSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFullFrameSnapshot();
            }
        });
        pbTakeSnapshot = (ProgressBar) v.findViewById(R.id.settings_camera_take_snapshot_progress_bar);

        iv = (SelectAreaImageView) v.findViewById(R.id.settings_camera_zoom_imageview);
        iv.setParentScrollView((BlockableScrollView) v.findViewById(R.id.settings_camera_scrollview));
        iv.setKeepAspectRatio(true);
        iv.setIsEditMode(true);
        // Each drag of the selection caches the new rectangle. getNewCameraSettings turns it into
        // the zoom object of the next update.
        iv.setSelectionAreaChangedListener(new OnSelectionAreaChangedListener() {
            @Override
            public void onSelectionAreaChanged(Rect area) {
                mCachedSettings.putSetting(CACHED_SETTING.zoom, area);
            }
        });

        listViewStatus = (ListView) v.findViewById(R.id.settings_camera_fw_listview);

        // Removal asks for confirmation, then calls removeCamera with the wait dialog showing. On
        // success the camera is marked removed and pending edits are dropped. The main screen is
        // then started with NEW_TASK and CLEAR_TASK, which replaces the existing task, and this
        // screen finishes.
        btnDeactivate = (ArloButton) v.findViewById(R.id.settings_arloq_button_deactivate);
        btnDeactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard (activity);

                //if test system using Monkey, alert is not shown when button is clicked.
                if (!ActivityManager.isUserAMonkey()) {
                    new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null, String.format(getResourceString(R.string.camera_settings_label_confirm_remove_camera), info.getDeviceName()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppSingleton.getInstance().startWaitDialog(activity);
                            HttpApi.getInstance().removeCamera(activity, info, new IAsyncResponseProcessor() {
                                @Override
                                public void onHttpFinished(boolean success, int id, String errMessage) {
                                    AppSingleton.getInstance().stopWaitDialog();

                                    if (success)
                                    {
                                        info.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                        new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null, getResourceString(R.string.camera_settings_label_success_remove_camera));
                                        mCachedSettings.clear();

                                        Intent intent = new Intent(activity, MainScreenActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                    else
                                    {
                                        VuezoneModel.reportUIError("", errMessage);
                                    }
                                }
                            });
                        }
                    }, null);
                }


            }
        });

        // The SSE listener is added here, removed in onStop and added again in onStart. The data
        // model listener follows onResume and onPause instead.
        AppSingleton.getInstance().addSSEListener(this);
        // Records the registration so that onStart, which runs after onCreateView, does not add
        // the listener a second time.
        mSSEListenerAdded = true;
        refresh();

        return v;
    }


    /**
     * Rebuilds the whole screen from the camera model. While the camera is connecting, unavailable
     * or not provisioned, only the status text shows and the online settings block is hidden.
     * Otherwise all rows are recreated in display order: privacy, battery, adjust settings, power
     * management, Wi-Fi, then the pan and zoom header and the status list.
     */
    private void refresh () {
        CameraInfo.PropertiesData propertiesData = info.getPropertiesData();

        //Update our local connection state
        synchronized (this)
        {
            // Written under the fragment's monitor, the same monitor held where
            // updateCameraSettings reads the state outside the rename callback.
            mCurrentConnectionState = propertiesData.getConnectionState();
        }

        updateStatusTextView();

        if ((mCurrentConnectionState == IBSNotification.ConnectionState.connecting || mCurrentConnectionState == IBSNotification.ConnectionState.unavailable)
                || info.getState() != ArloSmartDevice.DEVICE_STATE.provisioned)
        {
            viewOnlineSettings.setVisibility(View.GONE);
        }
        else
        {
            viewOnlineSettings.setVisibility(View.VISIBLE);

            // Both lists are cleared before rebuilding, so a refresh triggered by a notification
            // does not duplicate rows.
            items.clear();
            itemsStatus.clear();

            // private settings section
            items.add(new SeparatorItem()); // separator
            // The privacy row appears only when the model knows the privacy value and the user is
            // admin or owner of the parent base station. The switch is the inverse of
            // privacyActive, so it reads on when the camera is not private. It is disabled while a
            // privacy update is in progress.
            Boolean privacyActive = propertiesData.isPrivacyActive();
            if (privacyActive != null &&
                    (info.getParentBasestation().isAdminRole()
                            || info.getParentBasestation().isOwnerRole())) {
                itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                itemSwitchPrivacy.setSwitchOn(!privacyActive);
                itemSwitchPrivacy.setEnabled(!info.isPrivacyUpdating());
                items.add(itemSwitchPrivacy);
                items.add(new SeparatorItem()); // separator
            }

            //Battery
            LinearLayout layoutBattery = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_battery_graphic, null);
            ArloTextView tvBatterySignalPercentage = (ArloTextView) layoutBattery.findViewById(R.id.list_item_entry_battery_signal_percentage);
            // The same battery number feeds both the text and the drawable level. For example, 80
            // shows "80%" and sets image level 80.
            tvBatterySignalPercentage.setText(info.getPropertiesData().getBatteryLevel() + "%");
            ImageView ivBatterySignalIcon = (ImageView) layoutBattery.findViewById(R.id.settings_imageview_battery_level);
            ivBatterySignalIcon.setImageLevel(info.getPropertiesData().getBatteryLevel());

            itemBattery = new EntryItem(getResourceString(R.string.system_settings_camera_label_battery), null);
            itemBattery.setView(layoutBattery);
            items.add(itemBattery);

            // adjust settings section
            SectionItem sItem = new SectionItem(getResourceString(R.string.camera_settings_label_adjust_settings_title));
            items.add(sItem);

            // invert switch
            switchInvertImage = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_invert_image), getResourceString(R.string.camera_settings_label_invert_image_description));
            switchInvertImage.setClickable(false); // disallow clicking on item and only handle if switch is clicked

            // A cached toggle wins. Otherwise the model's flip value is used, and only
            // Boolean.TRUE turns the switch on. With neither, the switch keeps its default and an
            // error is logged.
            if (mCachedSettings.containsBoolean(CACHED_SETTING.invert)) {
                switchInvertImage.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.invert));
            }
            else if (info.getPropertiesData() != null && info.getPropertiesData().getFlip() != null) {
                switchInvertImage.setSwitchOn(info.getPropertiesData().getFlip() == Boolean.TRUE);
            }
            else {
                Log.e(TAG_LOG, "info.getPropertiesData().getFlip() is null");
            }

            items.add(switchInvertImage);

            // night mode switch
            switchNightVision = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_night_vision), null);

            // A cached night-vision choice wins over the model's value, the same way as for
            // inversion.
            if (mCachedSettings.containsBoolean(CACHED_SETTING.night_vision)) {
                switchNightVision.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.night_vision));
            }
            else {
                switchNightVision.setSwitchOn(info.getPropertiesData().getNightVisionModeBoolean());
            }

            items.add(switchNightVision);

            // motion detection
            itemMotionTest = new EntryItem(getResourceString(R.string.camera_settings_label_motion_detection_test), getResourceString(R.string.camera_settings_label_motion_detection_test_description));
            // The busy text shows while updateMotionAndPositionModeControlsState has disabled the
            // row.
            itemMotionTest.setTextOnDisabled(getResourceString(R.string.status_label_busy));
            items.add(itemMotionTest);




            // position mode
            itemPositionMode = new EntryItem(getResourceString(R.string.camera_settings_label_position_mode), getResourceString(R.string.camera_settings_label_position_mode_description));
            itemPositionMode.setTextOnDisabled(getResourceString(R.string.status_label_busy));
            items.add(itemPositionMode);

            // power mode section
            int powerMode = 2;
            if (mCachedSettings.containsInteger(CACHED_SETTING.mode)) {
                powerMode = mCachedSettings.getInteger(CACHED_SETTING.mode);
            }
            else if (info != null) {

                Integer powMode = info.getPropertiesData().getPowerSaveMode();
                if( powMode != null ) {
                    powerMode = powMode.intValue();
                }

            }

            SectionItem sItemPowerManagement = new SectionItem(getResourceString(R.string.camera_settings_label_power_management_title));
            items.add(sItemPowerManagement);

            int checkGroupId = 1;
            // All three checks share group id 1. The adapter is given the group so that a tap
            // moves the selection to one item.
            checkGroup = new EntryCheckGroup(checkGroupId, adapter, null);
            EntryItemCheck itemCheck = new EntryItemCheck(getResourceString(R.string.best_video), getResourceString(R.string.camera_settings_label_best_video_description), checkGroupId, 3);
            itemCheck.setClickable(true);
            itemCheck.setDisplayGrayedEnabled(false);
            items.add(itemCheck);
            itemsPowerChecks.add(itemCheck);
            if (powerMode == 3)
                checkGroup.setCurrentActive(itemCheck);

            itemCheck = new EntryItemCheck(getResourceString(R.string.optimized), getResourceString(R.string.camera_settings_label_optimized_description), checkGroupId, 2);
            itemCheck.setClickable(true);
            itemCheck.setDisplayGrayedEnabled(false);
            items.add(itemCheck);
            itemsPowerChecks.add(itemCheck);
            if (powerMode == 2)
                checkGroup.setCurrentActive(itemCheck);

            itemCheck = new EntryItemCheck(getResourceString(R.string.best_battery_life), getResourceString(R.string.camera_settings_label_best_battery_life_description), checkGroupId, 1);
            itemCheck.setClickable(true);
            itemCheck.setDisplayGrayedEnabled(false);
            items.add(itemCheck);
            itemsPowerChecks.add(itemCheck);

            if (powerMode == 1)
                checkGroup.setCurrentActive(itemCheck);

            adapter.addEntryCheckGroup(checkGroup);

            // Wifi section
            SectionItem section = new SectionItem(getResourceString(R.string.system_setup_title_network_credentials));

            items.add(section);

            LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
            ArloTextView tvWifiSSID = (ArloTextView) layout.findViewById(R.id.list_item_entry_wifi_ssid);
            ArloTextView tvWifiSignalPercentage = (ArloTextView) layout.findViewById(R.id.list_item_entry_wifi_signal_percentage);
            ImageView ivWifiSignalIcon = (ImageView) layout.findViewById(R.id.settings_imageview_wifi_level);

            if(info.getPropertiesData() != null && info.getPropertiesData().getSignalStrength() != null){
                // Signal strength is scaled by 25 for the percentage. For example 3 shows "75%"
                // and 4 shows "100%", while the raw value sets the icon level. Without a value the
                // text reads "0%" and the icon level is 1.
                tvWifiSignalPercentage.setText(info.getPropertiesData().getSignalStrength() * 25 + "%");
                ivWifiSignalIcon.setImageLevel(info.getPropertiesData().getSignalStrength());
            }else{
                tvWifiSignalPercentage.setText("0%");
                ivWifiSignalIcon.setImageLevel(1);
            }

            String ssid = propertiesData.getSSID();
            // A null or empty SSID leaves the inflated SSID text as it was. Both branches create
            // the same Wi-Fi row.
            if(ssid!=null && !ssid.contentEquals("")) {
                itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
                tvWifiSSID.setText(ssid);
            } else {
                itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
            }
            itemWifi.setView(layout);

            items.add(itemWifi);

            // The pan and zoom header lives in its own list view with its own adapter, built over
            // a list local to this refresh.
            ArrayList<Item> itemsSection = new ArrayList<>();
            EntryAdapter adapterSection = new EntryAdapter(activity, itemsSection);
            listViewSection.setAdapter(adapterSection);
            sItem = new SectionItem(getResourceString(R.string.camera_settings_label_pan_zoom_title));
            itemsSection.add(sItem);
            // A cached snapshot is shown straight away. If there is none and the camera can take
            // one now, a new snapshot is requested, and onNotification installs it when it
            // arrives.
            updateTakeSnapshotControls();
            Drawable dr = info.getLastFullFrameSnapshotDrawable();

            if (dr != null)
            {
                iv.setImageDrawable(dr);
            }
            else if (getActivity() != null && dr == null && info.canTakeFullFrameSnapshot())
            {
                callFullFrameSnapshot();
            }

            // The selection comes from the user's cached rectangle if there is one, or else from
            // the model's zoom. It is drawn in green and added through addNormalized.
            if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
                iv.addNormalized(mCachedSettings.getRect(CACHED_SETTING.zoom), R.color.arlo_green, true);
            }
            else {
                iv.addNormalized(info.getPropertiesData().getZoom().toRect(), R.color.arlo_green, true);
            }


            //status section
            SectionItem sItemStatus = new SectionItem(getResourceString(R.string.camera_settings_label_info));
            // The firmware subtitle adds an update-available suffix when an update exists. In that
            // case the row is also colored and given an alert view, and tapping it opens the
            // firmware update screen through onItemClick.
            itemsStatus.add(sItemStatus);
            String sFWVersion = info.getPropertiesData().getSwVersion();
            if (sFWVersion == null) {
                sFWVersion = "";
            }
            Log.d(TAG_LOG, "APD: info.getUpdateAvailable() - " + info.getUpdateAvailable());

            if (info.getUpdateAvailable()) {
                sFWVersion = sFWVersion + " " + getString(R.string.status_device_update_available);
            }

            itemFWVersion = new EntryItem(getResourceString(R.string.base_station_settings_label_fw_version), sFWVersion);

            if(info.getUpdateAvailable()){
                itemFWVersion.setTitleTextColorId(R.color.arlo_green);
                itemFWVersion.setView(getAlertView());
            }

            itemsStatus.add(itemFWVersion);

            String sSerialNumber = info.getPropertiesData().getSerialNumber();

            itemSerialNumber = new EntryItem(getResourceString(R.string.system_setup_label_serial_number), (sSerialNumber==null)?"":sSerialNumber);
            itemsStatus.add(itemSerialNumber);

            // The status list shares onItemClick with the main list, which is how the firmware
            // row's tap is handled.
            listViewStatus.setAdapter(new EntryAdapter(activity, itemsStatus));
            listViewStatus.setOnItemClickListener(this);

            // setup listview
            listview.setAdapter(adapter);
            adapter.setOnSwitchClickedListener(this);

            AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());

            // Enable or disable related controls based on camera state
            updateMotionAndPositionModeControlsState();
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());

        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());

        if (mySwitchItem.equals(switchInvertImage)) {
            mCachedSettings.putSetting(CACHED_SETTING.invert, switchInvertImage.isSwitchOn());

            isFinishing = true;
            updateCameraSettings();
        }
        else if (mySwitchItem.equals(switchNightVision)) {
            mCachedSettings.putSetting(CACHED_SETTING.night_vision, switchNightVision.isSwitchOn());

            isFinishing = true;
            updateCameraSettings();
        }
        // public private switch
        else if (mySwitchItem.equals(itemSwitchPrivacy)) {
            AppSingleton.getInstance().startWaitDialog(activity);

            try {
                JSONObject jsonObject = new JSONObject();
                // JSONObject.put with a boolean can only throw JSONException, which the outer
                // catch handles by stopping the dialog.
                jsonObject.put("privacyActive", !mySwitchItem.isSwitchOn());
                HttpApi.getInstance().setCamera(jsonObject, info, new IAsyncBSResponseProcessor() {
                    // On failure the wait dialog is stopped and the switch is reverted. Otherwise
                    // the wait dialog stays until one of the other three callbacks arrives.
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        Log.d(TAG, "onHttpFinished: " + success + "; " + errMessage);
                        if (!success) {
                            AppSingleton.getInstance().stopWaitDialog();
                            // Undoes the user's toggle from the model value. A model value of TRUE
                            // turns the switch off, and false or null turns it on. The notify is
                            // posted to the list view so the adapter change runs on the UI thread.
                            itemSwitchPrivacy.setSwitchOn(!Boolean.TRUE.equals(info.getPropertiesData().isPrivacyActive()));
                            listview.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject object) {
                        Log.d(TAG, "parseJsonResponseObject: " + object.toString());
                        if (object.has("properties")) {
                            try {
                                JSONObject properties = object.getJSONObject("properties");
                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    info.getPropertiesData().setPrivacyActive(privacyActive);

                                    itemSwitchPrivacy.setSwitchOn(!privacyActive);

                                    listview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray array) {
                        Log.d(TAG, "parseJsonResponseArray: " + array.toString());
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
                        Log.d(TAG, "onHttpBSFailed: " + errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Bad responce: " + e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }

    /*** Mandatory Override for SetupBaseFragment.
     *
     */
    @Override
    public SetupScreen getSetupScreen() {
        // This screen is entry 4 of the shared setup screens table.
        return SetupScreens.screens[4];
    }

    /**
     * Test if a camera name update is really necessary.
     */
    private boolean isNameUpdateNeeded()
    {
        // True after any edit of the name field, because the text watcher caches every change.
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    private void updateCameraInfo() {
        // Continues only when the non-empty check passes, and then only if the text matches the
        // device-name pattern set in onCreateView. An invalid name reports an error and moves
        // focus back to the field.
        if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewCameraName, getResourceString(R.string.camera_settings_label_camera_name))) {
            if(!editViewCameraName.isInputValid()) {
                VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
                editViewCameraName.requestFocus();
            }else{
                updateCameraSettings();
            }
        }
    }

    /**
     * Works in two stages. A pending rename is sent first through renameCamera, and only after it
     * succeeds are the remaining cached values sent with setCamera. That request is sent only
     * while the camera is available, and otherwise the screen finishes and the rest is dropped.
     * Without a rename, cached values are sent only while the camera is available, and an empty
     * cache sends nothing.
     */
    private void updateCameraSettings() {
        // Update camera name if necessary
        if (isNameUpdateNeeded()) {
            final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);
            AppSingleton.getInstance().startWaitDialog(activity);
            HttpApi.getInstance().renameCamera(activity, enteredName, info, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (success) {
                        // The new name is written to the model and flagged to the activity and
                        // AppSingleton. It is then removed from the cache, so isEmpty reflects
                        // only the other settings.
                        info.setDeviceName(enteredName);

                        activity.setModifiedFlag(true);
                        activity.updateDisplayedSettingsItems();
                        AppSingleton.getInstance().setCamerasChanged(true);
                        mCachedSettings.remove(CACHED_SETTING.name);

                        if(!mCachedSettings.isEmpty()) {
                            synchronized (this)
                            {
                                if (mCurrentConnectionState == IBSNotification.ConnectionState.available)
                                {
                                    try
                                    {
                                        // getNewCameraSettings can throw JSONException. In that
                                        // case nothing is sent and the wait dialog is stopped
                                        // here.
                                        HttpApi.getInstance().setCamera(getNewCameraSettings(), info, bsResponseProcessor);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        AppSingleton.getInstance().stopWaitDialog();
                                    }
                                }
                                else
                                {
                                    // With the camera not available, the other edits cannot be
                                    // sent. The dialog stops, the screen finishes once, and the
                                    // cache is cleared below.
                                    AppSingleton.getInstance().stopWaitDialog();

                                    synchronized (finishingLock)
                                    {
                                        if (isFinishing) {
                                            return;
                                        }

                                        isFinishing = true;
                                    }

                                    delayedFinish();
                                }

                                // Runs after both branches. When the request was sent,
                                // bsResponseProcessor also clears the cache on acceptance.
                                mCachedSettings.clear();
                            }

                        } else {
                            // The name was the only change, so the rename reply alone finishes the
                            // screen, guarded by finishingLock.
                            AppSingleton.getInstance().stopWaitDialog();
                            synchronized (finishingLock)
                            {
                                if (isFinishing) {
                                    return;
                                }

                                isFinishing = true;
                            }


                            delayedFinish();
                        }


                    } else {
                        // A failed rename keeps every cached value, including the name, so the
                        // next save retries it.
                        VuezoneModel.reportUIError("", errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                }
            });
        }
        else if (!mCachedSettings.isEmpty()) {
            // The read of mCurrentConnectionState is done under the fragment's monitor, matching
            // the write in refresh.
            synchronized (this)
            {
                if (mCurrentConnectionState == IBSNotification.ConnectionState.available)
                {
                    try {
                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().setCamera(getNewCameraSettings(), info, bsResponseProcessor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the properties object for setCamera from cached keys only. Inversion writes the same
     * value to both mirror and flip, and night vision maps true to 1 and false to 2. For example,
     * a cache holding invert true and mode 1 gives {"mirror":true,"flip":true,"powerSaveMode":1},
     * and an empty cache gives {}.
     */
    JSONObject getNewCameraSettings() throws JSONException
    {
        JSONObject propObject = new JSONObject();

        if (mCachedSettings.containsBoolean(CACHED_SETTING.invert)) {
            propObject.put("mirror", mCachedSettings.getBoolean(CACHED_SETTING.invert));
            propObject.put("flip", mCachedSettings.getBoolean(CACHED_SETTING.invert));
        }

        if (mCachedSettings.containsInteger(CACHED_SETTING.mode)) {
            propObject.put("powerSaveMode", mCachedSettings.getInteger(CACHED_SETTING.mode));
        }

        if (mCachedSettings.containsBoolean(CACHED_SETTING.night_vision)) {
            propObject.put("nightVisionMode", mCachedSettings.getBoolean(CACHED_SETTING.night_vision) ? 1 : 2);
        }

        // The rectangle's left, top, right and bottom become the four corner fields of the zoom
        // object.
        if (mCachedSettings.containsRect(CACHED_SETTING.zoom)) {
            JSONObject objectZoom = new JSONObject();
            propObject.put("zoom", objectZoom);
            Rect area = mCachedSettings.getRect(CACHED_SETTING.zoom);
            objectZoom.put("topleftx", area.left);
            objectZoom.put("toplefty", area.top);
            objectZoom.put("bottomrightx", area.right);
            objectZoom.put("bottomrighty", area.bottom);
        }

        return propObject;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());

        Item item = (Item) parent.getAdapter().getItem(position);
        if (item instanceof EntryItemCheck) {
            checkGroup.onCheck((EntryItemCheck) parent.getAdapter().getItem(position));
            mCachedSettings.putSetting(CACHED_SETTING.mode, checkGroup.getCurrentActive().getGroupPosition());
        }
        else if (item.getType() == ITEM_TYPE.entryItem) {
            String sItemTitle = ((EntryItem) item).getTitle();

            if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_position_mode))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", this.info.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsPositionModeFragment.class));
            }
            else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_motion_detection_test))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", this.info.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsMotionDetectionTestFragment.class));
            }
            else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.base_station_settings_label_fw_version))) {
                if (info.getUpdateAvailable()) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.CAMERA_ID", this.info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsCameraFirmwareUpdateFragment.class));
                }
            }
        }
    }

    /**
     * Builds the base station message that asks this camera for a full-frame snapshot. It sends
     * from the camera serial to the base station serial, uses action "set" on resource "cameras/"
     * plus the camera serial, and sets activityState to fullFrameSnapshot. A JSONException is only
     * printed, and the partly filled object is still returned.
     */
    private JSONObject formJSONSnapshot(){

        JSONObject obj = new JSONObject();
        try {
            obj.put ("from", info.getCameraSerial());
            obj.put ("to", info.getBasestationSerial());
            obj.put ("transId", "android_settings_request");
            obj.put ("action", "set");
            obj.put ("resource", "cameras/"+info.getCameraSerial().toString());
            JSONObject objProperties = new JSONObject();
            objProperties.put("activityState", "fullFrameSnapshot");
            obj.put("properties", objProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final Rect mNormalizedRect = iv.getNormalizedRect();
        super.onConfigurationChanged(newConfig);

        iv.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                iv.updateSelectionCoords(mNormalizedRect);
                iv.invalidate();
            }
        }, 300);
    }

    /**
     * Set when a snapshot notification arrives with no drawable. It stops onNotification from
     * asking for further snapshots until the next onCreateView, while the snapshot button still
     * works.
     */
    private Boolean hadTakeFFSnapshotOnceFailed;

    @Override
    public void onNotification(IBSNotification notification) {
        try {
            if (notification.getType() == IBSNotification.NotificationType.newSnapshot)
            {
                //Get notification about new snapshot if one was taken
                if (info.getLastFullFrameSnapshotDrawable() != null)
                {
                    // The normalized selection is captured before the new drawable replaces the
                    // image. It is re-applied in a later post, once the view has taken the new
                    // image's size.
                    final Rect mNormalizedRect = iv.getNormalizedRect();

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (iv) {
                                iv.setImageDrawable(info.getLastFullFrameSnapshotDrawable());
                                updateTakeSnapshotControls();
                                iv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.updateSelectionCoords(mNormalizedRect);
                                        iv.invalidate();
                                    }
                                });
                            }
                        }
                    });
                }
                else
                {
                    hadTakeFFSnapshotOnceFailed = true;

                    //Cameras is likely to have failed to load the snapshot
                    synchronized (iv) {
                        // A snapshot notification without a drawable counts as a failed attempt.
                        // Only the controls are updated so the progress state clears.
                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTakeSnapshotControls();
                            }
                        });
                    }
                }
            }
            else if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras)
            {
                // A differing state means the view was built for an older connection state.
                // refresh rebuilds every row and stores the new state.
                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState())
                {
                    //Connection state must have changed. Update the view.
                    activity.runOnUiThread( new Runnable() {

                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                else if (mCurrentConnectionState == IBSNotification.ConnectionState.available)
                {



                    //Get notification about Firmware change
                    String sFWVersion = info.getPropertiesData().getSwVersion();
                    if(sFWVersion!=null) {

                        // The subtitle gets the plain version without the update suffix that
                        // refresh adds. The status adapter is then notified on the UI thread.
                        itemFWVersion.setSubtitle(info.getPropertiesData().getSwVersion());

                        //Refresh UI element
                        activity.runOnUiThread( new Runnable() {

                            @Override
                            public void run() {
                                ((EntryAdapter)listViewStatus.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                    //Get notification about SerialNumber change
                    String sSerialNumber = info.getPropertiesData().getSerialNumber();
                    if(sSerialNumber!=null) {

                        // The serial row updates in place, and its adapter is notified on the UI
                        // thread the same way as the firmware row.
                        itemSerialNumber.setSubtitle(sSerialNumber);

                        //Refresh UI element
                        activity.runOnUiThread( new Runnable() {

                            @Override
                            public void run() {
                                ((EntryAdapter)listViewStatus.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                    // Request a snapshot if none is loaded yet and no earlier attempt failed
                    if (info.getLastFullFrameSnapshotDrawable() == null && info.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed)
                    {
                        callFullFrameSnapshot();
                    }

                }
            }
            else if (notification.getCameraInfo() != null && notification.getCameraInfo().getDeviceId().equals(info.getDeviceId())) {

                if (mCurrentConnectionState != info.getPropertiesData().getConnectionState())
                {
                    //Connection state must have changed. Update the view.
                    activity.runOnUiThread( new Runnable() {

                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                else if (mCurrentConnectionState == IBSNotification.ConnectionState.available)
                {
                    // Both helpers update row and button state. updateTakeSnapshotControls moves
                    // to the UI thread itself, and the list notify that follows redraws the motion
                    // and position rows.
                    updateTakeSnapshotControls();
                    updateMotionAndPositionModeControlsState();

                    activity.runOnUiThread( new Runnable() {

                        @Override
                        public void run() {
                            ((EntryAdapter)listview.getAdapter()).notifyDataSetChanged();
                        }
                    });

                    // Request a snapshot if none is loaded yet and no earlier attempt failed
                    if (info.getLastFullFrameSnapshotDrawable() == null && info.canTakeFullFrameSnapshot() && !hadTakeFFSnapshotOnceFailed)
                    {
                        callFullFrameSnapshot();
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    private void updateMotionAndPositionModeControlsState()
    {
        IBSNotification.ActivityState activityState = info.getPropertiesData().getActivityState();

        if (activityState == IBSNotification.ActivityState.setupMotionStart)
        {
            //Allow entry item for motion detection test to react to interaction
            itemMotionTest.setEnabled(true);

            //Disable position mode if camera is capturing motion
            itemPositionMode.setEnabled(false);
        }
        else
        {
            boolean enabled = activityState == IBSNotification.ActivityState.idle && info.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available;
            //enable motion detection test in this state only if states are idle
            itemMotionTest.setEnabled(enabled);
            itemPositionMode.setEnabled(enabled);
        }
    }

    private void updateTakeSnapshotControls()
    {
        synchronized (ivTakeSnapshot)
        {
            CameraInfo.PropertiesData propsData = info.getPropertiesData();
            final boolean enabled = info.canTakeFullFrameSnapshot();
            int pbVisibility ;

            if (propsData.getConnectionState() == IBSNotification.ConnectionState.available
                    && (propsData.getActivityState() == IBSNotification.ActivityState.fullFrameSnapshot || info.isLoadingFullFrameSnapshot())) {
                pbVisibility = View.VISIBLE;
            }
            else {
                pbVisibility = View.GONE;
            }

            final int progressVisibility = pbVisibility;
            activity.runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    ivTakeSnapshot.setEnabled(enabled);
                    pbTakeSnapshot.setVisibility(progressVisibility);
                }
            });
        }
    }

    private void callFullFrameSnapshot()
    {
        if (!info.canTakeFullFrameSnapshot())
        {
            Log.e(TAG_LOG, "FullFrameSnapshot can not be taken - invalid state");
        }
        else
        {
            JSONObject jsonObject = formJSONSnapshot();
            info.setLoadingFullFrameSnapshot(true);
            updateTakeSnapshotControls();
            // The request is addressed through the parent base station's xCloudId, with the
            // message built by formJSONSnapshot.
            HttpApi.getInstance().fullFrameSnapshot(jsonObject, info.getParentBasestation().getxCloudId(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (!success)
                    {
                        info.setLoadingFullFrameSnapshot(false);
                        updateTakeSnapshotControls();
                        VuezoneModel.reportUIError("", errMessage);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VuezoneModel.addDataModelListener(this);
    }

    private boolean mSSEListenerAdded = false;

    @Override
    public void onStart() {
        super.onStart();
        if (!mSSEListenerAdded) {
            AppSingleton.getInstance().addSSEListener(this);
            mSSEListenerAdded = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSingleton.getInstance().removeSSEListener(this);
        mSSEListenerAdded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (iv != null)
        {
            iv.setImageResource(0);
        }

        if (info != null)
        {
            info.releaseLastFullFrameSnapshotDrawable();
        }
    }

    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();

        VuezoneModel.removeDataModelListener(this);
    }


    /**
     * Clears the fragment back stack at most once, using the same isFinishing check under
     * finishingLock as the update paths.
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
     * Available hides the status text, connecting shows the getting-status text, and unavailable
     * shows the offline text. Any other state leaves the text view as it was.
     */
    private void updateStatusTextView() {
        synchronized (tvStatus) {
            IBSNotification.ConnectionState state = info.getPropertiesData().getConnectionState();
            if (state == IBSNotification.ConnectionState.available) {
                tvStatus.setVisibility(View.GONE);

            } else if (state == IBSNotification.ConnectionState.connecting) {
                tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                tvStatus.setVisibility(View.VISIBLE);
            } else if (info.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable) {
                tvStatus.setText(getResourceString(R.string.status_label_offline));
                tvStatus.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {

        final DataModelEventClass change = (DataModelEventClass) e;

        if (change.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE && itemSwitchPrivacy != null
                && (change.getDeviceID().isEmpty() || change.getDeviceID().equals(info.getDeviceId()))) {
            itemSwitchPrivacy.setEnabled(!info.isPrivacyUpdating());
        }

    }

}
