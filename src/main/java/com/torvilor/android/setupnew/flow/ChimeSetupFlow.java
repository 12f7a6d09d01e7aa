/*
 * Drives the setup of a chime on an existing base station: each call to getNextSetupPageModel
 * reads the current page type and returns the next page model. The pages run from power-on and LED
 * checks through discovery, an optional firmware update and naming, then pairing with owned
 * doorbells under that base station. During discovery the DeviceAdder and a server-sent-event
 * listener run side by side, and whichever first reports a new chime fills mChime and advances the
 * flow through the flow handler. The firmware check and update run on HTTP callbacks and a polling
 * thread. These store their results in shared fields and post onNext to the main looper, so the
 * next page is chosen from those fields. Calling setChime before the initial page is requested
 * skips straight to pairing doorbells with an already set up chime.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.doorbell.DoorbellChimesGroup;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.args.CameraSelectionSetupFlowArgs;
import com.torvilor.android.setupnew.discovery.DeviceAdder;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.discovery.OnDeviceSyncedListener;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceSelectionFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own notification listener, selection provider and sync listener, so the discovery
 * callbacks and the selection pages all write into the same instance state.
 */
@SuppressWarnings("deprecation,ConstantConditions")
public class ChimeSetupFlow extends DeviceDiscoverySetupFlow implements INotificationListener, SetupDeviceSelectionFragment.DevicesForSelectionProvider, OnDeviceSyncedListener{

    /**
     * Log tag taken from the simple class name.
     */
    private final static String TAG = ChimeSetupFlow.class.getSimpleName();
    /**
     * Base station the chime is set up under. It is replaced by a re-paired chime's parent in
     * getInitialSetupPageModel and by the gateway selection page, and it is used to start the
     * DeviceAdder and to filter doorbells.
     */
    private String baseStationId;
    /**
     * Built once in the constructor with the chime model ids; started and stopped with discovery,
     * and it reports back through onDeviceSynced.
     */
    private final DeviceAdder deviceAdder;
    /**
     * Doorbell ids to pair with. They come from the single-doorbell shortcut or from the selection
     * page. The selection page replaces it.
     */
    private Set<String> selectedDoorbells = new HashSet<>();
    /**
     * Polling thread of the current firmware update; startChimeUpdate interrupts an earlier one
     * before starting a retry.
     */
    private Thread fwUpgradeThread = null;
    /**
     * Chime being set up. It is volatile because the update poller and HTTP callbacks replace it
     * while the main thread reads it. Null means none has been found yet, which the first-wins
     * checks in onNotification and onDeviceSynced rely on.
     */
    volatile ChimeInfo mChime;
    /**
     * Version the server offers, filled by checkChimeUpdate; the update poller counts the chime
     * reaching exactly this version as success.
     */
    String expectedVersion = null;
    /**
     * Set true only when the check response carries an updateAvailable object with a version; read
     * on the firmwareCheck page to choose between the updating and up-to-date pages.
     */
    boolean mHasUpdateAvailable = false;
    /**
     * Outcome of the latest update attempt, read on the firmwareUpgrading page to choose the
     * success or failure page.
     */
    boolean mUpdateSuccess = false;
    /**
     * Same handler that is passed to the superclass; kept here to switch the screen timeout on and
     * off.
     */
    private SetupFlowHandler mFlowHandler;
    /**
     * Raised by the secondary action on the discoverySuccess or gatewaySelection page and exposed
     * through isDoorBellFlowShouldBeStarted.
     */
    private boolean isDoorBellFlowShouldBeStarted = false;


    /**
     * Selects the given base station at once and builds the DeviceAdder from the model ids of
     * getProductType, which is chime, so discovery is limited to chime models.
     */
    public ChimeSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, String baseStationId) {

        super(resources, setupSessionModel, setupFlowHandler);
        this.baseStationId = baseStationId;
        setSelectedDeviceId(baseStationId);

        this.mFlowHandler = setupFlowHandler;

        Set<String> modelIds = DeviceSupport.getInstance().getDeviceDescription(getProductType()).getModelIds();
        deviceAdder = new DeviceAdder(modelIds, this);
    }

    /**
     * Keeps the screen awake for the whole flow; getNextSetupPageModel releases it when it reaches
     * finish or returns null.
     */
    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel() {
        mFlowHandler.disableScreenTimeout(true);
        // A chime supplied through setChime makes the flow adopt that chime's parent as the base
        // station and jump to the doorbell pairing step. Without one, the flow starts at the
        // power-on page.
        if(mChime != null){
            // re-pairing existing doorbell to chime
            baseStationId = mChime.getParentId();
            setSelectedDeviceId(baseStationId);

            return getManagePairedDoorbellsSetupPage();
        }
        return powerChime();
    }


    /**
     * First instruction page of a new setup, and also the page a failed discovery leads back to,
     * so a retry starts from the beginning.
     */
    private SetupPageModel powerChime() {
        return new SetupPageModel.Builder(SetupPageType.powerDevice, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.chime_setup_tittle_plug_chime_into_outlet))
                .setDescription(resources.getString(R.string.chime_setup_info_plug_chime_into_outlet))
                .setHelpVisible(true)
                .setImageResourceId(R.drawable.img_onboarding_chime_plug)
                .setClearStackTop(true)
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    /**
     * The superclass is asked first, and its page wins when it is non-null; only otherwise is the
     * current page type mapped here. Every null result first re-enables the screen timeout.
     */
    @Override
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel superSetupPageModel = super.getNextSetupPageModel();
        if (superSetupPageModel != null) {
            return superSetupPageModel;
        }

        switch (currentSetupPageModel.getSetupPageType()) {
            case powerDevice:
                return new SetupPageModel.Builder(SetupPageType.ledLight, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.chime_setup_tittle_make_sure_led_lit_white))
                        .setDescription(resources.getString(R.string.chime_setup_info_make_sure_led_lit_white))
                        .setHelpVisible(true)
                        .setImageResourceId(R.drawable.img_onboarding_chime_litwhite)
                        .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.762f))
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();

            // Discovery starts only if the base station is known locally; with none, the switch
            // breaks and the method returns null.
            case ledLight:
                BaseStation basestation = DeviceUtils.getInstance().getBaseStation(baseStationId);
                if(basestation != null) {

                    // start listening for the chime, then enable WPS on the base station
                    startDiscovery(null);

                    // A null processor means the WPS response itself is not handled; the chime is
                    // detected through the discovery listeners instead.
                    sendWPSListenerCommandToBaseStation(basestation, null);

                    return createDeviceDiscoverySetupPageModel(SetupPageType.doorbellDiscovery);
                }
                break;

            // Leaving the discovery page stops discovery first. The result then depends only on
            // mChime, which the first NEW chime notification or synced report sets.
            case doorbellDiscovery:
                stopDiscovery(null);
                if(mChime != null) {
                    return new SetupPageModel.Builder(SetupPageType.discoverySuccess, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.chime_setup_tittle_chime_found))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4000)
                            .setGoNextOnTimeout(true)
                            .create();
                }
                return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                        .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                        .setHelpVisible(true)
                        .setAnimationResourceId(R.raw.anim_search_negative)
                        .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                        .setClearStackTop(true)
                        .setBackNavigationAvailable(false)
                        .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset))
                        .create();

            // "Search again" restarts from the power-on instructions.
            case discoveryFailed:
                return powerChime();

            // The update check is started before the checking page is returned. Its callbacks post
            // onNext about 3000 ms after the answer arrives, which lands in the firmwareCheck
            // case.
            case discoverySuccess:
                checkChimeUpdate();
                return new SetupPageModel.Builder(SetupPageType.firmwareCheck, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.bridge_fw_update_title_checking_for_updates))
                        .setImageResourceId(R.drawable.img_onboarding_chime_litwhite)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.762f))
                        .setBackNavigationAvailable(false)
                        .create();

            case firmwareCheck:
                // The check's callback sets this before it posts its delayed onNext, so the value
                // is already final when this case runs.
                if (mHasUpdateAvailable) {
                    // The update runs while the updating page is shown; its outcome arrives as
                    // another onNext into the firmwareUpgrading case.
                    startChimeUpdate();
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_updating_fw))
                            .setDescription(resources.getString(R.string.chime_firmware_update_info_currently_updating))
                            .setImageResourceId(R.drawable.img_onboarding_chime_litwhite)
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.762f))
                            .setBackNavigationAvailable(false)
                            .create();
                } else {
                    // The up-to-date page advances to naming by itself after 3000 ms.
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpToDate, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_firmware_title_arlo_device_up_to_date))
                            .setImageResourceId(R.drawable.img_onboarding_chime_litwhite)
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.762f))
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(true)
                            .setPageDisplayTimeout(3000)
                            .create();
                }

            case firmwareUpgrading:
                // True after a version match, or when no update was found. False after the trigger
                // fails or the poller times out.
                if (mUpdateSuccess) {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeSuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_completed))
                            .setDescription(resources.getString(R.string.chime_firmware_update_info_successfully_updated))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                } else {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_incompleted))
                            .setDescription(resources.getString(R.string.chime_firmware_update_info_failed_to_update))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.setup_firmware_link_try_again_later))
                            .create();
                }

            // Both the up-to-date and the updated outcomes continue to naming.
            case firmwareUpToDate:
            case firmwareUpgradeSuccess:
                return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                        .setTitle(resources.getString(R.string.chime_setup_tittle_name_your_chime))
                        .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                        .create();

            // Naming is followed by the same doorbell pairing step that the re-pairing path starts
            // with.
            case nameDevice:
                return getManagePairedDoorbellsSetupPage();

            // The failure page's main button reruns the whole update, using the same
            // expectedVersion, and shows the updating page again.
            case firmwareUpgradeFailure:
                startChimeUpdate(); // try again
                return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.bs_fw_update_title_updating_fw))
                        .setDescription(resources.getString(R.string.chime_firmware_update_info_currently_updating))
                        .setImageResourceId(R.drawable.img_onboarding_chime_litwhite)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.762f))
                        .setBackNavigationAvailable(false)
                        .create();

            // Reached from the single-doorbell page or from the selection page. An empty selection
            // finishes without pairing and stops receiving SSE notifications.
            case settingUp:
            case cameraSelection:
                if (!selectedDoorbells.isEmpty()) {
                    // Pairing is sent in the background, and the finish page is returned right
                    // away.
                    return pairChimeWithDoorbells();
                } else {
                    SseUtils.removeSSEListener(this);
                    return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.chime_setup_tittle_chime_is_now_active))
                            .setButtonText(resources.getString(R.string.geo_setup_complete_pg_button_text_finish))
                            .setSecondaryActionText(resources.getString(R.string.activity_add_new_doorbell))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                        .create();
                }

            // Finishing re-enables the screen timeout and exits the flow. The break then reaches
            // the common tail, which re-enables it again and returns null.
            case finish:
                mFlowHandler.disableScreenTimeout(false);
                setupFlowHandler.exit();

            break;
        }
        // Reached after finish, after a ledLight page with no known base station, and for any page
        // type not handled above.
        mFlowHandler.disableScreenTimeout(false);
        return null;
    }

    /**
     * Chooses the pairing step from how many doorbells qualify. None finishes at once; one is
     * preselected and confirmed on a settingUp page; more open a selection page. For example,
     * three qualifying doorbells give a cameraSelection page whose args carry all three ids.
     */
    private SetupPageModel getManagePairedDoorbellsSetupPage(){
        // Only owned, provisioned doorbells under baseStationId count, matching the selection list
        // in getDevicesForSelection.
        List<DoorbellInfo> doorbells = Stream.of(DeviceUtils.getInstance().getDevices(DoorbellInfo.class)).filter(doorbell -> doorbell.getUserRole() == USER_ROLE.OWNER && (doorbell.getParentBasestation() != null) && doorbell.getParentBasestation().getDeviceId().equals(baseStationId) && (doorbell.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)).toList();

        if (doorbells.isEmpty()) {
            return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                        .setBackNavigationAvailable(false)
                        .setTitle(resources.getString(R.string.chime_setup_tittle_chime_is_now_active))
                        .setAnimationResourceId(R.raw.anim_search_positive)
                        .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                        .setSecondaryActionText(resources.getString(R.string.activity_add_new_doorbell))
                    .create();
        } else if (doorbells.size() == 1) {
            // The single doorbell is added without asking; adding rather than replacing keeps any
            // ids already in the set.
            selectedDoorbells.add(doorbells.get(0).getDeviceId());
            String doorbellName = doorbells.get(0).getDeviceName();
            return new SetupPageModel.Builder(SetupPageType.settingUp, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.chime_setup_tittle_detect_dynamic_name_doorbell, doorbellName))
                        .setDescription(resources.getString(R.string.chime_setup_info_detect_dynamic_name_doorbell, doorbellName))
                        .setImageResourceId(R.drawable.img_onboarding_doorbell_front_litwhite)
                        .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        } else {
            // Only the ids are passed; they are copied into a new ArrayList for the selection page
            // args.
            List<String> doorbellIDs = Stream.of(doorbells).map(ArloSmartDevice::getDeviceId).toList();
            return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupDeviceSelectionFragment.class)
                    .setTitle(resources.getString(R.string.chime_setup_tittle_select_doorbell_to_pair))
                    .setDescription(resources.getString(R.string.chime_setup_info_select_doorbell_to_pair))
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setSetupFlowArgs(new CameraSelectionSetupFlowArgs(true, false, true, ProductType.doorbell, new ArrayList<>(doorbellIDs)))
                    .create();
        }
    }

    private void checkChimeUpdate() {
        // The device list is refreshed before the update query. The refresh result is not checked,
        // so the query runs even after a failed refresh, and the base station is looked up only
        // afterwards.
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (success, errorCode, errorText) -> {

                BaseStation bs = DeviceUtils.getInstance().getBaseStation(baseStationId);

                // This needs mChime to be non-null; the flow only reaches discoverySuccess when a
                // chime was found.
                HttpApi.getInstance().getDeviceUpdateAvailable(bs, HttpApi.BS_RESOURCE.chimes, mChime.getDeviceId(), new IAsyncSSEResponseProcessor() {

                    @Override
                    public void parseJsonResponseObject(JSONObject obj) {
                        try {
                            // A missing or JSON-null updateAvailable, or one without a version,
                            // leaves both mHasUpdateAvailable and expectedVersion unchanged.
                            if( obj.has("updateAvailable") && !obj.isNull("updateAvailable")){
                                JSONObject json = obj.getJSONObject("updateAvailable");
                                if(json.has("version")){
                                    expectedVersion = json.getString("version");
                                    Log.d(TAG, "Detected new FW update available: Version " + expectedVersion);
                                    mHasUpdateAvailable = true;
                                }
                            }
                            if(!mHasUpdateAvailable) {
                                Log.d(TAG, "No chime FW update available.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The advance is delayed by 3000 ms on the main looper, so the checking
                        // page stays visible for a moment.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> getFlowHandler().onNext(), 3000);
                    }

                    @Override
                    public void onHttpFinished(boolean success, int errorCode, String errorText) {
                        Log.d(TAG, "checkChimeUpdate success = " + success);
                        // A failed request also advances after 3000 ms. With mHasUpdateAvailable
                        // still false, the next page reports the firmware as up to date.
                        if (!success){
                            new Handler(Looper.getMainLooper()).postDelayed(() -> getFlowHandler().onNext(), 3000);
                        }
                    }

                    @Override
                    public void onHttpSSEFailed(boolean success, int errorCode, String errorText, String errorResponse) {
                        // intentionally blank
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray arr) {
                        // intentionally blank
                    }
                });
        });
    }

    /**
     * Every outcome posts exactly one onNext to the main looper, except an interrupted poller,
     * which ends without posting anything.
     */
    private void startChimeUpdate() {
        // The result starts as success; only a timeout or a failed trigger sets it false.
        mUpdateSuccess = true;
        // Interrupting an earlier poller makes its sleep throw, so that thread returns without
        // posting a result.
        if (fwUpgradeThread != null) {
            fwUpgradeThread.interrupt();
            fwUpgradeThread = null;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final ChimeSetupFlow flow = this;
        try {
            new DeviceFwUpdater(mChime).requestUpdate((success, errorCode, errorText) -> {
                    if (success) {
                        Log.d(TAG, "Started chime FW update...");
                        fwUpgradeThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls once per second for at most 300 passes, about five
                                // minutes. Each pass reloads the chime from DeviceUtils and keeps
                                // the previous object when the lookup returns null.
                                int countSeconds = 0;
                                int timeoutSeconds = 300;
                                while (countSeconds < timeoutSeconds) {
                                    ChimeInfo refreshedChime = DeviceUtils.getInstance().getDeviceByDeviceId(mChime.getDeviceId(), ChimeInfo.class);
                                    if (refreshedChime != null) {
                                        mChime = refreshedChime;
                                    }
                                    // Success needs the reported version to equal expectedVersion
                                    // exactly. If expectedVersion is null, equals is false and the
                                    // loop runs until the timeout.
                                    if (mChime != null && mChime.getSwVersion() != null && mChime.getSwVersion().equals(expectedVersion)) {
                                        Log.d(TAG, "Chime FW Upgrade succeeded! Now at version " + mChime.getSwVersion());
                                        mUpdateSuccess = true;
                                        // Like the timeout and failure paths, this posts onNext
                                        // to the main handler.
                                        handler.post(() -> flow.getFlowHandler().onNext());
                                        return;
                                    }
                                    // With the counter starting at 0, this logs on passes 0, 10,
                                    // …, 290, which is thirty times over a full wait.
                                    if (countSeconds % 10 == 0) {
                                        com.torvilor.android.logger.Log.d(TAG, "Waiting for upgrade to complete...");
                                    }
                                    try {
                                        // The counter only advances after a full sleep; an
                                        // interrupt ends the thread at once with no result posted.
                                        Thread.sleep(1000);
                                        countSeconds++;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                                // After 300 passes without a match, the attempt counts as failed
                                // and the flow moves to the failure page.
                                handler.post(() -> {
                                    Log.d(TAG, "Doorbell FW update timed out!");
                                    mUpdateSuccess = false;
                                    flow.getFlowHandler().onNext();
                                });
                            }
                        });
                        fwUpgradeThread.start();
                    } else {
                        Log.e(TAG, "Error: " + errorText);
                        handler.post(() -> {
                            Log.d(TAG, "Chime FW update trigger failed!");
                            mUpdateSuccess = false;
                            flow.getFlowHandler().onNext();
                        });
                    }
            });
        } catch (NoFwUpdateAvailableException e) {
            Log.w(TAG, "No FW update found! Continuing...");
            handler.post(() -> {
                mUpdateSuccess = true;
                flow.getFlowHandler().onNext();
            });
        }
    }

    /**
     * Adds mChime to the chime group of each selected doorbell and sends each changed group to the
     * base station. It then returns the finish page at once without waiting for the replies, and
     * only successful replies are logged.
     */
    private SetupPageModel pairChimeWithDoorbells() {
        if (!selectedDoorbells.isEmpty()) {

            final BaseStation bs = DeviceUtils.getInstance().getBaseStation(baseStationId);

            for (final String doorbellID : selectedDoorbells) {
                Log.d(TAG, "Associating chime ID " + mChime.getDeviceId() + " with doorbell ID " + doorbellID);
                // A doorbell with no group on this base station is skipped, and nothing is sent
                // for it.
                DoorbellChimesGroup group = DoorbellChimesGroup.getGroupByDoorbell(bs, doorbellID);
                if (group == null){
                    continue;
                }
                Set<String> chimes = group.getChimes();
                // A group without a chime set gets a new one. Because it is a Set, a chime that is
                // already paired stays listed once.
                if (chimes == null) {
                    chimes = new HashSet<>();
                }
                chimes.add(mChime.getDeviceId());
                group.setChimes(chimes);

                HttpApi.getInstance().setDoorbellChimeGroup(bs, group, new IAsyncSSEResponseProcessor(){

                    @Override
                    public void parseJsonResponseObject(JSONObject obj) {
                        // intentionally blank
                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray arr) {
                        // intentionally blank
                    }

                    @Override
                    public void onHttpFinished(boolean success, int httpErrorCode, String error) {
                        if (success) {
                            Log.d(TAG, "Successfully associated chime with doorbell " + doorbellID);
                        }
                    }

                    @Override
                    public void onHttpSSEFailed(boolean success, int httpErrorCode, String recvdMessage, String error) {
                        // intentionally blank
                    }
                });
            }
        }
        return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.chime_setup_tittle_chime_is_now_active))
                .setButtonText(resources.getString(R.string.geo_setup_complete_pg_button_text_finish))
                .setSecondaryActionText(resources.getString(R.string.activity_add_new_doorbell))
                .setImageResourceId(R.drawable.img_onboarding_confirm)
                .setBackNavigationAvailable(false)
                .create();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        // Secondary buttons: connectionFailed opens the factory reset help article, and the finish
        // page's "add new doorbell" button leads back to the doorbell pairing step.
        // discoverySuccess and gatewaySelection only raise the doorbell flag and return null, as
        // every other page does.
        Log.d(TAG, "getSecondaryActionSetupPageModel " + currentSetupPageModel.getSetupPageType().name());
        switch (currentSetupPageModel.getSetupPageType()){
            case connectionFailed:
                return getHelpSetupPageModel(getDeviceDescription().getKbArticleUrl("factoryReset"));
            case finish: return getManagePairedDoorbellsSetupPage();
            case discoverySuccess:
            case gatewaySelection:
                Log.d(TAG, "Starting doorbell flow");
                isDoorBellFlowShouldBeStarted = true;
                break;
        }

        return null;
    }

    /**
     * Reports the flag that getSecondaryActionSetupPageModel raises.
     */
    public boolean isDoorBellFlowShouldBeStarted(){ return isDoorBellFlowShouldBeStarted; }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {

        // Maps pages to help article keys; pages not listed have no article and get null.
        switch (setupPageType){
            case discoveryFailed:
                return "factoryReset";
            case connectionFailed:
                return "connectionFailed";
            case ledNotBlinking:
                return "ledNotBlinking";
            case ledLight:
                return "led";
        }

        return null;
    }

    @Override
    public ProductType getProductType() {
        // This product type also supplies the model ids used by the constructor.
        return ProductType.chime;
    }

    @Override
    public void onNotification(IBSNotification notification) {
         // Handles base station events while the flow is registered in startDiscovery. A
         // successful NEW on a resource starting with "chimes" adopts the chime and advances the
         // flow, and a true doorbell buttonPressed event is only logged. Any exception is caught
         // and its message is logged instead of leaving the listener.
         try {
             if (notification.getResource() != null) {
                 if (notification.getResource().startsWith("chimes")) {
                     if (notification.isSuccess() && (notification.getAction() == IBSNotification.ACTION.NEW)) {
                         // Locking on this with the null check means only the first NEW chime
                         // notification or synced report is adopted.
                         synchronized (this) {
                             if (mChime != null) {
                                 Log.d(TAG, "onNotification: Chime already discovered!");
                                 return;
                             }
                             initTemporaryChime(notification.getDeviceId());
                             Log.d(TAG, "onNotification: Received new chime " + mChime.getDeviceName() + ", model " + mChime.getModelId());
                             setupFlowHandler.onNext();
                         }
                     }
                 } else if (notification.getResource().startsWith("doorbells")) {
                     if (notification.getAction() == IBSNotification.ACTION.IS) {
                         if (notification.getType() == IBSNotification.NotificationType.buttonPressed){
                             boolean pressed = notification.getBooleanValue();
                             if (pressed) {
                                 Log.d(TAG, "Doorbell button pressed! ");
                             }
                         }
                     }
                 }
             }
         }catch (Exception e){
             Log.d(TAG, e.getMessage());
         }
    }

    private void initTemporaryChime(String deviceId){
        // Prefers the record held by DeviceUtils. When that lookup returns null, a placeholder
        // carries only the id, with the current base station as its parent.
        mChime = DeviceUtils.getInstance().getDeviceByDeviceId(deviceId, ChimeInfo.class);
        if(mChime == null){
            // chime not known locally yet, use a placeholder under the current base station
            mChime = new ChimeInfo();
            mChime.setDeviceId(deviceId);
            mChime.setParentId(baseStationId);
        }
    }


    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // Discovery is restricted to chime model ids; the second parameter is passed as null.
        return new DiscoveryCallParameters(DeviceSupport.getInstance().getDeviceDescription(ProductType.chime).getModelIds(), null);
    }

    /**
     * Provides a list of Arlo Smart Devices for a UI to select from.
     */
    @Override
    public List<ArloSmartDevice> getDevicesForSelection() {
        // Entries are produced only for the gatewaySelection and cameraSelection pages, and any
        // other page gets an empty list. Gateways must be owned, provisioned and of base station
        // type; doorbells use the same filter as getManagePairedDoorbellsSetupPage.
        final List<ArloSmartDevice> selectionList = new ArrayList<>();

        if(currentSetupPageModel.getSetupPageType() == SetupPageType.gatewaySelection){
            selectionList.addAll(Stream.of(DeviceUtils.getInstance().getDevices(BaseStation.class))
                    .filter(station -> station.isOwnerRole() && station.getState() == ArloSmartDevice.DEVICE_STATE.provisioned && station.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation )
                    .toList());
        } else if (currentSetupPageModel.getSetupPageType() == SetupPageType.cameraSelection){
            selectionList.addAll(Stream.of(DeviceUtils.getInstance().getDevices(DoorbellInfo.class))
                    .filter(doorbell -> doorbell.getUserRole() == USER_ROLE.OWNER && (doorbell.getParentBasestation() != null)
                            && doorbell.getParentBasestation().getDeviceId().equals(baseStationId) && (doorbell.getState() == ArloSmartDevice.DEVICE_STATE.provisioned))
                    .toList());
        }

        return selectionList;
    }

    @Override
    public void onDevicesSelected(Set<ArloSmartDevice> smartDevices) {
        // Only the first base station in the set's iteration order is kept. If the selection holds
        // none, baseStationId becomes null.
        if(currentSetupPageModel.getSetupPageType() == SetupPageType.gatewaySelection){
            // filter the devices by the type
            baseStationId = Stream.of(smartDevices)
                    .filter(arloSmartDevice -> arloSmartDevice.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation)
                    .map(ArloSmartDevice::getDeviceId)
                    .findFirst().orElse(null);
            // Keeps the selected device id in step with the new base station.
            setSelectedDeviceId(baseStationId);

        } else if (currentSetupPageModel.getSetupPageType() == SetupPageType.cameraSelection){
            // Replaces the existing selection, so deselected ids are dropped.
            selectedDoorbells.clear();
            Stream.of(smartDevices)
                    .map(ArloSmartDevice::getDeviceId)
                    .forEach(doorbellID -> selectedDoorbells.add(doorbellID));
        }
    }

    @Override
    public void startDiscovery(OperationCallback operationCallback){
        // Both discovery sources start on the current base station: the DeviceAdder reports
        // through onDeviceSynced, and the SSE stream reports through onNotification.
        deviceAdder.start(baseStationId);

        SseUtils.startSse();
        // The check keeps the listener from being added twice when discovery is started again.
        if(!SseUtils.isSSEListenerAdded(this)) {
            SseUtils.addSSEListener(this);
        }
        super.startDiscovery(operationCallback);
    }

    public void sendWPSListenerCommandToBaseStation(BaseStation basestation, final IAsyncSSEResponseProcessor processor) {
        // Asks the gateway to accept a chime over WPS. The processor may be null, as it is in the
        // ledLight step.
        HttpApi.getInstance().enableWPSOnGatewayDevice(basestation, ArloSmartDevice.DEVICE_TYPE.chime, processor);
    }

    @Override
    public void stopDiscovery(OperationCallback operationCallback){
        // Reverses startDiscovery: it stops the DeviceAdder and removes this SSE listener before
        // the superclass stops.
        deviceAdder.stop();
        SseUtils.removeSSEListener(this);
        super.stopDiscovery(operationCallback);
    }

    @Override
    public void onDeviceNameSelected(final String deviceName, final OperationCallback operationCallback) {
        final ChimeSetupFlow flow = this;
        // The device list is refreshed so the rename uses the server's record of the chime. On
        // failure the error is reported globally and operationCallback is completed without a message.
        HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (success, errorCode, errorText) -> {
                if(success) {
                    // If the refreshed list does not contain the chime, the previous mChime object
                    // is renamed instead.
                    ChimeInfo refreshedChime = DeviceUtils.getInstance().getDeviceByDeviceId(mChime.getDeviceId(), ChimeInfo.class);
                    if (refreshedChime != null) {
                        mChime = refreshedChime;
                    }
                    Log.d(TAG, "onDeviceNameSelected: Chime unique ID: " +  mChime.getUniqueId() + ", Parent ID: " + mChime.getParentId());
                    HttpApi.getInstance().renameSmartDevice(AppSingleton.getInstance(), deviceName, mChime, (renameSuccess, renameErrorCode, renameErrorText) -> {
                            if (operationCallback != null) {
                                operationCallback.onLoading(false);
                                // A failed rename reports the generic unexpected-error text, and
                                // success passes null.
                                operationCallback.onComplete(renameSuccess, !renameSuccess ? flow.resources.getString(R.string.error_unexpected) : null);
                            }
                    });
                } else {
                    // Falls back to the generic operation-failed text when the server gives no
                    // error text.
                    String message = errorText == null ? AppSingleton.getInstance().getString(R.string.error_operation_failed) : errorText;
                    VuezoneModel.reportUIError(null, message);
                    if (operationCallback != null) {
                        operationCallback.onLoading(false);
                        operationCallback.onComplete(false, null);
                    }
                }
        });
    }

    /**
     * Must be called before getInitialSetupPageModel to take the re-pairing path.
     */
    public void setChime(ChimeInfo chime){
        this.mChime = chime;
    }

    @Override
    public void onDeviceSynced(@NotNull String arloUniqueId) {
        // The synced id is used as the device id. Like onNotification, this ignores the report
        // when a chime was already found; otherwise the flow advances to the discovery result.
        synchronized (this) {
            if (mChime != null) {
                Log.d(TAG, "onDeviceSynced: Chime already discovered!");
                return;
            }
            // The first report wins: it fills mChime, and the advance lands in the
            // doorbellDiscovery case.
            initTemporaryChime(arloUniqueId);
            getFlowHandler().onNext();
        }
    }

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        // No payment flow applies to chime setup, so this returns null.
        return null;
    }

    /**
     * A failed sync is ignored here; the flow stays on its current page.
     */
    @Override
    public void onDeviceSyncFailed() {
    }

}
