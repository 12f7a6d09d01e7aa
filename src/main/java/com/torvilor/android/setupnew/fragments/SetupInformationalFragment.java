/*
 * Base informational setup page that shows the page model's image and optional animation, position
 * and speed on an ImageWithAnimationConstraintLayout, which is the inflated content root. On
 * start, a bs_discoverySuccess page for either router product type initializes gateway time zones
 * once, then claims the discovered devices whether or not that succeeded. As a camera-sync
 * callback, it opens either a devices-found page or a discovery-failed page. The SSE response
 * callbacks only log, and the animator callbacks are empty.
 */
package com.torvilor.android.setupnew.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.CameraSyncCallback;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.DeviceDiscoverySetupFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.setupnew.widgets.ImageWithAnimationConstraintLayout;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setup informational Fragment, which display the page data
 */
public class SetupInformationalFragment extends SetupSimpleFragment implements Animator.AnimatorListener, CameraSyncCallback, IAsyncSSEResponseProcessor {

    private ImageWithAnimationConstraintLayout imageWithAnimationLayout;
    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    private String TAG_LOG = getClass().getSimpleName();
    /**
     * Set before the time-zone call and never reset, so a repeated onStart on the same instance
     * does not start it again.
     */
    private boolean gatewayTimeZoneInitStarted = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View mainContentView = inflater.inflate(R.layout.setup_informational_fragment, null);
        setMainContentView(mainContentView);
        // The cast requires the layout's root to be that layout type; any other root throws
        // ClassCastException here.
        imageWithAnimationLayout = (ImageWithAnimationConstraintLayout) mainContentView;

        setImage(setupPageModel.getImageResourceId());
        setAnimation(setupPageModel.getAnimationResourceId());
        setAnimationPosition(setupPageModel.getAnimationPosition());
        // Speed is applied only when the model sets it, so the layout otherwise keeps its own
        // speed.
        if (setupPageModel.getAnimationSpeed() != null) {
            setAnimationSpeed(setupPageModel.getAnimationSpeed());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The test passes exactly when the page type is bs_discoverySuccess, because that type
        // already satisfies the first parenthesised group whatever the product type.
        if ((setupPageModel.getSetupPageType() != SetupPageType.firmwareUpgrading || setupFlow.getProductType() == ProductType.bridge
                || setupFlow.getProductType() == ProductType.lights || setupFlow.getProductType() == ProductType.doorbell || setupFlow.getProductType() == ProductType.chime)
                && setupPageModel.getSetupPageType() == SetupPageType.bs_discoverySuccess) {
            if (!gatewayTimeZoneInitStarted && (setupFlow.getProductType() == ProductType.routerM1 || setupFlow.getProductType() == ProductType.routerOrbi)) {
                gatewayTimeZoneInitStarted = true;
                // This cast assumes the flow is a DeviceDiscoverySetupFlow. On failure the message
                // is logged and reported before claiming, and claimDevices runs in both outcomes.
                TimeZoneUtils.initTimeZoneForGatewayDevices(((DeviceDiscoverySetupFlow) getSetupFlow()).getDiscoveredDevices(), new OperationCallback() {
                    @Override
                    public void onComplete(boolean success, String message) {
                        if (!success) {
                            Log.d(TAG_LOG, "APD initTimeZoneForGatewayDevices failed: " + message);
                            VuezoneModel.reportUIError(null, message);
                        }
                        ((DeviceDiscoverySetupFlow) setupFlow).claimDevices(null);
                    }
                });
            }
        }
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
    }

    /**
     * Unlike the setters below, this passes a null id straight to the layout.
     */
    protected void setImage(Integer imageResourceId) {
        imageWithAnimationLayout.setImageResourceId(imageResourceId);
    }

    protected void setAnimation(Integer animResourceId) {
        // Null means the page has no animation, so the layout is left unchanged.
        if (animResourceId != null) {
            imageWithAnimationLayout.setAnimation(animResourceId);
        }
    }

    protected void setAnimationPosition(SetupAnimationPosition position) {
        if (position != null) {
            imageWithAnimationLayout.setAnimationPosition(position);
        }
    }

    protected void setAnimationSpeed(float speed) { imageWithAnimationLayout.setAnimationSpeed(speed); }

    protected float getAnimationSpeed() {
        return imageWithAnimationLayout.getAnimationSpeed();
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onCameraSyncFinished(String baseStationId, boolean foundCameras) {
        // Found cameras lead to a multiple-cameras selection page; otherwise a failure page with
        // back navigation disabled offers to search again. Both are opened through the hosting
        // SetupActivity.
        if (foundCameras) {
            SetupPageModel model = new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                    .setTitle(getActivity().getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                    .setSecondaryActionText(getActivity().getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                    .setButtonText(getActivity().getString(R.string.activity_continue))
                    .create();
            // The page is started only when the builder returned a model.
            if (model != null)
                ((SetupActivity)getActivity()).startNewFragment(model);
        }
        else {
            SetupPageModel model = new SetupPageModel.Builder(SetupPageType.cameraDiscoveryFailed, SetupInformationalFragment.class)
                    .setBackNavigationAvailable(false)
                    .setTitle(getActivity().getString(R.string.setup_bs_title_no_arlo_found))
                    .setDescription(getActivity().getString(R.string.system_setup_cam_body_powered_on_correctly))
                    .setAnimationResourceId(R.raw.anim_search_negative)
                    .setButtonText(getActivity().getString(R.string.system_setup_cam_activity_button_search_again))
                    .create();
            if (model != null)
                ((SetupActivity) getActivity()).startNewFragment(model);
        }
    }

    @Override
    public void parseJsonResponseObject(JSONObject jsonObject) {
        // These SSE callbacks only log what they receive and drive no page changes.
        com.torvilor.android.logger.Log.d(TAG_LOG, "APD WPS parseJsonResponseObject: " + jsonObject.toString());
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonResponse) {
        com.torvilor.android.logger.Log.d(TAG_LOG, "APD WPS parseJsonResponseArray: " + jsonResponse.toString());
    }

    @Override
    public void onHttpSSEFailed(boolean b, int i, String s, String s1) {
        // Only the first flag and the first message string are logged; the other arguments are
        // ignored.
        com.torvilor.android.logger.Log.d(TAG_LOG, "APD WPS onHttpSSEFailed isTimeout: " + b + " errMessage: " + s);
    }

    @Override
    public void onHttpFinished(boolean b, int i, String s) {
        com.torvilor.android.logger.Log.d(TAG_LOG, "APD WPS HTTP success: " + b + " errMessage: " + s);
    }

    @Override
    protected void onSecondaryActionClick() {
        com.torvilor.android.logger.Log.d(TAG_LOG, "onSecondaryActionClick");
        super.onSecondaryActionClick();
    }

    public ImageWithAnimationConstraintLayout getImageWithAnimationLayout() { return imageWithAnimationLayout; }
}
