/*
 * Runs a two-page emergency location setup: an enable page, then a location entry page whose
 * result is sent to the server. Choosing the secondary action on the enable page sets isCancelled.
 * After that, getNextSetupPageModel returns null for every page. Other page types and actions
 * defer to the parent flow.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.E911LocationSetupFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

public class E911SetupFlow extends SetupFlow {

    /**
     * Nothing in this class clears it once set, so a cancelled instance stays finished.
     */
    private boolean isCancelled = false;

    public E911SetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler) {
        super(resources, setupSessionModel, setupFlowHandler);
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        return new SetupPageModel.Builder(SetupPageType.e911Enable, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.a132cc3bdf6e8397a5af67c233642eb50))
                .setDescription(resources.getString(R.string.smart_setup_welcome_info_be_prepared))
                .setImageResourceId(R.drawable.img_emergency_e911)
                .setButtonText(resources.getString(R.string.ab22d0921d1837df6c75ead63f4875137))
                .setSecondaryActionText(resources.getString(R.string.bs_fw_update_footer_activity_maybe_later))
                .setBackNavigationAvailable(false)
                .create();
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        // A cancelled flow has no further pages.
        if (isCancelled) {
            return null;
        }

        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case e911Enable:
                    return new SetupPageModel.Builder(SetupPageType.e911Location, E911LocationSetupFragment.class)
                            .setTitle(resources.getString(R.string.a851f6cf77544835521111a64ed77199f))
                            .setDescription(resources.getString(R.string.aaf85e7a657c97b5bb6bc404b270e4884))
                            .setButtonText(resources.getString(R.string.activity_done))
                            .create();
                default:
            }
        }

        // Pages other than the enable page, and the case with no current page, follow the parent's
        // sequence.
        return super.getNextSetupPageModel();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case e911Enable:
                    // Declining on the enable page cancels the flow instead of opening another
                    // page.
                    isCancelled = true;
                    return null;
                default:
            }
        }

        return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType() {
        // This flow is not tied to a product, so it reports null.
        return null;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    // Saves the entered E911 location and exits the flow on success
    public void onEmergencyLocationReady(EmergencyLocation emergencyLocation, OperationCallback operationCallback) {
        // The operationCallback must not be null, because it is used without a check here and in
        // the response handler.
        operationCallback.onLoading(true);

        HttpApi.getInstance().setEmergencyLocation(emergencyLocation, (success, responseCode, responseMessage) -> {
            operationCallback.onLoading(false);
            if (!success) {
                // A failure reports the server message, or the internal error text when there is
                // none, and the flow stays open.
                operationCallback.onComplete(false, responseMessage != null ? responseMessage : resources.getString(R.string.error_internal_title));
            } else {
                // On success, an app-wide settings update event is raised and the flow exits;
                // onComplete is not called in that case.
                VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SETTINGS_UPDATE);
                setupFlowHandler.exitFlow();
            }
        });
    }
}
