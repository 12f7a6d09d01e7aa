/*
 * Runs the doorbell setup as a page state machine. Each call to getNextSetupPageModel or
 * getSecondaryActionSetupPageModel reads the type of the page now shown, may change flow fields
 * such as the chime choice or switch position, and returns the next page built with
 * SetupPageModel.Builder. Discovery listens two ways at once, server notifications through
 * onNotification and synced-device reports from DeviceAdder through onDeviceSynced; whichever
 * reports first fills mDoorbell under the object lock and advances the flow. Firmware checks and
 * updates run in HTTP callbacks or a polling thread that set shared flags, then post onNext to the
 * main looper so the next page reads those flags.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DeviceAdder;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.discovery.OnDeviceSyncedListener;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupCameraSelectionFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own notification and device-sync listener, so discovery events land on the same
 * object whose fields the page logic reads. Pages never store state themselves: every branch
 * decision, such as wired or battery-only install or which switch position to show, lives in the
 * fields below and survives across calls.
 */
public class DoorbellSetupFlow extends DeviceDiscoverySetupFlow implements INotificationListener,
        OnDeviceSyncedListener {

    /**
     * Log tag shared by every log call in the flow, including those inside anonymous callbacks and
     * the upgrade polling thread.
     */
    static final String TAG = DoorbellSetupFlow.class.getSimpleName();
    /**
     * Built once in the constructor from the doorbell model IDs with this flow as its
     * OnDeviceSyncedListener. It is started each time discovery begins and stopped when the
     * discovery page is left, so retries after a failed search reuse the same instance.
     */
    private final DeviceAdder deviceAdder;

    /**
     * Chooses the first page in getInitialSetupPageModel: TRADITIONAL_CHIME jumps straight to the
     * chime sound check, while DEFAULT and POWER_DOORBELL both start at the battery page.
     */
    public enum StartFromEnum {
        DEFAULT,
        POWER_DOORBELL,
        TRADITIONAL_CHIME
    }

    /**
     * Chime switch setting the user is told to use. The test-chime secondary action walks
     * mechanical, then digital1, then digital2, and after digital2 sends the user to help;
     * setSwitchPosition maps each value to its own page.
     */
    private enum ChimeSwitchPosition {
        mechanical,
        digital1,
        digital2
    }

    /**
     * Null means no doorbell has been found yet; the discovery listeners only fill it while it is
     * null. It is volatile because HTTP callbacks, the notification listener and the firmware
     * polling thread write it while the main thread reads it.
     */
    volatile DoorbellInfo mDoorbell;
    /**
     * Filled either from the doorbell's parent in setDoorbellInfo or by looking up the selected
     * device ID when discovery starts; chime-group requests and the update check use it.
     */
    private BaseStation mBaseStation;
    /**
     * Starts true and is cleared only by the secondary action on the chimeUseExisting page. The
     * chimeUseExisting and backplateSecure branches and getKbArticleKey read it, and
     * setTraditionalChimeFlag sends its value to the server.
     */
    private boolean mUseExistingChime;
    /**
     * Camera picked on the camera selection page, or null when the user skips pairing.
     */
    private CameraInfo mAssociatedCamera;
    /**
     * Starts at mechanical; the chimeTwoSounds page sets mechanical or digital1, and a failed
     * chime test moves it to the next value.
     */
    private ChimeSwitchPosition mSwitchPosition;
    private StartFromEnum mStartFrom = StartFromEnum.DEFAULT;
    /**
     * At most one firmware polling thread is kept here; startDoorbellUpdate interrupts any older
     * one before starting another, so two pollers never both call onNext.
     */
    private Thread fwUpgradeThread = null;
    /**
     * Same handler passed to the superclass, kept here for turning the screen timeout on and off
     * and for exiting.
     */
    private SetupFlowHandler mFlowHandler;

    /**
     * Set by checkDoorbellUpdate only when the server reports a version to install; the
     * firmwareCheck branch reads it to choose between updating and up to date.
     */
    boolean mHasUpdateAvailable = false;
    /**
     * Result of the last firmware update attempt, written by startDoorbellUpdate and its polling
     * thread and read when leaving the firmwareUpgrading page.
     */
    boolean mUpdateSuccess = false;
    /**
     * Version reported by the update check; the polling thread treats the update as done once the
     * doorbell reports exactly this software version.
     */
    String expectedVersion;
    /**
     * Set when the user picks the secondary action on the finish page; callers read it through
     * isChimeFlowShouldBeStarted after the flow ends.
     */
    private boolean isChimeFlowShouldBeStarted = false;

    /**
     * Stores the selected device ID both directly and through the setter, resets the chime and
     * switch defaults, and builds the DeviceAdder from the model IDs that DeviceSupport lists for
     * this flow's product type.
     */
    public DoorbellSetupFlow(Resources resources, SetupSessionModel setupSession,
                             SetupFlowHandler setupFlowHandler, String selectedDeviceId) {
        super(resources, setupSession, setupFlowHandler);
        this.selectedDeviceId = selectedDeviceId;
        setSelectedDeviceId(selectedDeviceId);
        mFlowHandler = setupFlowHandler;
        mBaseStation = null;
        mUseExistingChime = true;
        mSwitchPosition = ChimeSwitchPosition.mechanical;
        expectedVersion = null;
        // getProductType is overridden to return doorbell, so these are the doorbell model IDs,
        // the same set used for discovery call parameters.
        Set<String> modelIds = DeviceSupport.getInstance().getDeviceDescription(getProductType()).getModelIds();
        deviceAdder = new DeviceAdder(modelIds, this);
    }

    /**
     * Used when the flow starts with a known doorbell; the doorbell must not be null because its
     * parent base station is read at once.
     */
    public void setDoorbellInfo(DoorbellInfo doorbell) {
        mDoorbell = doorbell;
        mBaseStation = mDoorbell.getParentBasestation();
    }

    public void setStartFrom(StartFromEnum startFrom) {
        this.mStartFrom = startFrom;
    }

    /**
     * Limits discovery to doorbell model IDs; the two other arguments are left null.
     */
    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        return new DiscoveryCallParameters(DeviceSupport.getInstance().getDeviceDescription(ProductType.doorbell).getModelIds(), null, null);
    }

    /**
     * Order matters here: mDoorbell is cleared first so the listeners accept the next reported
     * doorbell, then the adder and SSE listener start before the base station starts searching, so
     * an early report is not missed. Returns null without a discovery page when the base station
     * cannot be found.
     */
    private SetupPageModel startDoorbellDiscovery() {
        mDoorbell = null;
        deviceAdder.start(getSelectedDeviceId());
        // Registering only once keeps repeated searches from adding this listener again, which
        // would deliver each notification twice.
        if(!SseUtils.isSSEListenerAdded(this)){
            SseUtils.addSSEListener(this);
        }
        startDiscovery(null);
        // The selected device ID is taken to be the base station's ID; the same ID becomes the
        // parent of a placeholder doorbell in initTemporaryDoorbell.
        mBaseStation = DeviceUtils.getInstance().getBaseStation(getSelectedDeviceId());
        // With no base station there is no discovery page, so the screen timeout turned off at
        // flow start is turned back on before returning null.
        if (mBaseStation == null) {
            Log.d(TAG, "Cannot find basestation " + getSelectedDeviceId());
            // this shouldn't really happen...
            mFlowHandler.disableScreenTimeout(false);
            return null;
        }
        mBaseStation.startDiscovery();

        // The WPS callbacks only log their results; the discovery page moves on through the
        // listeners that fill mDoorbell, not through this response.
        HttpApi.getInstance().enableWPSOnGatewayDevice(mBaseStation, ArloSmartDevice.DEVICE_TYPE.doorbell, new IAsyncSSEResponseProcessor() {
            @Override
            public void parseJsonResponseObject(JSONObject jsonObject) {
                Log.d(TAG, "APD Doorbell parseJsonResponseObject: " + (jsonObject != null ? jsonObject.toString() : ""));
            }

            @Override
            public void parseJsonResponseArray(JSONArray jsonArray) {
                Log.d(TAG, "APD Doorbell parseJsonResponseArray: " + (jsonArray != null ? jsonArray.toString() : ""));
            }

            @Override
            public void onHttpSSEFailed(boolean b, int i, String e, String resourceId) {
                Log.d(TAG, "APD Doorbell onHttpSSEFailed errMessage: " + e);
            }

            @Override
            public void onHttpFinished(boolean b, int i, String e) {
                Log.d(TAG,"APD Doorbell onHttpFinished: success: " + b + " errMessage: " + e);
            }
        });

        return createDeviceDiscoverySetupPageModel(SetupPageType.doorbellDiscovery);
    }

    /**
     * Builds the switch page for the current mSwitchPosition: mechanical shows the position 2
     * strings and image, digital1 position 1 and digital2 position 3. The same page type is used
     * for all three, so the next-page logic treats them alike.
     */
    private SetupPageModel setSwitchPosition() {
        if (mSwitchPosition == ChimeSwitchPosition.mechanical) {
            return new SetupPageModel.Builder(SetupPageType.doorbellSwitch, SetupInformationalFragment.class)
                    .setTitle(resources.getString(R.string.db_setup_title_set_3_way_switch_pos_2))
                    .setDescription(resources.getString(R.string.db_setup_info_set_3_way_switch_pos_2))
                    .setImageResourceId(R.drawable.img_onboarding_doorbell_3way_switch2)
                    .setHelpVisible(true)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        } else if (mSwitchPosition == ChimeSwitchPosition.digital1) {
            return new SetupPageModel.Builder(SetupPageType.doorbellSwitch, SetupInformationalFragment.class)
                    .setTitle(resources.getString(R.string.db_setup_title_set_3_way_switch_pos_1))
                    .setDescription(resources.getString(R.string.db_setup_info_set_3_way_switch_pos_1))
                    .setImageResourceId(R.drawable.img_onboarding_doorbell_3way_switch1)
                    .setHelpVisible(true)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        } else if (mSwitchPosition == ChimeSwitchPosition.digital2) {
            return new SetupPageModel.Builder(SetupPageType.doorbellSwitch, SetupInformationalFragment.class)
                    .setTitle(resources.getString(R.string.db_setup_title_set_3_way_switch_pos_3))
                    .setDescription(resources.getString(R.string.db_setup_info_set_3_way_switch_pos_3))
                    .setImageResourceId(R.drawable.img_onboarding_doorbell_3way_switch3)
                    .setHelpVisible(true)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        }
        Log.e(TAG, "Unhandled switch position: " + mSwitchPosition.name());
        return null;
    }

    /**
     * First page for a normal start and the page shown again after a failed search. It clears the
     * pages above it on the stack and does not advance on its own, so the user must press continue
     * once the battery is in.
     */
    private SetupPageModel powerDoorbell() {
        return new SetupPageModel.Builder(SetupPageType.addBattery, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.db_setup_title_power_your_db))
                .setDescription(resources.getString(R.string.db_setup_info_once_insert_batt))
                .setImageResourceId(R.drawable.img_onboarding_doorbell_insertbattery)
                .setGoNextOnTimeout(false)
                .setClearStackTop(true)
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    /**
     * The superclass gets the first chance to answer, since it handles its own discovery pages;
     * only when it returns null does this switch pick the next page. The usual path is addBattery,
     * ledLight, doorbellDiscovery, discoverySuccess, firmwareCheck, a firmware result, nameDevice,
     * cameraSelection, chimeUseExisting and then either the wiring pages or straight to
     * backplateSecure, ending at doorbellSecure and finish.
     */
    @Override
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel deviceDiscoveryPageModel = super.getNextSetupPageModel();
        if (deviceDiscoveryPageModel != null) {
            return deviceDiscoveryPageModel;
        }
        // currentSetupPageModel must be set by this point; each case answers for the page the user
        // is leaving, not for the page being built.
        switch (currentSetupPageModel.getSetupPageType()) {
            // The pulse animation sits at the same relative position (0.500f, 0.525f) used on the
            // later doorbell-front pages so the highlight lines up with the same image.
            case addBattery: {
                return new SetupPageModel.Builder(SetupPageType.ledLight, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_make_sure_led_flashing))
                        .setDescription(resources.getString(R.string.db_setup_info_when_led_flash))
                        .setHelpVisible(true)
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setAnimationPosition(new SetupAnimationPosition(0.500f, 0.525f))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            }
            // Continuing past the LED check starts discovery; this can return null if the base
            // station lookup fails.
            case ledLight: {
                return startDoorbellDiscovery();
            }
            // Leaving the discovery page always stops the adder and the discovery first, so no
            // late report can change mDoorbell while the result page is chosen. mDoorbell decides
            // between the failure page and the success page.
            case doorbellDiscovery: {
                deviceAdder.stop();
                stopDiscovery(null);

                // No doorbell reported: the failure page blocks back navigation, retries through
                // its primary button and offers factory-reset help as its secondary action.
                if (mDoorbell == null) {
                    return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setHelpVisible(true)
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset))
                            .create();
                }
                // Success page has no button; after 4000 ms it advances by itself into the
                // firmware check.
                SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.discoverySuccess, SetupInformationalFragment.class);
                builder.setBackNavigationAvailable(false)
                        .setTitle(resources.getString(R.string.db_setup_title_doorbell_found))
                        .setAnimationResourceId(R.raw.anim_search_positive)
                        .setBackNavigationAvailable(false)
                        .setPageDisplayTimeout(4000)
                        .setGoNextOnTimeout(true);


                return builder.create();
            }
            // Only reached after discovery succeeded, so mDoorbell is set. The update check runs
            // in the background and this page has no button; it advances when checkDoorbellUpdate
            // posts onNext about 3 seconds after the server answers.
            case discoverySuccess: {
                Log.d(TAG, "Discovered device " + mDoorbell.getDeviceId());
                checkDoorbellUpdate();
                return new SetupPageModel.Builder(SetupPageType.firmwareCheck, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.bridge_fw_update_title_checking_for_updates))
                        .setDescription(resources.getString(R.string.bridge_fw_update_info_wait_till_update_found))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setAnimationPosition(new SetupAnimationPosition(0.500f, 0.525f))
                        .setBackNavigationAvailable(false)
                        .create();
            }
            // mHasUpdateAvailable was set by the check callback before it posted onNext. With an
            // update, the upgrade starts and a waiting page is shown until startDoorbellUpdate
            // posts onNext; without one, the up-to-date page advances after 3000 ms.
            case firmwareCheck: {
                if (mHasUpdateAvailable) {
                    startDoorbellUpdate();
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_updating_fw))
                            .setDescription(resources.getString(R.string.fw_update_db_info_currently_updating_five_min))
                            .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setAnimationPosition(new SetupAnimationPosition(0.500f, 0.525f))
                            .setBackNavigationAvailable(false)
                            .create();
                } else {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpToDate, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_firmware_title_arlo_device_up_to_date))
                            .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setAnimationPosition(new SetupAnimationPosition(0.500f, 0.525f))
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(true)
                            .setPageDisplayTimeout(3000)
                            .create();
                }
            }
            // Reached through the onNext posted by startDoorbellUpdate or its poller, after
            // mUpdateSuccess has been written for this attempt.
            case firmwareUpgrading: {
                if (mUpdateSuccess) {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeSuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_completed))
                            .setDescription(resources.getString(R.string.db_fw_info_update_succeeded))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                } else {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_incompleted))
                            .setDescription(resources.getString(R.string.db_fw_info_update_failed))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.setup_firmware_link_try_again_later))
                            .create();
                }
            }
            // A finished update and an up-to-date device both continue to naming; the name itself
            // is saved through onDeviceNameSelected.
            case firmwareUpgradeSuccess:
            case firmwareUpToDate:
                return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_name_your_db))
                        .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                        .create();
            // Camera pairing comes right after naming; its secondary action skips pairing and
            // clears mAssociatedCamera.
            case nameDevice: {
                return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupCameraSelectionFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_select_cam_to_pair))
                        .setDescription(resources.getString(R.string.db_setup_info_select_cam_to_pair))
                        .setHelpVisible(true)
                        .setSecondaryActionText(resources.getString(R.string.system_arlo_smart_educational_dialog_button_maybe_later))
                        .create();
            }
            // The primary button on the failure page retries the whole update and shows the
            // waiting page again; the secondary action skips ahead to naming instead.
            case firmwareUpgradeFailure: {
                startDoorbellUpdate();
                return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.bs_fw_update_title_updating_fw))
                        .setDescription(resources.getString(R.string.fw_update_db_info_currently_updating_five_min))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                        .setAnimationPosition(new SetupAnimationPosition(0.500f, 0.525f))
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setBackNavigationAvailable(false)
                        .create();
            }
            // Retrying clears any doorbell and goes back to the battery page, so the loop runs
            // battery, LED and discovery again.
            case discoveryFailed: {
                mDoorbell = null;
                return powerDoorbell();
            }
            // The primary action here keeps whatever camera was selected; the skip variant in
            // getSecondaryActionSetupPageModel builds the same page with a plain continue button.
            case cameraSelection:
                return new SetupPageModel.Builder(SetupPageType.chimeUseExisting, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.chime_setup_title_use_existing_chime))
                        .setDescription(resources.getString(R.string.chime_setup_info_use_existing_chime))
                        .setAnimationResourceId(R.raw.doorbell)
                        .setButtonText(resources.getString(R.string.activity_yes_continue))
                        .setSecondaryActionText(resources.getString(R.string.activity_dont_use_my_chime))
                        .create();

            // mUseExistingChime is still true unless cleared, so the flag is sent as true before
            // the sound check page. If it is false, no page is returned.
            case chimeUseExisting:
                if (mUseExistingChime) {
                    setTraditionalChimeFlag();

                    return new SetupPageModel.Builder(SetupPageType.chimeTwoSounds, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.chime_setup_title_make_distinct_sound))
                            .setDescription(resources.getString(R.string.chime_setup_info_make_distinct_sound))
                            .setYouTubeID(getVideoID("chimeType"))
                            .setButtonText(resources.getString(R.string.activity_yes_i_hear_two_sounds))
                            .setHelpVisible(true)
                            .setSecondaryActionText(resources.getString(R.string.activity_no_i_have_digital_chime))
                            .create();
                }
                return null;

            // The primary answer means two distinct sounds, a mechanical chime; the secondary
            // action sets digital1 instead. Both lead to the turn-off-power page.
            case chimeTwoSounds:
                mSwitchPosition = ChimeSwitchPosition.mechanical;
                return new SetupPageModel.Builder(SetupPageType.turnOffBreaker, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_turn_off_power))
                        .setDescription(resources.getString(R.string.db_setup_info_turn_off_power))
                        .setAnimationResourceId(R.raw.breaker_02)
                        .setHelpVisible(true)
                        .setTipText(resources.getString(R.string.db_setup_info_shock_hazard))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // The wiring steps below run in a fixed order: remove old doorbell, wiring video,
            // connect wires, then secure the backplate.
            case turnOffBreaker:
                return new SetupPageModel.Builder(SetupPageType.removeOldDoorbell, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_remove_old_db))
                        .setDescription(resources.getString(R.string.db_setup_info_remove_old_db))
                        .setHelpVisible(true)
                        .setAnimationResourceId(R.raw.doorbell)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            case removeOldDoorbell:
                return new SetupPageModel.Builder(SetupPageType.removeOldDoorbellVideo, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_wire_your_db))
                        .setDescription(resources.getString(R.string.db_setup_info_wire_your_db))
                        .setYouTubeID(getVideoID("wireDoorbell"))
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            case removeOldDoorbellVideo:
                return new SetupPageModel.Builder(SetupPageType.doorbellConnectWires, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_connect_db))
                        .setDescription(resources.getString(R.string.db_setup_info_connect_db))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_wire)
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            case doorbellConnectWires:
                return new SetupPageModel.Builder(SetupPageType.backplateSecure, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_secure_to_wall))
                        .setDescription(resources.getString(R.string.db_setup_info_secure_to_wall))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_secure)
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // Splits on the chime choice: with an existing chime the user restores power and sets
            // the chime switch; without one the flow jumps to the battery cover page, skipping
            // switch, mount and chime test.
            case backplateSecure:
                if (mUseExistingChime) {
                    // Same breaker animation as the turn-off page, played here with a speed of
                    // -1f.
                    return new SetupPageModel.Builder(SetupPageType.turnOnBreaker, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.db_setup_title_turn_on_power))
                            .setDescription(resources.getString(R.string.db_setup_info_turn_on_power))
                            .setHelpVisible(true)
                            .setAnimationResourceId(R.raw.breaker_02)
                            .setAnimationSpeed(-1f)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                }
                return new SetupPageModel.Builder(SetupPageType.doorbellSecure, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_tittle_secure_db_battery_cover))
                        .setDescription(resources.getString(R.string.db_setup_info_db_battery_cover))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_secure2)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // Power is back on, so the switch video comes next, followed by the page for the
            // chosen switch position.
            case turnOnBreaker:
                return new SetupPageModel.Builder(SetupPageType.doorbellSwitchVideo, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_let_us_walk_you))
                        .setDescription(resources.getString(R.string.db_setup_info_let_us_walk_you))
                        .setYouTubeID(getVideoID("switchSetting"))
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // Shows the page for mSwitchPosition as set on the chimeTwoSounds page or by a failed
            // chime test.
            case doorbellSwitchVideo:
                return setSwitchPosition();

            // After setting the switch the user mounts the doorbell; each failed test returns here
            // through doorbellSwitch, so mounting is shown again after every new switch setting.
            case doorbellSwitch:
                return new SetupPageModel.Builder(SetupPageType.doorbellMount, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_attach_your_db))
                        .setDescription(resources.getString(R.string.db_setup_info_attach_your_db))
                        .setHelpVisible(true)
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_mount)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // The secondary action on the test page is the chime-did-not-ring path that moves to
            // the next switch position.
            case doorbellMount:
                return new SetupPageModel.Builder(SetupPageType.testChime, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.chime_setup_title_test_your_chime))
                        .setDescription(resources.getString(R.string.chime_setup_info_test_your_chime))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setSecondaryActionText(resources.getString(R.string.chime_setup_link_my_chime_didnt_ring))
                        .create();
            // The chime rang, so the traditional chime is added to this doorbell's chime group on
            // the server. The request runs in the background and the next page is returned at
            // once, without waiting for it. When no group is found for the doorbell, no request is
            // sent.
            case testChime:
                DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(mBaseStation, mDoorbell.getDeviceId());
                if (group != null) {
                    Set<String> chimes = group.getChimes();
                    // A group with no chime set gets an empty one so the add below works; adding
                    // an entry already in the set leaves the set unchanged.
                    if (chimes == null) {
                        chimes = new HashSet<>();
                    }
                    chimes.add("traditionalChime");
                    group.setChimes(chimes);

                    // The response refreshes mDoorbell's properties; a failure is only logged and
                    // does not change the page.
                    HttpApi.getInstance().setDoorbellChimeGroup(mBaseStation, group, new IAsyncSSEResponseProcessor() {

                        @Override
                        public void parseJsonResponseObject(JSONObject jsonObject) {
                            try {

                                // A response without a properties object makes getJSONObject throw
                                // JSONException, which is caught and printed.
                                mDoorbell.parsePropertiesJsonObject(jsonObject.getJSONObject("properties"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void parseJsonResponseArray(JSONArray jsonArray) {
                            // ignore
                        }

                        @Override
                        public void onHttpSSEFailed(boolean b, int i, String e, String resourceId) {
                            // ignore
                        }

                        @Override
                        public void onHttpFinished(boolean success, int i, String e) {
                            if (success) {
                                Log.d(TAG, "Successfully associated traditional chime with doorbell " + mDoorbell.getDeviceId());
                            } else {
                                Log.e(TAG, "Failed to associate traditional chime with doorbell " + mDoorbell.getDeviceId());
                            }
                        }
                    });
                }
                // Same battery cover page as the no-chime branch of backplateSecure, here without
                // the help link.
                return new SetupPageModel.Builder(SetupPageType.doorbellSecure, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_tittle_secure_db_battery_cover))
                        .setDescription(resources.getString(R.string.db_setup_info_db_battery_cover))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_secure2)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // The device list refresh runs in the background; its callback stops any wait dialog
            // and only logs the result, while the finish page is returned immediately.
            case doorbellSecure: {
                HttpApi.getInstance().getDevices(AppSingleton.getInstance().getApplicationContext(), false, (success, i, e) -> {
                    AppSingleton.getInstance().stopWaitDialog();
                    if (success)
                    {
                        Log.d(TAG, "Refresh successful");
                    } else {
                        Log.d(TAG, "Refresh failed.");
                    }
                });

                return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.db_setup_title_db_now_active))
                        .setAnimationResourceId(R.raw.anim_search_positive)
                        .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                        .setSecondaryActionText(resources.getString(R.string.activity_add_new_chime))
                        .create();
            }

            // Finishing turns the screen timeout back on and exits, then breaks out to the shared
            // tail, which turns it back on a second time and returns null.
            case finish:
                mFlowHandler.disableScreenTimeout(false);
                setupFlowHandler.exit();
                break;
        }
        // Reached by the finish page and by any page type without a case here; the screen timeout
        // set at flow start is turned back on before returning no page.
        mFlowHandler.disableScreenTimeout(false);
        return null;
    }

    /**
     * Handles the secondary button by page type; types not listed, and the finish page after it
     * sets its flag, fall through to the superclass.
     */
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                // Skipping camera pairing clears any earlier choice and moves to the chime
                // question with a plain continue button.
                case cameraSelection:
                    mAssociatedCamera = null;
                    Log.d(TAG, "No camera associated with doorbell");
                    return new SetupPageModel.Builder(SetupPageType.chimeUseExisting, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.chime_setup_title_use_existing_chime))
                            .setDescription(resources.getString(R.string.chime_setup_info_use_existing_chime))
                            .setAnimationResourceId(R.raw.doorbell)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setSecondaryActionText(resources.getString(R.string.activity_dont_use_my_chime))
                            .create();
                // The flag is cleared before setTraditionalChimeFlag runs, so the server receives
                // false; the flow then jumps to backplateSecure, skipping the power and wiring
                // pages.
                case chimeUseExisting:
                    mUseExistingChime = false;
                    setTraditionalChimeFlag();
                    return new SetupPageModel.Builder(SetupPageType.backplateSecure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.db_setup_title_secure_to_wall))
                            .setDescription(resources.getString(R.string.db_setup_info_secure_to_wall))
                            .setHelpVisible(true)
                            .setImageResourceId(R.drawable.img_onboarding_doorbell_secure)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                // No two distinct sounds means a digital chime, so the first switch page shown
                // later is position 1.
                case chimeTwoSounds:
                    mSwitchPosition = ChimeSwitchPosition.digital1;
                    return new SetupPageModel.Builder(SetupPageType.turnOffBreaker, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.db_setup_title_turn_off_power))
                            .setDescription(resources.getString(R.string.db_setup_info_turn_off_power))
                            .setHelpVisible(true)
                            .setAnimationResourceId(R.raw.breaker_02)
                            .setTipText(resources.getString(R.string.db_setup_info_shock_hazard))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                // Each missed chime test moves to the next switch position. For example, starting
                // from mechanical the first miss shows the position 1 page, the second shows
                // position 3, and a third miss at digital2 shows help instead of another switch
                // page.
                case testChime:
                    switch (mSwitchPosition) {
                        case mechanical:
                            mSwitchPosition = ChimeSwitchPosition.digital1;
                            break;
                        case digital1:
                            mSwitchPosition = ChimeSwitchPosition.digital2;
                            break;
                        case digital2:
                            return getHelpSetupPageModel();
                    }
                    return setSwitchPosition();
                // Skips a failed update and continues to naming with the current firmware.
                case firmwareUpgradeFailure:
                    return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                            .setTitle(resources.getString(R.string.db_setup_title_name_your_db))
                            .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                            .create();
                // Only sets the flag here; the break sends the call on to the superclass for the
                // page to return.
                case finish:
                    Log.d(TAG, "Starting chime flow");
                    isChimeFlowShouldBeStarted = true;
                    break;
                // Opens the help article stored under the factoryReset key of this product's
                // description.
                case discoveryFailed:
                    return getHelpSetupPageModel(getDeviceDescription().getKbArticleUrl("factoryReset"));
            }
        }
        return super.getSecondaryActionSetupPageModel();
    }

    /**
     * True only after the finish page's secondary action, telling the caller to start chime setup
     * next.
     */
    public boolean isChimeFlowShouldBeStarted() {
        return isChimeFlowShouldBeStarted;
    }

    /**
     * Sends the current mUseExistingChime value as the traditionalChime property of mDoorbell, so
     * mDoorbell must be set. A response with properties updates the local copy and closes the wait
     * dialog; a failure closes the dialog and reports the server message, or a generic error when
     * there is none.
     */
    private void setTraditionalChimeFlag() {
        try {
            // JSONObject.put declares JSONException, which is why the whole request sits inside
            // this try.
            JSONObject propertiesJson = new JSONObject();
            propertiesJson.put("traditionalChime", mUseExistingChime);
            HttpApi.getInstance().setDoorbell(propertiesJson, mDoorbell, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    try {
                        if (jsonObject.has("properties"))
                            mDoorbell.parsePropertiesJsonObject(jsonObject.getJSONObject("properties"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppSingleton.getInstance().stopWaitDialog();
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {
                }

                @Override
                public void  onHttpSSEFailed(boolean b, int i, String e, String resourceId) {
                }

                @Override
                public void  onHttpFinished(boolean b, int i, String e) {
                    if (!b) {
                        AppSingleton.getInstance().stopWaitDialog();
                        String errMsg = e == null ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : e;
                        VuezoneModel.reportUIError(null, errMsg);
                    }
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Drives the model IDs used in the constructor and the device description used for help links.
     */
    @Override
    public ProductType getProductType() {
        return ProductType.doorbell;
    }

    /**
     * The screen timeout stays off for the whole flow and is turned back on only where a page path
     * ends. Starting from TRADITIONAL_CHIME skips battery, discovery, firmware, naming and camera
     * pages and goes straight to the chime sound check, so the doorbell must already be set
     * through setDoorbellInfo for the flag request.
     */
    @Override
    @NonNull
    public SetupPageModel getInitialSetupPageModel() {

        // keep screen on during this flow
        mFlowHandler.disableScreenTimeout(true);

        // Sends traditionalChime as true here, since mUseExistingChime still holds its constructor
        // default.
        if (mStartFrom == StartFromEnum.TRADITIONAL_CHIME) {
            setTraditionalChimeFlag();
            return new SetupPageModel.Builder(SetupPageType.chimeTwoSounds, SetupInformationalFragment.class)
                    .setTitle(resources.getString(R.string.chime_setup_title_make_distinct_sound))
                    .setDescription(resources.getString(R.string.chime_setup_info_make_distinct_sound))
                    .setYouTubeID(getVideoID("chimeType"))
                    .setButtonText(resources.getString(R.string.activity_yes_i_hear_two_sounds))
                    .setHelpVisible(true)
                    .setSecondaryActionText(resources.getString(R.string.activity_no_i_have_digital_chime))
                    .create();
        } else {
            return powerDoorbell();
        }
    }

    /**
     * Maps a page to a help article key. For example, backplateSecure gives existingChime when the
     * user kept the chime and noWiring otherwise; discoveryFailed gives connectionFailed, and page
     * types not listed get null.
     */
    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {
        switch (setupPageType) {
            case cameraSelection:
                return "pairCamera";
            case chimeTwoSounds:
            case turnOffBreaker:
            case removeOldDoorbell:
                return "existingChime";
            case removeOldDoorbellVideo:
            case doorbellConnectWires:
                return "existingChime";
            case backplateSecure:
                if (mUseExistingChime) {
                    return "existingChime";
                } else {
                    return "noWiring";
                }
            case ledLight:
                return "led";
            case turnOnBreaker:
                return "existingChime";
            case doorbellSwitchVideo:
            case doorbellSwitch:
                return "existingChime";
            case discoveryFailed:
                return "connectionFailed";

            case testChime:
                return "testChimeFailed";
        }

        return null;
    }

    /**
     * Passing null clears the pairing; only a non-null camera is logged.
     */
    public void setAssociatedCamera(CameraInfo camera) {
        mAssociatedCamera = camera;
        if (mAssociatedCamera != null) {
            Log.d(TAG, "Associating doorbell with camera " + camera.getDeviceName());
        }
    }

    public DoorbellInfo getDoorbell() {
        return mDoorbell;
    }

    /**
     * Exposed so the update check and callers can address requests to the doorbell's base station.
     */
    public BaseStation getBaseStation() {
        return mBaseStation;
    }

    /**
     * Refreshes the device list first, then asks the server whether this doorbell has an update.
     * Whatever the answer, the flow advances about 3 seconds later: after a parsed response, or
     * after a failed request. A response with an updateAvailable object that has a version stores
     * that version and sets mHasUpdateAvailable; a missing or null updateAvailable leaves the flag
     * false.
     */
    private void checkDoorbellUpdate() {
        // Named reference to the flow, so code inside the anonymous callback below, where this
        // means the callback, can reach the flow's fields.
        DoorbellSetupFlow flow = this;
        // The refresh outcome is not checked; the update request is sent whether or not it worked.
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (success, i, e) -> {

            HttpApi.getInstance().getDeviceUpdateAvailable(flow.getBaseStation(), HttpApi.BS_RESOURCE.doorbells, flow.mDoorbell.getDeviceId(), new IAsyncSSEResponseProcessor() {

                @Override
                public void parseJsonResponseObject(JSONObject jsonObject) {
                    try {

                        // A present but null updateAvailable counts as no update, which keeps
                        // getJSONObject from throwing on it.
                        if (jsonObject.has("updateAvailable") && !jsonObject.isNull("updateAvailable")) {
                            JSONObject updateAvailable = jsonObject.getJSONObject("updateAvailable");
                            if (updateAvailable.has("version")) {
                                flow.expectedVersion = updateAvailable.getString("version");
                                Log.d(TAG, "Detected new FW update available: Version " + flow.expectedVersion);
                                flow.mHasUpdateAvailable = true;
                            }
                        }

                        // The flag is never reset here, so a value set by an earlier check in the
                        // same flow stays true.
                        if (!flow.mHasUpdateAvailable) {
                            Log.d(TAG, "No doorbell FW update available.");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Move on after 3 seconds
                    new Handler(Looper.getMainLooper()).postDelayed(() -> flow.getFlowHandler().onNext(), 3000);
                }

                @Override
                public void parseJsonResponseArray(JSONArray jsonArray) {
                    // Ignore
                }

                @Override
                public void onHttpSSEFailed(boolean b, int i, String e, String resourceId) {
                    // Ignore
                }

                @Override
                public void onHttpFinished(boolean success, int i, String e) {

                    Log.d(TAG, "checkDoorbellUpdate success = " + success);

                    // Only failures post onNext here; on success the parse callback has already
                    // scheduled it, so the page advances once.
                    if (!success) {
                        // Move on after 3 seconds
                        new Handler(Looper.getMainLooper()).postDelayed(() -> flow.getFlowHandler().onNext(), 3000);
                    }

                }
            });

        });
    }

    /**
     * mUpdateSuccess is set true up front; failure paths below set it false before posting onNext.
     * Any earlier poller is interrupted first so only one can finish the page. Every outcome,
     * success, failure, timeout or no update, reaches the flow handler through the main-looper
     * handler.
     */
    private void startDoorbellUpdate() {
        mUpdateSuccess = true;

        // An interrupted poller returns without calling onNext, so the old attempt cannot advance
        // the page after this one starts.
        if (fwUpgradeThread != null) {
            fwUpgradeThread.interrupt();
            fwUpgradeThread = null;
        }

        // Main-looper handler so that onNext from the HTTP callback or the polling thread runs on
        // the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        DoorbellSetupFlow flow = this;
        try {
            // Constructing the updater throws NoFwUpdateAvailableException when there is nothing
            // to install, handled below as a success.
            DeviceFwUpdater fwUpdater = new DeviceFwUpdater(mDoorbell);
            fwUpdater.requestUpdate((success, i, e) -> {
                if (success) {
                    Log.d(TAG, "Started Doorbell FW update...");

                    // Time out in 5 minutes
                    final int TIMEOUT_SECONDS = 300;
                    // With 300 loops and a 1000 ms sleep each, the poller waits about 300 seconds,
                    // five minutes, before giving up.
                    final int REFRESH_RATE = 1000;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            int loopCount = 0;

                            // Each pass reloads the doorbell from DeviceUtils, keeping the
                            // previous object when the lookup returns null, and compares its
                            // software version with expectedVersion.
                            while (loopCount < TIMEOUT_SECONDS) {
                                DoorbellInfo latest = DeviceUtils.getInstance().getDeviceByDeviceId(flow.mDoorbell.getDeviceId(), DoorbellInfo.class);
                                if (latest != null) {
                                    flow.mDoorbell = latest;
                                }
                                // An exact string match is needed; a null software version counts
                                // as not yet updated and the loop keeps waiting.
                                if (flow.mDoorbell != null && flow.mDoorbell.getSwVersion() != null && flow.mDoorbell.getSwVersion().equals(flow.expectedVersion)) {
                                    Log.d(TAG, "Doorbell FW Upgrade succeeded! Now at version " + flow.mDoorbell.getSwVersion());
                                    flow.mUpdateSuccess = true;
                                    handler.post(() -> flow.getFlowHandler().onNext());
                                    return;
                                } else if (loopCount % 10 == 0) {
                                    com.torvilor.android.logger.Log.d(TAG, "Waiting for upgrade to complete...");
                                }

                                // An interrupt during the sleep ends the poller quietly; the flow
                                // that interrupted it has already started a new attempt.
                                try {
                                    Thread.sleep(REFRESH_RATE);
                                } catch (InterruptedException e) {
                                    // Upgrade thread was interrupted
                                    e.printStackTrace();
                                    return;
                                }

                                loopCount++;
                            }

                            // Timed out!
                            handler.post(() -> {
                                Log.d(TAG, "Doorbell FW update timed out!");
                                flow.mUpdateSuccess = false;
                                flow.getFlowHandler().onNext();
                            });
                        }
                    };

                    // The thread is kept in the field so a retry can interrupt it.
                    flow.fwUpgradeThread = new Thread(runnable);
                    flow.fwUpgradeThread.start();
                } else {
                    // The update request itself failed, so no poller starts and the failure page
                    // follows.
                    Log.e(TAG, "Error: " + e);
                    handler.post(() -> {
                        Log.d(TAG, "Doorbell FW update trigger failed!");
                        flow.mUpdateSuccess = false;
                        flow.getFlowHandler().onNext();
                    });
                }
            });
        } catch (NoFwUpdateAvailableException e) {
            // Nothing to install counts as success, so the flow moves to the completed page and
            // then to naming.
            Log.w(TAG, "No FW update found! Continuing...");
            handler.post(() -> {
                flow.mUpdateSuccess = true;
                flow.getFlowHandler().onNext();
            });
        }
    }

    /**
     * Refreshes the device list, swaps in the refreshed doorbell when the lookup finds it, then
     * renames it. The callback is optional; when given, it gets loading turned off and the rename
     * result, or the refresh error, with a generic message when the server gave none.
     */
    @Override
    public void onDeviceNameSelected(String deviceName, OperationCallback callback) {
        DoorbellSetupFlow flow = this;
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (success, i, e) -> {
            if (success) {
                DoorbellInfo refreshed = DeviceUtils.getInstance().getDeviceByDeviceId(flow.mDoorbell.getDeviceId(), DoorbellInfo.class);
                if (refreshed != null) {
                    flow.mDoorbell = refreshed;
                }
                Log.d(TAG, "onDeviceNameSelected: Doorbell unique ID: " + flow.mDoorbell.getUniqueId() + ", Parent ID: " + flow.mDoorbell.getParentId());
                HttpApi.getInstance().renameSmartDevice(AppSingleton.getInstance(), deviceName, flow.mDoorbell, (callbackSuccess, i1, code) -> {
                    if (callback != null) {
                        callback.onLoading(false);
                        callback.onComplete(callbackSuccess, callbackSuccess ? null : flow.resources.getString(R.string.error_unexpected));
                    }
                });
            } else {
                String errMsg = e == null ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : e;
                VuezoneModel.reportUIError(null, errMsg);
                if (callback != null) {
                    callback.onLoading(false);
                    callback.onComplete(false, errMsg);
                }
            }
        });
    }

    // region INotificationListener

    @Override
    public void onNotification(IBSNotification notification) {

        // Any exception while handling a notification is caught and logged so the listener keeps
        // running.
        try {
            // Check if new doorbell notification
            if (notification.getResource() != null && notification.getResource().startsWith("doorbells")) {

                // Only successful new-device notifications for a doorbells resource count; updates
                // and other devices are ignored.
                if (notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.NEW) {
                    // Same lock as onDeviceSynced, so only the first report fills mDoorbell and
                    // calls onNext; a later one sees a doorbell already set and returns.
                    synchronized (this) {
                        if(mDoorbell != null ) {
                            Log.d(TAG, "onNotification: Doorbell " + notification.getDeviceId() + "already discovered!");
                            return;
                        }
                        // Fills mDoorbell from the cache or a placeholder, then advances the flow
                        // out of the discovery page.
                        initTemporaryDoorbell(notification.getDeviceId());
                        Log.d(TAG, "onNotification: Received new doorbell " + mDoorbell.getDeviceId());
                        getFlowHandler().onNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    // endregion

    // region OnDeviceSyncedListener
    @Override
    public void onDeviceSynced(@NotNull String deviceId) {
        // Like onNotification, this ignores the report when a doorbell was already found.
        // Otherwise it sets mDoorbell and advances the flow.
        synchronized (this) {
            if (mDoorbell != null) {
                Log.d(TAG, "onDeviceSynced: Doorbell " + deviceId + " already discovered!");
                return;
            }
            initTemporaryDoorbell(deviceId);
            getFlowHandler().onNext();
        }
    }

    /**
     * Prefers the full DoorbellInfo already in DeviceUtils. If it is not there yet, a placeholder
     * is made with only the device ID and a parent set to the selected device ID, so getDeviceId
     * and getParentId give values before the device list includes the doorbell.
     */
    private void initTemporaryDoorbell(String deviceId){
        mDoorbell = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, DoorbellInfo.class);
        if(mDoorbell == null){
            mDoorbell = new DoorbellInfo();
            mDoorbell.setDeviceId(deviceId);
            mDoorbell.setParentId(getSelectedDeviceId());
        }
    }

    /**
     * A failed sync does nothing here; the discovery page stays until a listener reports a
     * doorbell.
     */
    @Override
    public void onDeviceSyncFailed() {}

    /**
     * Returns null rather than a payment flow type.
     */
    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        return null;
    }

    // endregion
}
