/*
 * Shows a camera's mobile-plan usage: the minutes left, a percentage bar whose color follows
 * usage, the plan name and the days left in the billing period. onCreateView looks up the camera
 * from the fragment arguments, binds the views and draws whatever statistics the camera already
 * holds. onResume starts a statistics request whose callback redraws the screen, and onPause
 * cancels that request. The fields info and mAsyncTask carry state between these lifecycle calls,
 * and refresh is the single place that turns the camera's statistics and plan models into view
 * state.
 */
package com.torvilor.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.service.AddonPlanModel;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

public class SettingsArloMobileUsageFragment extends SettingsBaseFragment {

    public static final String TAG_LOG = "com.torvilor.android.settings.SettingsArloMobileUsageFragment";

    /**
     * Camera resolved from the arguments. If the lookup fails it stays null, the views are never
     * bound and onResume skips the request.
     */
    private CameraInfo info;

    private ArloTextView mTextViewDataRemaining,mTextViewBillingRemaining,mTextViewPlan;
    private ProgressBar mProgressBarDataRemaining;
    private View mButtonUpgrade;
    private View mScrollView;

    /**
     * Pending statistics request. It is set in onResume and cleared by its own callback or
     * cancelled in onPause.
     */
    private AsyncTask mAsyncTask;

    @Override
    public void setupHeader(View view) {

        View bar_view = view.findViewById(R.id.settings_bar_arlo_mobile_usage);

        if (bar_view == null)
            return;

        String title = getResourceString(R.string.system_settings_lte_mvno_title_arlo_mobile_usage);

        // The back label goes on the left and the title in the middle, with no right-hand command.
        // onTextCmdClick matches clicks against this same back string.
        String[] texts = {getBackString(), title, null};

        bar.setup(bar_view, texts, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        if (cmd.equals(getBackString()))
            onBack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainView =  super.onCreateView(inflater, container, savedInstanceState);

    	/* Report GA */
        AppSingleton.getInstance().sendViewGA("DeviceSettings_ArloMobileUsage");

        // Requires an arguments bundle carrying the camera id under this key.
        String cameraUniqueId = getArguments().getString("com.torvilor.android.CAMERA_ID");
        info = DeviceUtils.getInstance().getCamera(cameraUniqueId);
        // Returning here skips view binding and refresh, so refresh must not run while info is
        // null.
        if (info == null) {
            return mainView;
        }

        mTextViewBillingRemaining = (ArloTextView) mainView.findViewById(R.id.settings_lte_mobile_usage_billing_remaining_textview);
        mTextViewPlan = (ArloTextView) mainView.findViewById(R.id.settings_lte_mobile_usage_plan_textview);
        mTextViewDataRemaining = (ArloTextView) mainView.findViewById(R.id.settings_lte_mobile_usage_remaining_textview);
        mTextViewDataRemaining.setTypeface(AppTypeface.BOLD);
        mProgressBarDataRemaining = (ProgressBar) mainView.findViewById(R.id.settings_lte_mobile_usage_remaining_progressbar);

        mButtonUpgrade = mainView.findViewById(R.id.settings_device_button_activate);
        mButtonUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle b = new Bundle(1);
                // Opens the subscription screen in its change-mobile-plan flow.
                b.putSerializable("com.torvilor.android.SUBSCRIPTION_FLOW_TYPE", SettingsSubscriptionFragment.SUBSCRIPTION_FLOW_TYPE.changeMobilePlan);
                startNextFragment(new SupportFragmentKlassBundle(b, SettingsSubscriptionFragment.class));

            }
        });
        mButtonUpgrade.setVisibility(info.getPermissions().canUpgradeArloMobile() ? View.VISIBLE : View.GONE);

        mScrollView = mainView.findViewById(R.id.settings_device_scrollview);

        // Draws any statistics already cached on the camera before the network request in onResume
        // completes.
        refresh();

        return mainView;
    }

    private void refresh() {
        // refresh is also reached from the HTTP callback, which can arrive after the fragment has
        // left its activity.
        if(getActivity() == null || !isAdded()) {
            return;
        }

        // Posts the view updates to the UI thread so callers on any thread can use refresh.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (info.getArloMobileStatistics() != null) {
                    mScrollView.setVisibility(View.VISIBLE);

                    // Clamped at zero, so overuse shows 0 minutes left rather than a negative
                    // number: a plan of 100 with usage of 120 gives 0, not -20.
                    int dataLeft = Math.max(0, info.getArloMobileStatistics().getPlanMinutes() - info.getArloMobileStatistics().getUsageMinutes());
                    mTextViewDataRemaining.setText(getString(R.string.system_settings_lte_mvno_label_min_left, dataLeft));
                    int percentUsage = info.getArloMobileStatistics().getPercentUsed();
                    mProgressBarDataRemaining.setProgress(percentUsage);
                    // Usage of 100 or more is red and pinned at 100, 90–99 is red, 75–89 is orange
                    // and anything lower is green; for example, 80 shows orange. The bar is set to
                    // 100 again after the drawable swap in the overused case.
                    if (percentUsage >= 100) {
                        mProgressBarDataRemaining.setProgressDrawable(CommonFlowBaseFragment.getResourceDrawable(R.drawable.progress_drawable_gray_red_rounded));
                        mProgressBarDataRemaining.setProgress(100);
                    } else if (percentUsage >= 90) {
                        mProgressBarDataRemaining.setProgressDrawable(CommonFlowBaseFragment.getResourceDrawable(R.drawable.progress_drawable_gray_red_rounded));
                    } else if (percentUsage >= 75) {
                        mProgressBarDataRemaining.setProgressDrawable(CommonFlowBaseFragment.getResourceDrawable(R.drawable.progress_drawable_gray_orange_rounded));
                    } else {
                        mProgressBarDataRemaining.setProgressDrawable(CommonFlowBaseFragment.getResourceDrawable(R.drawable.progress_drawable_gray_green_rounded));
                    }

                    AddonPlanModel plan = VuezoneModel.getMobilePlan(info.getArloMobileStatistics().getPlanId());
                    ServicePlanModel basePlanModel = VuezoneModel.getCurrentServicePlan();

                    // If no add-on plan matches the id, the fallback shows the plan's minute
                    // allowance and leaves the billing text unchanged.
                    if (plan != null) {
                        mTextViewPlan.setText(plan.getAddonName());
                        mTextViewPlan.setVisibility(View.VISIBLE);

                        // An expired base plan (zero or fewer days left) shows the expired label
                        // and forces the minutes left to 0, overriding the value set above.
                        if (basePlanModel.getDaysLeftForExpiry() > 0) {

                            // Uses the renewal wording when the base plan outlasts the current
                            // mobile cycle and the base plan is not monthly. For example, a
                            // 12-month base plan with 200 days left and a mobile cycle with 12
                            // days left shows the renewal label with 12.
                            if (basePlanModel.getDaysLeftForExpiry() > info.getArloMobileStatistics().getDaysForExpiry() && basePlanModel.getPlanDurationMonths() != 1) {

                                mTextViewBillingRemaining.setText(getString(R.string.system_settings_lte_mvno_label_days_left_renewal, info.getArloMobileStatistics().getDaysForExpiry()));
                            } else {
                                mTextViewBillingRemaining.setText(getString(R.string.system_settings_lte_mvno_label_days_left, info.getArloMobileStatistics().getDaysForExpiry()));
                            }
                        } else {
                            mTextViewBillingRemaining.setText(getString(R.string.friends_label_expired));
                            mTextViewDataRemaining.setText(getString(R.string.system_settings_lte_mvno_label_min_left, 0));
                        }
                    } else {
                        mTextViewPlan.setText(getString(R.string.system_settings_lte_mvno_plan_min_of_video, info.getArloMobileStatistics().getPlanMinutes()));
                    }

                } else {
                    // With no statistics at all, the whole content area is hidden.
                    mScrollView.setVisibility(View.GONE);
                }
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

        if (info != null) {

            // The callback clears the task reference first, then redraws even on failure, so
            // cached data stays visible while the error is reported.
            mAsyncTask = HttpApi.getInstance().getArloMobileStatistics(info.getUniqueId(), new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int responseCode, String error) {
                    mAsyncTask = null;
                    refresh();
                    if (!success) {
                        VuezoneModel.reportUIError(error, null);
                    }
                }
            });
            // Redraws immediately from cached data while the request is still running.
            refresh();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps the callback from redrawing a paused screen. The next onResume starts a
        // fresh request.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        // The screen is defined only by its layout and declares no setup fields.
        return new SetupScreen(null, null, null, null, R.layout.settings_arlo_mobile_usage, null, new SetupField[0]);
    }
}
