/*
 * Runs the base station firmware step of a setup flow. It checks whether new firmware is
 * available, starts the update and watches it, and then handles a country code step before the
 * flow moves on. getNextSetupPageModel picks each page from the shared mStatus field. Network
 * callbacks, main-thread Handler posts and a polling thread write mStatus and then call the flow
 * handler's onNext. A check starts in getInitialSetupPageModel and runs through
 * startBaseStationUpdateProcess(true), proceedOnceBSOnline, triggerUpdateCheck and
 * checkUpdateStatus; a finished firmware update, or a check that finds nothing to install,
 * re-enters startBaseStationUpdateProcess(false) for the country code step.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.update.DeviceFwUpdater;
import com.torvilor.android.devices.update.NoFwUpdateAvailableException;
import com.torvilor.android.devices.update.UpdateInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.basestation.BasestationUpdateChecker;
import com.torvilor.android.setupnew.fragments.SetupHelpFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EventObject;

/**
 * One instance serves the one base station chosen by id in the constructor. The flags
 * isUpdateCheckTriggered and isCheckSkuTriggered are never reset, so the SKU check runs at most
 * once per instance. The data model listener starts the update check only while
 * isUpdateCheckTriggered is still false.
 */
public class BaseStationUpdateFlow extends PrecedingProductSetupFlow {

    static final String TAG = BaseStationUpdateFlow.class.getName();

    /**
     * State for keeping track of the FW update process
     */
    public enum FWUpdateStatusEnum {
        /**
         * No check is running: the starting value, and the value again after a check failure page
         * is built.
         */
        None,
        /**
         * Set by checkUpdateStatus when the checker reports an update; the next page change starts
         * triggerUpdate.
         */
        FWUpdateAvailable,
        /**
         * Set while refreshCountryCode runs; it shows the upgrading page without starting a
         * firmware update.
         */
        FWUpdateCountryCode,
        /**
         * No update was found or none is left to install; it leads to the up-to-date page, which
         * moves on by itself after 3000 ms.
         */
        FWUpdateUnnecessary,
        /**
         * Also set by getInitialSetupPageModel before any answer, so a page change that comes
         * before any callback shows the check failure page.
         */
        FWUpdateCheckFailed,
        /**
         * Set when the polled software version matches the target version, or when
         * refreshCountryCode succeeds.
         */
        FWUpdateSucceeded,
        /**
         * Set when the update request is refused, when polling times out or when the country code
         * refresh fails; leaving the failure page with this status starts triggerUpdate again.
         */
        FWUpdateFailed,
    }

    /**
     * Written from HTTP callbacks, main-thread posts and the update polling thread, and read when
     * the next page is chosen; volatile so that a write from the polling thread is seen by the
     * thread that reads it.
     */
    volatile FWUpdateStatusEnum mStatus = FWUpdateStatusEnum.None;
    /**
     * Used to call onNext once mStatus is set, and to switch the screen timeout: disabled in
     * getInitialSetupPageModel and enabled again on each path where getNextSetupPageModel returns
     * null.
     */
    SetupFlowHandler mFlowHandler;
    /**
     * Replaced by fresh lookups in proceedToUpdateCountryCode, in the polling thread and in the
     * data model listener; the page builders read its large drawable id.
     */
    BaseStation mBaseStation;
    /**
     * Set when the update check starts so that the data model listener does not start it a second
     * time.
     */
    boolean isUpdateCheckTriggered = false;
    /**
     * After a successful SKU check the base station is fetched again and control comes back to
     * proceedToUpdateCountryCode; this flag sends it past the SKU branch on that second pass.
     */
    private boolean isCheckSkuTriggered = false;

    /**
     * A base station that cannot be found is only logged and the flow is still built.
     */
    public BaseStationUpdateFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler flowHandler,
                                 String selectedDeviceId, ProductType parentProduct) {
        super(resources, setupSessionModel, flowHandler, parentProduct);
        this.mFlowHandler = flowHandler;
        setSelectedDeviceId(selectedDeviceId);

        mBaseStation = DeviceUtils.getInstance().getBaseStation(selectedDeviceId);
        if(mBaseStation == null) {
            Log.d(TAG, "Cannot find basestation object " + selectedDeviceId);
        }
        
        setIgnoreSetupFlowInStack(true);
    }

    private void setStatus(FWUpdateStatusEnum status) {
        mStatus = status;
    }

    /**
     * The superclass gets the first chance to answer; only when it returns null does this method
     * pick a page from the current page type and mStatus. Returning null means this flow has no
     * further page, and every such path enables the screen timeout again first.
     */
    @Override
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel setupPageModel = super.getNextSetupPageModel();
        if (setupPageModel != null) {
            return setupPageModel;
        }

        switch (currentSetupPageModel.getSetupPageType()) {
            // Leaving a success or up-to-date page ends the flow and records the base station as
            // updated in the session model.
            case firmwareUpgradeSuccess:
            case firmwareUpToDate:
                mFlowHandler.disableScreenTimeout(false);
                getSetupSessionModel().addUpdateBasestation(getSelectedDeviceId());
                return null;
            // From the gateway pages and the check-related pages, the status that the last
            // callback set before calling onNext decides which page comes next.
            case gatewayDetected:
            case gatewaySelection:
            case firmwareCheck:
            case firmwareCheckFailure:
            case firmwareUpgradeFailure:
                Log.d(TAG, "Firmware check/upgrade status: " + mStatus.name());
                // None means no check is running, either at the start or after the check failure
                // page was built, so leaving that failure page starts a whole new check.
                if (mStatus == FWUpdateStatusEnum.None) {
                    return getInitialSetupPageModel();
                }

                else if (mStatus == FWUpdateStatusEnum.FWUpdateAvailable || mStatus == FWUpdateStatusEnum.FWUpdateFailed || mStatus == FWUpdateStatusEnum.FWUpdateCountryCode){
                    // A country code refresh is already running from proceedToUpdateCountryCode,
                    // so only Available and Failed start a firmware update here. Failed comes back
                    // to this branch from the upgrade failure page, which makes that page's button
                    // a retry.
                    if (mStatus != FWUpdateStatusEnum.FWUpdateCountryCode) {
                        triggerUpdate();
                    }
                    // clearStackTop is false only for a fresh Available status; it is true for a
                    // retry after Failed and for the country code step.
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.camera_state_firmware_update_light_header))
                        .setDescription(resources.getString(R.string.bs_fw_update_info_fw_updating_wait))
                        .setBackNavigationAvailable(false)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setImageResourceId(mBaseStation.getDrawableIdBig())
                        .setClearStackTop(mStatus != FWUpdateStatusEnum.FWUpdateAvailable)
                        .create();
                }
                else if (mStatus == FWUpdateStatusEnum.FWUpdateUnnecessary) {
                    // Shown for 3000 ms (3 s) and then advanced automatically; leaving it ends the
                    // flow through the firmwareUpToDate case.
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpToDate, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_firmware_title_bs_up_to_date))
                            .setImageResourceId(mBaseStation.getDrawableIdBig())
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(3000)
                            .setGoNextOnTimeout(true)
                            .create();
                }
                else if (mStatus == FWUpdateStatusEnum.FWUpdateCheckFailed) {
                    // The status is reset before the failure page is built, so the next call from
                    // that page takes the None branch and restarts the check instead of showing
                    // this page again.
                    setStatus(FWUpdateStatusEnum.None);
                    return new SetupPageModel.Builder(SetupPageType.firmwareCheckFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.fw_update_tittle_checking_for_fw_update_failed))
                            .setDescription(resources.getString(R.string.fw_update_info_checking_for_fw_update_failed))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .create();
                }
                else {
                    // Of the seven statuses, only Succeeded is unhandled here; it falls through to
                    // the null return.
                    Log.d(TAG, "firmwareCheck: Unhandled firmware status: " + mStatus.name());
                }
                break;
            // Reached when onNext is called while the upgrading page is shown; the page is rebuilt
            // while work is still running and is otherwise replaced by a result page.
            case firmwareUpgrading:
                Log.d(TAG, "Firmware update status: " + mStatus.name());
                // The page is rebuilt while the status still shows an update or country code
                // refresh in progress; clearStackTop is set only for the country code case.
                if (mStatus == FWUpdateStatusEnum.FWUpdateAvailable || mStatus == FWUpdateStatusEnum.FWUpdateCountryCode){
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.camera_state_firmware_update_light_header))
                        .setDescription(resources.getString(R.string.bs_fw_update_info_fw_updating_wait))
                        .setBackNavigationAvailable(false)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setImageResourceId(mBaseStation.getDrawableIdBig())
                        .setClearStackTop(mStatus == FWUpdateStatusEnum.FWUpdateCountryCode)
                        .create();
                }
                else if (mStatus == FWUpdateStatusEnum.FWUpdateSucceeded) {
                    // The success page waits for a button press instead of a timeout, and leaving
                    // it ends the flow.
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeSuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_completed))
                            .setDescription(resources.getString(R.string.bs_fw_update_info_confirm_fw_updated_successfully))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(false)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                }
                else if (mStatus == FWUpdateStatusEnum.FWUpdateUnnecessary) {
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpToDate, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_firmware_title_bs_up_to_date))
                            .setImageResourceId(mBaseStation.getDrawableIdBig())
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(3000)
                            .setGoNextOnTimeout(true)
                            .create();
                }
                else if (mStatus == FWUpdateStatusEnum.FWUpdateFailed) {
                    // The button on this failure page leads back through the
                    // firmwareUpgradeFailure case, where Failed starts triggerUpdate again.
                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_incompleted))
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(false)
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .create();
                }
                else {
                    // None and CheckFailed reach this branch and end the flow with null.
                    Log.d(TAG, "firmwareUpgrading: Unhandled firmware status: " + mStatus.name());
                }
                break;
            default:
                // Any other page type is logged as an error and ends this flow with null.
                Log.e(TAG, "Unhandled SetupPageType " + currentSetupPageModel.getSetupPageType());
                break;
        }
        
        mFlowHandler.disableScreenTimeout(false);
        return null;
    }

    /**
     * Starts the asynchronous check and returns the waiting page at once. The page has a display
     * timeout of 120 * 1000 = 120000 ms, which is two minutes.
     */
    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        mFlowHandler.disableScreenTimeout(true);

        // Set failure state to failsafe. If timeout occurred, we got nothing.
        mStatus = FWUpdateStatusEnum.FWUpdateCheckFailed;

        // true selects the path that waits for the station to be online and then runs the update
        // check, instead of the country code step.
        startBaseStationUpdateProcess(true);
        return new SetupPageModel.Builder(SetupPageType.firmwareCheck, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.bridge_fw_update_title_checking_for_updates))
                .setDescription(resources.getString(R.string.bridge_fw_update_info_wait_till_update_found))
                .setImageResourceId(mBaseStation.getDrawableIdBig())
                .setAnimationResourceId(R.raw.anim_pulse_big)
                .setBackNavigationAvailable(false)
                .setPageDisplayTimeout(120 * 1000)
                .create();
    }

    /**
     * Only the upgrade failure page has its own secondary page, a help page with the article URL
     * for the current page. Every other case, including a null current page, is left to the
     * superclass.
     */
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        String articleUrl;
        if (currentSetupPageModel != null) {
                switch (currentSetupPageModel.getSetupPageType()) {
                case firmwareUpgradeFailure:
                    articleUrl = getKbArticleURLForCurrentPage();
                    return new SetupPageModel.Builder(SetupPageType.help, SetupHelpFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_having_trouble))
                            .setKbArticleUrl(articleUrl)
                            .create();

                default:
                    break;
            }
        }
        return super.getSecondaryActionSetupPageModel();
    }

    /**
     * No discovery call parameters: this flow works on the base station picked by id, not on a
     * discovered device.
     */
    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        return null;
    }

    @Override
    protected String getKbArticleKey(SetupPageType pageType) {
        // Only the upgrade failure page, whose secondary action opens help, gets an article key;
        // all other pages get null.
        switch (pageType) {
            case firmwareUpgradeFailure:
                return "changeMe";
        }
        return null;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.basestation;
    }

    /**
     * Holds the listener registered by proceedOnceBSOnline so that its timeout can unregister it;
     * each call to that method replaces it.
     */
    DataModelEventClassListener eventListener;
    private Thread mBSOnlineThread;
    /**
     * The polling thread started after an accepted update request; triggerUpdate interrupts it and
     * drops it before it requests again.
     */
    private Thread mFWUpdateThread;

    /**
     * Asks the server to refresh the base station's update rules. When an answer arrives it waits
     * 10000 ms (10 s) on the main thread before checkUpdateStatus reads the result. A failed
     * request is not fatal: status becomes CheckFailed, but the flow continues into the country
     * code step.
     */
    final void triggerUpdateCheck() {
        // Refresh the update rules, then check the update status
        if(HttpApi.getInstance().refreshBSUpdateRules(AppSingleton.getInstance(), mBaseStation, new IAsyncSSEResponseProcessor() {
                                                                                                         @Override
                                                                                                         public void parseJsonResponseArray(JSONArray responseArray) {
                                                                                                         }

                                                                                                         @Override
                                                                                                         public void parseJsonResponseObject(JSONObject response) {
                                                                                                             try {
                                                                                                                 // toString(4) indents the logged JSON by four spaces
                                                                                                                 // and is the only call here that can throw the
                                                                                                                 // JSONException caught below. The body itself is not
                                                                                                                 // used; the update decision comes from
                                                                                                                 // BasestationUpdateChecker after the delay.
                                                                                                                 Log.d(TAG,"APD CC Trigger basestation update response: " + response.toString(4));
                                                                                                                 //wait 10 secs
                                                                                                                 new Handler(Looper.getMainLooper()).postDelayed(() -> checkUpdateStatus(), 10000);
                                                                                                             } catch (JSONException e) {
                                                                                                                 e.printStackTrace();
                                                                                                             }
                                                                                                         }

                                                                                                         @Override
                                                                                                         public void onHttpSSEFailed(boolean success, int statusCode, String result, String cameraErrorCode) {
                                                                                                             // Event stream failures go into the failure branch
                                                                                                             // of onHttpFinished, with status code 0.
                                                                                                             onHttpFinished(false, 0, result);
                                                                                                         }

                                                                                                         @Override
                                                                                                         public void onHttpFinished(boolean success, int statusCode, String httpError) {
                                                                                                             if (success) {
                                                                                                                 Log.d(TAG, "Trigger basestation update succeeded.");
                                                                                                             } else {
                                                                                                                 Log.d(TAG, "Trigger basestation update failed!");
                                                                                                                 // Unless the country code step replaces it,
                                                                                                                 // CheckFailed is still the status when that step
                                                                                                                 // calls onNext, which leads to the check failure
                                                                                                                 // page.
                                                                                                                 mStatus = FWUpdateStatusEnum.FWUpdateCheckFailed;
                                                                                                                 // continue even in case of failure
                                                                                                                 startBaseStationUpdateProcess(false);
                                                                                                             }
                                                                                                         }
                                                                                                     }) == null) {
            // the request could not be sent, report a failed check
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mStatus = FWUpdateStatusEnum.FWUpdateCheckFailed;
                mFlowHandler.onNext();
            }, 2000);
        }
    }

    /**
     * An available update goes straight to the upgrading page through onNext. When there is no
     * update, Unnecessary is set and the country code step runs, so the up-to-date page follows
     * unless that step changes the status. A checker failure reports CheckFailed.
     */
    final void checkUpdateStatus() {
        Log.d(TAG, "checkUpdateStatus");

        // If status check succeeded, let flow handler decide
        BasestationUpdateChecker.forDevice(mBaseStation).start(new BasestationUpdateChecker.OnUpdateCheckedListener() {
            @Override
            public void onSuccess(boolean isUpdateAvailable) {
                if (isUpdateAvailable) {
                    mStatus = FWUpdateStatusEnum.FWUpdateAvailable;
                    mFlowHandler.onNext();
                } else {
                    mStatus = FWUpdateStatusEnum.FWUpdateUnnecessary;
                    // proceed to update country code
                    startBaseStationUpdateProcess(false);
                }
            }

            @Override
            public void onFailure(@Nullable String message) {
                mStatus = FWUpdateStatusEnum.FWUpdateCheckFailed;
                mFlowHandler.onNext();
            }
        });
    }

    /**
     * Called from getNextSetupPageModel while it builds the upgrading page, so results arrive
     * later through mStatus and onNext. Once DeviceFwUpdater accepts the request, a worker thread
     * checks the device list once a second, up to 300 times, for the target version: 300 × 1000 ms
     * is about five minutes before the update counts as failed.
     */
    private void triggerUpdate() {
        UpdateInfo updateInfo = mBaseStation.getAvailableUpdateInfo();
        if (updateInfo == null) {
            // Without update info the firmware counts as current: no request is sent and onNext is
            // called at once with Unnecessary.
            Log.d(TAG, "triggerUpdate: FW already updated");
            mStatus = FWUpdateStatusEnum.FWUpdateUnnecessary;
            getFlowHandler().onNext();
            return;
        }

        // The target version is taken before the request so that the poll can compare against it
        // after mBaseStation has been replaced.
        final String version = updateInfo.getVersion();
        if (mFWUpdateThread != null) {
            mFWUpdateThread.interrupt();
            mFWUpdateThread = null;
        }

        // Main-looper handler through which the request callback and the polling thread hand back
        // status changes and onNext.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            DeviceFwUpdater updater = new DeviceFwUpdater(mBaseStation);
            updater.requestUpdate((success, statusCode, message) -> {
                if(success) {
                    Log.d(TAG, "Started Basestation FW update...");
                    mFWUpdateThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i = 0; i < 300; i++) {
                                // The device is read again each round to get the version it
                                // reports now; a null lookup keeps the previous object.
                                BaseStation refreshed = DeviceUtils.getInstance().getDeviceByDeviceId(mBaseStation.getDeviceId(), BaseStation.class);
                                if (refreshed != null) {
                                    mBaseStation = refreshed;
                                }
                                // Success needs an exact string match: with target 1.2.3, a
                                // reported 1.2.3 ends polling, while any other version or a null
                                // version keeps it waiting.
                                if(mBaseStation != null && mBaseStation.getSwVersion() != null && mBaseStation.getSwVersion().equals(version)) {
                                    Log.d(TAG, "Basestation FW Upgrade succeeded! Now at version " + mBaseStation.getSwVersion());
                                    // The status is written from this worker thread, and then the
                                    // country code step runs; that step's onNext decides which
                                    // page follows.
                                    mStatus = FWUpdateStatusEnum.FWUpdateSucceeded;
                                    startBaseStationUpdateProcess(false);
                                    return;
                                }
                                // Logs on every tenth round, which is about every 10 seconds.
                                if(i%10 == 0) {
                                    Log.d(TAG, "Waiting for upgrade to complete...");
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // After 300 rounds the failure is set on the main thread, and onNext
                            // is posted as a further message, so it runs after the status write.
                            handler.post(() -> {
                                Log.d(TAG, "Basestation FW update timed out!");
                                mStatus = FWUpdateStatusEnum.FWUpdateFailed;
                                handler.post(() -> {
                                    mFlowHandler.onNext();
                                });
                            });
                        }
                    });
                    mFWUpdateThread.start();
                } else {
                    // A refused request fails at once, without polling; the message is only
                    // logged.
                    handler.post(() -> {
                        Log.d(TAG, "Basestation FW update trigger failed! " + message);
                        mStatus = FWUpdateStatusEnum.FWUpdateFailed;
                        getFlowHandler().onNext();
                    });
                }
            });
        } catch (NoFwUpdateAvailableException e) {
            // DeviceFwUpdater found nothing to install, so the flow continues as up to date; the
            // status and onNext are posted to the main thread in two steps, as on the timeout
            // path.
            Log.w(TAG, "No FW update found! Continuing...");
            handler.post(() -> {
                mStatus = FWUpdateStatusEnum.FWUpdateUnnecessary;
                handler.post(() -> {
                    mFlowHandler.onNext();
                });
            });
        }
    }

    /**
     * This method is responsible for update process
     * It sends get rest api call to the base station and basis on its resp invokes appropriate method
     *
     * @param isUpdateNeeded -- flag to decide whether to proceed to the fw update flow or to the country code update
     */
    public void startBaseStationUpdateProcess(boolean isUpdateNeeded) {
        Log.d(TAG, "APD CC startBaseStationUpdateProcess proceedToFWUpdateFlow: " + isUpdateNeeded);

        // Fetches the current base station state before branching, and a successful answer is
        // parsed into the device's resources first. An event stream failure reported with success
        // true and an HTTP completion with success false are treated the same way: the update path
        // still waits for the station, and the country code path just calls onNext. An event
        // stream failure with success false and a successful completion do nothing here.
        HttpApi.getInstance().getBasestation(mBaseStation, new IAsyncSSEResponseProcessor() {

            @Override
            public void parseJsonResponseArray(JSONArray response) {

            }

            @Override
            public void parseJsonResponseObject(JSONObject response) {
                mBaseStation.getDeviceResourcesDiscoverer().parseJsonResponseObject(response);

                if(isUpdateNeeded) {
                    proceedOnceBSOnline(true);
                }else {
                    proceedToUpdateCountryCode();
                }
            }

            @Override
            public void onHttpSSEFailed(boolean success, int statuscode, String result, String cameraErrorCode) {

                if(success) {
                    if (isUpdateNeeded) {
                        proceedOnceBSOnline(true);
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            mFlowHandler.onNext();
                        });
                    }
                }
            }

            @Override
            public void onHttpFinished(boolean success, int statuscode, String result) {
                if(success == false){
                    if(isUpdateNeeded) {
                        proceedOnceBSOnline(true);
                    }else{
                        new Handler(Looper.getMainLooper()).post(() -> {
                            mFlowHandler.onNext();
                        });
                    }
                }
            }
        });
    }

    /**
     * Triggers a SKU check or a country code refresh depending on the base station's country code state
     */
    public void proceedToUpdateCountryCode() {
        Log.d(TAG, "APD CC proceedToUpdateCountryCode");
        // The cached object is replaced by a fresh lookup; if that lookup is null, both branches
        // are skipped and the flow moves on with onNext.
        mBaseStation = DeviceUtils.getInstance().getBaseStation(mBaseStation.getDeviceId());

        // The state none means a SKU check comes first. When it succeeds, the station is fetched
        // again 5000 ms (5 s) later and this method runs again, now past this branch. A state that
        // is still none on that second pass falls to the final else, and the flow moves on. Both
        // state comparisons ignore case.
        if (mBaseStation !=null && isCheckSkuTriggered == false && (mBaseStation.getUpdateCountryCode()).equalsIgnoreCase("none")) {
            isCheckSkuTriggered = true;
            //invoke check SKU
            HttpApi.getInstance().checkSku(mBaseStation, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseArray(JSONArray response) {

                }

                @Override
                public void parseJsonResponseObject(JSONObject response) {
                    Log.d(TAG, "checkSku succeeded!");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        startBaseStationUpdateProcess(false);
                    }, 5 * 1000);
                }

                @Override
                public void onHttpSSEFailed(boolean success, int statusCode, String result, String cameraErrorCode) {
                    // Event stream failures take the failure branch below, with status code 0.
                    onHttpFinished(false, 0, result);
                }

                @Override
                public void onHttpFinished(boolean success, int statusCode, String httpError) {
                    // A successful completion does nothing here; the next fetch is scheduled only
                    // from parseJsonResponseObject.
                    if(success == false){
                        Log.d(TAG, "checkSku failed!");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            mFlowHandler.onNext();
                        });
                    }
                }
            });

        }else if(mBaseStation !=null && (mBaseStation.getUpdateCountryCode()).equalsIgnoreCase("updateRequired") ) {
            // For updateRequired, the upgrading page is shown first by setting CountryCode and
            // posting onNext, while refreshCountryCode runs alongside.
            Log.d(TAG, "APD CC - Calling refreshCountryCode API");
            new Handler(Looper.getMainLooper()).post(() -> {
                mStatus = FWUpdateStatusEnum.FWUpdateCountryCode;
                mFlowHandler.onNext();
            });

            HttpApi.getInstance().refreshCountryCode(mBaseStation, new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseArray(JSONArray response) {

                }

                @Override
                public void parseJsonResponseObject(JSONObject response) {

                }

                @Override
                public void onHttpSSEFailed(boolean success, int statusCode, String result, String cameraErrorCode) {

                }

                // Only completion acts. Success or failure becomes Succeeded or Failed, and then
                // proceedOnceBSOnline(false) waits for an online base station event before calling
                // onNext, so the result page appears once the station is back.
                @Override
                public void onHttpFinished(boolean success, int statuscode, String result) {
                    if (success) {
                        mStatus = FWUpdateStatusEnum.FWUpdateSucceeded;
                    } else {
                        mStatus = FWUpdateStatusEnum.FWUpdateFailed;
                    }
                    proceedOnceBSOnline(false);
                }
            });
        }else {
            // Any other country code state, or a missing base station, ends the step with onNext
            // and leaves the status as it is.
            new Handler(Looper.getMainLooper()).post(() -> {
                mFlowHandler.onNext();
            });
        }
    }

    /**
     * Waits for the base station to come online by listening to data model changes, with a timeout,
     * then either triggers the update check or moves on in the flow
     *
     * @param isUpdateNeeded - flag to decide whether the update check should be triggered
     */
    public void proceedOnceBSOnline(boolean isUpdateNeeded) {
        Log.d(TAG, "APD CC proceedOnceBSOnline");
        // Fast path: a station that is already online with a known activity state other than
        // upgradeInProgress starts the check at once, without a listener. When isUpdateNeeded is
        // false this path is never taken, so the method always waits for a base station change
        // event.
        if(isUpdateNeeded && mBaseStation.getConnectivityStatus() != null && mBaseStation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online
                && mBaseStation.getActivityState() != null && mBaseStation.getActivityState() != IBSNotification.ActivityState.upgradeInProgress) {
            Log.d(TAG,"APD CC BaseStation is online. Current activity state: " + mBaseStation.getActivityState().name());
            isUpdateCheckTriggered = true;
            triggerUpdateCheck();
            return;
        }

        // wait for base station changes until it comes online; time out in case it never does

        Handler handler = new Handler(Looper.getMainLooper());
        // On timeout a wanted check is reported as CheckFailed; without one, the status set by the
        // caller stays as it is. The base station's answer that calls this comes on the event
        // stream's thread, which has no looper: the timeout runs on the main thread.
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"APD CC Timeout occurred while waiting for BS to come online ");
                VuezoneModel.removeDataModelListener(eventListener);
                Handler handler = new Handler(Looper.getMainLooper());
                if (isUpdateNeeded) {
                    mStatus = FWUpdateStatusEnum.FWUpdateCheckFailed;
                }
                handler.post(() -> {
                    mFlowHandler.onNext();
                });
            }
        };

        eventListener = new DataModelEventClassListener() {
            @Override
            public void handleDataModelChange(EventObject event) {
                // The device is re-read on every event; an event that finds it absent is ignored
                // and mBaseStation keeps the last known object.
                BaseStation refreshed = DeviceUtils.getInstance().getDeviceByDeviceId(mBaseStation.getDeviceId(), BaseStation.class);
                if (refreshed == null) {
                    return;
                }
                mBaseStation = refreshed;
                // Only BASESTATION_CHANGE events lead to action; events of other types only
                // refresh mBaseStation.
                if (((DataModelEventClass) event).getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {
                    //Base station changed
                    if(isUpdateNeeded && isUpdateCheckTriggered == false && mBaseStation != null && mBaseStation.getConnectivityStatus() != null && mBaseStation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online
                            && mBaseStation.getActivityState() != null && mBaseStation.getActivityState() != IBSNotification.ActivityState.upgradeInProgress) {
                        
                        Log.d(TAG, "BaseStation is now online! Current activity state " + mBaseStation.getActivityState().name());
                        isUpdateCheckTriggered = true;
    
                        // The listener removes itself and cancels the timeout before it starts the
                        // check, so that neither a later event nor the timeout acts again.
                        VuezoneModel.removeDataModelListener(this);
                        handler.removeCallbacks(timeoutRunnable);
    
                        triggerUpdateCheck();
                    }else if(mBaseStation != null && mBaseStation.getConnectivityStatus() != null && mBaseStation.getConnectivityStatus() == GatewayArloSmartDevice.ConnectivityStatus.online) {
                        VuezoneModel.removeDataModelListener(this);
                        handler.removeCallbacks(timeoutRunnable);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            mFlowHandler.onNext();
                        });
                    }
                }
            }
        };

        // The listener is registered before the timeout is posted; 3 * 60 * 1000 = 180000 ms,
        // which is three minutes.
        VuezoneModel.addDataModelListener(eventListener);
        handler.postDelayed(timeoutRunnable, 3 * 60 * 1000);
    }
}
