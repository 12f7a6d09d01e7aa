/*
 * Drives the page-by-page setup of a baby camera by building the next page model from the type of
 * the page last shown. The order is keep-cords-away, then power. Next comes the WiFi password
 * page, or a connect-WiFi info page first when WiFi is not available. Then come press sync, the QR
 * code, device discovery and, after naming, a finish page. Failed discovery returns to the power
 * page, and page types not handled here are left to the base class. Discovery is narrowed to a
 * single model id, and help lookups map two page types to article keys.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupConnectWiFiInfoFragment;
import com.torvilor.android.setupnew.fragments.SetupDisplayQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

import java.util.HashSet;

public class ArloBabySetupFlow extends SetupWiFiDeviceFlow {

    public ArloBabySetupFlow(final Resources resources, final SetupSessionModel setupSessionModel, final SetupFlowHandler setupFlowHandler) {
        super (resources, setupSessionModel, setupFlowHandler);
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        if (currentSetupPageModel == null) {
            // If it's the first page, return super setup page model
        }else {
            // Check the type of previous returned setup page model
            switch (currentSetupPageModel.getSetupPageType()) {
                // Both the warning page and a failed discovery lead to the power page, so a retry
                // starts again from powering the camera.
                case keepCordsAway:
                case discoveryFailed:
                    return getStartSetupPageModel();
                case powerDevice:
                    // The password page comes next only when WiFi is available. Otherwise the user
                    // first sees a page asking to join the same network, and that page then leads
                    // to the password page.
                    if (NetworkUtils.getInstance().isWiFiAvailable()) {
                        return getWiFiSetupPageModel();
                    } else {
                        return new SetupPageModel.Builder(SetupPageType.connectWiFi, SetupConnectWiFiInfoFragment.class)
                                .setTitle(resources.getString(R.string.setup_bs_connect_wifi_title_connect_wifi))
                                .setDescription(resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network))
                                .setButtonText(resources.getString(R.string.activity_continue))
                                .create();
                    }
                case connectWiFi:
                    return getWiFiSetupPageModel();
                // This page uses the same front image and pulse animation as the power page,
                // placed at 0.28, 0.433 instead of 0.5, 0.562.
                case wifiPassword:
                    return new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                            .setDescription(resources.getString(R.string.setup_cam_info_hold_sync_button))
                            .setImageResourceId(R.drawable.img_onboarding_baby_front)
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.28f, 0.433f))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                // The secondary action on this page, for a chime the user did not hear, leads to
                // help through getSecondaryActionSetupPageModel.
                case pressSync:
                    return new SetupPageModel.Builder(SetupPageType.showQRCode, SetupDisplayQRCodeFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_tittle_hold_qr_code_front_camera))
                            .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_qr_code))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setSecondaryActionText(resources.getString(R.string.activity_i_didnt_hear_chime))
                            .setHelpVisible(true)
                            .create();
                // The discovery page itself is built by the inherited
                // createDeviceDiscoverySetupPageModel.
                case showQRCode:
                    return createDeviceDiscoverySetupPageModel();
                // The finish page cannot be backed out of and moves on by itself through
                // setGoNextOnTimeout.
                case nameDevice:
                    return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_arlo_cam_activated))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(true)
                            .create();
            }
        }

        // If it's not one of above cases, return default model by base class
        return super.getNextSetupPageModel();
    }

    /**
     * The powerDevice and connectWiFi branches share this method, so both reach the same password
     * page. Its fragment class comes from getWiFiPasswordFragment, which the network-change flow
     * overrides.
     */
    private SetupPageModel getWiFiSetupPageModel() {
        return new SetupPageModel.Builder(SetupPageType.wifiPassword, getWiFiPasswordFragment())
                .setDescription(resources.getString(R.string.setup_cam_info_enter_wifi_password_allow_camera))
                .setButtonText(resources.getString(R.string.activity_continue)).create();
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        // This is the first page of a fresh setup, and its button leads to the power page through
        // the keepCordsAway case.
        return new SetupPageModel.Builder(SetupPageType.keepCordsAway, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.setup_cam_title_keep_cords_away_from_children))
                .setDescription(resources.getString(R.string.setup_cam_info_keep_cords_away_from_children))
                .setAnimationResourceId(R.raw.anim_keep_cords_away)
                .setButtonText(resources.getString(R.string.system_setup_bbc_activity_i_understand))
                .create();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        // With no current page, or for any other page type, the base class decides.
        if (currentSetupPageModel != null) {

            switch (currentSetupPageModel.getSetupPageType()) {
                case showQRCode:
                    return getHelpSetupPageModel();
                // On the devices-found page the secondary action restarts from the power page.
                case devicesFound:
                    return getStartSetupPageModel();
            }

        }
        return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType() {
        return ProductType.arlobaby;
    }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {
        // Only the power and QR code pages have article keys, matching the two pages built with
        // setHelpVisible(true). Every other type gets null.
        switch (setupPageType) {
            case powerDevice:
                return "power";
            case showQRCode:
                return "qrCode";
        }
        return null;
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        HashSet<String> deviceModelIds = new HashSet<>();
        // Discovery is filtered to this one model id, and the other two parameter arguments are
        // left null.
        deviceModelIds.add("ABC1000");

        return new DiscoveryCallParameters(deviceModelIds, null, null);
    }

    protected SetupPageModel getStartSetupPageModel() {
        // This method is protected so that the network-change flow can use this power page as its
        // own first page.
        return new SetupPageModel.Builder(SetupPageType.powerDevice, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.setup_cam_title_power_arlo_cam))
                .setDescription(resources.getString(R.string.setup_cam_aq_info_power_arlo_cam))
                .setButtonText(resources.getString(R.string.activity_continue))
                .setImageResourceId(R.drawable.img_onboarding_baby_front)
                .setAnimationResourceId(R.raw.anim_pulse)
                .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.562f))
                .setHelpVisible(true)
                .setClearStackTop(true)
                .create();
    }
}
