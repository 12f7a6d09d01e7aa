/*
 * Builds the page sequence for checking and updating a bridge's firmware, choosing each next page
 * from the current page type and the status held in mStatus. Other code reports firmware check and
 * update results through setStatus, then asks getNextSetupPageModel for the next page, so the
 * status must be set before that call. The path runs from checking, to available or up to date, to
 * upgrading, to success or failure, and then to a finish page. When the flow was started from the
 * lights flow, it ends after success or up to date instead.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupBridgeActiveFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeUpdateCheck;
import com.torvilor.android.setupnew.fragments.SetupBridgeUpdateFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

public class BridgeUpdateFlow extends SetupFlow
{
    private static final String TAG = BridgeUpdateFlow.class.getName();



    public enum BridgeUpdateStatusEnum {
        None,
        FWUpdateAvailable,
        FWUpdateUnnecessary,
        FWUpdateCheckFailed,
        FWUpdateSucceeded,
        FWUpdateFailed
    }

    /**
     * Outcome of the latest firmware check or update, written only through setStatus and read when
     * choosing the page after a check, failure or upgrade page; None means nothing is known yet.
     */
    private BridgeUpdateStatusEnum mStatus = BridgeUpdateStatusEnum.None;
    private boolean isFromLightsFlow;
    private String serialNumber;


    /**
     * Writes a fixed model ID string onto the session model when one is given, and keeps the
     * serial number and lights-flow flag for the getters and the final branch.
     */
    public BridgeUpdateFlow(Resources res, SetupSessionModel sessionModel, SetupFlowHandler setupFlowHandler, String serialNumber, boolean isFromLights) {
        super(res, sessionModel, setupFlowHandler);

        isFromLightsFlow = isFromLights;

        if(sessionModel != null) {
            sessionModel.setModelID("ABB1000");
        }
        this.serialNumber = serialNumber;
        // Marks this flow to be ignored in the setup flow stack; what that does is decided by the
        // SetupFlow base class.
        setIgnoreSetupFlowInStack(true);
    }


    /**
     * Must be called with the latest check or update result before the flow is asked for its next
     * page, since every status-dependent branch reads this value.
     */
    public void setStatus(BridgeUpdateStatusEnum status) {
        mStatus = status;
    }


    @Override
    @Nullable
    public SetupPageModel getNextSetupPageModel()
    {
        // A page supplied by the base class takes priority; only when it returns null does this
        // flow pick the page from the current page type.
        SetupPageModel pageModel = super.getNextSetupPageModel();
        if (pageModel != null) {
            return pageModel;
        }

        // Assumes a current page has been set, as its type is read with no null check.
        switch (currentSetupPageModel.getSetupPageType()){
            case firmwareCheck:
            case firmwareCheckFailure:
            case firmwareUpgradeFailure:{

                Log.d(TAG, "Firmware check/upgrade status: " + mStatus.name());
                SetupPageModel.Builder builder;

                // A failed earlier update is treated like an available one, so after
                // firmwareUpgradeFailure the user returns to the firmwareAvailable page to retry.
                if (mStatus == BridgeUpdateStatusEnum.FWUpdateAvailable || mStatus == BridgeUpdateStatusEnum.FWUpdateFailed) {
                    // Status is that an update is available, or the previous update failed.
                    builder = new SetupPageModel.Builder(SetupPageType.firmwareAvailable, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_available))
                            .setDescription(resources.getString(R.string.bridge_fw_update_info_fw_update_found))
                            .setImageResourceId(R.drawable.img_onboarding_bridge)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.5f))
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.setup_firmware_cta_update_firmware));
                } else if (mStatus == BridgeUpdateStatusEnum.FWUpdateUnnecessary){
                    // Status is that no update is available

                    builder = new SetupPageModel.Builder(SetupPageType.firmwareUpToDate, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_firmware_dialog_header))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4000)
                            .setGoNextOnTimeout(true);
                } else if (mStatus == BridgeUpdateStatusEnum.FWUpdateCheckFailed){
                    // Status is failed check
                    setStatus(BridgeUpdateStatusEnum.None);
                    // The status was reset to None just above, so the next call from this
                    // firmwareCheckFailure page falls into the final branch and shows the checking
                    // page again, unless a new status is set first.
                    builder = new SetupPageModel.Builder(SetupPageType.firmwareCheckFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.fw_update_tittle_firmware_status_not_checked))
                            .setDescription(resources.getString(R.string.fw_update_info_firmware_status_could_not_check))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.setup_firmware_link_try_again_later));
                } else {
                    // Initial status.
                    builder = new SetupPageModel.Builder(SetupPageType.firmwareCheck, SetupBridgeUpdateCheck.class)
                            .setTitle(resources.getString(R.string.bridge_fw_update_title_checking_for_updates))
                            .setDescription(resources.getString(R.string.bridge_fw_update_info_wait_till_update_found))
                            .setAnimationResourceId(R.raw.anim_searching)
                            .setBackNavigationAvailable(false);
                }

                // Each branch above assigns the builder, so one page model is always returned from
                // this case; the None and FWUpdateSucceeded statuses both land in the final
                // checking branch.
                return builder.create();
            }

            // Accepting the available update always leads to the upgrading page, whatever the
            // status; with the timeout advance off, that page stays until the flow is advanced
            // from outside.
            case firmwareAvailable: {
                return new SetupPageModel.Builder(SetupPageType.firmwareUpgrading, SetupBridgeUpdateFragment.class)
                        .setTitle(resources.getString(R.string.camera_state_firmware_update_light_header))
                        .setDescription(resources.getString(R.string.bridge_fw_update_info_updating_five_mintues))
                        .setBackNavigationAvailable(false)
                        .setAnimationResourceId(R.raw.anim_pulse_big)
                        .setImageResourceId(R.drawable.img_onboarding_bridge)
                        .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.5f))
                        .setSecondaryActionText(resources.getString(R.string.fw_update_info_the_bridge_blinking_sequence))
                        .setGoNextOnTimeout(false)
                        .create();
            }
            // Only FWUpdateSucceeded and FWUpdateFailed get their own result pages here; any other
            // status is logged and drops into the next case.
            case firmwareUpgrading:
                Log.d(TAG, "Firmware update status: " + mStatus.name());

                if (mStatus == BridgeUpdateStatusEnum.FWUpdateSucceeded){

                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeSuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_completed))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                } else if (mStatus == BridgeUpdateStatusEnum.FWUpdateFailed){

                    return new SetupPageModel.Builder(SetupPageType.firmwareUpgradeFailure, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_fw_update_incompleted))
                            .setBackNavigationAvailable(false)
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_setup_powered_cam_label_info_camera_telling_me))
                            .create();
                } else {
                    // With no break after this log, an unknown status after upgrading is handled
                    // like a success or up-to-date result.
                    Log.e(TAG, "firmwareUpgrading: Unhandled firmware status");
                }
                // no break here, because this the SetupPageType.firmwareUpToDate pattern should be used here also

            case firmwareUpgradeSuccess:
            case firmwareUpToDate:
                // From the lights flow there is no bridge-active page, so null is returned;
                // otherwise the finish page offers adding lights as a secondary action.
                if(!isFromLightsFlow) {
                    return new SetupPageModel.Builder(SetupPageType.finish, SetupBridgeActiveFragment.class)
                            .setTitle(resources.getString(R.string.setup_bridge_tittle_your_arlo_bridge_now_active))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                            .setSecondaryActionText(resources.getString(R.string.setup_bridge_button_start_adding_lights))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                } else {
                    return null;
                }

            // Page types this flow does not know are logged and get null.
            default:
                Log.e(TAG,"Unhandled SetupPageType "+currentSetupPageModel.getSetupPageType());

        }

        // Reached only from the default case, since every other case returns.
        return null;
    }




    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel() {
        // Same checking page as the final branch in getNextSetupPageModel, so a restart and a
        // retry look the same.
        return new SetupPageModel.Builder(SetupPageType.firmwareCheck, SetupBridgeUpdateCheck.class)
                    .setTitle(resources.getString(R.string.bridge_fw_update_title_checking_for_updates))
                    .setDescription(resources.getString(R.string.bridge_fw_update_info_wait_till_update_found))
                    .setAnimationResourceId(R.raw.anim_searching)
                    .setBackNavigationAvailable(false)
                    .create();
    }

    @Override
    public ProductType getProductType() {
        return ProductType.bridge;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public boolean isFromLightsFlow(){
        return isFromLightsFlow;
    }
}
