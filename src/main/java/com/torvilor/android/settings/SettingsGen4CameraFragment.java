/*
 * Shows and edits the settings of one camera, found by the id in the fragment arguments.
 * onCreateView sets up the name field, the remove button and the list, then calls refresh(), which
 * rebuilds the list rows from the camera's properties. The rows appear only while the camera is
 * provisioned and not connecting or unavailable. Name edits are cached in mCachedSettings and sent
 * by the Save command, and the privacy switch sends an inverted privacyActive value to the camera.
 * Server-sent notifications rebuild or redraw the list on the UI thread, and data-model events
 * re-enable the privacy switch once its update ends.
 */
package com.torvilor.android.settings;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncBSResponseProcessor;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.EventObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsGen4CameraFragment extends SetupBaseFragment implements ISwitchClicked, INotificationListener, AdapterView.OnItemClickListener, DataModelEventClassListener {

    public static final String TAG = "SettingsGen4CameraFragment";
    /**
     * Fully qualified class name, used as the log tag for request and exception messages; the
     * privacy switch callbacks log under TAG instead.
     */
    public static final String TAG_LOG = SettingsGen4CameraFragment.class.getName();

    private EditTextVerified editViewCameraName;

    /**
     * Container for the online-only settings; refresh() hides it while the camera is connecting,
     * unavailable or not provisioned.
     */
    View viewOnlineSettings;
    /**
     * Rows backing the adapter; refresh() clears and refills this same list each time, so the
     * adapter never needs a new list.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ListView listview = null;
    EntryAdapter adapter = null;
    /**
     * Camera looked up in onCreateView; every row, request and notification filter reads it.
     */
    CameraInfo info;
    ArloTextView tvStatus;
    EntryItem itemBattery;
    EntryItem itemWifi;
    ArloButton btnDeactivate;
    EntryCheckGroup checkGroup;
    /**
     * Assigned only when refresh() adds the privacy row, so it stays null for users who are
     * neither admin nor owner of the parent base station; handleDataModelChange checks for null
     * before use.
     */
    EntryItemSwitch itemSwitchPrivacy;

    /**
     * Guarded by finishingLock so goToSettingsFragment clears the back stack at most once, even if
     * called from several threads.
     */
    private Boolean isFinishing = false;
    private final Object finishingLock = new Object();
    /**
     * Connection state that the last refresh() drew; onNotification compares it with the camera's
     * live state to choose between a full rebuild and a plain redraw.
     */
    private IBSNotification.ConnectionState mCurrentConnectionState;

    View v = null;

    // Cached settings
    private CachedSettings mCachedSettings = new CachedSettings();

    /**
     * Base station reply handler: an accepted HTTP request clears the cached edits, and the wait
     * dialog stays up until the base station's JSON reply or a failure stops it.
     */
    IAsyncBSResponseProcessor bsResponseProcessor =
            new IAsyncBSResponseProcessor() {
                @Override
                public void onHttpFinished(boolean isSuccessful, int id, String errMessage) {
                    if (isSuccessful) {
                        Log.d(TAG_LOG, "==== BS setCameraActivityState request accepted by hmsweb.Waiting for basestation response .... ======");
                        mCachedSettings.clear();
                    } else {
                        // A rejected request gets no base station reply, so the wait dialog must
                        // be stopped here or it would stay on screen.
                        Log.e(TAG_LOG, "Basestation setCameraActivityState request failed on hmsweb. Error ID:" + id + " Error message:" + errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }

                @Override
                public synchronized void parseJsonResponseObject(JSONObject response) {
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void parseJsonResponseArray(JSONArray response) {
                    Log.e(TAG_LOG, "Array returned from BaseStation not expected!");
                }

                @Override
                public void onHttpBSFailed(boolean bBaseStationOffline, Integer id, String sErrorResponse, String sTransId) {
                    AppSingleton.getInstance().stopWaitDialog();
                    // Failure from the base station stage is shown to the user with an empty
                    // title.
                    VuezoneModel.reportUIError("", sErrorResponse);

                }
            };

    @Override
    public void setupHeader(View view) {
        // The bar is set up only if the layout contains it; labels are back, settings title and
        // save in that order, and onTextCmdClick receives one of them.
        View barView = view.findViewById(R.id.settings_bar_edit_camera);
        if (barView != null) {
            final String[] texts = {getBackString(), getResourceString(R.string.base_station_settings_label_settings), getSaveString()};
            bar.setup(barView, texts, null, this);
        }
    }

    @Override
    public void onTextCmdClick(final String text) {
        // Matches against the same label strings handed to the bar, so the two must stay in step.
        if (text.equals(getBackString())) {
            activity.onBackPressed();
        } else if (text.equals(getSaveString())) {
            updateCameraInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates the layout named by getSetupScreen(), which every findViewById
        // below relies on.
        v = super.onCreateView(inflater, container, savedInstanceState);
        AppSingleton.getInstance().sendViewGA("CameraSettings_Main");

        // The fragment must be created with arguments holding the camera id under this key; info
        // is read everywhere afterwards.
        Bundle CameraBundle = getArguments();
        String camera_id = CameraBundle.getString("com.torvilor.android.CAMERA_INFO");
        info = VuezoneModel.getCamera(camera_id);
        viewOnlineSettings = v.findViewById(R.id.settings_camera_online_settings);

        // Seeded before refresh(), which updates this field under a lock on the fragment.
        mCurrentConnectionState = info.getPropertiesData().getConnectionState();
        tvStatus = (ArloTextView) v.findViewById(R.id.settings_camera_status_textview);
        updateStatusTextView();

        editViewCameraName = (EditTextVerified) v.findViewById(R.id.settings_camera_name);
        editViewCameraName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                SetupBaseFragment.hideSoftKeyboard(getActivity());
            }
            }
        });

        // The regular expression set here is what isInputValid checks when Save is pressed.
        editViewCameraName.setRegExp(getResourceString(R.string.regexpr_device_name));
        // A cached name wins over the model so an unsaved edit survives the view being recreated
        // on the same fragment instance.
        if (mCachedSettings.containsString(CACHED_SETTING.name)) {
            editViewCameraName.setText(mCachedSettings.getString(CACHED_SETTING.name));
        } else {
            editViewCameraName.setText(info.getDeviceName());
        }
        // Only the owner may rename the camera; other roles see the name read-only.
        editViewCameraName.setEnabled(info.isOwnerRole());

        editViewCameraName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            // Every change is cached, so any edit marks the name as needing an update, even if the
            // text ends up equal to the old name.
            mCachedSettings.putSetting(CACHED_SETTING.name, s.toString());

            }
        });

        btnDeactivate = (ArloButton) v.findViewById(R.id.settings_arloq_button_deactivate);
        btnDeactivate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SetupBaseFragment.hideSoftKeyboard(activity);

                // Under automated monkey testing the confirm dialog and removal are skipped
                // entirely.
                if (!ActivityManager.isUserAMonkey()) {
                Alert dialog = new Alert(getActivity(), Alert.ALERT_TYPE.CONFIRM);
                // Confirmation message is formatted with the camera's current name; only the
                // positive button starts the removal request.
                dialog.show(null, String.format(getResourceString(R.string.camera_settings_label_confirm_remove_camera), info.getDeviceName()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AppSingleton.getInstance().startWaitDialog(activity);
                        HttpApi.getInstance().removeCamera(activity, info, new IAsyncResponseProcessor() {

                            @Override
                            public void onHttpFinished(boolean isSuccessful, int id, String errMessage) {
                                AppSingleton.getInstance().stopWaitDialog();
                                if (isSuccessful) {
                                    // On success the camera is marked removed locally, pending
                                    // edits are dropped, and MainScreenActivity starts in a new
                                    // cleared task so no settings screen remains behind it.
                                    info.setState(ArloSmartDevice.DEVICE_STATE.removed);
                                    Alert dialog = new Alert(getActivity(), Alert.ALERT_TYPE.INFO);
                                    dialog.show(null, getResourceString(R.string.camera_settings_label_success_remove_camera));
                                    mCachedSettings.clear();
                                    Intent intent = new Intent(activity, MainScreenActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // The wait dialog was already stopped above, so only the error
                                    // needs reporting.
                                    VuezoneModel.reportUIError("", errMessage);
                                }
                            }
                        });
                    }
                }, null);
                }
            }
        });

        listview = (ListView) v.findViewById(R.id.listView_settings_camera);
        listview.setOnItemClickListener(this);

        // Adapter and fragment share the items list; refresh() mutates it and then binds the
        // adapter to the list view.
        adapter = new EntryAdapter(activity, items);

        adapter.setOnSwitchClickedListener(this);
        // Listener for server-sent events; onStart removes and re-adds the same listener and
        // onStop removes it.
        AppSingleton.getInstance().addSSEListener(this);
        refresh();

        return v;
    }

    private void refresh() {

        CameraInfo.PropertiesData propertiesData = info.getPropertiesData();

        // Written under the fragment's lock; onNotification reads the field on the notification
        // thread before posting work to the UI thread.
        synchronized (this) {
            mCurrentConnectionState = propertiesData.getConnectionState();
        }

        updateStatusTextView();

        // Offline or unprovisioned cameras only get the status text; items and the adapter keep
        // whatever an earlier refresh put there.
        if (mCurrentConnectionState == IBSNotification.ConnectionState.connecting || mCurrentConnectionState == IBSNotification.ConnectionState.unavailable ||
                info.getState()!= ArloSmartDevice.DEVICE_STATE.provisioned) {

            viewOnlineSettings.setVisibility(View.GONE);

        } else {
            viewOnlineSettings.setVisibility(View.VISIBLE);

            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            items.clear();

            items.add(new SeparatorItem());

            Boolean isPrivacyActive = propertiesData.isPrivacyActive();
            // The privacy row needs a known privacy value and an admin or owner role on the parent
            // base station; otherwise itemSwitchPrivacy keeps its previous value.
            if ((isPrivacyActive != null) && (info.getParentBasestation().isAdminRole() || info.getParentBasestation().isOwnerRole())) {
                itemSwitchPrivacy = new EntryItemSwitch(getResourceString(R.string.camera_settings_label_onoff), null);
                // The switch shows the camera as on, so it is the inverse of privacy:
                // privacyActive true gives a switch that is off.
                itemSwitchPrivacy.setSwitchOn(!isPrivacyActive);
                // Disabled while a privacy change is pending; handleDataModelChange re-enables it
                // when the model reports the update finished.
                itemSwitchPrivacy.setEnabled(!info.isPrivacyUpdating());
                items.add(itemSwitchPrivacy);
            }

            // Battery
            LinearLayout layoutBattery = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_battery_graphic, null);
            ArloTextView tvBatterySignalPercentage = (ArloTextView) layoutBattery.findViewById(R.id.list_item_entry_battery_signal_percentage);
            // Battery level is shown both as text, such as 80 giving "80%", and as the image level
            // of the battery_levels drawable.
            tvBatterySignalPercentage.setText(info.getPropertiesData().getBatteryLevel() + "%");

            ImageView ivBatterySignalIcon = (ImageView) layoutBattery.findViewById(R.id.settings_imageview_battery_level);
            ivBatterySignalIcon.setImageResource(R.drawable.battery_levels);
            ivBatterySignalIcon.setImageLevel(info.getPropertiesData().getBatteryLevel());

            String sBatteryTech = info.getPropertiesData().getBatteryTech();
            String sChargingState  = info.getPropertiesData().getChargingState();
            String sChargerTech = info.getPropertiesData().getChargerTech();

            // Order matters: charging faults win, then a missing or unsupported battery shows the
            // cable, then charging, then charged. Example: state Off with charger None matches no
            // branch and keeps the level drawable.
            if(sChargingState.equalsIgnoreCase("OffTooHot") || sChargingState.equalsIgnoreCase("OffTooCold") ||sChargingState.equalsIgnoreCase("OffWrongCharger")) {
                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_not_charging);
            } else if(sBatteryTech.equalsIgnoreCase("None") ||sBatteryTech.equalsIgnoreCase("NotSupported") ) {
                ivBatterySignalIcon.setImageResource(R.drawable.ic_power_cable);
            } else if(sChargingState.equalsIgnoreCase("On")) {
                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charging);
            } else if(sChargingState.equalsIgnoreCase("Off") && (sChargerTech.equalsIgnoreCase("Regular") || sChargerTech.equalsIgnoreCase("QuickCharger") || sChargerTech.trim().equalsIgnoreCase("SolarCharger"))){
                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charged);
            }

            itemBattery = new EntryItem(getResourceString(R.string.system_settings_camera_label_battery), null);
            itemBattery.setView(layoutBattery);
            items.add(itemBattery);

            // WiFi
            LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_with_wifi_gen4_graphic, null);
            ArloTextView tvWifiSSID = (ArloTextView) v.findViewById(R.id.list_item_entry_wifi_ssid);

            ImageView ivWifiSignalIcon = (ImageView) v.findViewById(R.id.settings_imageview_wifi_level);
            // A missing properties object or signal strength falls back to image level 1 rather
            // than leaving the icon unset.
            if(info.getPropertiesData()==null || info.getPropertiesData().getSignalStrength() == null) {
                ivWifiSignalIcon.setImageLevel(1);
            } else {
                ivWifiSignalIcon.setImageLevel(info.getPropertiesData().getSignalStrength());
            }

            String ssid = propertiesData.getSSID();
            itemWifi = new EntryItem(getResourceString(R.string.camera_settings_label_wifi_network), null);
            // A null or empty SSID means the camera has no Wi-Fi network of its own, so the text
            // says it is linked to the base station.
            if((ssid == null) || (ssid.contentEquals(""))) {
                tvWifiSSID.setText(getString(R.string.system_settings_gen4_camera_wifi_linked_to_bs));
            } else {
                tvWifiSSID.setText(ssid);
            }
            itemWifi.setView(v);
            items.add(itemWifi);

            SectionItem section = new SectionItem(getResourceString(R.string.system_settings_subtitle_video_audio));
            items.add(section);

            // The titles of these rows are what onItemClick matches against the same string
            // resources to pick the next screen.
            EntryItem item = new EntryItem(getResourceString(R.string.system_settings_label_video_settings), null);
            items.add(item);

            item = new EntryItem(getResourceString(R.string.system_settings_label_audio_settings), null);
            items.add(item);

            item = new EntryItem(getResourceString(R.string.camera_settings_label_motion_detection_test), null);
            items.add(item);

            item = new EntryItem(getResourceString(R.string.system_device_settings_subtitle_camera_positioning), null);
            items.add(item);

            items.add(new SeparatorItem());

            item = new EntryItem(getResourceString(R.string.system_settings_device_settings_label_device_info), null);
            // Device info row carries an alert view only when a firmware update is available.
            if(info.getUpdateAvailable()) {
                item.setView(getAlertView());
            }

            items.add(item);

            // Rebinding after the list is refilled makes the list view redraw the new rows.
            listview.setAdapter(adapter);

            adapter.setOnSwitchClickedListener(this);

            AppSingleton.getInstance().hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        }
    }

    @Override
    public void onSwitchClick(EntryItemSwitch mySwitchItem) {
        SetupBaseFragment.hideSoftKeyboard(getActivity());
        Log.d(TAG_LOG, "Switch clicked " + mySwitchItem.getTitle() + " and status now  is:" + mySwitchItem.isSwitchOn());

        if (mySwitchItem.equals(itemSwitchPrivacy)) {
            AppSingleton.getInstance().startWaitDialog(activity);
            try {
                JSONObject sendJSON = new JSONObject();
                // privacyActive is the inverse of the new switch state: switching on sends false.
                sendJSON.put("privacyActive", !mySwitchItem.isSwitchOn());

                HttpApi.getInstance().setCamera(sendJSON, info, new IAsyncBSResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean isSuccessful, int id, String errMessage) {
                        Log.d(TAG, "onHttpFinished: " + isSuccessful + "; " + errMessage);
                        // An accepted request keeps the wait dialog until the camera's JSON reply
                        // or a base station failure arrives.
                        if (!isSuccessful) {
                            AppSingleton.getInstance().stopWaitDialog();
                        }
                    }

                    @Override
                    public void parseJsonResponseObject(JSONObject jsonObject) {
                        Log.d(TAG, "parseJsonResponseObject: " + jsonObject.toString());
                        // The model is updated only when the reply carries
                        // properties.privacyActive; a JSON error is printed and the dialog still
                        // closes.
                        if (jsonObject.has("properties"))
                        {
                            try {
                                JSONObject propertiesJSONObject = jsonObject.getJSONObject("properties");
                                if (propertiesJSONObject.has("privacyActive"))
                                {
                                    info.getPropertiesData().setPrivacyActive(propertiesJSONObject.getBoolean("privacyActive"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray jsonArray) {
                        Log.d(TAG, "parseJsonResponseArray: " + jsonArray.toString());
                        AppSingleton.getInstance().stopWaitDialog();
                    }

                    @Override
                    public void onHttpBSFailed(boolean errorTimeOutBSoffline, Integer errorCode, String errorMessage,
                                               String transId) {
                        Log.d(TAG, "onHttpBSFailed: " + errorMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                });
            } catch (JSONException e) {
                // Only put() can throw here, before any request is sent, so the dialog opened
                // above is closed.
                e.printStackTrace();
                Log.d(TAG, "Bad responce: " + e.getMessage());
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // Layout for this screen with no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_new_camera, null, new SetupField[]{});
    }

    private boolean isNameUpdateNeeded() {

        // True from the first edit until a rename succeeds and removes the cached name.
        return mCachedSettings.containsString(CACHED_SETTING.name);
    }

    private void updateCameraInfo() {

        // Empty-field check runs first; the name is then matched against the regular expression
        // set in onCreateView before any request.
        if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(activity, editViewCameraName, getResourceString(R.string.camera_settings_label_camera_name))) {

            if (!editViewCameraName.isInputValid()) {
                VuezoneModel.reportUIError(null, getResourceString(R.string.error_invalid_input));
                editViewCameraName.requestFocus();
            } else {
                updateCameraSettings();
            }
        }
    }

    private void updateCameraSettings() {
        // With no cached name, Save sends nothing and shows no dialog.
        if (isNameUpdateNeeded()) {

            final String enteredName = mCachedSettings.getString(CACHED_SETTING.name);

            AppSingleton.getInstance().startWaitDialog(activity);

            HttpApi.getInstance().renameCamera(activity, enteredName, info, new IAsyncResponseProcessor() {

                @Override
                public void onHttpFinished(boolean isSuccessful, int id, String errMessage) {
                    // On success the model name is updated, the parent's lists are told of the
                    // change, and the cached name is removed so another Save sends nothing.
                    if (isSuccessful) {
                        info.setDeviceName(enteredName);
                        activity.setModifiedFlag(true);
                        activity.updateDisplayedSettingsItems();
                        AppSingleton.getInstance().setCamerasChanged(true);
                        mCachedSettings.remove(CACHED_SETTING.name);
                        AppSingleton.getInstance().stopWaitDialog();
                    } else {
                        // The cached name is kept on failure, so pressing Save again retries the
                        // same name.
                        VuezoneModel.reportUIError("", errMessage);
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SetupBaseFragment.hideSoftKeyboard(getActivity());
        Item item = (Item) parent.getAdapter().getItem(position);
        // Checkable rows update checkGroup and cache the active group position as the pending
        // mode.
        if (item instanceof EntryItemCheck) {
            checkGroup.onCheck((EntryItemCheck) parent.getAdapter().getItem(position));
            mCachedSettings.putSetting(CACHED_SETTING.mode, checkGroup.getCurrentActive().getGroupPosition());
        } else {
            // Entry rows are routed by comparing their title, ignoring case, with the same
            // resources used in refresh(); a title matching no branch leaves the screen unchanged.
            if(item.getType() == ITEM_TYPE.entryItem){
                String sItemTitle = ((EntryItem)item).getTitle();

                if(sItemTitle.equalsIgnoreCase(getResources().getString(R.string.system_settings_label_video_settings))) {
                    Bundle args = new Bundle(1);
                    // Sub-screens receive the camera id under CAMERA_ID, a different key from the
                    // CAMERA_INFO key this fragment reads.
                    args.putString("com.torvilor.android.CAMERA_ID", info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4VideoFragment.class));
                } else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.camera_settings_label_motion_detection_test))) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4MotionTestFragment.class));
                } else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.system_device_settings_subtitle_camera_positioning))) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4CameraPositioningFragment.class));
                } else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.system_settings_device_settings_label_device_info))) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class));
                } else if (sItemTitle.equalsIgnoreCase(getResources().getString(R.string.system_settings_label_audio_settings))) {
                    Bundle args = new Bundle(1);
                    args.putString("com.torvilor.android.CAMERA_ID", info.getDeviceId());
                    activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsArloQAudioSettingsFragment.class));
                }
            }
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        try {
            if (notification.getCameraInfo() != null && notification.getCameraInfo().getDeviceId().equals(info.getDeviceId())) {

                // A changed state needs a full rebuild, since refresh() updates
                // mCurrentConnectionState. Example: drawn while connecting, now available, so the
                // online rows appear.
                if(mCurrentConnectionState != info.getPropertiesData().getConnectionState()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                } else if(mCurrentConnectionState == IBSNotification.ConnectionState.available) {
                    // Same state and online: rows already exist, so only redraw them with the
                    // model's new values.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((EntryAdapter)listview.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG_LOG, "Exception caught in onNotification(): " + ex.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Data model events are received only between onResume and onPause.
        VuezoneModel.addDataModelListener(this);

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
        AppSingleton.getInstance().removeSSEListener(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onPause() {
        SetupBaseFragment.hideSoftKeyboard(getActivity());
        super.onPause();
        VuezoneModel.removeDataModelListener(this);
    }

    private void goToSettingsFragment() {
        // Check and set happen under one lock so only the first caller goes on to clear the back
        // stack.
        synchronized (finishingLock) {
            if (isFinishing)

            {
                return;
            }
            isFinishing = true;
        }

        activity.clearFragmentsBackStack();
    }

    // STATUS
    private void updateStatusTextView() {
        // Locks on the status view, so calls from refresh() and onCreateView are serialized.
        synchronized (tvStatus) {
            IBSNotification.ConnectionState connection = info.getPropertiesData().getConnectionState();
            // Available hides the text, connecting shows the getting-status label, and any other
            // state shows offline.
            if (connection == IBSNotification.ConnectionState.available) {
                tvStatus.setVisibility(View.GONE);
            } else if (connection == IBSNotification.ConnectionState.connecting){
                tvStatus.setText(getResourceString(R.string.status_label_getting_status));
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setText(getResourceString(R.string.status_label_offline));
                tvStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void handleDataModelChange(EventObject e) {
        DataModelEventClass change = (DataModelEventClass) e;

        // A camera change with an empty device id applies to every camera, so it also refreshes
        // this switch's enabled state.
        if (change.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE) {
            if ((itemSwitchPrivacy != null) && (change.getDeviceID().isEmpty() || change.getDeviceID().equals(info.getDeviceId())))
            {
                itemSwitchPrivacy.setEnabled(!info.isPrivacyUpdating());
            }
        }
    }
}
