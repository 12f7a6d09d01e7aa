/*
 * Builds and runs the settings screen for one camera whose id comes in the fragment arguments. The
 * screen offers name editing, a privacy on/off switch, a status light switch, time zone, SD card,
 * network and device info rows, plus restart and remove buttons. refresh() rebuilds the row lists
 * from the camera's current properties, and is re-run on the UI thread whenever a storage reply, a
 * server-sent event or a settings reply changes what should be shown. Edits wait in
 * mCachedSettings until Save or the light switch sends them as a rename and/or a property update.
 * The isFinishing flag, guarded by finishingLock, decides whether the reply closes the screen, and
 * the last seen connection state and base station status keep redraws to real changes.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupWiFiPassword;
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
 * Acts as its own listener for the header bar, switch rows, list row clicks, server-sent
 * notifications, time zone loading and model change events, so every one of these callbacks works
 * on the shared fields below.
 */
public class SettingsArloQCameraFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener,
        NetgearTimeZone.OnNetgearTimeZonesParsed, DataModelEventClassListener {

    public static final String TAG_LOG = SettingsArloQCameraFragment.class.getName();
    /**
     * Static, so one reboot request is tracked across instances of this screen; while it is
     * non-null a further Restart confirmation sends nothing, and onPause cancels and clears it.
     */
    public static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> rebootBSTask = null;
    private ArloTextView tvStatus;
    private View v;
    private EditTextVerified editViewCameraName;
    /* Adapter for ListView */
    private EntryAdapter adapter;
    /**
     * Adapter for the network list; displayEthernetListViewItemIfNeeded replaces it on each call
     * and displayWifiListViewItem then appends to the same backing list.
     */
    private EntryAdapter adapterWifi;
    private EntryCheckGroup checkGroup;
    private BaseStation bs;
    private ListView listview;
    // This view contains online part of settings fragment like view of video, might be gone
    private View viewOnlineSettings;
    // items from above - one for items (which are configurable), second for info items (network, firmware, ...)
    private ArrayList<Item> items = new ArrayList<Item>();
    private ListView listViewStatus = null;
    /**
     * Rows for the bottom section (device info), kept apart from items so each list can get its
     * own adapter.
     */
    private ArrayList<Item> itemsStatus = new ArrayList<>();

    private EntryGroup groupEntry;
    private EntryItem itemSDCard;
    private EntryItem itemWifi;
    private EntryItem itemEthernet;
    private EntryItem itemTimeZone;
    private EntryItemSwitch itemSwitchLed;
    private EntryItemSwitch itemSwitchPrivacy;
    private SelectAreaImageView iv;
    private ArloButton btnRestart;
    private ArloButton btnDeactivate;
    /**
     * When true, the success path of a settings reply and goToSettingsFragment skip closing the
     * screen. Save resets it to false and the light switch sets it to true, so a light change
     * stays on this screen while a Save closes it.
     */
    private Boolean isFinishing = false;
    /**
     * Lock for the test-and-set of isFinishing, so two replies cannot both decide to close the
     * screen.
     */
    private final Object finishingLock = new Object();
    /**
     * Base station status last applied by setupTimeZone; handleDataModelChange compares against it
     * so the time zone row is only redrawn when the status moves.
     */
    private BaseStation.BS_STATUS mCurrentBSStatus;
    /**
     * Camera connection state at the last refresh; onNotification compares the live state with it
     * to decide whether a redraw and a new storage query are needed.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;
    /**
     * Subtitle for the SD card row, written by storage replies and copied into a freshly built row
     * on each refresh.
     */
    private String sdCardStatus = "";
    private CameraInfo camera;
    private long lSDCardSizeBytes = 0;
    private long lSDCardFreeBytes = 0;
    /**
     * Storage device id, taken first from the base station and then from the first media entry of
     * a storage reply; it is passed on to the SD card screen.
     */
    private String sStorageDeviceID = "";
    private boolean bAutomaticOverwrite;
    private ArrayList<Item> listConnectivityItems = new ArrayList<Item>();

    /**
     * Pending edits keyed by CACHED_SETTING (name and LED); cached values win over the camera's
     * own values when rows are rebuilt, and are cleared once sent.
     */
    private CachedSettings mCachedSettings = new CachedSettings();

    @Override
    public void setupHeader(View v) {
        // A layout without this bar view gets no header setup, and the commands below never fire.
        final View view = v.findViewById(R.id.settings_bar_edit_arloq);

        if (view != null) {
            // Order is left, middle, right: Back, title, Save; the right command is the one
            // setupTimeZone enables or disables.
            final String[] text = new String[]{getBackString(), getResourceString(R.string.camera_settings_label_title), getSaveString()};
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Commands are told apart only by their label text, so these strings must be the same ones
        // handed to the bar in setupHeader.
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
            // Save resets the flag so the reply to the update is allowed to close the screen.
            isFinishing = false;
            updateCameraInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = super.onCreateView(inflater, container, savedInstanceState);
        // Cleared here and set again only when the Wi-Fi row starts setup, so the setup screens
        // see the id of the camera they were opened from.
        SetupInformational.cameraId = null;

        // The camera is looked up by the id string passed in the arguments; an unknown id gives
        // null and closes the screen just below.
        camera = VuezoneModel.getCamera(getArguments().getString("com.torvilor.android.CAMERA_INFO"));
        if (camera != null) {
            // Only the arloqs type carries an SD card; its storage is queried at once when the
            // base station is online, and the row shows the getting-status text until
            // storageResponseProcessor replies.
            if ((camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs)
                    && (camera.getParentBasestation().isOnline())) {
                sStorageDeviceID = camera.getParentBasestation().getStorageDeviceID();
                sdCardStatus = getString(R.string.status_label_getting_status);
                HttpApi.getInstance().getCameraStorage(getActivity(), camera.getParentBasestation(), storageResponseProcessor);
            }
        }
        // Without a camera nothing below can run, so the screen closes and the bare view is
        // returned.
        if (camera == null) {
            finish();
            return v;
        }
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        // Seeded before the first refresh so later notifications have a state to compare against.
        mCurrentConnectionState = propertiesData.getConnectionState();

        tvStatus = (ArloTextView) v.findViewById(R.id.settings_arloq_camera_status_textview);
        updateStatusTextView();

        editViewCameraName = (EditTextVerified) v.findViewById(R.id.settings_arloq_name);

        editViewCameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    SetupBaseFragment.hideSoftKeyboard(getActivity());
            }
        });

        // The pattern is only checked when Save calls isInputValid; typing is never blocked.
        editViewCameraName.setRegExp(getResourceString(R.string.regexpr_device_name));
        // A cached name from an earlier edit survives recreation of the view and is shown instead
        // of the stored name.
        if (mCachedSettings.getString(CACHED_SETTING.name) != null) {
            editViewCameraName.setText(mCachedSettings.getString(CACHED_SETTING.name));
        } else {
            editViewCameraName.setText(camera.getDeviceName());
        }
        // Added after setText, so filling the field does not count as an edit; any later typing
        // caches the text, and isNameUpdateNeeded then reports a rename even if the text ends up
        // unchanged.
        editViewCameraName.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());
            }
        });

        // main listview with standard settings (upper part of screen)
        listview = (ListView) v.findViewById(R.id.listView_settings_arloq);
        listview.setOnItemClickListener(this);
        // The adapter wraps items, which refresh clears and refills in place, so the same adapter
        // stays valid across refreshes.
        adapter = new EntryAdapter(activity, items);

        // lower part of screen with even more settings possibilities
        viewOnlineSettings = v.findViewById(R.id.settings_arloq_online_settings_layout);
        ListView listViewMotion = (ListView) v.findViewById(R.id.settings_arloq_motion_listview);
        // The video and audio rows are fixed and built once; onItemClick opens their screens by
        // matching these row titles.
        ArrayList<Item> listMotionItems = new ArrayList<>();
        listMotionItems.add(new SectionItem(getResourceString(R.string.system_settings_subtitle_video_audio)));
        listMotionItems.add(new EntryItem(getResourceString(R.string.system_settings_label_video_settings), null));
        listMotionItems.add(new EntryItem(getResourceString(R.string.system_settings_label_audio_settings), null));

        listViewMotion.setAdapter(new EntryAdapter(activity, listMotionItems));
        listViewMotion.setOnItemClickListener(this);

        listViewStatus = (ListView) v.findViewById(R.id.settings_arloq_fw_listview);
        listViewStatus.setOnItemClickListener(this);
        btnRestart = (ArloButton) v.findViewById(R.id.settings_arloq_button_restart);
        btnRestart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetupBaseFragment.hideSoftKeyboard(activity);
                // Dialogs are skipped when the user is the monkey test tool, so random input
                // cannot confirm a restart.
                if (!ActivityManager.isUserAMonkey()) {
                    new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null,
                            String.format(SetupBaseFragment.getResourceString(R.string.base_station_settings_confirm_restart),
                                    camera.getParentBasestation().getDeviceName()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The static task doubles as an in-flight marker, so a second
                                    // confirm while a reboot request is pending sends nothing.
                                    if (rebootBSTask == null) {
                                        AppSingleton.getInstance().startWaitDialog(activity);
                                        rebootBSTask = HttpApi.getInstance().rebootBS(getActivity(), camera.getParentBasestation(), bsResponseProcessorReboot);
                                    }
                                }
                            }, null);
                }
            }
        });

        btnDeactivate = (ArloButton) v.findViewById(R.id.settings_arloq_button_deactivate);
        btnDeactivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetupBaseFragment.hideSoftKeyboard(activity);
                if (!ActivityManager.isUserAMonkey()) {
                    new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM).show(null,
                            String.format(
                                    SetupBaseFragment.getResourceString(R.string.camera_settings_label_confirm_remove_camera),
                                    camera.getDeviceName()
                            ), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The wait dialog stays up until the removal reply arrives,
                                    // and is closed whatever the outcome.
                                    AppSingleton.getInstance().startWaitDialog(activity);
                                    HttpApi.getInstance().removeCamera(activity, camera, new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean success, int id, String errMessage) {
                                            AppSingleton.getInstance().stopWaitDialog();
                                            // On failure only the wait dialog is closed; camera
                                            // and base station keep their states.
                                            if (success) {
                                                // Both the base station and the camera change state
                                                // before the main screen is opened, so that screen
                                                // reads the new states.
                                                camera.getParentBasestation().setState(ArloSmartDevice.DEVICE_STATE.deactivated);
                                                camera.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                                new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null,
                                                        SetupBaseFragment.getResourceString(R.string.camera_settings_label_success_remove_camera));
                                                mCachedSettings.clear();
                                                Intent intent = new Intent(activity, MainScreenActivity.class);
                                                // NEW_TASK with CLEAR_TASK drops every activity in
                                                // the task, so Back cannot return to the settings of
                                                // the removed camera.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }, null);
                }
            }
        });

        // refresh needs every view found above, and the SSE listener is added after it so a
        // notification cannot refresh a half-built screen.
        refresh();
        // add this fragment to receive SSE events
        AppSingleton.getInstance().addSSEListener(this);
        return v;
    }

    /**
     * Rebuilds all rows from the camera's current properties and cached edits. Full settings show
     * only when the camera is neither connecting nor unavailable, is provisioned and has
     * capabilities loaded; otherwise the settings lists and Restart are hidden and only network
     * rows may appear. It touches views, so callers on other threads post it to the UI thread.
     */
    public void refresh() {
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        synchronized (this) {
            mCurrentConnectionState = propertiesData.getConnectionState();
        }
        updateStatusTextView();
        if ((mCurrentConnectionState != IBSNotification.ConnectionState.connecting) &&
                (mCurrentConnectionState != IBSNotification.ConnectionState.unavailable) &&
                (camera.getState() == ArloSmartDevice.DEVICE_STATE.provisioned) &&
                camera.getCapabilities().isInitialized()) {
            listview.setVisibility(View.VISIBLE);
            viewOnlineSettings.setVisibility(View.VISIBLE);
            btnRestart.setVisibility(View.VISIBLE);

            // Both lists are cleared before refilling, so repeated refreshes do not stack rows.
            items.clear();
            itemsStatus.clear();

            items.add(new SeparatorItem());

            Boolean privacyActive = propertiesData.isPrivacyActive();
            // The privacy switch appears only when the camera reports a privacy value and the user
            // is admin or owner on the base station.
            if (privacyActive != null && (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole())) {
                itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                // The switch shows the camera as on, the inverse of privacy: privacyActive true
                // gives a switch that is off.
                itemSwitchPrivacy.setSwitchOn(!privacyActive);
                // Disabled while a privacy change is in progress; handleDataModelChange updates
                // this when the camera changes.
                itemSwitchPrivacy.setEnabled(!camera.isPrivacyUpdating());
                items.add(itemSwitchPrivacy);
                items.add(new SeparatorItem());
            }

            itemTimeZone = new EntryItem(getResourceString(R.string.base_station_settings_label_time_zone), getResourceString(R.string.status_getting_information));
            // The row starts disabled with a placeholder subtitle; setupTimeZone fills it in once
            // the zone list is known.
            itemTimeZone.setEnabled(false);
            items.add(itemTimeZone);

            // Without a loaded zone list the list is fetched first and the parsed callback
            // continues with setupTimeZone; with a list it runs now.
            if (VuezoneModel.getTimeZones() == null) {
                NetgearTimeZone.asyncGetNetgearTimeZones(this);
            } else {
                setupTimeZone();
            }

            itemSwitchLed = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_status_light), null);
            // A cached LED choice that has not been sent yet wins over the reported value;
            // comparing with Boolean.TRUE leaves the switch off when no value is reported.
            if (mCachedSettings.containsBoolean(CACHED_SETTING.LED)) {
                itemSwitchLed.setSwitchOn(mCachedSettings.getBoolean(CACHED_SETTING.LED));
            } else {
                itemSwitchLed.setSwitchOn(propertiesData.getIdleLedEnable() == Boolean.TRUE);
            }
            items.add(itemSwitchLed);

            // The ethernet call must come before the Wi-Fi call: it creates the connectivity list
            // and adapter that the Wi-Fi row is appended to.
            displaySDCardListViewItem();
            displayEthernetListViewItemIfNeeded();
            displayWifiListViewItem();

            // general info section - at the bottom
            itemsStatus.add(new SeparatorItem());
            EntryItem itemDeviceInfo = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_device_info), null);
            // An available update for either the camera or its base station marks the device info
            // row with an alert view.
            if (VuezoneModel.IsUpdateAvailable(camera) || VuezoneModel.IsUpdateAvailable(camera.getParentBasestation())) {
                itemDeviceInfo.setView(getAlertView());
            }

            itemsStatus.add(itemDeviceInfo);
            listViewStatus.setAdapter(new EntryAdapter(activity, itemsStatus));

            // Setting the adapter after the lists are refilled makes the list view lay out its
            // rows again.
            listview.setAdapter(adapter);
            adapter.setOnSwitchClickedListener(this);
            AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        } else {
            // camera offline and setup not completed
            listview.setVisibility(View.GONE);
            viewOnlineSettings.setVisibility(View.GONE);
            btnRestart.setVisibility(View.GONE);

            // Network rows are still shown for an unavailable camera, but not while it is
            // connecting.
            if (mCurrentConnectionState == IBSNotification.ConnectionState.unavailable) {
                displayEthernetListViewItemIfNeeded();
                displayWifiListViewItem();
            }

            // The SD card list is hidden here because displaySDCardListViewItem is not called on
            // this path, and an earlier online pass may have shown it.
            ListView listViewSDCard = (ListView) v.findViewById(R.id.settings_arloq_sd_card_listview);
            listViewSDCard.setVisibility(View.GONE);
        }
    }

    /**
     * The LED switch only caches the new value and goes through updateCameraSettings, with
     * isFinishing set first so the reply keeps this screen open. The privacy switch sends its own
     * request at once, with the model updated in advance, and each failure path puts the old value
     * back through restorePrivacySwitch.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {
        hideSoftKeyboard(getActivity());
        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());
        if (mySwitchItem.equals(itemSwitchLed)) {
            mCachedSettings.putSetting(CACHED_SETTING.LED, itemSwitchLed.isSwitchOn());
            isFinishing = true;
            updateCameraSettings();
        } else if (mySwitchItem.equals(itemSwitchPrivacy)) {
            // The switch shows on for privacy off, so the requested value is the inverse:
            // switching off asks for privacyActive true.
            final boolean privacyActive = !mySwitchItem.isSwitchOn();

            AppSingleton.getInstance().startWaitDialog(activity);
            // The model is updated before the reply so other readers see the requested state;
            // restorePrivacySwitch undoes this on failure.
            camera.getPropertiesData().setPrivacyActive(privacyActive);
            try {
                // Request body is a single property, for example {"privacyActive":true} when the
                // switch was turned off.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("privacyActive", privacyActive);

                HttpApi.getInstance().setCamera(activity, jsonObject, camera, new IAsyncBSResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int id, String errMessage) {
                        Log.d(TAG_LOG, "onHttpFinished: " + success + "; " + errMessage);
                        if (!success)
                            restorePrivacySwitch(privacyActive);
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject object) {
                        Log.d(TAG_LOG, "parseJsonResponseObject: " + object.toString());
                        // The reply's own privacyActive wins over the requested one; a reply
                        // without it leaves the optimistic value in place and only closes the wait
                        // dialog.
                        if (object.has("properties")) {
                            JSONObject properties;
                            try {
                                properties = object.getJSONObject("properties");
                                if (properties.has("privacyActive")) {
                                    boolean privacyActive = properties.getBoolean("privacyActive");
                                    camera.getPropertiesData().setPrivacyActive(privacyActive);
                                    itemSwitchPrivacy.setSwitchOn(!privacyActive);
                                    // Posted to the list view because this reply may arrive off
                                    // the UI thread, and the adapter must be notified on it.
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
                        Log.d(TAG_LOG, "parseJsonResponseArray: " + array.toString());
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
                        Log.d(TAG_LOG, "onHttpBSFailed: " + errMessage);
                        restorePrivacySwitch(privacyActive);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG_LOG, "Bad responce: " + e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
        // Runs for either switch so the row shows its new state at once.
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts back the state from before the request: after asking for privacy true, the model gets
     * false and the switch goes back on. Also closes the wait dialog the privacy click opened.
     */
    private void restorePrivacySwitch(boolean requestedPrivacyActive) {
        camera.getPropertiesData().setPrivacyActive(!requestedPrivacyActive);
        itemSwitchPrivacy.setSwitchOn(requestedPrivacyActive);
        listview.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        AppSingleton.getInstance().stopWaitDialog();
    }

    @Override
    public SetupScreen getSetupScreen() {
        // No setup fields; the title and layout are all the base fragment needs from this screen.
        return new SetupScreen(null, null, null, R.string.camera_settings_label_title,
                R.layout.settings_arloq_camera, null, new SetupField[0]);
    }

    /**
     * True whenever a name is cached, which the text watcher does on any edit.
     */
    private boolean isNameUpdateNeeded() {
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    /**
     * Save path: an empty name field shows an error through the null check, an invalid name
     * reports an error and takes focus, and only a valid name reaches updateCameraSettings.
     */
    private void updateCameraInfo() {
        if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewCameraName, getResourceString(R.string.camera_settings_label_camera_name))) {
            if (!editViewCameraName.isInputValid()) {
                VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
                editViewCameraName.requestFocus();
            } else {
                updateCameraSettings();
            }
        }
    }

    /**
     * Sends the cached edits. A cached name goes first as a rename, and other settings are sent
     * only from the rename's success callback, so the two requests never overlap. Settings are
     * sent only while the camera is available; with nothing cached the method does nothing.
     */
    private void updateCameraSettings() {
        if (isNameUpdateNeeded()) {
            final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);

            AppSingleton.getInstance().startWaitDialog(activity);
            HttpApi.getInstance().renameCamera(activity, enteredName, camera, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int id, String errMessage) {
                    if (success) {
                        // On success the new name goes to both the camera and its parent base
                        // station, and a change event is raised for each so other listeners
                        // redraw.
                        camera.setDeviceName(enteredName);
                        camera.getParentBasestation().setDeviceName(enteredName);
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.BASESTATION_CHANGE, camera.getBasestationSerial());
                        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAMERA_CHANGE, camera.getDeviceId());
                        activity.setModifiedFlag(true); //let edit list fragment know
                        activity.updateDisplayedSettingsItems();//update UI
                        AppSingleton.getInstance().setCamerasChanged(true);
                        // With the name removed, anything left in the cache is the LED value, sent
                        // only if the camera is available.
                        mCachedSettings.remove(CACHED_SETTING.name);//we'll have only led setting left now
                        if (!mCachedSettings.isEmpty()) {
                            synchronized (this) {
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
                                // The cache is cleared whether or not the settings were sent, so
                                // the LED edit is dropped for a camera that is not available.
                                mCachedSettings.clear();
                            }
                        } else {
                            AppSingleton.getInstance().stopWaitDialog();
                            // Only a rename with nothing else left lands here; the test-and-set
                            // lets exactly one path start the delayed close.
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
            //no need to change name - just set the new settings
            synchronized (this) {
                // When the camera is not available the screen closes without sending, and the
                // cached settings are dropped below.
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
     * Builds the property body from cached values: a cached LED of false gives
     * {"idleLedEnable":false}, and with nothing cached the object is empty.
     */
    private JSONObject getNewCameraSettings() throws JSONException {
        JSONObject objectProperties = new JSONObject();

        if (mCachedSettings.containsBoolean(CACHED_SETTING.LED)) {
            objectProperties.put("idleLedEnable", mCachedSettings.getBoolean(CACHED_SETTING.LED));
        }
        return objectProperties;
    }

    /**
     * Shared by every list on the screen. Navigation rows are told apart by title text, the Wi-Fi
     * and SD card rows by identity; each target screen gets the camera or base station id in its
     * arguments.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard(getActivity());

        Item item = (Item) parent.getAdapter().getItem(position);
        if (item instanceof EntryItemCheck) {
            checkGroup.onCheck((EntryItemCheck) parent.getAdapter().getItem(position));
        } else if (item.getType() == ITEM_TYPE.entryItem) {
            String sItemTitle = ((EntryItem) item).getTitle();
            // The first three titles are matched ignoring case, the later ones exactly.
            if (sItemTitle.equalsIgnoreCase(
                    getResources().getString(R.string.camera_settings_label_position_mode))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsPositionModeFragment.class));
            } else if (sItemTitle.equalsIgnoreCase(
                    getResources().getString(R.string.camera_settings_label_motion_detection_test))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsMotionDetectionTestFragment.class));
            } else if (sItemTitle.equalsIgnoreCase(
                    getResourceString(R.string.base_station_settings_label_time_zone))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.BASESTATION", camera.getParentBasestation().getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsTimeZoneFragment.class));
            }
            // menu items, corresponds with items to be displayed in lower half of settings fragment
            else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_video_settings))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsArloQVideoSettingsFragment.class));
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_label_audio_settings))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsArloQAudioSettingsFragment.class));
            } else if (sItemTitle.equals(getResourceString(R.string.system_settings_device_settings_label_device_info))) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.CAMERA_ID", camera.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));
            } else if (item.equals(itemWifi)) {
                // Device support data is fetched first when not cached, asking for version 2 or 1
                // by the user's flag; setup then starts whether or not that request succeeded, but
                // only if the fragment is still attached.
                if (VuezoneModel.getDeviceURLs() == null) {
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    HttpApi.getInstance().getDeviceSupport(getActivity(),
                            new IAsyncResponseProcessor() {
                                @Override
                                public void onHttpFinished(boolean success, int id, String errMessage) {
                                    AppSingleton.getInstance().stopWaitDialog();
                                    if (getActivity() != null)
                                        StartArloQorQSSetup();
                                }
                            }, VuezoneModel.GetUserDeviceSupportVersionTwo()? 2 : 1);
                } else {
                    StartArloQorQSSetup();
                }
            } else if (item.equals(itemSDCard)) {
                // Only admin or owner users may open the SD card screen; clicks by others do
                // nothing.
                if (camera.getParentBasestation().isAdminRole() || camera.getParentBasestation().isOwnerRole()) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.storage.SD_DEVICEID", sStorageDeviceID);
                    args.putString("com.torvilor.android.CAMERA_INFO", camera.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsSDCardFragment.class));
                }
            }
        }
    }

    /**
     * Starts the network setup flow for this camera after storing its id in the static field the
     * setup screens read. The arloqs type passes page type and first page as extras, the arloq
     * type sets the page type statically and opens the password screen, and any other type only
     * gets the id stored.
     */
    public void StartArloQorQSSetup() {
        SetupInformational.cameraId = camera.getDeviceId();
        if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
            Intent intent = new Intent(getActivity(), SetupInformational.class);
            intent.putExtra("currentPageType", SetupInformational.SetupType.arloqs_settings);
            intent.putExtra("currentPage", SetupInformational.SetupPages.arloqs_connectiontype);
            startActivity(intent);
        }
        else if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloq){
            SetupInformational.currentPageType = SetupInformational.SetupType.arloq_settings;
            Intent intent = new Intent(activity, SetupWiFiPassword.class);
            activity.startActivity(new Intent(activity, SetupWiFiPassword.class));

        }
    }

    /**
     * Handles the reboot request. onHttpFinished clears the static task in every outcome; on
     * success an info dialog waits for OK, then marks the base station offline and the camera
     * unavailable before returning to the top settings screen.
     */
    IAsyncBSResponseProcessor bsResponseProcessorReboot = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            rebootBSTask = null;
            Log.d(TAG_LOG, "==== BS command request accepted by hmsweb.Waiting for basestation response .... ======");
            AppSingleton.getInstance().stopWaitDialog();
            if (success) {
                new Alert(getActivity(), Alert.ALERT_TYPE.INFO).show(null,
                        getResourceString(R.string.base_station_settings_message_rebooting),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                camera.getParentBasestation().setOnline(false);
                                camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.unavailable);
                                // clear cached settings and return to main setting screen
                                mCachedSettings.clear();
                                // Reset so the test-and-set in goToSettingsFragment passes and the
                                // back stack is cleared.
                                isFinishing = false;
                                goToSettingsFragment();
                            }
                        }, null);
            } else {
                String cErrorTitle = getResourceString(R.string.base_station_settings_label_title_error);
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
     * Handles replies to setCamera from updateCameraSettings. Acceptance only clears the cache and
     * keeps the wait dialog up; the result arrives in parseJsonResponseObject, which applies the
     * properties to the camera, redraws, and closes the screen unless isFinishing says otherwise.
     */
    IAsyncBSResponseProcessor bsResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            if (success) {
                Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                mCachedSettings.clear();
            } else {
                Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                AppSingleton.getInstance().stopWaitDialog();
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject object) {
            try {
                Log.d(TAG_LOG, "APD - ARLOQS JSON: " + object.toString());
                HttpApi.BS_ACTION action;
                // new is a Java keyword and cannot name an enum constant, so that action string
                // maps to NEW by hand; any other string must match a BS_ACTION name or valueOf
                // throws into the catch below.
                if (object.getString("action").equals("new"))
                    action = HttpApi.BS_ACTION.NEW;
                else
                    action = HttpApi.BS_ACTION.valueOf(object.getString("action"));
                if (action == HttpApi.BS_ACTION.is) {
                    String resource = object.getString("resource");
                    // The camera id is the part after the first slash: a resource of "x/ABC"
                    // yields "ABC"; with no slash indexOf gives -1 and the whole string is used.
                    int index = resource.indexOf("/");
                    String cameraId = resource.substring(index + 1);
                    if (!cameraId.equals(camera.getDeviceId())) {
                        Log.e(TAG_LOG, "Response camera ID doesn't match requested");
                        Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                        alert.show(getResourceString(android.R.string.dialog_alert_title),
                                getResourceString(R.string.error_operation_failed) + "\n"
                                        + object.toString(2));
                    } else {
                        JSONObject objProperties = object.getJSONObject("properties");
                        // A reply with activityState is only checked for a known ActivityState
                        // name; valueOf throws for any other, which the catch reports as an error.
                        // Such replies never close the screen.
                        if (!objProperties.isNull("activityState")) {
                            String state = objProperties.getString("activityState");
                            IBSNotification.ActivityState.valueOf(state);
                        } else {
                            // Otherwise the reply's properties are applied to the camera and the
                            // screen is redrawn on the UI thread, if still attached.
                            camera.parseJsonResponseObject(object);
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            //go back to top-level settings view
                            synchronized (finishingLock) {
                                // When isFinishing is already true, as after the light switch, the
                                // screen stays open and only the wait dialog is closed.
                                if (isFinishing) {
                                    AppSingleton.getInstance().stopWaitDialog();
                                    return;
                                }
                                isFinishing = true;
                            }
                            delayedFinish();
                        }
                    }
                } else {
                    Log.e(TAG_LOG, "Response action is not type is");
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    alert.show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                }
            } catch (Throwable e) {
                // If building the error alert also fails, the inner catch still closes the wait
                // dialog.
                try {
                    Log.e(TAG_LOG, "Mode parsing failed", e);
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    alert.show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n" + object.toString(2));
                    AppSingleton.getInstance().stopWaitDialog();
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                    AppSingleton.getInstance().stopWaitDialog();
                }
            }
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
     * Reacts to server-sent events that are either a transaction event about any camera resource
     * or an event about this camera. It redraws only when the camera's connection state differs
     * from the one stored at the last refresh, and then also asks for fresh storage info. The
     * redraw is posted to the UI thread, and any exception is logged so one bad event does not
     * escape this listener.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        try {
            boolean bRefresh = false;
            if (notification.isTransactionSse() && notification.getResourceType() == HttpApi.BS_RESOURCE.cameras) {
                if (mCurrentConnectionState != camera.getPropertiesData().getConnectionState()) {
                    //camera status changed
                    callSDCardStorageInfo();
                    bRefresh = true;
                }
            } else if (notification.getCameraInfo() != null
                    && notification.getCameraInfo().getDeviceId().equals(camera.getDeviceId())) {
                if (mCurrentConnectionState != camera.getPropertiesData().getConnectionState()) {
                    // Current camera status changed -> SD card info update needed
                    callSDCardStorageInfo();
                    bRefresh = true;
                }
            }
            if (bRefresh) {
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
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + e.getMessage());
        }
    }

    /**
     * Removing before adding keeps a single registration, since onCreateView already added this
     * fragment before the first onStart.
     */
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
        // remove this fragment from SSE listeners
        AppSingleton.getInstance().removeSSEListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Model events are received only while the screen is resumed; onPause removes the listener
        // again.
        VuezoneModel.addDataModelListener(this);
    }

    @Override
    public void onPause() {
        hideSoftKeyboard(getActivity());
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
        // A pending reboot request is cancelled when the screen leaves the foreground, and the
        // wait dialog it opened is closed.
        if (rebootBSTask != null) {
            rebootBSTask.cancel(true);
            rebootBSTask = null;
            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    /**
     * Clears the back stack at most once for each round of isFinishing.
     */
    private void goToSettingsFragment() {
        // go to the beginning of backstack - means top settings fragment
        synchronized (finishingLock) {
            if (isFinishing)
                return;
            isFinishing = true;
        }
        activity.clearFragmentsBackStack();
    }

    /**
     * Fills the row only while the base station is online; otherwise it keeps its placeholder
     * until a base station change event calls setupTimeZone.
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
            public void run() {
                itemTimeZone.setSubtitle(getResourceString(R.string.status_label_error));
                itemTimeZone.setEnabled(false);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * An empty device id in a camera change applies to every camera, so it also updates this
     * switch. A base station change redraws the time zone row only once the zone list is loaded
     * and the status differs from the one setupTimeZone last applied.
     */
    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass change = (DataModelEventClass) e;
        switch (change.getEventType()) {
            case CAMERA_CHANGE:
                if (itemSwitchPrivacy != null && (change.getDeviceID().isEmpty() || change.getDeviceID().equals(camera.getDeviceId())))
                    itemSwitchPrivacy.setEnabled(!camera.isPrivacyUpdating());
                break;
            case BASESTATION_CHANGE:
                // the timezone parsing happen on bs so the listener for the timezone have to be here.
                if (camera != null) {
                    if (itemTimeZone != null && VuezoneModel.getTimeZones() != null) {
                        if (mCurrentBSStatus != camera.getParentBasestation().getStatus()) {
                            setupTimeZone();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the zone whose location contains the base station's location; with no match the
     * choose-a-place placeholder is returned, which setupTimeZone treats as no zone chosen.
     */
    private String getTimeZoneUi() {
        String location = camera.getParentBasestation().getNetgearTimeZone().getLocation();
        NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(location);

        String sRet = getString(R.string.system_setup_timezone_choose_place_holder);
        if (timeZone != null)
            sRet = timeZone.getUi();
        return sRet;
    }

    /**
     * Hidden only when the camera is available and its capabilities are loaded. Unavailable shows
     * offline text; connecting, or capabilities not yet loaded, shows the getting-status text; any
     * other combination leaves the view as it was.
     */
    private void updateStatusTextView() {
        synchronized (tvStatus) {
            IBSNotification.ConnectionState state = camera.getPropertiesData().getConnectionState();
            boolean isCapabilitiesInitialized = camera.getCapabilities().isInitialized();
            if (state == IBSNotification.ConnectionState.available && isCapabilitiesInitialized) {
                tvStatus.setVisibility(View.GONE);
            } else {
                if (camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.unavailable) {
                    tvStatus.setText(getResourceString(R.string.status_label_offline));
                    tvStatus.setVisibility(View.VISIBLE);
                } else if (state == IBSNotification.ConnectionState.connecting || !isCapabilitiesInitialized) {
                    //connecting
                    tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Records the base station status and updates the time zone row for it on the UI thread.
     * Online shows the zone text and enables the row; a placeholder result turns the title red and
     * disables Save, while a real zone enables Save. Offline or unknown shows status text with the
     * row disabled, and any other status changes nothing.
     */
    private void setupTimeZone() {

        // NetgearTimeZone.asyncGetNetgearTimeZones sets the listview initially, but if the bs is
        // offline / unknown the listview has to be set here, since no time zone parsing
        // is going on that would update it.

        mCurrentBSStatus = camera.getParentBasestation().getStatus();
        switch (mCurrentBSStatus) {
            case ONLINE:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String timeZoneUi = null;
                        timeZoneUi = getTimeZoneUi();
                        if (timeZoneUi != null) {
                            itemTimeZone.setSubtitle(timeZoneUi);
                            itemTimeZone.setEnabled(true);
                            if (timeZoneUi.contentEquals(getString(R.string.system_setup_timezone_choose_place_holder))) {
                                itemTimeZone.setTitleTextColorId(R.color.arlo_alert_red);
                                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);
                            } else {
                                bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, true);
                            }
                        }
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                break;
            case OFFLINE:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        itemTimeZone.setSubtitle(getResourceString(R.string.status_label_offline));
                        itemTimeZone.setEnabled(false);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                break;
            case UNKNOWN:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        itemTimeZone.setSubtitle(getResourceString(R.string.status_label_getting_status));
                        itemTimeZone.setEnabled(false);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    /**
     * Rebuilds the storage section with the current sdCardStatus as the row subtitle; each call
     * makes a new adapter, so the newest status shows. The list is visible only for the arloqs
     * type.
     */
    private void displaySDCardListViewItem() {
        Log.d(TAG_LOG, "APD - Calling displaySDCardListViewItem");
        ListView listViewSDCard = (ListView) v.findViewById(R.id.settings_arloq_sd_card_listview);
        ArrayList<Item> listSDCardItems = new ArrayList<>();

        // SD card section UI setup
        // Add section item to the beginning
        SectionItem sectionSDCard = new SectionItem(getResourceString(R.string.prefs_label_storage_title));
        listSDCardItems.add(sectionSDCard);

        itemSDCard = new EntryItem(getResourceString(R.string.system_settings_sd_storage_label_sd_card), null);
        itemSDCard.setSubtitle(sdCardStatus);

        listSDCardItems.add(itemSDCard);


        EntryAdapter adapterSDCard = new EntryAdapter(activity, listSDCardItems);

        listViewSDCard.setAdapter(adapterSDCard);
        listViewSDCard.setOnItemClickListener(this);

        if (camera.getDeviceType() != CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
            listViewSDCard.setVisibility(View.GONE);
        } else {
            listViewSDCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the network section with a fresh list and adapter, then adds an ethernet row only
     * when the parent base station reports an ethernet connection. The row says connected with an
     * icon while the base station is online, and disabled without one otherwise.
     */
    private void displayEthernetListViewItemIfNeeded(){
        ListView listView = (ListView) v.findViewById(R.id.settings_arloq_wifi_listview);
        listConnectivityItems = new ArrayList<>();
        adapterWifi = new EntryAdapter(activity, listConnectivityItems);
        listView.setAdapter(adapterWifi);
        listView.setOnItemClickListener(this);

        SectionItem sItemNetwork = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network));
        listConnectivityItems.add(sItemNetwork);

        //ethernet connection
        if (camera.getParentBasestation() != null && camera.getParentBasestation().isEthernetConnected()) {
            LinearLayout layoutWifiInfo = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
            ArloTextView tvWifiSSID = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_ssid);
            ArloTextView tvEthernetSignalPercentage = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_signal_percentage);
            ImageView ivEthernetSignalIcon = (ImageView) layoutWifiInfo.findViewById(R.id.settings_imageview_wifi_level);
            CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
            String ssid = propertiesData.getSSID();
            itemEthernet = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_ethernet), null);

            if (camera.getParentBasestation().isOnline()) {
                tvWifiSSID.setText(getResourceString(R.string.system_settings_device_settings_ethernet_status_connected));
                ivEthernetSignalIcon.setImageResource(R.drawable.ic_network_ethernet);
                ivEthernetSignalIcon.setVisibility(View.VISIBLE);
            } else {
                tvWifiSSID.setText(getResourceString(R.string.status_label_disabled));
                ivEthernetSignalIcon.setVisibility(View.GONE);
            }
            // Ethernet has no signal percentage, so that text is hidden.
            tvEthernetSignalPercentage.setVisibility(View.GONE);
            itemEthernet.setView(layoutWifiInfo);
            listConnectivityItems.add(itemEthernet);
            adapterWifi.notifyDataSetChanged();
        }
    }

    /**
     * Appends the Wi-Fi row to the list that displayEthernetListViewItemIfNeeded created, so that
     * method must run first.
     */
    private void displayWifiListViewItem() {
        LinearLayout layoutWifiInfo = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_graphic, null);
        ArloTextView tvWifiSSID = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_ssid);
        ArloTextView tvWifiSignalPercentage = (ArloTextView) layoutWifiInfo.findViewById(R.id.list_item_entry_wifi_signal_percentage);
        ImageView ivWifiSignalIcon = (ImageView) layoutWifiInfo.findViewById(R.id.settings_imageview_wifi_level);
        if (camera.getPropertiesData() != null && camera.getPropertiesData().getSignalStrength() != null) {
            // The reported strength is multiplied by 25 for the percentage and also used as the
            // icon level: strength 3 shows "75%" and level 3. With no value, "0%" and level 1 are
            // shown.
            tvWifiSignalPercentage.setText((camera.getPropertiesData().getSignalStrength() * 25) + "%");
            ivWifiSignalIcon.setImageLevel(camera.getPropertiesData().getSignalStrength());
        } else {
            tvWifiSignalPercentage.setText("0%");
            ivWifiSignalIcon.setImageLevel(1);
        }
        CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
        String ssid = propertiesData.getSSID();

        // Java binds && tighter than ||, so the row shows disabled when there is no base station,
        // when the SSID is null, empty or blank, or when the base station is offline; otherwise it
        // shows the SSID.
        if ((camera.getParentBasestation() == null) || (camera.getParentBasestation() != null)
                && (ssid == null || ssid.contentEquals("") || ssid.trim().contentEquals(""))
                || !camera.getParentBasestation().isOnline()) {
            itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);

            tvWifiSSID.setText(getResourceString(R.string.status_label_disabled));
            ivWifiSignalIcon.setVisibility(View.GONE);
            tvWifiSignalPercentage.setVisibility(View.GONE);
        } else {
            itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
            tvWifiSSID.setText(ssid);
        }
        itemWifi.setView(layoutWifiInfo);
        listConnectivityItems.add(itemWifi);
        adapterWifi.notifyDataSetChanged();
    }

    /**
     * Re-queries storage for the arloqs type only; unlike onCreateView it does not check first
     * that the base station is online.
     */
    private void callSDCardStorageInfo() {
        if (camera != null){
            if (camera.getDeviceType() == CameraInfo.CAMERA_DEVICE_TYPE.arloqs) {
                HttpApi.getInstance().getCameraStorage(getActivity(), camera.getParentBasestation(), storageResponseProcessor);
            }
        }
    }

    /**
     * Turns a storage reply into the SD card subtitle and the stored card details, then redraws so
     * the SD row shows them.
     */
    IAsyncBSResponseProcessor storageResponseProcessor = new IAsyncBSResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            // The failure text only appears at the next refresh, since none is started here.
            if (!success) {
                // We failed to get details from ArloQS via BS
                sdCardStatus = getResourceString(R.string.status_label_disabled);
            }
        }

        @Override
        synchronized public void parseJsonResponseObject(JSONObject object) {
            try {
                JSONObject jsonPropertiesObject = null;
                if (object.has("properties"))
                    jsonPropertiesObject = object.getJSONObject("properties");

                JSONArray jsonMediaArr = null;
                if ((jsonPropertiesObject != null) && (jsonPropertiesObject.has("media")))
                    jsonMediaArr = jsonPropertiesObject.getJSONArray("media");

                // Only the first media entry is read; a missing properties or media key, or an
                // empty array, gives the disabled text.
                if ((jsonMediaArr != null) && (jsonMediaArr.length() > 0)) {
                    JSONObject jsonStorageObject = jsonMediaArr.getJSONObject(0);

                    // Enabled needs all of these: both status and recycle keys, status exactly
                    // "Ready", and an SD policy table with recording enabled; anything else counts
                    // as disabled.
                    if (jsonStorageObject.has("status") && jsonStorageObject.has("recycle")) {
                        if (jsonStorageObject.getString("status").contentEquals("Ready")
                                && camera.getParentBasestation().getSDPolicyTable() != null
                                && camera.getParentBasestation().getSDPolicyTable().isRecordingEnabled()) {
                            sdCardStatus = getResourceString(R.string.system_settings_device_settings_sd_status_enabled);
                        } else {
                            sdCardStatus = getResourceString(R.string.status_label_disabled);
                        }
                    } else {
                        sdCardStatus = getResourceString(R.string.status_label_disabled);
                    }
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

                // The redraw runs on the UI thread so the SD row picks up the new subtitle, and is
                // skipped once the fragment is detached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            } catch (Throwable e) {
                try {
                    Log.e(TAG_LOG, "Camera storage parsing failed", e);
                    Alert alert = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);
                    alert.show(getResourceString(android.R.string.dialog_alert_title),
                            getResourceString(R.string.error_operation_failed) + "\n"
                                    + object.toString(2));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {
            Log.d(TAG_LOG, "Error, JsonResponseArray");
        }

        @Override
        public void onHttpBSFailed(boolean isTimeout, Integer id, String errMessage, String transId) {
            // getString throws when the fragment is no longer attached, so the catch falls back to
            // logging the message.
            try {
                // A timeout gets the fixed no-response text; any other failure shows the message
                // from the reply.
                if (isTimeout) {
                    VuezoneModel.reportUIError("", getString(R.string.status_timeout_no_response));
                } else {
                    VuezoneModel.reportUIError("", errMessage);
                }
            } catch (Throwable t) {
                Log.d(TAG_LOG, "BS Failed " + errMessage);
            }
        }
    };

}
