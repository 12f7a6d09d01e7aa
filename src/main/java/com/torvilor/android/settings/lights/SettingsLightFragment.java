/*
 * Shows and edits the settings of one smart light that hangs off a bridge, as a list of rows
 * rebuilt from the light's current model. onCreateView resolves the light and its parent bridge
 * from the fragment arguments, wires the list, adapter and remove button, registers for
 * server-sent notifications, and then calls refresh. refresh fills the shared item list that the
 * adapter renders, and the row fields it keeps route clicks to sub-screens. Brightness changes and
 * the range-finder test are sent through HttpApi with a wait dialog and written back to the
 * LightInfo. Removal deletes the device, reloads the device list and restarts the main screen.
 */
package com.torvilor.android.settings.lights;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.BatteryTech;
import com.torvilor.android.devices.enums.ChargerTech;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.devices.enums.OnOff;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.devices.lights.LightTextUtils;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SettingsDeviceInfoFragment;
import com.torvilor.android.settings.SettingsDeviceNameFragment;
import com.torvilor.android.settings.SettingsGen4MotionTestFragment;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.utils.KeyboardUtils;

/**
 * The fragment is its own listener for row clicks, seek bar moves, switch toggles and
 * notifications, so all of those callbacks share the fields below and run against the same
 * LightInfo instance.
 */
public class SettingsLightFragment extends SetupBaseFragment implements AdapterView.OnItemClickListener, ISeekBarChangedListener, ISwitchClicked, INotificationListener {

    /**
     * Used twice: as the test duration sent to the server and as the length of the local countdown
     * that switches the test off again (300 s = 300000 ms).
     */
    public static final int RANGE_FINDER_DURATION_SECS = 300;
    private static final String TAG_LOG = SettingsLightFragment.class.getName();

    /**
     * The adapter is built over mItems itself, so clearing and refilling that list in refresh
     * changes what the adapter shows.
     */
    private EntryAdapter mAdapter;
    private EntryItemSeekBar mItemBrightness;

    /**
     * Row references are kept so onItemClick can find which row was tapped by comparing against
     * them; a row that refresh did not build stays null (or keeps an older instance) and never
     * matches a clicked item.
     */
    private EntryItem mItemDeviceName;
    private EntryItem mItemBattery, mItemConnection;
    private EntryItem mItemDeviceInfo;
    private EntryItem mItemColor, mItemFlash, mItemDuration, mItemDuskToDawn;

    private EntryItemSwitch rangeFinderSwitch;

    private ListView mListView;
    private ArloTextView mTextViewStatus;
    private View mButtonRemove;

    /**
     * Rebuilt from scratch on every refresh; order of insertion is the order shown on screen.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    private LightInfo mLightInfo;
    private BridgeInfo mBridgeInfo;

    private DeviceCapabilities mCapabilities;
    /**
     * Non-null only while a range-finder test started from this screen is counting down.
     */
    private CountDownTimer rangeFinderTimer;

    private EntryItem motionTestItem;

    /**
     * Supplies only the layout resource; the empty field array means this setup screen has no
     * input fields.
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_light, null, new SetupField[0]);
    }

    /**
     * The first header value is the back label; onTextCmdClick compares against the same string to
     * handle the back action.
     */
    @Override
    public void setupHeader(View view) {
        View header_bar_view = view.findViewById(R.id.settings_bar_light);
        if (header_bar_view != null) {
            String[] values = {getBackString(), getString(R.string.camera_settings_label_title), null};
            bar.setup(header_bar_view, values, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);


        // The light id comes from the fragment arguments; the parent cast assumes a light's parent
        // is always a BridgeInfo.
        mLightInfo = DeviceUtils.getInstance().getLight(getArguments().getString("com.torvilor.android.LIGHT"));
        mBridgeInfo = mLightInfo != null ? (BridgeInfo) mLightInfo.getParent() : null;
        // Without both the light and its bridge nothing is wired and refresh is never called, so
        // every later method that dereferences mLightInfo or mBridgeInfo relies on this branch
        // having been taken.
        if (mLightInfo == null || mBridgeInfo == null) {
            delayedFinish();
        } else {
            mCapabilities = mLightInfo.getDeviceCapabilities();

            mListView = (ListView) v.findViewById(R.id.settings_light_listview);
            mListView.setOnItemClickListener(this);

            // Listeners are set before the first refresh so the seek bar and switch rows built
            // there already report back to this fragment.
            mAdapter = new EntryAdapter(activity, mItems);
            mAdapter.setOnSeekBarChangedListener(this);
            mAdapter.setOnSwitchClickedListener(this);

            mTextViewStatus = (ArloTextView) v.findViewById(R.id.settings_light_status_textview);

            mButtonRemove = v.findViewById(R.id.settings_light_button_remove);
            ((ArloButton) mButtonRemove).setText(getString(R.string.activity_remove_device));

            // Removal needs a confirmation; only the neutral (yes) button starts processRemoval,
            // and the no button just closes the dialog.
            mButtonRemove.setOnClickListener(v1 -> {
                hideSoftKeyboard(activity);

                final Alert confirmRemovalDialog = new Alert(activity, Alert.ALERT_TYPE.CONFIRM);
                confirmRemovalDialog.setNeutralButtonText(getResourceString(R.string.activity_yes));
                confirmRemovalDialog.setNegativeButtonText(getResourceString(R.string.activity_no));
                confirmRemovalDialog.show(null, getResourceString(R.string.gen_prompt_remove_device), (dialog, which) -> processRemoval(), null);
            });

            // Registers for notifications that trigger onNotification and a refresh when light
            // resources change.
            SseUtils.addSSEListener(this);

            refresh();
        }
        return v;
    }

    /**
     * The timer is cancelled first so its onFinish cannot also fire and send a second disable
     * command.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rangeFinderTimer != null) {
            rangeFinderTimer.cancel();
            rangeFinderTimer = null;
        }
        // If the model still shows the range-finder test as on, a disable command is sent so the
        // light does not stay in test mode after the screen goes away.
        if (mLightInfo != null && mLightInfo.isRangeFinderTestEnabled()) {
            sendRangeFinderTestCommand(false);
        }
    }

    /**
     * Must only run after the fragment is attached, since it reads string resources and the
     * activity's inflater; the early return covers notifications or HTTP callbacks that arrive
     * before attachment.
     */
    final void refresh() {
        if (!isAdded()) {
            Log.w(TAG_LOG, "Cannot refresh - fragment not yet added to activity");
            return;
        }
        // Starting from an empty list avoids duplicate rows when refresh runs again after a change
        // or notification.
        mItems.clear();

        updateStatus();

        mItems.add(new SectionItem(getString(R.string.lights_setting_subtitle_overhead_light).toUpperCase()));

        mItemDeviceName = new EntryItem(getString(R.string.base_station_settings_label_name), null);
        mItemDeviceName.setEnabled(false);
        mItemDeviceName.setArrowVisible(mLightInfo.getPermissions().canChangeName());
        mItemDeviceName.setSubtitle(mLightInfo.getDeviceName());
        mItemDeviceName.setEnabled(true);
        mItems.add(mItemDeviceName);

        // Everything below the name row needs a reachable, idle light on an online bridge with
        // known capabilities; otherwise the list shows only the section header and the name, and
        // updateStatus explains why.
        if ((mLightInfo.getConnectionState() == ConnectionState.available)
                && !mLightInfo.isUpdateInProgress()
                && mBridgeInfo.isOnline()
                && mCapabilities != null) {

            // The battery row is built only for lights whose capabilities report a battery.
            if (mCapabilities.hasBattery()) {

                LinearLayout layoutBattery = (LinearLayout) getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.custom_view_light_battery, null);

                ArloTextView tvBatterySignalPercentage = (ArloTextView) layoutBattery
                        .findViewById(R.id.list_item_entry_battery_signal_percentage);
                // The level is shown both as text and as the drawable level, e.g. 80 gives the
                // text 80% and image level 80 on the battery_levels drawable.
                tvBatterySignalPercentage.setText(mLightInfo.getBatteryLevel() + "%");

                ImageView ivBatterySignalIcon = (ImageView) layoutBattery
                        .findViewById(R.id.settings_imageview_battery_level);
                ivBatterySignalIcon.setImageResource(R.drawable.battery_levels);
                ivBatterySignalIcon
                        .setImageLevel(mLightInfo.getBatteryLevel());

                // If any of the three power fields is unknown, the icon is hidden and only the
                // percentage text remains.
                if ((mLightInfo.getChargingState() == null)
                        || (mLightInfo.getChargerTech() == null)
                        || (mLightInfo.getBatteryTech() == null)) {
                    ivBatterySignalIcon.setVisibility(View.GONE);
                } else {
                    // With a charger: a battery gives the charging or charged icon depending on
                    // charging state, and no battery gives the power cable icon.
                    if (mLightInfo.getChargerTech() != ChargerTech.none) {

                        if (mLightInfo.getBatteryTech() != BatteryTech.none) {
                            if (mLightInfo.getChargingState() == OnOff.on) {
                                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charging);
                            } else {
                                ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_charged);
                            }
                        } else {
                            ivBatterySignalIcon.setImageResource(R.drawable.ic_power_cable);
                        }

                    } else {
                        // Without a charger: a battery gives the level drawable again, and no
                        // battery gives the not-charging icon; every one of these branches ends
                        // with the icon visible.
                        if (mLightInfo.getBatteryTech() != BatteryTech.none) {
                            ivBatterySignalIcon.setImageResource(R.drawable.battery_levels);
                            ivBatterySignalIcon
                                    .setImageLevel(mLightInfo
                                            .getBatteryLevel());
                        } else {
                            ivBatterySignalIcon.setImageResource(R.drawable.ic_battery_not_charging);
                        }
                    }
                    ivBatterySignalIcon.setVisibility(View.VISIBLE);
                }
                mItemBattery = new EntryItem(getString(R.string.system_settings_camera_label_battery),
                        null);
                mItemBattery.setView(layoutBattery);
                mItems.add(mItemBattery);
            }

            // The connection row always shows the same linked-to-bridge text, and its Wi-Fi signal
            // icon is hidden.
            LinearLayout layout = (LinearLayout) getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.custom_view_with_wifi_gen4_graphic,
                            null);

            ArloTextView tvWifiSSID = (ArloTextView) layout
                    .findViewById(R.id.list_item_entry_wifi_ssid);
            tvWifiSSID.setText(getString(R.string.lights_setting_info_linked_to_bridge));

            ImageView ivWifiSignalIcon = (ImageView) layout
                    .findViewById(R.id.settings_imageview_wifi_level);
            ivWifiSignalIcon.setVisibility(View.GONE);

            mItemConnection = new EntryItem(
                    getResourceString(R.string.system_settings_gen4_ios_label_connection), null);
            mItemConnection.setView(layout);
            mItems.add(mItemConnection);

            // Light option rows are collected separately so their section header can be added only
            // when at least one row qualifies.
            final ArrayList<Item> manualLightOptions = new ArrayList<>();

            // Each option row needs the matching permission plus the capability entry; brightness
            // also takes its seek bar range from the capability min and max.
            if (mLightInfo.getPermissions().canChangeLightBrightness() && mCapabilities.getLightSetting() != null && mCapabilities.getLightSetting().getBrightness() != null) {
                mItemBrightness = new EntryItemSeekBar(getString(R.string.cw_brightness),
                        null, mLightInfo.getBrightness(),
                        mCapabilities.getLightSetting().getBrightness().getMin(),
                        mCapabilities.getLightSetting().getBrightness().getMax());
                // The label is the value as a share of the maximum, rounded: value 37 with max 255
                // gives 37/255 = 0.145, times 100 = 14.5, shown as 15%; the float cast keeps the
                // division from truncating to 0.
                mItemBrightness.setStringifier(value -> Math
                        .round(((float) value / mCapabilities.getLightSetting().getBrightness().getMax()) * 100) + "%");
                mItemBrightness.setCustomLayoutResource(R.layout.custom_view_light_brightness);
                manualLightOptions.add(mItemBrightness);
            }

            // The color row also needs a known color mode on the light; its subtitle names the
            // mode, and the swatch image appears only in single-color mode, tinted with the single
            // color.
            if (mLightInfo.getPermissions().canChangeLightColor() && mCapabilities.getLightSetting() != null && mCapabilities.getLightSetting().getColor() != null && mLightInfo.getColorMode() != null) {
                mItemColor = new EntryItem(getString(R.string.cw_color), LightTextUtils.getColorModeString(getActivity(), mLightInfo.getColorMode()));
                LinearLayout modeView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_view_light_color_mode, null);
                TextView modeText = (TextView) modeView.findViewById(R.id.list_item_light_mode_text);
                modeText.setVisibility(View.GONE);

                ImageView modeColor = (ImageView) modeView.findViewById(R.id.list_item_light_mode_color);
                if (mLightInfo.getColorMode() == LightInfo.ColorMode.single) {
                    modeColor.setColorFilter(mLightInfo.getSingleColor());
                    modeColor.setVisibility(View.VISIBLE);
                }
                mItemColor.setView(modeView);
                mItemColor.setArrowVisible(true);
                manualLightOptions.add(mItemColor);
            }

            if (mLightInfo.getPermissions().canChangeLightFlashCycle() && mCapabilities.getLightSetting() != null && mCapabilities.getLightSetting().getFlash() != null && mLightInfo.getFlash() != null) {
                mItemFlash = new EntryItem(getString(R.string.cw_flash), LightTextUtils.getFlashString(getActivity(), mLightInfo.getFlash()));
                mItemFlash.setArrowVisible(true);
                manualLightOptions.add(mItemFlash);
            }

            if (mLightInfo.getPermissions().canChangeLightDuration() && mCapabilities.getLightSetting() != null && mCapabilities.getLightSetting().getDuration() != null) {
                mItemDuration = new EntryItem(getString(R.string.lights_setting_label_light_duration), getLightDurationText(mLightInfo.getDuration()));
                mItemDuration.setArrowVisible(true);
                manualLightOptions.add(mItemDuration);
            }

            // This description row counts as a light option on its own, so it alone is enough to
            // make the section header appear.
            if (mLightInfo.getPermissions().canModesEdit()) {
                manualLightOptions.add(new DescriptionItem(getString(R.string.lights_setting_infor_for_motion_triggered)));
            }

            // The dusk-to-dawn row is followed directly by its explanatory description row.
            if (mLightInfo.getPermissions().canChangeDuskToDawn() && mCapabilities.getLightSetting() != null && mCapabilities.getLightAlsSensitivity() != null) {
                mItemDuskToDawn = new EntryItem(getString(R.string.lights_setting_title_dusk_to_dawn), null);
                mItemDuskToDawn.setArrowVisible(true);
                manualLightOptions.add(mItemDuskToDawn);
                manualLightOptions.add(new DescriptionItem(getString(R.string.lights_setting_info_adjust_ambient_light)));
            }

            // Inserting at index 0 puts the header above the collected rows, and an empty
            // collection adds nothing, so the header never appears alone.
            if (!manualLightOptions.isEmpty()) {
                manualLightOptions.add(0, new SectionItem(getString(R.string.lights_setting_subtitle_light_option).toUpperCase()));
                mItems.addAll(manualLightOptions);
            }

            // The installation-support header is added together with the motion test row; the row
            // shows a busy label when disabled.
            if (mLightInfo.getPermissions().canUseLightMotionDetectionTest() && mCapabilities.hasLightMotionDetectionTest()) {
                mItems.add(new SectionItem(getString(R.string.lights_settings_info_installation_support).toUpperCase()));

                motionTestItem = new EntryItem(getResourceString(R.string.camera_settings_label_motion_detection_test), getResourceString(R.string.lights_settings_info_motion_sensitivity));
                motionTestItem.setArrowVisible(true);
                motionTestItem.setTextOnDisabled(getResourceString(R.string.status_label_busy));
                mItems.add(motionTestItem);
            }

            // The switch reflects the model flag, which sendRangeFinderTestCommand updates only
            // after a successful request.
            if (mLightInfo.getPermissions().canUseLightRangeDetectionTest() && mCapabilities.hasLightRangeFinderTest()) {
                rangeFinderSwitch = new EntryItemSwitch(getResourceString(R.string.lights_settings_subtitle_range_finder_test), getResourceString(R.string.lights_settings_info_move_light_around));
                rangeFinderSwitch.setArrowVisible(false);
                rangeFinderSwitch.setSwitchOn(mLightInfo.isRangeFinderTestEnabled());
                mItems.add(rangeFinderSwitch);
            }

            mItems.add(new SectionItem(getString(R.string.cw_Device).toUpperCase()));
            mItemDeviceInfo = new EntryItem(getString(R.string.system_settings_device_settings_label_device_info), null);
            mItemDeviceInfo.setArrowVisible(true);
            // The device info row carries an alert view only when an update exists and the user
            // may update the device.
            if (mLightInfo.isUpdateAvailable() && mLightInfo.getPermissions().canUpdateDevice()) {
                mItemDeviceInfo.setView(getAlertView());
            }
            mItems.add(mItemDeviceInfo);
        }

        // Setting the adapter again makes the list redraw from the rebuilt mItems.
        mListView.setAdapter(mAdapter);
        // Remove visibility is applied on every refresh, including when the light is offline or
        // busy.
        mButtonRemove.setVisibility(mLightInfo.getPermissions().canRemove() ? View.VISIBLE : View.GONE);

        if (getActivity() != null) {
            KeyboardUtils.hideKeyboardInitiallyAndOnTouchOutside(getActivity());
        }
    }

    /**
     * Checks run in priority order: connecting or no capabilities shows getting status; otherwise
     * unavailable light or offline bridge shows offline; otherwise an update in progress shows its
     * own label, and only a fully idle, online light hides the status line.
     */
    private void updateStatus() {

        if ((mLightInfo.getConnectionState() == ConnectionState.connecting)
                || (mCapabilities == null)) {
            mTextViewStatus.setText(getString(R.string.status_label_getting_status));
            mTextViewStatus.setVisibility(View.VISIBLE);

        } else if ((mLightInfo.getConnectionState() == ConnectionState.unavailable)
                || !mBridgeInfo.isOnline()) {
            mTextViewStatus.setText(getString(R.string.status_label_offline));
            mTextViewStatus.setVisibility(View.VISIBLE);

        } else {
            if (mLightInfo.isUpdateInProgress()) {
                mTextViewStatus.setText(getString(R.string.app_tv_cam_state_fw_update_in_progress));
                mTextViewStatus.setVisibility(View.VISIBLE);
            } else {
                mTextViewStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Duration is in seconds: 0 shows always on, 3600 or more shows whole hours (7200 gives 2,
     * 5400 gives 1), and anything else whole minutes (3599 gives 59, 90 gives 1), since integer
     * division drops the remainder.
     */
    private String getLightDurationText(int duration) {
        return duration == 0 ? getString(R.string.system_settings_qs_label_always_on) : duration >= 3600 ? getString(R.string.cw_num_hour, duration / 3600) : getString(R.string.cw_num_Minutes, duration / 60);
    }

    /**
     * The wait dialog covers the whole request and is stopped first in the callback, before
     * success or failure is handled.
     */
    private void processRemoval() {
        AppSingleton.getInstance().startWaitDialog(activity);

        // On success the app-wide devices-changed flag is set, the hosting activity is marked
        // modified and its settings items refreshed, and the device list is fetched again.
        HttpApi.getInstance().removeSmartDevice(activity, mLightInfo, (success, id, errMessage) -> {
            AppSingleton.getInstance().stopWaitDialog();

            try {
                if (success) {
                    AppSingleton.getInstance().setDevicesChanged(true);

                    if (activity != null) {
                        activity.setModifiedFlag(true);
                        activity.refreshSettingsItems();
                    }

                    // The data model event fires only if the devices-changed flag is still set
                    // when the reload returns.
                    DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (success1, id1, errMessage1) -> {

                        if (AppSingleton.getInstance().isDevicesChanged()) {
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);
                        }
                    });

                    // Automation rules that reference this light's id are dropped so none point at
                    // the removed device.
                    ArloAutomationConfig.getInstance().removeRulesForDeviceId(mLightInfo.getDeviceId());

                    if (rangeFinderTimer != null) {
                        rangeFinderTimer.cancel();
                        rangeFinderTimer = null;
                    }

                    // The range-finder timer is cancelled first so its onFinish cannot send a
                    // command for the removed device after navigation.
                    gotoCameraPage();

                } else {
                    // On failure the screen stays open and only a short toast is shown; any
                    // exception thrown while handling the result is caught and logged.
                    if (activity != null) {
                        Toast.makeText(activity, getResourceString(R.string.device_error_not_removed), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG_LOG, "Error in RemoveSiren Finish");
                if (t.getMessage() != null) {
                    Log.e(TAG_LOG, t.getMessage());
                }
            }
        });
    }

    /**
     * Each row is matched by equals against the stored row fields; the name row opens its editor
     * only with rename permission, the rest open their sub-screen directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mAdapter.getItem(position);
        if (item != null) {
            if (item.equals(mItemDeviceName)) {
                if (mLightInfo.getPermissions().canChangeName()) {
                    Bundle args = new Bundle();
                    args.putString("com.torvilor.android.UNIQUE_ID", this.mLightInfo.getUniqueId());
                    SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceNameFragment.class);
                    activity.nextFragment(klassBundle);
                }
            } else if (item.equals(mItemFlash)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightFlashFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(mItemColor)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightColorFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(mItemDuration)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightDurationFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(mItemDuskToDawn)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.LIGHT", mLightInfo.getDeviceId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsLightDuskToDawnFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(mItemDeviceInfo)) {
                Bundle args = new Bundle();
                args.putString("com.torvilor.android.UNIQUE_ID", this.mLightInfo.getUniqueId());
                SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, SettingsDeviceInfoFragment.class);
                activity.nextFragment(klassBundle);
            } else if (item.equals(motionTestItem)) {
                Bundle args = new Bundle(1);
                args.putString("com.torvilor.android.LIGHT", this.mLightInfo.getDeviceId());
                activity.nextFragment(new SettingsFragmentKlassBundle(args, SettingsGen4MotionTestFragment.class));
            }
        }
    }

    /**
     * Only the back label set in setupHeader is handled; other header commands are ignored.
     */
    @Override
    public void onTextCmdClick(String cmd) {
        if (cmd.equals(getBackString())) {
            activity.onBackPressed();
        }
    }

    /**
     * Brightness is applied optimistically: the model is set and the list redrawn first, then the
     * request is sent, and on failure the previous value is restored.
     */
    @Override
    public void onSeekBarChanged(EntryItemSeekBar itemSeekBar) {
        if (itemSeekBar.equals(mItemBrightness)) {
            final int brightness = itemSeekBar.getValue();
            // Equal values are skipped, so releasing the seek bar on the current brightness sends
            // no request.
            if (brightness != mLightInfo.getBrightness()) {
                // The old value is captured before the model changes so the callback can roll back
                // to it.
                final int backupBrightness = mLightInfo.getBrightness();
                mLightInfo.setBrightness(brightness);
                refresh();

                JSONObject json = new JSONObject();
                try {
                    json.put("brightness", brightness);
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    // The callback does nothing if the fragment has been detached in the meantime,
                    // so neither the rollback nor the wait dialog stop run in that case.
                    HttpApi.getInstance().setLight(json, mLightInfo, true, (success, id, errMessage) -> {

                        if (isAdded() && (getActivity() != null)) {
                            if (!success) {
                                mLightInfo.setBrightness(backupBrightness);
                            }
                            AppSingleton.getInstance().stopWaitDialog();
                            refresh();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The countdown runs for the full test duration with one-second ticks that do nothing; only
     * onFinish matters.
     */
    private void startRangeFinderTimer() {
        rangeFinderTimer = new CountDownTimer((long) (1000 * RANGE_FINDER_DURATION_SECS), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Clearing the field first marks the test as no longer timed before the disable
                // command is sent.
                rangeFinderTimer = null;
                sendRangeFinderTestCommand(false);
                // The switch is turned off locally and the adapter notified so the row redraws
                // without a full refresh.
                rangeFinderSwitch.setSwitchOn(false);

                mAdapter.notifyDataSetChanged();
            }
        };
        rangeFinderTimer.start();

    }

    /**
     * Sends the enable or disable request with the shared test duration; the model flag and timer
     * change only in onHttpFinished, and only when the request succeeded.
     */
    private void sendRangeFinderTestCommand(boolean enable) {

        AppSingleton.getInstance().startWaitDialog(getActivity());

        // The JSON and SSE failure callbacks do nothing here, so onHttpFinished is the only place
        // that updates state and stops the wait dialog.
        HttpApi.getInstance().setLightRangeFinderMode(mLightInfo, enable, RANGE_FINDER_DURATION_SECS, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject data) {
                // no data
            }

            @Override
            public void parseJsonResponseArray(JSONArray data) {
                // no data
            }

            @Override
            public void onHttpSSEFailed(boolean isTimeout, int reqId, String origMethod, String transId) {

            }

            @Override
            public void onHttpFinished(boolean success, int statusCode, String response) {
                if (success) {
                    mLightInfo.setRangeFinderTestEnabled(enable);
                    // Enabling starts the local countdown so the test is switched off after 300 s;
                    // disabling cancels any running countdown.
                    if (enable) {
                        startRangeFinderTimer();
                    } else {
                        if (rangeFinderTimer != null) {
                            rangeFinderTimer.cancel();
                            rangeFinderTimer = null;
                        }
                    }
                }
                // The wait dialog is stopped whether or not the request succeeded.
                AppSingleton.getInstance().stopWaitDialog();
            }
        });
    }

    /**
     * The switch is matched by identity, and its current state is sent as the requested test
     * state.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch mySwitch) {
        if (mySwitch == rangeFinderSwitch) {
            sendRangeFinderTestCommand(mySwitch.isSwitchOn());
        }
    }

    /**
     * Only notifications whose resource starts with lights or equals the light resource constant
     * cause a refresh, and nothing happens once the fragment has no activity.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        if ((getActivity() != null)
                && (notification.getResource() != null)
                && (notification.getResource().startsWith("lights") || notification.getResource().equals("com.torvilor.android.RESOURCE_LIGHT"))) {
            // The rebuild is posted to the UI thread because it touches views and the list
            // adapter.
            getActivity().runOnUiThread(() -> refresh());
        }
    }

    /**
     * Opens the main screen in a fresh task and finishes this screen.
     */
    void gotoCameraPage() {
        Intent mainIntent = new Intent(activity, MainScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing back stack, so back cannot return
        // to settings of the removed light.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mainIntent);

        finish();
    }
}
