/*
 * Presenter for a camera's device settings screen: it builds the list of settings rows and bottom
 * buttons from the camera's state, connection state, capabilities and the user's permissions, then
 * turns row taps, switch toggles and button presses into navigation or HTTP requests. createItems
 * stores each tappable row in a field. onItemClick and onSwitchClick match a tapped row against
 * those fields with equals and route to the camera router, or to the parent base station router
 * for rows that the base station's item creator builds. bind must run before any click handler,
 * because it creates both routers and registers this presenter as the switch and power listener.
 * Device notifications and data model events for this camera or its parent post a refresh.
 */
package com.torvilor.android.settings.device.presenter;

import android.app.ActivityManager;
import android.graphics.Color;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.activityzones.ActivityZonesUtil;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SimpleAsyncSSEResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.security.PkiDataSender;
import com.torvilor.android.security.SecurityUtils;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.ISwitchClicked;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.SettingsCameraLedFragment;
import com.torvilor.android.settings.base.SettingsRouter;
import com.torvilor.android.settings.device.itemcreator.SettingsBasestationItemCreator;
import com.torvilor.android.settings.device.itemcreator.SettingsDeviceItemCreator;
import com.torvilor.android.settings.device.router.SettingsBasestationRouter;
import com.torvilor.android.settings.device.router.SettingsCameraRouter;
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesView;
import com.torvilor.android.settings.deviceutilities.SettingsDeviceUtilitiesFragment;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertButton;
import com.torvilor.android.utils.alert.AlertModel;
import com.torvilor.android.widget.productinfo.ProductInfoController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera settings presenter built on the generic capabilities presenter. It also receives loading
 * callbacks from routed screens, camera on/off changes from the product info header, and switch
 * taps from the list.
 */
public class SettingsCameraPresenter extends SettingsDeviceCapabilitiesPresenter<CameraInfo> implements SettingsRouter.OnLoadingListener, ProductInfoController.OnDeviceOnChangedListener, ISwitchClicked {

    private static final String TAG = SettingsCameraPresenter.class.getSimpleName();
    /**
     * Row fields are assigned only when createItems adds that row. They exist so that the click
     * handlers can tell which row was tapped by comparing it with equals.
     */
    private EntryItem mItemArloMobile;
    private EntryItem mItemAudioSettings;
    private EntryItem mItemVideoSettings;
    private EntryItem mItemArloSmart;
    private EntryItem mItemApnSettings;
    private EntryItem mItemWifi;
    private EntryItemSwitch mItemSwitchRoaming;
    private EntryItem mItemNetworkMode;
    private EntryItem mItemUsbStorage;
    private EntryItem mItemSdStorage;
    private EntryItem mItemCameraLed;
    private EntryItemSwitch mItemWalkthroughTutorial;

    private EntryItem mItemTemperature;
    private EntryItem mItemHumidity;
    private EntryItem mItemAirQuality;

    private EntryItem mItemTimeZone;
    private EntryItem mItemDeviceInfo;
    /**
     * Builds the device info and device utilities rows from the camera itself.
     */
    private SettingsDeviceItemCreator<CameraInfo> mItemCreator;
    /**
     * Created in bind for the parent base station. It opens the screens whose settings belong to
     * the base station: time zone, USB storage and flicker.
     */
    private SettingsBasestationRouter mParentRouter;
    /**
     * Builds the time zone, flicker, SD and USB storage rows from the parent base station rather
     * than from the camera.
     */
    private SettingsBasestationItemCreator mParentItemCreator;

    private EntryItem mItemFlicker;
    private EntryItem mItemDeviceUtilities;
    private EntryItem mItemActivityZoneSettings;
    /**
     * Stays null until bind runs, so every navigation path depends on bind having been called
     * first.
     */
    SettingsCameraRouter mRouter;

    /**
     * Both item creators are made here, before any view exists, so the camera must already carry
     * its parent base station.
     */
    public SettingsCameraPresenter(CameraInfo device) {
        super(device);
        mItemCreator = new SettingsDeviceItemCreator<>(device);
        mParentItemCreator = new SettingsBasestationItemCreator(device.getParentBasestation());;
    }

    /**
     * Set only when the PKI sharing feature is on and both the private key and this camera's peer
     * certificate exist.
     */
    private EntryItem mItemSendPki;

    /**
     * super.bind runs first so that getView() returns v for the calls below. The routers need the
     * view's navigator, so they can only be created here and not in the constructor.
     */
    @Override
    public void bind(SettingsDeviceCapabilitiesView v) {
        super.bind(v);
        v.setOnSwitchClickListener(this);
        mRouter = new SettingsCameraRouter(v.getNavigator(), getDevice());
        mParentRouter = new SettingsBasestationRouter(v.getNavigator(), getDevice().getParentBasestation());
        // The activate button's visibility is controlled in refresh. This line only wires its tap
        // to the router.
        getView().setOnActivateButtonClickListener(mRouter::toActivateCamera);
        // Makes onDeviceOnChanged receive the camera on/off toggle from the product info header.
        getProductInfoController().setOnDeviceOnChangedListener(this);
    }

    protected SettingsCameraRouter getRouter() {
        return mRouter;
    }

    /**
     * The batteryCritical state still counts as online, so settings stay reachable on a low
     * battery. The connecting and unavailable states count as offline.
     */
    private boolean isOnline() {
        return getDevice().getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available ||
                getDevice().getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.batteryCritical;
    }

    /**
     * The activate button shows for the same two states, deactivated and synced, that make
     * getStatus report the device as inactive.
     */
    @Override
    protected void refresh() {
        super.refresh();
        if (getView() != null) {
            getView().setActivateButtonVisible(getDevice().getState() == ArloSmartDevice.DEVICE_STATE.deactivated || getDevice().getState() == ArloSmartDevice.DEVICE_STATE.synced);
        }
    }

    /**
     * The inactive state takes priority over connection state. Otherwise, connecting and
     * unavailable map to status labels, and any other state returns null, meaning no status label.
     */
    @Override
    protected String getStatus() {
        if (getDevice().getState() == ArloSmartDevice.DEVICE_STATE.deactivated || getDevice().getState() == ArloSmartDevice.DEVICE_STATE.synced) {
            return getString(R.string.system_device_settings_disabled_label_device_is_inactive);
        }
        final IBSNotification.ConnectionState connectionState = getDevice().getPropertiesData().getConnectionState();
        if (connectionState == IBSNotification.ConnectionState.connecting) {
            return getString(R.string.status_label_getting_status);
        } else if (connectionState == IBSNotification.ConnectionState.unavailable) {
            return getString(R.string.status_label_offline);
        }
        return null;
    }

    /**
     * Returns an empty list when capabilities are not loaded yet, or when the state is neither
     * synced nor provisioned. The rows appear in this order: general, video, audio, storage,
     * sensors, then PKI. Each row is added only when its capability, permission and online checks
     * all pass.
     */
    @Override
    protected List<Item> createItems() {
        List<Item> items = new ArrayList<>();

        if (getCapabilities() == null) {
            return items;
        }

        if (getDevice().getState() == ArloSmartDevice.DEVICE_STATE.synced || getDevice().getState() == ArloSmartDevice.DEVICE_STATE.provisioned) {

            SectionItem generalSectionItem = new SectionItem(getString(R.string.cw_general).toUpperCase());
            generalSectionItem.setBackgroundColor(Color.WHITE);
            items.add(generalSectionItem);

            // The tutorial, battery, connectivity, time zone and flicker rows need a provisioned
            // camera that is online. A synced camera skips straight to the LED and device info
            // rows.
            if (getDevice().getState() == ArloSmartDevice.DEVICE_STATE.provisioned && isOnline()) {
                // Only one model id gets the walkthrough tutorial switch. Its state comes from the
                // stored preference that onSwitchClick writes.
                if (getDevice().getModelId().equals("ABC1000")) {
                    mItemWalkthroughTutorial = new EntryItemSwitch(getString(R.string.bbc_tour_splash_pg_title), null);
                    mItemWalkthroughTutorial.setSwitchOn(Preferences.canShowArloBabyTourEducational());
                    items.add(mItemWalkthroughTutorial);
                }

                // Battery needs a non-null power state, and the view renders that state into the
                // row.
                if (getCapabilities().hasBattery() && isOnline() && getPermissions().canSeeBattery() && getDevice().getPowerState() != null) {
                    EntryItem batteryItem = new EntryItem(getString(R.string.system_settings_camera_label_battery), null);
                    batteryItem.setView(getView().createViewForBatteryItem(getDevice().getPowerState()));
                    items.add(batteryItem);
                }

                if (getCapabilities().hasConnectivity() && getPermissions().canSeeConnection() && isOnline()) {
                    if (getCapabilities().getConnectivity().hasEthernet() && getDevice().getEthernetState() != null) {
                        final EntryItem ethernetItem = new EntryItem(getString(R.string.system_settings_device_settings_label_ethernet), null);
                        ethernetItem.setView(getView().createViewForNetworkItem(getDevice().getEthernetState()));
                        items.add(ethernetItem);
                    }

                    if (getCapabilities().getConnectivity().hasWiFi()) {
                        if (getDevice().getNetworkState() != null) {
                            mItemWifi = new EntryItem(getString(R.string.chime_device_settings_connected_to), null);
                            mItemWifi.setView(getView().createViewForNetworkItem(getDevice().getNetworkState()));
                            // The arrow shows only with connection-change permission on the two
                            // listed device types or the one model id. onItemClick repeats this
                            // exact check, so tapping a row without an arrow does nothing.
                            mItemWifi.setArrowVisible(getPermissions().canChangeConnection() && (getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || getDevice().getModelId().equalsIgnoreCase("ABC1000")));
                            items.add(mItemWifi);
                        }
                    }

                    if (getCapabilities().getConnectivity().hasLTE()) {
                        // The usage row needs mobile plan statistics whose plan id resolves to a
                        // known plan. If either is missing, the row is skipped.
                        if (getDevice().isArloMobilePlan() && getDevice().getArloMobileStatistics() != null
                                && VuezoneModel.getMobilePlan(getDevice().getArloMobileStatistics().getPlanId()) != null) {
                            mItemArloMobile = new EntryItem(getString(R.string.system_settings_lte_mvno_title_arlo_mobile_usage), null);
                            mItemArloMobile.setArrowVisible(true);
                            items.add(mItemArloMobile);
                        }

                        // The APN row depends only on connection-change permission. It has no
                        // online check, so it can show while the LTE detail rows below are hidden.
                        if (getPermissions().canChangeConnection()) {
                            // Add APN settings
                            mItemApnSettings = new EntryItem(getString(R.string.system_settings_lte_camera_label_apn_settings), null);
                            mItemApnSettings.setArrowVisible(true);
                            items.add(mItemApnSettings);

                        }

                        // LTE options are looked up by model id and the parent base station's
                        // carrier firmware. If either lookup yields null, both the roaming and
                        // network mode permissions stay null, and their rows are not added.
                        DevicePermissions devicePermissions = DevicePermissions.getPermissions(getDevice().getModelId());
                        DevicePermissions.Connectivity connectivity = null;
                        if (devicePermissions != null) {
                            connectivity = devicePermissions.getLteConnectivityOption(getDevice().getParentBasestation().getLteCarrierFw());
                        }


                        DevicePermissions.PermissionType roamingPermission = null;
                        if (connectivity != null) {
                            roamingPermission = connectivity.getRoamingPermission();
                        }

                        if (getPermissions().canChangeConnection() && isOnline()) {
                            // A Hidden permission removes the roaming switch. Any other non-null
                            // permission shows it, and it stays enabled only for ReadWrite, so
                            // other values show the current setting read-only.
                            if (roamingPermission != null && roamingPermission != DevicePermissions.PermissionType.Hidden) {
                                mItemSwitchRoaming = new EntryItemSwitch(getString(R.string.system_settings_lte_camera_label_roaming), null);
                                // The switch reflects the roaming flag stored on the parent base
                                // station, which is what refresh rebuilds from after a failed
                                // change.
                                mItemSwitchRoaming.setSwitchOn(getDevice().getParentBasestation().getLteRoamingAllowed());
                                mItemSwitchRoaming.setEnabled(roamingPermission == DevicePermissions.PermissionType.ReadWrite);
                                items.add(mItemSwitchRoaming);
                            }
                        }

                        if (getDevice().getLteState() != null) {
                            // LTE signal strength
                            final EntryItem lteItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_signal_strength), null);
                            lteItem.setView(getView().createViewForNetworkItem(getDevice().getLteState()));
                            items.add(lteItem);
                        }

                        DevicePermissions.PermissionType networkPermission = null;
                        if (connectivity != null) {
                            networkPermission = connectivity.getNetworkModePermission();
                        }
                        if (getPermissions().canChangeConnection() && isOnline()) {
                            if (networkPermission != null && networkPermission != DevicePermissions.PermissionType.Hidden) {
                                mItemNetworkMode = new EntryItem(getString(R.string.system_settings_lte_camera_label_network_mode), null);
                                mItemNetworkMode.setTextColorId(R.color.arlo_green);
                                // The arrow shows only for ReadWrite. onItemClick checks ReadWrite
                                // again before opening the network mode screen.
                                if (networkPermission == DevicePermissions.PermissionType.ReadWrite) {
                                    mItemNetworkMode.setArrowVisible(true);
                                }

                                String networkMode = getDevice().getParentBasestation().getLteNetworkMode();
                                // Three mode strings map to labels, compared case-insensitively.
                                // Any other value leaves the row's text unset, but the row is
                                // still added.
                                if (networkMode.equalsIgnoreCase("auto"))
                                    mItemNetworkMode.setText(getString(R.string.system_settings_lte_camera_network_mode_label_auto));
                                else if (networkMode.equalsIgnoreCase("lteOnly"))
                                    mItemNetworkMode.setText(getString(R.string.system_settings_lte_camera_network_mode_label_lte));
                                else if (networkMode.equalsIgnoreCase("wcdmaOnly"))
                                    mItemNetworkMode.setText(getString(R.string.system_settings_lte_camera_network_mode_label_hspa));
                                items.add(mItemNetworkMode);
                            }
                        }

                        if (isOnline()) {
                            final EntryItem lteBandItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_band), null);
                            lteBandItem.setTextColorId(R.color.arlo_green);
                            // The band label joins the upper-cased active network name and the RF
                            // band. For example, "lte" and 4 give "LTE B4".
                            lteBandItem.setText(getDevice().getParentBasestation().getLteActiveNetwork().toUpperCase() + " B" + getDevice().getParentBasestation().getLteRfBand());
                            items.add(lteBandItem);

                            // IP address of LTE CAM
                            final EntryItem ipItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_ip_address), null);
                            ipItem.setTextColorId(R.color.arlo_green);
                            ipItem.setText(getDevice().getParentBasestation().getLteWwanIpAddr());
                            items.add(ipItem);
                        }

                        if (getDevice().getParentBasestation().getLteImei() != null) {
                            // International Mobile Equipment Identity
                            final EntryItem imeiItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_imei_info), null);
                            imeiItem.setTextColorId(R.color.arlo_green);
                            imeiItem.setText(getDevice().getParentBasestation().getLteImei());
                            items.add(imeiItem);
                        }

                        if (getDevice().getParentBasestation().getLteIccid() != null) {
                            // SIM card identifier
                            final EntryItem iccidItem = new EntryItem(getString(R.string.system_settings_lte_camera_label_iccid), null);
                            iccidItem.setTextColorId(R.color.arlo_green);
                            iccidItem.setText(getDevice().getParentBasestation().getLteIccid());
                            items.add(iccidItem);
                        }

                        // The phone number row is skipped for an empty string as well as for null.
                        if (getDevice().getParentBasestation().getLteMsisdn() != null && !getDevice().getParentBasestation().getLteMsisdn().isEmpty()) {
                            final EntryItem msisdnItem = new EntryItem(getString(R.string.account_setup_label_phone_number), null);
                            msisdnItem.setTextColorId(R.color.arlo_green);
                            msisdnItem.setText(getDevice().getParentBasestation().getLteMsisdn());
                            items.add(msisdnItem);
                        }

                        final String lteFW = getDevice().getParentBasestation().getLteFwVersion();
                        final String systemVersion = getDevice().getPropertiesData().getLteSystemVersion();
                        // The firmware row needs both version strings to be non-empty.
                        if (!lteFW.isEmpty() && !systemVersion.isEmpty()) {
                            final EntryItem firmwareItem = new EntryItem(getString(R.string.label_firmware), null);
                            firmwareItem.setTextColorId(R.color.arlo_green);
                            // The system version is kept up to and including its last underscore,
                            // then the LTE firmware version with its fixed prefix stripped is
                            // appended. For example, "X_1_2" with a stripped version of "9.0"
                            // gives "X_1_9.0". Without an underscore, the system version is shown
                            // unchanged.
                            if (systemVersion.contains("_")) {
                                String sBeforeLastUnderScore = systemVersion.substring(0, systemVersion.lastIndexOf("_") + 1);
                                firmwareItem.setText(sBeforeLastUnderScore +
                                        lteFW.replace("ARLO.FX.", ""));
                            } else {
                                firmwareItem.setText(systemVersion);
                            }
                            items.add(firmwareItem);
                        }
                    }
                }

                // The time zone and flicker rows come from the base station item creator, and taps
                // on them go through mParentRouter.
                if (getCapabilities().hasOlsonTimeZone() && isOnline() && getPermissions().canChangeTimezone()) {
                    mItemTimeZone = mParentItemCreator.createTimeZoneItem();
                    items.add(mItemTimeZone);
                }

                if (getCapabilities().hasFlicker() && isOnline() && getPermissions().canAdjustFlicker()) {
                    mItemFlicker = mParentItemCreator.createFlickerItem();
                    // The flicker creator can return null, in which case no row is added.
                    if (mItemFlicker != null) {
                        items.add(mItemFlicker);
                    }
                }
            }

            // Unlike the rows above, the LED row also appears for a synced camera. Its text shows
            // the LED's current on or off state in upper case.
            if (isOnline() && getPermissions().canChangeLED() && SettingsCameraLedFragment.shouldShow(getDevice())) {
                mItemCameraLed = new EntryItem(SettingsCameraLedFragment.getTitle(getDevice()), null);
                mItemCameraLed.setText(getDevice().getPropertiesData().isLedEnabled() ? getString(R.string.status_label_on).toUpperCase() : getString(R.string.status_label_off).toUpperCase());
                mItemCameraLed.setArrowVisible(true);
                mItemCameraLed.setTextColorId(R.color.arlo_green);
                items.add(mItemCameraLed);
            }

            if (getPermissions().canSeeDeviceInfo()) {
                // The device info row is given the view's alert view so that the creator can show
                // alerts from it.
                mItemDeviceInfo = mItemCreator.createDeviceInfoItem(getView().getAlertView());
                items.add(mItemDeviceInfo);
            }

            // The utilities fragment decides for itself whether this camera qualifies for the row.
            if (isOnline() && SettingsDeviceUtilitiesFragment.shouldDisplay(getDevice())) {
                mItemDeviceUtilities = mItemCreator.createDeviceUtilitiesItem();
                items.add(mItemDeviceUtilities);
            }

            // The video section needs streaming support, privacy mode off, and at least one
            // video-related capability paired with its permission. Brightness permission alone is
            // enough, because it has no capability check.
            if (isOnline() && getCapabilities().hasStreaming() && !getDevice().getPropertiesData().isPrivacyActive() &&
                    ((getCapabilities().hasAutoStream() && getPermissions().canChangeAutoStream()) ||
                            (getCapabilities().hasNightVision() && getPermissions().canChangeNightVision()) ||
                            (getCapabilities().hasMirror() && getCapabilities().hasFlip() && getPermissions().canInverImage()) ||
                            (getCapabilities().hasPowerManagement() && getPermissions().canChangeResolutionAndBatteryUsage()) ||
                            (getCapabilities().hasFieldOfView() && getPermissions().canChangeFieldOfView()) ||
                            (getCapabilities().hasResolutions() && getPermissions().canChangeResolutionAndBatteryUsage()) ||
                            (getCapabilities().hasZoom() && getPermissions().canChangeZoomAndCrop()) ||
                            (getPermissions().canChangeBrightness()) ||
                            (VuezoneModel.isAnalyticsAvailable() && ((ArloSmartUtils.isArloSmartEnabledForCamera(getDevice()) &&
                                    getPermissions().canEditArloSmart()) || getPermissions().canAddArloSmart())))) {

                items.add(new SeparatorItem());
                items.add(new SectionItem(getString(R.string.cw_Video)));

                mItemVideoSettings = new EntryItem(getString(R.string.system_settings_label_video_settings), null);
                mItemVideoSettings.setArrowVisible(true);
                items.add(mItemVideoSettings);

                // Activity zones need permission, plus either local zone support or cloud activity
                // zones for this camera.
                if (getPermissions().canChangeActivityZones() && (getCapabilities().hasActivityZonesSupport() || ActivityZonesUtil.isCameraUsingCloudActivityZones(getDevice()))) {
                    mItemActivityZoneSettings = new EntryItem(getString(R.string.camera_settings_label_activity_zones), null);
                    mItemActivityZoneSettings.setArrowVisible(true);
                    items.add(mItemActivityZoneSettings);
                }

                // This repeats the analytics condition from the section gate above. When smart
                // features are already enabled for the camera, the row shows an arrow for editing.
                // Otherwise it shows green "add" text, and onItemClick makes the same choice.
                if (VuezoneModel.isAnalyticsAvailable() && ((ArloSmartUtils.isArloSmartEnabledForCamera(getDevice()) &&
                        getPermissions().canEditArloSmart()) || getPermissions().canAddArloSmart())) {
                    mItemArloSmart = new EntryItem(getString(R.string.system_settings_arlo_smart_title_arlo_smart), null);
                    if (ArloSmartUtils.isArloSmartEnabledForCamera(getDevice())) {
                        mItemArloSmart.setArrowVisible(true);
                    } else {
                        mItemArloSmart.setText(getString(R.string.activity_add));
                        mItemArloSmart.setTextColorId(R.color.arlo_green);
                    }
                    items.add(mItemArloSmart);
                }
            }


            if (isOnline() && getCapabilities().hasAudio() && !getDevice().getPropertiesData().isPrivacyActive() && getPermissions().canChangeSpeaker()) {
                items.add(new SeparatorItem());
                items.add(new SectionItem(getString(R.string.mode_wiz_common_word_audio)));

                mItemAudioSettings = new EntryItem(getString(R.string.system_settings_label_audio_settings), null);
                mItemAudioSettings.setArrowVisible(true);
                items.add(mItemAudioSettings);
            }

            if (isOnline() && getPermissions().canChangeStorage() && (getCapabilities().hasSDCardStorage() || getCapabilities().hasUSBStorage())) {
                items.add(new SeparatorItem());
                final SectionItem sectionItem = new SectionItem(getString(R.string.prefs_label_storage_title).toUpperCase());
                sectionItem.setBackgroundColor(Color.WHITE);
                items.add(sectionItem);

                // When the camera reports both SD card and USB storage, only the SD row is added
                // because of the else branch.
                if (getCapabilities().hasSDCardStorage()) {
                    mItemSdStorage = mParentItemCreator.createSdStorageItem();
                    items.add(mItemSdStorage);
                } else if (getCapabilities().hasUSBStorage()) {
                    mItemUsbStorage = mParentItemCreator.createUsbStorageItem();
                    items.add(mItemUsbStorage);
                }
            }

            // The sensors section has no separator before it. Each sensor row is added only when
            // the capabilities include a config for that sensor type.
            if (isOnline() && getCapabilities().hasAmbientSensors() && getPermissions().canEditSensorTimeline()) {
                items.add(new SectionItem(getString(R.string.cw_Sensors)));

                // Add Temperature item
                if (getCapabilities().getAmbientSensor(SensorConfig.SENSOR_TYPE.temperature) != null) {
                    mItemTemperature = new EntryItem(getString(R.string.bbc_settings_label_temperature), null);
                    mItemTemperature.setArrowVisible(true);
                    items.add(mItemTemperature);
                }

                // Add Humidity item
                if (getCapabilities().getAmbientSensor(SensorConfig.SENSOR_TYPE.humidity) != null) {
                    mItemHumidity = new EntryItem(getString(R.string.bbc_settings_label_humidity), null);
                    mItemHumidity.setArrowVisible(true);
                    items.add(mItemHumidity);
                }

                // Add Air Quality item
                if (getCapabilities().getAmbientSensor(SensorConfig.SENSOR_TYPE.airQuality) != null) {
                    mItemAirQuality = new EntryItem(getString(R.string.bbc_settings_label_air_quality), null);
                    mItemAirQuality.setArrowVisible(true);
                    items.add(mItemAirQuality);
                }
            }

            // The separator is added whenever the feature is on, even if the PKI row itself is
            // not.
            if (FeatureAvailability.isPKISharingEnabled()) {
                items.add(new SeparatorItem());
                if (SecurityUtils.getInstance().privateKeyExists() && SecurityUtils.getInstance().peerCertificateExists(getDevice().getUniqueId())) {
                    mItemSendPki = new EntryItem("Email PKI data", "Peer certificate & private key");
                    items.add(mItemSendPki);
                }
            }
        }
        return items;
    }

    /**
     * Restart appears only for a provisioned camera with a built-in base station, while that base
     * station is online and privacy mode is off. The button is enabled for one model id regardless
     * of load; for the others, it is enabled only while the parent is not busy.
     */
    @Override
    protected List<SettingsDeviceCapabilitiesView.ButtonModel> createButtons() {
        final List<SettingsDeviceCapabilitiesView.ButtonModel> buttonModels = new ArrayList<>();
        if (getPermissions().canRestart() && getDevice().isCameraBuiltInBasestation() && getDevice().getState() == ArloSmartDevice.DEVICE_STATE.provisioned && getDevice().getParentBasestation().isOnline() && !getDevice().getPropertiesData().isPrivacyActive()) {
            // Add Restart button
            buttonModels.add(new SettingsDeviceCapabilitiesView.ButtonModel(getString(R.string.system_settings_device_button_title_restart), getDevice().getModelId().equals("VML4030") || !getDevice().getParentBasestation().isBusy(), this::restartCamera));
        }

        // The remove button is enabled whenever the user has remove permission.
        if (getPermissions().canRemove()) {
            // Add Remove button
            buttonModels.add(new SettingsDeviceCapabilitiesView.ButtonModel(getString(R.string.system_settings_device_button_title_remove_device), true, this::removeCamera));
        }
        // Add Connect to Network button
        if ((getDevice().getModelId().equals("ABC1000") || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs)
                && getDevice().getState() == ArloSmartDevice.DEVICE_STATE.provisioned && !getDevice().getParentBasestation().isOnline() && !getDevice().getPropertiesData().isPrivacyActive()) {
            // Connect to Network is offered only while the parent base station is offline, the
            // reverse of the restart condition, for the same device types and model id that get
            // the Wi-Fi arrow.
            buttonModels.add(new SettingsDeviceCapabilitiesView.ButtonModel(getString(R.string.system_setup_label_connect_network), true, this::connectNetwork));
        }

        return buttonModels;
    }

    /**
     * Restarting reboots the parent base station, after a confirmation dialog. On success, the
     * base station is marked offline and the screen returns to the device list. On failure, the
     * server's message is shown.
     */
    private void restartCamera() {
        final BaseStation baseStation = getDevice().getParentBasestation();
        if (baseStation != null) {
            // The analytics event is sent before the monkey check, so it is counted even when the
            // alert is skipped.
            AppSingleton.getInstance().sendEventGA("DeviceSettings", "RestartDevice", null);

            // When the UI is being driven by the platform's monkey test tool, the method returns
            // before showing any dialog or sending a reboot.
            if (ActivityManager.isUserAMonkey()) {
                return;
            }

            final AlertModel alertModel = new AlertModel();
            alertModel.setMessage(String.format(getString(R.string.base_station_settings_confirm_restart), getDevice().getDeviceName()));
            alertModel.setNegativeButton(new AlertButton(null, null));
            alertModel.setPositiveButton(new AlertButton(null, (dialog, which) -> {
                getView().startLoading();
                // Restart device
                HttpApi.getInstance().rebootBS(AppSingleton.getInstance().getApplicationContext(), baseStation, new SimpleAsyncSSEResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean result, int status, String message) {
                        stopLoading();
                        if (result) {
                            baseStation.setOnline(false);
                            mRouter.toDevices();
                        } else {
                            displayError(message);
                        }
                    }
                });
            }));
            getView().displayAlertDialog(alertModel);
        }
    }

    /**
     * Removal runs in steps after confirmation: it calls the remove API, then on success marks the
     * camera removed, deletes its certificates and automation rules, and reloads the device list.
     * It shows a success dialog only after that reload completes.
     */
    private void removeCamera() {
        AppSingleton.getInstance().sendEventGA("DeviceSettings", "RemoveDevice", null);

        if (ActivityManager.isUserAMonkey()) {
            return;
        }

        final AlertModel alertModel = new AlertModel();
        alertModel.setMessage(String.format(getString(R.string.camera_settings_label_confirm_remove_camera), getDevice().getDeviceName()));
        alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), null));
        alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialog, which) -> {
            getView().startLoading();
            HttpApi.getInstance().removeCamera(AppSingleton.getInstance().getApplicationContext(), getDevice(), (result, status, message) -> {
                if (result) {
                    getDevice().setState(ArloSmartDevice.DEVICE_STATE.removed);

                    // Remove Certificates
                    SecurityUtils.getInstance().removeCertificates(getDevice().getUniqueId());

                    // Remove rules
                    ArloAutomationConfig.getInstance().removeRulesForDeviceId(getDevice().getDeviceId());

                    // The loading indicator stays up until the device reload returns. The reload's
                    // own result is not checked before the success dialog is shown.
                    DeviceUtils.getInstance().callGetDevices(AppSingleton.getInstance(), (result1, status1, message1) -> {
                        // Observers receive a DEVICES_ADDED event only if the reload reported a
                        // change in the device set.
                        if (AppSingleton.getInstance().isDevicesChanged())
                            VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.DEVICES_ADDED);

                        stopLoading();
                        final AlertModel successAlertModel = new AlertModel();
                        // The success dialog cannot be dismissed by the back button or an outside
                        // tap, so its button, which goes to the device list, is the only way out.
                        successAlertModel.setCancelable(false);
                        successAlertModel.setCancelableOnTouchOutside(false);
                        successAlertModel.setMessage(SettingsCameraPresenter.this.getString(R.string.camera_settings_label_success_remove_camera));
                        successAlertModel.setPositiveButton(new AlertButton(null, (dialog1, which1) -> mRouter.toDevices()));
                        getView().displayAlertDialog(successAlertModel);
                    });
                } else {
                    stopLoading();
                    // A null message from the server falls back to the generic internal error
                    // title.
                    displayError(message == null ? getString(R.string.error_internal_title) : message);
                }
            });
        }));
        getView().displayAlertDialog(alertModel);
    }

    /**
     * Navigation waits until device support data is initialized, showing a loading indicator
     * meanwhile. One model id goes to APN settings, and all other devices go to Wi-Fi setup.
     */
    private void connectNetwork() {
        DeviceSupport.getInstance().runAfterInitialized(new DeviceSupport.AfterInitializedRunnable() {
            @Override
            public void onLoadStarted() {
                getView().startLoading();
            }

            @Override
            public void onLoadFinished() {
                stopLoading();
            }

            @Override
            public void run() {
                if (getDevice().getModelId().equalsIgnoreCase("VML4030")) {
                    mRouter.toLteApnSettings();
                } else {
                    mRouter.toWifiSetup();
                }
            }
        });

    }

    /**
     * Sends only the roamingAllowed flag for this camera. On failure, refresh rebuilds the switch
     * from the parent base station's stored value, undoing the toggle. A response object stops
     * loading and merges any returned properties into the camera.
     */
    private void setRoamingEnabled(boolean roamingAllowed) {
        try {
            final JSONObject json = new JSONObject();
            json.put("roamingAllowed", roamingAllowed);
            getView().startLoading();
            // Call Api
            HttpApi.getInstance().setLTECamera(json, getDevice(), new SimpleAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean result, int status, String message) {
                    if (!result) {
                        // Refresh item for original state
                        refresh();
                        getView().stopLoading();
                        getView().displayError(message);
                    }
                }

                @Override
                public void parseJsonResponseObject(JSONObject object) {
                    getView().stopLoading();
                    if (object != null && object.optJSONObject("properties") != null)
                        getDevice().parsePropertiesJsonObject(object.optJSONObject("properties"));
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Lets screens opened through the router show or hide this view's loading indicator.
     */
    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading) {// Show progress
            getView().startLoading();
        } else {
            stopLoading();
        }
    }

    /**
     * The first field that equals the tapped item wins. Rows that navigate conditionally re-check
     * the same permission that decided their arrow, so a row without an arrow does nothing.
     */
    @Override
    public void onItemClick(Item item) {
        if (item.equals(mItemArloMobile)) {
            // Show Arlo Mobile details
            mRouter.toArloMobileUsage();
        }else if (item.equals(mItemDeviceUtilities)) {
            // Open device utilities view
            mRouter.toDeviceUtilities();
        } else if (item.equals(mItemTimeZone)) {
            // Open device time zone view
            mParentRouter.toTimeZone();
        } else if (item.equals(mItemVideoSettings)) {
            // Open device video settings view
            AppSingleton.getInstance().sendViewGA("DeviceSettings_VideoSettings");
            mRouter.toVideoSettings();
        } else if (item.equals(mItemActivityZoneSettings)) {
            // Open device activity zone settings view
            mRouter.toActivityZoneSettings();
        } else if (item.equals(mItemAudioSettings)) {
            // Open device audio settings view
            AppSingleton.getInstance().sendViewGA("DeviceSettings_AudioSettings");
            mRouter.toAudioSettings();
        } else if (item.equals(mItemDeviceInfo)) {
            // Open device info view
            mRouter.toDeviceInfo();
        } else if (item.equals(mItemApnSettings)) {
            // Open Lte APN settings
            mRouter.toLteApnSettings();
        } else if (item.equals(mItemSdStorage)) {
            // Open SD storage settings
            mRouter.toSdStorageSettings();
        } else if (item.equals(mItemNetworkMode)) {
            // Open network mode settings
            final DevicePermissions devicePermissions = DevicePermissions.getPermissions(getDevice().getModelId());
            if (devicePermissions != null) {
                final DevicePermissions.Connectivity connectivity = devicePermissions.getLteConnectivityOption(getDevice().getParentBasestation().getLteCarrierFw());
                if (connectivity != null && connectivity.getNetworkModePermission() == DevicePermissions.PermissionType.ReadWrite) {
                    mRouter.toNetworkMode();
                }
            }
        } else if (item.equals(mItemUsbStorage)) {
            // Open USB storage settings
            mParentRouter.toUsbStorageSettings();
        } else if (item.equals(mItemWifi)) {
            // This is the same condition that decided whether the Wi-Fi row shows an arrow.
            if (getPermissions().canChangeConnection() && (getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq || getDevice().getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs || getDevice().getModelId().equalsIgnoreCase("ABC1000"))) {
                // Show Wi-Fi settings fragment
                AppSingleton.getInstance().sendViewGA("DeviceSettings_WiFi");
                mRouter.toWifiSettings(this);
            }
        } else if (item.equals(mItemArloSmart)) {
            // Open Arlo Smart edit or add view
            if (ArloSmartUtils.isArloSmartEnabledForCamera(getDevice())) {
                mRouter.toEditArloSmart();
            } else {
                mRouter.toAddArloSmart();
            }
        } else if (item.equals(mItemCameraLed)) {
            // Edit camera "status led indicator" value
            mRouter.toLedSettings();
        } else if (item.equals(mItemSendPki)) {
            // Email PKI data
            PkiDataSender.sendForCamera(getDevice());
        } else if (item.equals(mItemTemperature)) {
            // Open Temperature fragment
            mRouter.toTemperatureSensor();
        } else if (item.equals(mItemHumidity)) {
            // Open Humidity fragment
            mRouter.toHumiditySensor();
        } else if (item.equals(mItemAirQuality)) {
            // Open Air Quality fragment
            mRouter.toAirQualitySensor();
        } else if (item.equals(mItemFlicker)) {
            // Open Flicker fragment
            mParentRouter.toFlicker();
        }
    }

    /**
     * eis.isSwitchOn() is read as the value the user just chose. Turning roaming off sends the
     * change at once. Turning it on first asks for confirmation in a dialog that cannot be
     * cancelled: No flips the switch back and refreshes, while Yes sends the change.
     */
    @Override
    public void onSwitchClick(EntryItemSwitch eis) {
        if (eis.equals(mItemSwitchRoaming)) {
            if (!eis.isSwitchOn()) {
                setRoamingEnabled(eis.isSwitchOn());
            } else {
                final AlertModel alertModel = new AlertModel();
                alertModel.setTitle(getString(R.string.system_settings_lte_dialog_title_allow_roaming));
                alertModel.setMessage(getString(R.string.system_settings_lte_dialog_label_allow_roaming));
                alertModel.setNegativeButton(new AlertButton(getString(R.string.activity_no), (dialog, which) -> {
                    eis.setSwitchOn(!eis.isSwitchOn());
                    refresh();
                }));
                alertModel.setPositiveButton(new AlertButton(getString(R.string.activity_yes), (dialog, which) -> setRoamingEnabled(eis.isSwitchOn())));
                alertModel.setCancelableOnTouchOutside(false);
                alertModel.setCancelable(false);
                getView().displayAlertDialog(alertModel);
            }
        } else if (eis.equals(mItemWalkthroughTutorial)) {
            // The tutorial preference always follows the switch. Turning it on also re-enables
            // four related educational hints, and turning it off leaves those hints as they are.
            Preferences.setShowArloBabyTourEducational(eis.isSwitchOn());

            if (eis.isSwitchOn()) {
                Preferences.setShowAddSoundEducational(true);
                Preferences.setShowSoundPlayerPlayListEducational(true);
                Preferences.setShowAirSensorTimelinesEducation(true);
                Preferences.setShowEditSensorSettingsEducational(true);
            }
        }
    }

    /**
     * "on" means privacy mode inactive. The local flag is changed before the request so that the
     * list updates at once. A failure reverts the flag and refreshes, and a response carrying
     * privacyActive overwrites the local flag with the server's value.
     */
    @Override
    public void onDeviceOnChanged(ProductInfoController controller, boolean on) {
        // Returns when nothing would change. For example, with on = false and privacy already
        // active, on == !true holds, so no request is sent.
        if (on == !getDevice().getPropertiesData().isPrivacyActive()) {
            return;
        }

        AppSingleton.getInstance().sendEventGA("DeviceSettings", "CameraOnOff", null);
        getView().startLoading();
        final boolean privacyActive = !on;
        getDevice().getPropertiesData().setPrivacyActive(privacyActive);
        try {
            final JSONObject json = new JSONObject();
            json.put("privacyActive", privacyActive);
            HttpApi.getInstance().setCamera(json, getDevice(), new SimpleAsyncSSEResponseProcessor() {
                @Override
                public void onHttpFinished(boolean result, int status, String message) {
                    stopLoading();
                    if (!result) {
                        getDevice().getPropertiesData().setPrivacyActive(!privacyActive);
                        if (getView() != null) {
                            // The refresh is posted to the view because this callback's thread is
                            // not guaranteed to be the UI thread, and the view may already be
                            // gone.
                            getView().post(SettingsCameraPresenter.this::refresh);
                        }
                        displayError(message);
                    }
                }

                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    if (jsonObject.has("properties")) {
                        try {
                            final JSONObject properties = jsonObject.getJSONObject("properties");
                            if (properties.has("privacyActive")) {
                                final boolean privacyActiveNew = properties.getBoolean("privacyActive");
                                getDevice().getPropertiesData().setPrivacyActive(privacyActiveNew);
                                refresh();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Bad response: " + e.getMessage());
            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    /**
     * Refreshes for a notification about this camera itself, or about the gateway whose id matches
     * this camera's parent id.
     */
    @Override
    public void onNotification(DeviceNotification deviceNotification) {
        if ( ( (deviceNotification.getSmartDevice() != null) && deviceNotification.getSmartDevice().getDeviceId().equals(getDevice().getDeviceId()) )
                ||  ((deviceNotification.getGatewayDevice()  != null) && getDevice().getParentId().equals(deviceNotification.getGatewayDevice().getDeviceId())) ) {
            getView().post(this::refresh);
        }
    }

    /**
     * Refreshes for a camera change event carrying this camera's id, or a base station change
     * event carrying its parent's id. Events with a null id are ignored.
     */
    @Override
    public void onDataModelChange(DataModelEventClass dmec) {
        if (( (dmec.getEventType()  == DataModelEventClass.ChangeType.CAMERA_CHANGE) && (dmec.getDeviceID() != null) && dmec.getDeviceID().equals(getDevice().getDeviceId()) ) ||
                ( (dmec.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) && (dmec.getDeviceID() != null) && dmec.getDeviceID().equals(getDevice().getParentId())  )) {
            getView().post(this::refresh);
        }
    }
}
