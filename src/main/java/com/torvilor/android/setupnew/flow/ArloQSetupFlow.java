/*
 * Drives a camera setup by mapping the type of the page being shown to the model of the page that
 * follows, forking on the connection type the user picks. The selection page stores the choice
 * through onConnectionTypeSelected, and getStartSetupPageModel builds the first page for it. The
 * wifi path runs power, password (or a connect-WiFi page when Wi-Fi is unavailable), hold sync,
 * show QR code, then discovery. The ethernet and poe paths reach the LED page and then discovery.
 * A failed discovery loops back to connection-type selection, and unhandled pages fall to the
 * parent flow.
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
import com.torvilor.android.setupnew.fragments.SetupConnectionTypeSelectionFragment;
import com.torvilor.android.setupnew.fragments.SetupDisplayQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

import java.util.HashSet;

public class ArloQSetupFlow extends SetupWiFiDeviceFlow
{
    /**
     * Null until the user selects a type or a subclass sets it. getStartSetupPageModel switches on
     * it, so it must be set before that call.
     */
    private ConnectionType connectionType;

    public ArloQSetupFlow(Resources resources, SetupSessionModel sessionModel, SetupFlowHandler setupFlowHandler)
    {
        super(resources, sessionModel, setupFlowHandler);
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters()
    {
        // Discovery is limited to these two model strings; the other two parameters are left null.
        HashSet<String> models = new HashSet<>();
        models.add("VMC3040");
        models.add("VMC3040S");

        return new DiscoveryCallParameters(models, null, null);
    }

    @Override
    public SetupPageModel getNextSetupPageModel()
    {
        // With no current page there is no type to branch on, so the parent chooses the first
        // page.
        if (currentSetupPageModel == null)
        {
            return super.getNextSetupPageModel();
        }

        SetupPageType setupPageType = currentSetupPageModel.getSetupPageType();
        SetupPageModel nextSetupPageModel;

        switch (setupPageType)
        {
            case connectionType:
                // The choice stored by onConnectionTypeSelected decides which start page is built.
                nextSetupPageModel = getStartSetupPageModel();
                break;
            case discoveryFailed:
                // After a failed discovery the user picks a connection type again.
                nextSetupPageModel = getConnectionTypePageModel();
                break;
            case ledLight:
                nextSetupPageModel = createDeviceDiscoverySetupPageModel();
                break;
            case pressSync:
                // The QR page's secondary action opens the help page, as handled in
                // getSecondaryActionSetupPageModel.
                nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.showQRCode, SetupDisplayQRCodeFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_tittle_hold_qr_code_front_camera))
                        .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_qr_code))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setSecondaryActionText(resources.getString(R.string.activity_i_didnt_hear_chime))
                        .setHelpVisible(true)
                        .create();
                break;
            case showQRCode:
                nextSetupPageModel = createDeviceDiscoverySetupPageModel();
                break;
            case powerDevice:
                // powerDevice is reached from the wifi start page and also from the ethernet page,
                // so the stored type decides the branch. Ethernet therefore goes on to the LED
                // page.
                if(connectionType == ArloQSetupFlow.ConnectionType.wifi)
                {
                    // Without Wi-Fi the user is first shown a page asking them to join the same
                    // network, and that page then leads to the password page.
                    if (NetworkUtils.getInstance().isWiFiAvailable())
                    {
                        nextSetupPageModel = getWiFiSetupPageModel();
                    } else {
                        nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.connectWiFi, SetupConnectWiFiInfoFragment.class)
                                .setTitle(resources.getString(R.string.setup_bs_connect_wifi_title_connect_wifi))
                                .setDescription(resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network))
                                .setButtonText(resources.getString(R.string.activity_continue))
                                .create();
                    }
                } else
                {
                    nextSetupPageModel = getLEDLightSetupPageModel();
                }
                break;
            case connectWiFi:
                // Wi-Fi availability is not checked again here.
                nextSetupPageModel = getWiFiSetupPageModel();
                break;
            case wifiPassword:
                nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                        .setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                        .setDescription(resources.getString(R.string.setup_cam_info_blue_led_camera_will_blink_ready))
                        .setImageResourceId(R.drawable.img_onboarding_arloq_wireless_side)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setAnimationPosition(new SetupAnimationPosition(0.457f, 0.550f))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
                break;
            case connectEthernet:
                // Ethernet gets its own power page with the ethernet image. Its next page comes
                // from the powerDevice branch above.
                SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.powerDevice, SetupInformationalFragment.class);
                builder.setTitle(resources.getString(R.string.setup_cam_title_power_arlo_cam))
                        .setDescription(resources.getString(R.string.setup_cam_aq_plus_info_power_arlo_cam))
                        .setImageResourceId(R.drawable.img_onboarding_arloq_ethernet_side)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setAnimationPosition(new SetupAnimationPosition(0.328f, 0.702f))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setHelpVisible(true);
                nextSetupPageModel = builder.create();
                break;
            case connectPoE:
                // PoE skips the power page and goes straight to the LED page, built the same way
                // as getLEDLightSetupPageModel.
                builder = new SetupPageModel.Builder(SetupPageType.ledLight, SetupInformationalFragment.class);
                builder.setTitle(resources.getString(R.string.setup_cam_title_make_sure_led_amber))
                        .setDescription(resources.getString(R.string.system_setup_cam_info_when_led_light_lit_amber))
                        .setImageResourceId(R.drawable.img_onboarding_arloq_ethernet_front1)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setAnimationPosition(new SetupAnimationPosition(0.337f, 0.547f))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setHelpVisible(true);
                nextSetupPageModel = builder.create();
                break;
            case devicesFound:
                // With no device selected the flow finishes with the plural confirmation;
                // otherwise the parent decides the next page.
                if (selectedDeviceId == null){
                    nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_tittle_your_cameras_are_now_active))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                            .setGoNextOnTimeout(true)
                            .create();
                } else
                {
                    nextSetupPageModel = super.getNextSetupPageModel();
                }
                break;
            case nameDevice:
                // After naming, the flow ends on a confirmation page that moves on by itself on
                // timeout and cannot be backed out of.
                nextSetupPageModel = new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_arlo_cam_activated))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false)
                        .setGoNextOnTimeout(true)
                        .create();
                break;
            default:
                nextSetupPageModel = super.getNextSetupPageModel();
        }

        return nextSetupPageModel;
    }

    /**
     * Takes its fragment class from getWiFiPasswordFragment, so a subclass can swap the password
     * screen while keeping the page type and texts.
     */
    public SetupPageModel getWiFiSetupPageModel(){
        return new SetupPageModel.Builder(SetupPageType.wifiPassword, getWiFiPasswordFragment())
                .setDescription(resources.getString(R.string.setup_cam_info_enter_wifi_password_allow_camera))
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    /**
     * Public so subclasses can jump to the LED page; its content matches the connectPoE branch.
     */
    public SetupPageModel getLEDLightSetupPageModel(){
        return new SetupPageModel.Builder(SetupPageType.ledLight, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.setup_cam_title_make_sure_led_amber))
                .setDescription(resources.getString(R.string.system_setup_cam_info_when_led_light_lit_amber))
                .setImageResourceId(R.drawable.img_onboarding_arloq_ethernet_front1)
                .setAnimationResourceId(R.raw.anim_pulse)
                .setAnimationPosition(new SetupAnimationPosition(0.337f, 0.547f))
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    @Override
    @NonNull
    protected SetupPageModel getInitialSetupPageModel(){
        // Every run of this flow starts at connection-type selection.
        return getConnectionTypePageModel();
    }

    private SetupPageModel getConnectionTypePageModel(){
        // Flagged to clear the stack top, like each start page.
        return new SetupPageModel.Builder(SetupPageType.connectionType, SetupConnectionTypeSelectionFragment.class)
                .setHelpVisible(true)
                .setTitle(resources.getString(R.string.setup_cam_title_select_connection_type))
                .setDescription(resources.getString(R.string.setup_cam_info_select_connection_type))
                .setClearStackTop(true)
                .create();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel()
    {
        if (currentSetupPageModel == null)
        {
            return super.getSecondaryActionSetupPageModel();
        }

        SetupPageType setupPageType = currentSetupPageModel.getSetupPageType();

        // Only these two page types get a flow-specific secondary action; all others use the
        // parent's.
        switch (setupPageType)
        {
            case devicesFound:
               //Start over
                return getStartSetupPageModel();
            case showQRCode:
                // On the QR page the secondary action opens help rather than advancing.
                return getHelpSetupPageModel();
        }

        return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType()
    {
        return ProductType.arloq;
    }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType)
    {
        // Only powerDevice and showQRCode have article keys. For connectEthernet and connectPoE
        // start pages the help-visibility argument derived from this is therefore false.
        switch (setupPageType){
            case powerDevice:
                return "power_android";
            case showQRCode:
                return "qrCode_android";
        }

        return null;
    }

    public enum ConnectionType
    {
        wifi,
        ethernet,
        poe;
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }

    public void onConnectionTypeSelected(ConnectionType connectionType)
    {
        // Stores the choice and then asks the handler to advance. The connectionType case of
        // getNextSetupPageModel then builds the start page from the stored value.
        this.connectionType = connectionType;
        setupFlowHandler.onNext();
    }

    /**
     * Builds the first page for the stored connection type. The three cases differ only in page
     * type, texts, image and animation position. For example, poe yields a connectPoE page titled
     * to plug in the ethernet cable, with the pulse animation at (0.764, 0.745). Protected so the
     * change-network flow can call it after forcing wifi.
     */
    protected SetupPageModel getStartSetupPageModel()
    {
        SetupPageModel.Builder builder;

        String title = null;
        String description = null;
        Integer imageResourceId = null;
        Integer animationResourceId = null;
        SetupAnimationPosition animationPosition = null;
        SetupPageType setupPageType = null;

        switch (connectionType){
            case wifi:
                setupPageType = SetupPageType.powerDevice;
                title = resources.getString(R.string.setup_cam_title_power_arlo_cam);
                description = resources.getString(R.string.setup_cam_aq_info_power_arlo_cam);
                imageResourceId = R.drawable.img_onboarding_arloq_wireless_front;
                animationResourceId = R.raw.anim_pulse;
                animationPosition = new SetupAnimationPosition(0.479f, 0.651f);
                break;
            case ethernet:
                setupPageType = SetupPageType.connectEthernet;
                title = resources.getString(R.string.setup_cam_wifi_title_plug_ethernet_cable);
                description = resources.getString(R.string.setup_cam_wifi_info_plug_ethernet_cable);
                imageResourceId = R.drawable.img_onboarding_arloq_ethernet_front1;
                animationResourceId = R.raw.anim_pulse;
                animationPosition = new SetupAnimationPosition(0.764f, 0.745f);
                break;
            case poe:
                setupPageType = SetupPageType.connectPoE;
                title = resources.getString(R.string.setup_cam_wifi_title_plug_ethernet_cable);
                description = resources.getString(R.string.setup_cam_wifi_info_connet_powered_poe_switch);
                imageResourceId = R.drawable.img_onboarding_arloq_ethernet_front1;
                animationResourceId = R.raw.anim_pulse;
                animationPosition = new SetupAnimationPosition(0.764f, 0.745f);
                break;
        }

        builder = new SetupPageModel.Builder(setupPageType, SetupInformationalFragment.class);

        builder.setHelpVisible(true)
            .setTitle(title)
            .setDescription(description)
            .setImageResourceId(imageResourceId)
            .setAnimationResourceId(animationResourceId)
            .setAnimationPosition(animationPosition)
            .setButtonText(resources.getString(R.string.activity_continue))
            .setHelpVisible(getKbArticleKey(setupPageType) != null)
            .setClearStackTop(true);

        return builder.create();
    }
}
