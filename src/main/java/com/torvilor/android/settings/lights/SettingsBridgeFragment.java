/*
 * Shows and edits the settings of one bridge device, found through a bridge key in the fragment
 * arguments. refresh rebuilds the list from the shared bridge object. The list holds name, time
 * zone, Wi-Fi, an optional anti-flicker spinner and device info, and refresh also sets a status
 * line and the restart button. refresh runs on each resume and on every notification for the same
 * device, so it needs the views and adapter that onCreateView sets up. Taps on list entries open
 * sub-fragments. The restart and remove buttons ask for confirmation and then call the HTTP API.
 * When the time zone list is not cached it is fetched in the background, and its callbacks fill in
 * the time zone entry later.
 */
package com.torvilor.android.settings.lights;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsDeviceInfoFragment;
import com.torvilor.android.settings.SettingsDeviceNameFragment;
import com.torvilor.android.settings.SettingsTimeZoneFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.torvilor.android.utils.KeyboardUtils;

/**
 * Acts as its own list click listener, time zone list callback and device notification listener,
 * so all of these handlers share the fields below.
 */
public class SettingsBridgeFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, NetgearTimeZone.OnNetgearTimeZonesParsed,INotificationListener
{
    /**
     * Stays null when the argument key matches no bridge. onResume and onNotification check for
     * this, and the button and list listeners are never attached in that case.
     */
    private BridgeInfo mBridgeInfo;
    private ListView   mListView;
    /**
     * These entry fields are replaced on every refresh. onItemClick compares the tapped item
     * against them, so they must point at the instances now in mItems. mTimeZone is null whenever
     * the bridge is offline or updating.
     */
    private EntryItem  mItemDeviceName;
    private EntryItem  mTimeZone;
    private EntryItem mWiFiInfo;
    private EntryItem  mDeviceInfo;
    private View       mButtonRemove;

    private EntryAdapter  mAdapter;
    /**
     * refresh clears and refills this list, then notifies the adapter built over it, instead of
     * creating a new adapter.
     */
    private ArrayList<Item>      mItems              = new ArrayList<Item>();
    private ArloTextView  mTextViewStatus;
    private ArloButton    mButtonRestart;
    private ArloSmartPermissions mPermission;

    /**
     * The spinner is looked up inside a runnable posted by refresh. The entry is created only when
     * every flicker condition in refresh holds.
     */
    private Spinner spinFlicker = null;
    private EntryItem itemFlicker = null;

    /**
     * Looked up again on each refresh from the MODEL_ID and INTERFACE_VERSION arguments. When it
     * is null, the flicker rows are left out.
     */
    private DeviceCapabilities capabilities = null;
    @Override
    public SetupScreen getSetupScreen()
    {
        // Only the layout matters here. There are no setup fields, so the field array is empty.
        return new SetupScreen(null, null, null,
                null, R.layout.settings_bridge, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        // The header is set up only if the inflated layout contains this bar. The text array holds
        // the back label, the title and an empty third slot.
        View view = v.findViewById(R.id.settings_bar_bridge);
        if (view != null) {
            String[] text = {getBackString(), getString(R.string.camera_settings_label_title), null};
            bar.setup(view, text, null, this);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The base class inflates the layout named by getSetupScreen, and the views below are
        // found in it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The fragment must be created with an arguments bundle, or this call throws before the
        // lookup.
        mBridgeInfo = DeviceUtils.getInstance().getBridge(getArguments().getString("com.torvilor.android.BRIDGE"));

        // If no bridge is found, the fragment finishes and returns without wiring any listeners.
        // mBridgeInfo stays null, so the guarded callbacks do nothing.
        if(mBridgeInfo == null)
        {
            delayedFinish();
            return view;
        }
        mPermission = mBridgeInfo.getPermissions();
        mListView = (ListView) view.findViewById(R.id.settings_bridge_listview);
        mListView.setOnItemClickListener(this);
        mAdapter = new EntryAdapter(activity, mItems);
        mListView.setAdapter(mAdapter);

        mTextViewStatus = (ArloTextView) view.findViewById(R.id.settings_bridge_status_textview);
        mButtonRestart = (ArloButton) view.findViewById(R.id.settings_bridge_button_restart);
        // The dialog buttons read yes and no. The listener passed third is what starts
        // restartBridge. The prompt names the bridge by its current device name.
        mButtonRestart.setOnClickListener((v) -> {
            hideSoftKeyboard(activity);
            Alert confirmRestartDialog = new Alert(activity, Alert.ALERT_TYPE.CONFIRM);
            confirmRestartDialog.setNeutralButtonText(getResourceString(R.string.activity_yes));
            confirmRestartDialog.setNegativeButtonText(getResourceString(R.string.activity_no));
            confirmRestartDialog.show(null,getString(R.string.base_station_settings_confirm_restart,
                    mBridgeInfo.getDeviceName()),
                    (di, which) -> restartBridge(), null);
        });

        mButtonRemove = view.findViewById(R.id.settings_bridge_button_remove);
        // Removal uses the same confirm pattern. Only the confirm listener triggers
        // processRemoval.
        mButtonRemove.setOnClickListener((v) -> {
            hideSoftKeyboard(activity);
            Alert confirmRemovalDialog = new Alert(activity, Alert.ALERT_TYPE.CONFIRM);
            confirmRemovalDialog.setNeutralButtonText(getResourceString(R.string.activity_yes));
            confirmRemovalDialog.setNegativeButtonText(getResourceString(R.string.activity_no));
            confirmRemovalDialog.show(null, getResourceString(R.string.gen_prompt_remove_device),
                    (di, which) -> processRemoval(), null);
        });

        // Request the time zone list if none is cached yet
        if (VuezoneModel.getTimeZones() == null) {
            // The result comes back through onNetgearTimeZonesParsed or
            // onNetgearTimeZonesParseFailed. Both post their work to the UI thread before touching
            // the list.
            NetgearTimeZone.asyncGetNetgearTimeZones(this);
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on every resume picks up changes made in sub-fragments, for example a new
        // device name, when the user comes back here.
        if (mBridgeInfo != null) {
            refresh();
        }
    }

    /**
     * Rebuilds mItems in a fixed order. The order is name, then separator and time zone if
     * present, then the network section with Wi-Fi, the device section, the flicker rows if
     * present, and device info. It then sets the status line and restart button. It reads
     * mListView, mAdapter and the status views, so it must not run before onCreateView has set
     * them.
     */
    final void refresh()
    {
        mItems.clear();

        // Device name
        mItemDeviceName = new EntryItem(getString(R.string.base_station_settings_label_name), null);

        mItemDeviceName.setEnabled(false);
        mItemDeviceName.setArrowVisible(true);
        mItemDeviceName.setSubtitle(mBridgeInfo.getDeviceName());
        mItemDeviceName.setEnabled(true);
        mItems.add(mItemDeviceName);

        // TimeZone
        mTimeZone = null;
        // The time zone row is added only when the bridge is online and not updating. Otherwise
        // mTimeZone stays null, so clicks and the parse callbacks skip it.
        if (mBridgeInfo.isOnline() && !mBridgeInfo.isDeviceUpdating()) {
            mItems.add(new SeparatorItem());

            mTimeZone = new EntryItem(getResourceString(R.string.base_station_settings_label_time_zone), null);
            // The lookup uses the bridge's Olson id and returns null when the list is not cached
            // yet or has no match. In that case the row shows a getting-status placeholder, with
            // no arrow and disabled, until the parse callback fills it.
            NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(mBridgeInfo.getOlsonTimeZone());
            if (timeZone != null) {
                String tzLabel = timeZone.getUi();
                mTimeZone.setEnabled(true);
                mTimeZone.setArrowVisible(true);
                mTimeZone.setSubtitle(tzLabel);
            }
            else {
                mTimeZone.setSubtitle(getResourceString(R.string.status_label_getting_status));
                mTimeZone.setEnabled(false);
                mTimeZone.setArrowVisible(false);
            }
            mItems.add(mTimeZone);

        }

        // Network category
        SectionItem networkSection = new SectionItem(getResourceString(R.string.system_settings_device_settings_label_network).toUpperCase());
        mItems.add(networkSection);

        mWiFiInfo = new EntryItem(getString(R.string.system_settings_device_settings_label_wifi), null);
        mWiFiInfo.setArrowVisible(true);
        mWiFiInfo.setEnabled(true);
        mWiFiInfo.setSubtitle(mBridgeInfo.getSSID());
        mItems.add(mWiFiInfo);

        SectionItem cwDeviceSection = new SectionItem(getString(R.string.cw_Device).toUpperCase());
        mItems.add(cwDeviceSection);

        // Reads the connectivity status enum. The time zone and status checks use isOnline()
        // instead.
        boolean isOnline = (null != mBridgeInfo &&
                GatewayArloSmartDevice.ConnectivityStatus.online == mBridgeInfo.getConnectivityStatus()) ? true : false;

        capabilities = DeviceCapabilities.getDeviceCapabilities(getArguments().getString("com.torvilor.android.MODEL_ID"),
                getArguments().getString("com.torvilor.android.INTERFACE_VERSION"));
        if(capabilities != null) {
            // The flicker row appears only when the model supports flicker, the bridge is online,
            // the user may adjust it and a stored flicker mode exists. That last check is what
            // makes the later unboxing of getflickerVersion safe.
            if(capabilities.hasFlicker() && isOnline && mPermission.canAdjustFlicker() && (mBridgeInfo != null) && (mBridgeInfo.getflickerVersion() != null)) {
                itemFlicker = new EntryItem(getResourceString(R.string.bs_settings_label_flicker_adjustment), null);
                // The row's layout is inflated here and stored on the entry as a custom view. Its
                // title text and colour are set by hand.
                LayoutInflater inflater = (LayoutInflater) AppSingleton.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout listItemLayoutFlicker = (LinearLayout) inflater.inflate(R.layout.basestation_settings_flicker, null);
                itemFlicker.setCustomView(listItemLayoutFlicker);
                itemFlicker.setCustomLayoutResource(R.layout.basestation_settings_flicker);
                itemFlicker.setCustomLayout(true);

                ArloTextView tvFlickerTitle = (ArloTextView) listItemLayoutFlicker.findViewById(R.id.list_item_entry_title);
                tvFlickerTitle.setText(getResourceString(R.string.bs_settings_label_flicker_adjustment));
                tvFlickerTitle.setTextColor(getResourceColor(R.color.arlo_black));

                mItems.add(itemFlicker);
                // Spinner setup runs later on the UI thread, after refresh has returned and the
                // adapter has been notified. Any error inside is caught and only logged, which
                // leaves the row without a working spinner.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            spinFlicker = (Spinner) itemFlicker.getCustomView().findViewById(R.id.spinner_flicker);
                            // Position 0 is Auto, labelled with the frequency the bridge defaults
                            // to. An auto default of 2 shows the 50 Hz label, while null or any
                            // other value shows 60 Hz. Positions 1 and 2 are always 60 Hz and 50
                            // Hz.
                            String[] values = new String[3];
                            if(mBridgeInfo.getflickerVersionAutoDefault() != null && mBridgeInfo.getflickerVersionAutoDefault() == 2) {
                                values[0] = getString(R.string.powerline_frequency_auto_value,getString(R.string.powerline_frequency_50hz));
                            } else {
                                values[0] = getString(R.string.powerline_frequency_auto_value,getString(R.string.powerline_frequency_60hz));
                            }

                            values[1] = getString(R.string.powerline_frequency_60hz);
                            values[2] = getString(R.string.powerline_frequency_50hz);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, values);
                            spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
                            spinFlicker.setAdapter(spinnerArrayAdapter);
                            // The stored mode is used directly as the spinner position. So mode 0
                            // selects Auto, 1 selects 60 Hz and 2 selects 50 Hz.
                            spinFlicker.setSelection(mBridgeInfo.getflickerVersion());
                            spinFlicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    int iFlicker = position;
                                    // A request is sent only when the chosen position differs from
                                    // the stored mode. This also ignores the spinner's callback
                                    // for the selection set just above.
                                    if(mBridgeInfo.getflickerVersion() != iFlicker) {
                                        AppSingleton.getInstance().sendEventGA("DeviceSettings_Flicker", "Save", null);
                                        // Falls back to 1 when the bridge reported no auto
                                        // default. For example, picking 50 Hz with no default
                                        // sends mode 2 and default 1.
                                        int iFlickerDefault = 1;
                                        try {
                                            if(mBridgeInfo.getflickerVersionAutoDefault() != null) {
                                                iFlickerDefault = mBridgeInfo.getflickerVersionAutoDefault();
                                            }
                                            // The wait dialog starts only after the request call
                                            // returns without throwing. bsResponseProcessorFlicker
                                            // stops it. A JSONException while building the request
                                            // is just printed.
                                            HttpApi.getInstance().setSmartDeviceFlicker(mBridgeInfo, bsResponseProcessorFlicker,iFlicker, iFlickerDefault);
                                            AppSingleton.getInstance().startWaitDialog(getActivity());

                                        } catch(JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } catch(Throwable t) {
                            Log.e(TAG_LOG, "Error Setting Flicker");
                            if(t.getMessage() != null) {
                                Log.e(TAG_LOG, t.getMessage());
                            }
                        }
                    }
                });

                // Flicker Information
                final EntryItem flickerInfoItem = new EntryItem(getResourceString(R.string.bridge_flicker_setting_description),"");
                // A grey multiline description row follows the spinner row and is only added along
                // with it.
                flickerInfoItem.setCustomTitleFontSize(14);
                flickerInfoItem.setBackgroundResourceId(R.drawable.list_item_section_background);
                flickerInfoItem.setTitleTextColorId(R.color.arlo_gray_section_name);
                flickerInfoItem.setTitleMultiline(true);
                mItems.add(flickerInfoItem);
            }
        }

        mDeviceInfo = new EntryItem(getString(R.string.system_settings_device_settings_label_device_info), null);

        mDeviceInfo.setArrowVisible(true);
        mDeviceInfo.setEnabled(true);
        // The alert view marks device info only when an update exists and the user is allowed to
        // install it.
        if (mBridgeInfo.isUpdateAvailable() && mBridgeInfo.getPermissions().canUpdateDevice()) {
            mDeviceInfo.setView(getAlertView());
        }
        mItems.add(mDeviceInfo);
        // The adapter is notified once, after every entry has been added.
        mAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        }

        // Status text
        if (mBridgeInfo.isDeviceUpdating()){
            mTextViewStatus.setText(getString(R.string.app_tv_cam_state_fw_update_in_progress));
            mTextViewStatus.setVisibility(View.VISIBLE);
            mButtonRestart.setEnabled(false);
        }
        else if (mBridgeInfo.isOnline())
        {
            mTextViewStatus.setVisibility(View.GONE);
            mButtonRestart.setEnabled(true);
        }
        else
        {
            mTextViewStatus.setText(getString(R.string.status_label_offline));
            mTextViewStatus.setVisibility(View.VISIBLE);
            mButtonRestart.setEnabled(false);
        }
    }

    @Override
    public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
        // Runs on the UI thread because it changes list entries. The match is looked up again now
        // that the list is loaded. Nothing changes if the time zone row was left out or no zone
        // matches.
        activity.runOnUiThread(() -> {
            NetgearTimeZone timeZone = TimeZoneUtils.findNetgearTimeZoneContains(mBridgeInfo.getOlsonTimeZone());
            if (timeZone != null && mTimeZone != null) {
                String tzLabel = timeZone.getUi();
                mTimeZone.setEnabled(true);
                mTimeZone.setArrowVisible(true);
                mTimeZone.setSubtitle(tzLabel);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNetgearTimeZonesParseFailed() {
        // On failure, an existing time zone row shows an error subtitle and is disabled. Its arrow
        // is not changed here.
        activity.runOnUiThread(() -> {
            if (mTimeZone != null) {
                mTimeZone.setSubtitle(getResourceString(R.string.status_label_error));
                mTimeZone.setEnabled(false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Every path except parseJsonResponseArray stops the wait dialog. A successful response stores
     * the returned mode and auto default on mBridgeInfo, so the next spinner change is compared
     * against the new mode. The list itself is not rebuilt here.
     */
    IAsyncSSEResponseProcessor bsResponseProcessorFlicker = new IAsyncSSEResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void parseJsonResponseObject(JSONObject object) {
            AppSingleton.getInstance().stopWaitDialog();
            // A response without properties, or without antiFlicker inside it, changes nothing on
            // the bridge object.
            if(object.has("properties")) {
                try {
                    JSONObject objProp = object.getJSONObject("properties");
                    if(objProp.has("antiFlicker")) {
                        JSONObject objFlick = objProp.getJSONObject("antiFlicker");
                        // mode is stored before autoDefault is read. If autoDefault is missing,
                        // the new mode is kept and the old default stays, and the JSONException is
                        // logged.
                        int iFlicker = objFlick.getInt("mode");
                        mBridgeInfo.setflickerVersion(iFlicker);
                        int iAuto = objFlick.getInt("autoDefault");
                        mBridgeInfo.setflickerVersionAutoDefault(iAuto);
                    }
                } catch(JSONException e) {
                    Log.e(TAG_LOG, "Error Parsing JSON from BS response for antiFlicker");
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void parseJsonResponseArray(JSONArray array) {

        }

        @Override
        public void onHttpSSEFailed(boolean isTimeOut, int code, String error, String msg)
        {
            // The error is reported with an empty title. A null error is only logged.
            if (error != null) {
                Log.e(TAG_LOG, error);
                VuezoneModel.reportUIError("", error);
            } else {
                Log.e(TAG_LOG, "Set Flicker failed, null error message");
            }

            AppSingleton.getInstance().stopWaitDialog();
        }
    };

    /**
     * Records the event and hides the keyboard. It returns early when the platform reports a
     * monkey test run, so no reboot is sent then. Otherwise it shows the wait dialog and sends the
     * reboot request, and the processor below handles the result.
     */
    private void restartBridge()
    {
        AppSingleton.getInstance().sendEventGA("DeviceSettings", "RestartDevice", null);

        hideSoftKeyboard(activity);

        if(ActivityManager.isUserAMonkey())
            return;

        AppSingleton.getInstance().startWaitDialog(activity);

        final IAsyncSSEResponseProcessor bsResponseProcessorReboot = new IAsyncSSEResponseProcessor()
        {
            @Override
            public void parseJsonResponseObject(JSONObject object) {
            }

            @Override
            public void parseJsonResponseArray(JSONArray array) {
            }

            @Override
            public void onHttpFinished(boolean success, int error, String errMessage) {
                AppSingleton.getInstance().stopWaitDialog();
                Log.d(TAG_LOG, "Reboot call result: " + success);
                if (success) {
                    // The bridge is marked offline locally. Until a refresh sees it back online,
                    // the status shows rebooting and restart stays disabled, and a refresh in that
                    // time also hides the time zone row.
                    mBridgeInfo.setOnline(false);
                    mTextViewStatus.setText(getString(R.string.base_station_settings_message_rebooting));
                    mTextViewStatus.setVisibility(View.VISIBLE);
                    mButtonRestart.setEnabled(false);
                } else {
                    Log.e(TAG_LOG, "Error: " + errMessage);
                    String cErrorTitle = getResourceString(R.string.error_operation_failed);
                    // A failed reboot is reported under the operation-failed title, and the error
                    // id and message are logged.
                    VuezoneModel.reportUIError(cErrorTitle,errMessage);

                    Log.e(TAG_LOG, "Bridge reboot failed. Error ID:" + error + " Error message:" + errMessage);
                }
            }

            @Override
            public void onHttpSSEFailed(boolean isTimeOut, int code, String error, String msg) {
                // This path only logs.
                Log.e(TAG_LOG, "Reboot failed");
            }
        };

        HttpApi.getInstance().rebootBS(getActivity(), mBridgeInfo, bsResponseProcessorReboot);
    }

    /**
     * Sends the remove request under a wait dialog. On success it drops the bridge's automation
     * location, flags the device list as changed and tells the host activity. It then fetches
     * devices again before leaving for the main screen. On failure a toast is shown. Any exception
     * inside the callback is caught and logged.
     */
    private void processRemoval()
    {
        AppSingleton.getInstance().startWaitDialog(activity);

        HttpApi.getInstance().removeSmartDevice(activity, mBridgeInfo,
                (success, error, errMessage) -> {
                    AppSingleton.getInstance().stopWaitDialog();

                    try
                    {
                        if (success)
                        {
                            ArloAutomationConfig.getInstance().removeLocation(mBridgeInfo.getUniqueId());
                            AppSingleton.getInstance().setDevicesChanged(true);

                            // The host activity can be gone by the time the response arrives, so
                            // it is checked before use.
                            if (activity != null) {
                                activity.setModifiedFlag(true);
                                activity.refreshSettingsItems();
                            }
                            // we need to refresh our device list
                            DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (boolean devicesSuccess, int devicesError, String devicesErrMessage) -> {
                                if (AppSingleton.getInstance().isDevicesChanged()) {
                                    // the device list has changed, so notify the data model
                                    VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                                }

                                // The main screen opens whether or not the device fetch succeeded.
                                gotoCameraPage();
                            });
                        } else if (activity != null) {
                            Toast.makeText(activity, getResourceString(R.string.bridge_error_not_removed), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.e(TAG_LOG, "Error in processRemoval");
                        if (t.getMessage() != null)
                        {
                            Log.e(TAG_LOG, t.getMessage());
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped item is matched by equals against the current entry fields. Sections,
        // separators and the flicker rows match none of them, so taps on them do nothing. A null
        // mTimeZone never matches.
        Item item = mAdapter.getItem(position);

        if (item != null)
        {
            if (item.equals(mItemDeviceName))
            {
                Bundle args = new Bundle();
                // Name and device info pass the unique id under UNIQUE_ID. Time zone and Wi-Fi
                // pass the device id under the BRIDGE key.
                args.putString("com.torvilor.android.UNIQUE_ID", mBridgeInfo.getUniqueId());

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceNameFragment.class);
                activity.nextFragment(klassBundle);
            }
            else if (item.equals(mTimeZone))
            {
                Bundle args= new Bundle();
                args.putString("com.torvilor.android.BRIDGE",mBridgeInfo.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args,SettingsTimeZoneFragment.class));
            } else if(item.equals(mWiFiInfo)) {
                Bundle args= new Bundle();
                args.putString("com.torvilor.android.BRIDGE",mBridgeInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsBridgeWifiFragment.class);
                activity.nextFragment(klassBundle);
            } else if(item.equals(mDeviceInfo)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.UNIQUE_ID", mBridgeInfo.getUniqueId());

                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class);
                activity.nextFragment(klassBundle);
            }
        }
    }

    void gotoCameraPage()
    {
        // Opens the main screen and finishes this fragment. The flags put the main screen in a new
        // task with nothing left under it.
        Intent intent = new Intent(activity,MainScreenActivity.class);
        // Open the main screen in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTextCmdClick(String s) {
        // Only the back command is handled, and it acts like a system back press. The command
        // string must not be null.
        if(s.equals(getBackString())) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onNotification(IBSNotification notification) {
        // Ignored when the fragment is detached, when the notification has no device id, when
        // it is for another device, or when the bridge was not found.
        if(getActivity() == null || notification.getGatewayDevice() == null
                || notification.getGatewayDevice().getDeviceId() == null || mBridgeInfo == null)
            return;

        // Notifications for any other device are dropped.
        if(!notification.getGatewayDevice().getDeviceId().equals(mBridgeInfo.getDeviceId())) {
            return;
        }
        // refresh touches views, so it is run on the UI thread. It rebuilds the whole list and
        // status from the bridge object.
        getActivity().runOnUiThread(() -> {
            refresh();
        });
    }
}
