/*
 * Drives a setup step that shows a loading page, fetches engagement data and the current service
 * plan in parallel, and then moves on to whichever promotion sub-flow applies. DataInitializer
 * runs the two requests, validates the current plan into oldPlanModel and picks a Flow with
 * calculateFlow. It then lets that Flow do its own initialization, which may fill newPlanModel,
 * before telling the handler to advance. When the loading page advances, getNextSetupPageModel
 * returns the chosen Flow's first page, so onLoadingScreenOpened has to run first or flow is still
 * null. The page actions then adjust serviceFlowType, which getServiceFlowType exposes to the
 * caller.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.arlosmart.EngagementsPendingModel;
import com.torvilor.android.arlosmart.utils.ArloSmartUtils;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.MultipleAsyncResponseProcessor;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.Setup4kPromotionFragment;
import com.torvilor.android.setupnew.fragments.SetupArloSmartPromotionFragment;
import com.torvilor.android.setupnew.fragments.SetupLoadingFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;

public class ArloSmartGen5PromotionFlow extends SetupFlow implements ILoadingFlow {

    /**
     * Starts as the constructor value, then page actions rewrite it: the welcome page forces
     * serviceSetup, the upgrade primary action fills a default only when it is null, and the
     * upgrade secondary action clears it.
     */
    private Setup4Service.PAYMENT_FLOW_TYPE serviceFlowType;

    /**
     * Sub-flow chosen after loading; stays null if no engagement matched or loading failed, and
     * then startFlow yields no page.
     */
    private Flow flow;
    private DataInitializer dataInitializer;
    /**
     * Written only from callbacks: the data callback sets oldPlanModel, and a Flow's initialize
     * may overwrite either field before its page is built.
     */
    private ServicePlanModel oldPlanModel;
    private ServicePlanModel newPlanModel;

    public ArloSmartGen5PromotionFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, Setup4Service.PAYMENT_FLOW_TYPE serviceFlowType) {
        super(resources, setupSessionModel, setupFlowHandler);
        this.serviceFlowType = serviceFlowType;
    }

    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel() {
        // The loading page is kept off the back stack, so back navigation from the promotion page
        // cannot return to the spinner.
        return new SetupPageModel.Builder(SetupPageType.arloSmartLoading, SetupLoadingFragment.class)
                .setAddToBackStack(false)
                .create();
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case arloSmartLoading:
                    // Leaving the loading page hands control to the chosen sub-flow instead of the
                    // parent's page sequence; a null result means there is no promotion page to
                    // show.
                    return startFlow(flow);

                case arloSmartWelcome:
                    // Only ArloSmartTrialPlanFlow builds the welcome page, so continuing from it
                    // always selects the serviceSetup payment type before the parent picks the
                    // next page.
                    serviceFlowType = Setup4Service.PAYMENT_FLOW_TYPE.serviceSetup;
                    break;

                case arloSmartUpgrade:
                    // A type given to the constructor is kept; otherwise it depends on the
                    // session, e.g. the first device gives defaultFlow and any later device gives
                    // addNonAMFlow.
                    if (serviceFlowType == null) {
                        serviceFlowType = getDefaultServiceFlowType();
                    }
                    break;
            }
        }
        return super.getNextSetupPageModel();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {

        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {

                case arloSmartUpgrade:
                    // "Maybe later" on the upgrade page clears the type, so getServiceFlowType
                    // returns null after the user declines.
                    serviceFlowType = null;
                    break;
            }
        }

        return super.getSecondaryActionSetupPageModel();
    }

    /**
     * Returns the sub-flow's first page, or null when there is no flow or its page cannot be built
     * because newPlanModel is still null.
     */
    private SetupPageModel startFlow(Flow flow) {
        // onStarted runs only when the flow has a first page to show.
        if (flow != null) {
            SetupPageModel initialPageModel = flow.getInitialSetupPageModel();
            if (initialPageModel != null) {
                flow.onStarted();
            }
            return initialPageModel;
        }

        return null;
    }

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        return serviceFlowType;
    }

    private Setup4Service.PAYMENT_FLOW_TYPE getDefaultServiceFlowType() {
        if (setupSessionModel.isFirstDevice()) {
            return Setup4Service.PAYMENT_FLOW_TYPE.defaultFlow;
        }

        return Setup4Service.PAYMENT_FLOW_TYPE.addNonAMFlow;
    }

    public ServicePlanModel getNewPlanModel() {
        return newPlanModel;
    }

    public ServicePlanModel getOldPlanModel() {
        return oldPlanModel;
    }

    @Override
    public void onLoadingScreenOpened() {
        // Both outcomes call onNext, so the loading page always advances and the next call on it
        // reaches startFlow; a failure only adds a UI error report when a message exists.
        dataInitializer = new DataInitializer() {
            @Override
            void onInitializationFailure(String errorMessage) {
                if (errorMessage != null) {
                    VuezoneModel.reportUIError(null, errorMessage);
                }

                setupFlowHandler.onNext();
            }

            @Override
            void onInitializationSuccess() {
                setupFlowHandler.onNext();
            }
        };
        dataInitializer.start();
    }

    @Override
    public void onLoadingScreenClosed() {
        // Cancels any requests still pending and drops the initializer so a later open starts a
        // new one.
        if (dataInitializer != null) {
            dataInitializer.cancel();
            dataInitializer = null;
        }
    }

    @Override
    public ProductType getProductType() {
        return null;
    }

    private ServicePlanModel validateServicePlan(ServicePlanModel servicePlanModel) {
        // A plan without an id counts as no plan, so callers only have to test for null.
        return servicePlanModel == null || servicePlanModel.getPlanId() == null ? null : servicePlanModel;
    }

    /**
     * Candidate order sets priority: if several engagements are pending, e.g. both
     * GEN5_KIT_TRIAL_PLAN and SMART_PROMOTION_GEN5_POPUP, the trial flow wins and the others are
     * never initialized.
     */
    private Flow calculateFlow(EngagementsPendingModel arloSmartEngagementModel) {
        return Stream.of(new ArloSmartTrialPlanFlow(), new ArloSmartPromotionFlow(), new PremiumVideoFlow())
                .filter(candidate -> candidate.isValid(arloSmartEngagementModel))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps a handle for each running request so cancel can stop them; the abstract callbacks are
     * where the outer flow reacts to the result.
     */
    private abstract class DataInitializer {

        private AsyncTask arloSmartTask;
        private AsyncTask servicePlanTask;
        private AsyncTask initTask;

        void start() {
            // Clears requests left by an earlier start so a restart does not run two sets of
            // requests.
            cancel();

            // The lambdas below need this instance to clear its own task fields.
            DataInitializer dataInitializer = this;
            MultipleAsyncResponseProcessor asyncTasksProcessor = new MultipleAsyncResponseProcessor((success, httpErrorCode, errorMessage) -> {
                // Success also needs the engagement data to be present; otherwise the error
                // message passed into this combined callback goes to onInitializationFailure.
                if (success && VuezoneModel.getArloSmart() != null && VuezoneModel.getArloSmart().getEngagementsPending() != null) {

                    oldPlanModel = validateServicePlan(VuezoneModel.getCurrentServicePlan());
                    flow = calculateFlow(VuezoneModel.getArloSmart().getEngagementsPending());

                    if (flow != null) {
                        // The handle is stored so cancel can stop the flow's own request; the
                        // callback nulls it once that request finishes, and a flow that completes
                        // synchronously returns null anyway.
                        dataInitializer.initTask = flow.initialize((flowInitSuccess, flowHttpErrorCode, flowError) -> {
                            dataInitializer.initTask = null;

                            if (flowInitSuccess) {
                                onInitializationSuccess();
                            } else {
                                onInitializationFailure(flowError);
                            }
                        });
                    } else {
                        // With no matching flow, loading still counts as a success; startFlow then
                        // returns null.
                        onInitializationSuccess();
                    }

                } else {
                    onInitializationFailure(errorMessage);
                }
            });

            // The success mode is set before any response processor is added or any request
            // starts.
            asyncTasksProcessor.setResultSuccessMode(MultipleAsyncResponseProcessor.ResultSuccessMode.CONJUNCTION);

            // Each request gets its own processor, which clears that task's handle on completion
            // so cancel skips finished requests.
            arloSmartTask = HttpApi.getInstance().getArloSmartFeatures(asyncTasksProcessor.addResponseProcessor((success, httpErrorCode, errorMessage) -> dataInitializer.arloSmartTask = null));
            servicePlanTask = HttpApi.getInstance().getCurrentServicePlanLevel(asyncTasksProcessor.addResponseProcessor((success, httpErrorCode, errorMessage) -> dataInitializer.servicePlanTask = null));
        }

        void cancel() {
            if (arloSmartTask != null) {
                arloSmartTask.cancel(true);
                arloSmartTask = null;
            }
            if (servicePlanTask != null) {
                servicePlanTask.cancel(true);
                servicePlanTask = null;
            }

            if (initTask != null) {
                initTask.cancel(true);
                initTask = null;
            }
        }

        abstract void onInitializationSuccess();

        abstract void onInitializationFailure(String error);
    }

    private class PremiumVideoFlow extends Flow {

        @Override
        boolean isValid(EngagementsPendingModel engagementsPendingModel) {
            // Uses the base initialize, so this flow is ready at once; its page is the upgrade
            // type, so the primary action sets a default service flow type.
            return engagementsPendingModel.get(Engagement.ADDON_4K_POPUP);
        }

        @Override
        SetupPageModel getInitialSetupPageModel() {
            return new SetupPageModel.Builder(SetupPageType.arloSmartUpgrade, Setup4kPromotionFragment.class)
                    .setButtonText(resources.getString(R.string.camera_management_activity_upgrade_now))
                    .setSecondaryActionText(resources.getString(R.string.system_arlo_smart_educational_dialog_button_maybe_later))
                    .setBackNavigationAvailable(false)
                    .create();
        }
    }

    private class ArloSmartPromotionFlow extends Flow {

        @Override
        boolean isValid(EngagementsPendingModel engagementsPendingModel) {
            return engagementsPendingModel.get(Engagement.SMART_PROMOTION_GEN5_POPUP);
        }

        @Override
        SetupPageModel getInitialSetupPageModel() {
            // The page exists only when initialize found an offer; without it startFlow returns
            // null and onStarted is not called.
            if (newPlanModel != null) {
                return new SetupPageModel.Builder(SetupPageType.arloSmartUpgrade, SetupArloSmartPromotionFragment.class)
                        .setTitle(resources.getString(R.string.smart_setup_tittle_upgrade_cameras_to_arlo_smart))
                        .setButtonText(resources.getString(R.string.activity_sign_up_now))
                        .setSecondaryActionText(resources.getString(R.string.system_arlo_smart_educational_dialog_button_maybe_later))
                        .setBackNavigationAvailable(false)
                        .create();
            }

            return null;
        }

        @Override
        AsyncTask initialize(@NonNull IAsyncResponseProcessor asyncResponseProcessor) {
            return HttpApi.getInstance().getOffers(new HttpApi.OnOffersRequestFinishedListener() {
                @Override
                public void onOffersRequestFinished(List<ServicePlanModel> servicePlanModels) {

                    // Takes the first offer that ArloSmartUtils.isArloSmartPremierYearPlan
                    // accepts; the order of the returned list decides which one that is.
                    ServicePlanModel newPlanForUpgrade = Stream.of(servicePlanModels)
                            .filter(ArloSmartUtils::isArloSmartPremierYearPlan)
                            .findFirst()
                            .orElse(null);

                    if (newPlanForUpgrade == null) {
                        // No matching offer counts as failure with no message, so nothing is
                        // reported and loading simply advances.
                        asyncResponseProcessor.onHttpFinished(false, 0, null);
                    } else {
                        newPlanModel = newPlanForUpgrade;
                        asyncResponseProcessor.onHttpFinished(true, 0, null);
                    }
                }

                @Override
                public void onOffersRequestFailed(String error) {
                    asyncResponseProcessor.onHttpFinished(false, 0, error);
                }
            });
        }
    }

    private class ArloSmartTrialPlanFlow extends Flow {

        @Override
        boolean isValid(EngagementsPendingModel engagementsPendingModel) {
            return engagementsPendingModel.get(Engagement.GEN5_KIT_TRIAL_PLAN);
        }

        @Override
        SetupPageModel getInitialSetupPageModel() {
            if (newPlanModel != null) {
                return new SetupPageModel.Builder(SetupPageType.arloSmartWelcome, SetupArloSmartPromotionFragment.class)
                        .setTitle(resources.getString(R.string.smart_setup_tittle_welcome_to_arlo_smart))
                        .setDescription(resources.getString(R.string.smart_setup_welcome_info_1_year_plan))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setBackNavigationAvailable(false)
                        .create();
            }

            return null;
        }

        @Override
        void onStarted() {
            // Runs only once the welcome page is actually shown, and sets this engagement to false
            // on the server with no completion listener.
            HttpApi.getInstance().updateArloSmartEngagement("Gen5KitTrialPlan", false, null);
        }

        @Override
        AsyncTask initialize(@NonNull IAsyncResponseProcessor asyncResponseProcessor) {
            // The trial treats the current plan as the new plan and clears the old one; it
            // succeeds only if that plan has an id, and it completes synchronously with no task.
            oldPlanModel = null;
            newPlanModel = validateServicePlan(VuezoneModel.getCurrentServicePlan());

            asyncResponseProcessor.onHttpFinished(newPlanModel != null, 0, null);
            return null;
        }
    }

    /**
     * Base for sub-flows: by default initialization succeeds immediately without a request, and
     * starting does nothing.
     */
    private abstract class Flow {

        abstract boolean isValid(EngagementsPendingModel engagementsPendingModel);

        abstract SetupPageModel getInitialSetupPageModel();

        void onStarted() {
        }

        AsyncTask initialize(@NonNull IAsyncResponseProcessor asyncResponseProcessor) {
            asyncResponseProcessor.onHttpFinished(true, 0, null);
            return null;
        }
    }
}
