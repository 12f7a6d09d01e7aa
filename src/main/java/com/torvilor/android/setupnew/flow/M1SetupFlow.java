/*
 * Runs the setup pages for a mobile router gateway. getNextSetupPageModel first asks the parent
 * PrecedingProductSetupFlow and builds its own page only when the parent returns null. The path
 * goes from the WiFi info page to discovery of the one device type named in
 * createDiscoveryCallParameters, then to a found or not-found page. After a successful search, a
 * selection page appears when more than one router was found, and then the finish page. The
 * discoveredDevices and selected device id used here belong to the parent. The finish page's
 * secondary action sets cameras as the following product type.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.deeplink.DeepLinkUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupConnectWiFiInfoFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceDiscoveryFragment;
import com.torvilor.android.setupnew.fragments.SetupDevicesFoundFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.fragments.SetupNeedHelpFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

import java.util.ArrayList;
import java.util.HashSet;

public class M1SetupFlow extends PrecedingProductSetupFlow
{


    public M1SetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, ProductType precedingProductType)
    {
        super(resources, setupSessionModel, setupFlowHandler, precedingProductType);
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters()
    {
        // Discovery is limited to this one device type, and the second argument is left null.
        HashSet<String> deviceTypes = new HashSet<>();
        deviceTypes.add("MR1100");
        return new DiscoveryCallParameters(deviceTypes, null);
    }

    @Override
    public SetupPageModel getNextSetupPageModel()
    {
        // The parent gets the first chance, and any non-null page it returns wins over the cases
        // below.
        SetupPageModel baseStationSetupPageModel = super.getNextSetupPageModel();

        if (baseStationSetupPageModel != null)
        {
            return baseStationSetupPageModel;
        }

        switch (currentSetupPageModel.getSetupPageType())
        {
            case connectWiFi:
                // The WiFi info page leads to the search page, with back navigation allowed.
                return new SetupPageModel.Builder(SetupPageType.bs_discovery, SetupDeviceDiscoveryFragment.class)
                        .setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_orbi_title_looking_netgear_mobile_router))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching)
                        .create();
            case bs_discovery:
                // When something was found, the first device from the set's iterator becomes the
                // selected device, cast to the gateway type, before the success page is shown.
                if (!discoveredDevices.isEmpty())
                {
                    setSelectedDeviceId(discoveredDevices.iterator().hasNext() ? ((GatewayArloSmartDevice) discoveredDevices.iterator().next()).getDeviceId() : "");
                    // The success page hides itself after 4500 ms and goes on by itself, so the
                    // user never taps continue here.
                    return new SetupPageModel.Builder(SetupPageType.bs_discoverySuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_orbi_title_netgear_mobile_router_found))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4500)
                            .setGoNextOnTimeout(true)
                            .create();
                }

                // When nothing was found, the failure page offers search again as the main button
                // and help as the secondary action.
                return new SetupPageModel.Builder(SetupPageType.bs_discoveryFailed, SetupInformationalFragment.class)
                        .setBackNavigationAvailable(false)
                        .setTitle(resources.getString(R.string.setup_orbi_title_no_netgear_mobile_routers_found))
                        .setDescription(resources.getString(R.string.setup_orbi_info_no_routers_found_troubleshoot))
                        .setImageResourceId(R.drawable.ic_onboarding_failure_x)
                        .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                        .setSecondaryActionText(resources.getString(R.string.system_setup_powered_cam_label_info_camera_telling_me).toUpperCase())
                        .create();
            case bs_discoveryFailed:
                // Search again rebuilds the same search page that follows the WiFi step.
                SetupPageModel.Builder failedBaseStationSearchBuilder = new SetupPageModel.Builder(SetupPageType.bs_discovery, SetupDeviceDiscoveryFragment.class);

                failedBaseStationSearchBuilder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_orbi_title_looking_netgear_mobile_router))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching);

                return failedBaseStationSearchBuilder.create();

            case multipleBaseStations:
                // After the user picks one of several routers, the flow goes to the finish page.
                SetupPageModel.Builder baseStationDiscoverySuccessBuilder = new SetupPageModel.Builder(SetupPageType.gatewayAdded, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_bs_title_bs_activated))
                        .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false);

                // The start-adding-cameras action is offered only while no following product type
                // has been chosen, that is, while it is still ProductType.none.
                if (getResultFollowingProductType() == ProductType.none)
                {
                    baseStationDiscoverySuccessBuilder.setSecondaryActionText(resources.getString(R.string.setup_bs_footer_activity_start_adding_cam));
                }

                return baseStationDiscoverySuccessBuilder.create();

            case bs_discoverySuccess:
                // Only discovered devices of type routerM1 are counted. For example, two routers
                // lead to the selection page, while one router goes straight to the finish page.
                ArrayList<ArloSmartDevice> devices = Stream.of(discoveredDevices)
                        .filter(value -> value.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.routerM1)
                        .collect(Collectors.toCollection(ArrayList::new));
                int devicesSize = devices.size();
                if (devicesSize > 1)
                {
                    return new SetupPageModel.Builder(SetupPageType.multipleBaseStations, SetupDevicesFoundFragment.class)
                            .setTitle(resources.getString(R.string.setup_bs_title_select_arlo_bs))
                            .setDescription(resources.getString(R.string.setup_bs_asking_first_bs_to_onboard))
                            .create();
                }

                SetupPageModel.Builder baseStationDiscoverySuccessBuilder2 = new SetupPageModel.Builder(SetupPageType.gatewayAdded, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_bs_title_bs_activated))
                        .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false);

                if (getResultFollowingProductType() == ProductType.none)
                {
                    baseStationDiscoverySuccessBuilder2.setSecondaryActionText(resources.getString(R.string.setup_bs_footer_activity_start_adding_cam));
                }

                return baseStationDiscoverySuccessBuilder2.create();


            case needHelp:
                // Opening the other app or the store happens as a side effect of asking for the
                // next page, and then null is returned just as for gatewayAdded.
                DeepLinkUtils.gotoAppOrPlayStore(DeepLinkUtils.m1AndroidAppPackageName); // falling through intentionally no break here!

            case gatewayAdded:
                return null;

        }

        // Page types with no case above also return null.
        return null;
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel()
    {
        // The first page asks the user to be on the same WiFi network before the search.
        return new SetupPageModel.Builder(SetupPageType.connectWiFi, SetupConnectWiFiInfoFragment.class)
                .setTitle(resources.getString(R.string.setup_bs_connect_wifi_title_connect_wifi))
                .setDescription(resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network))
                .setBackNavigationAvailable(true)
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel()
    {
        if (currentSetupPageModel != null)
        {
            switch (currentSetupPageModel.getSetupPageType())
            {
                case bs_discoveryFailed:
                    // The help page shows a button that leads to the router's own app. Asking for
                    // the next page from here opens it.
                    return new SetupPageModel.Builder(SetupPageType.needHelp, SetupNeedHelpFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_footer_activity_need_help))
                            .setImageResourceId(R.drawable.img_onboarding_mobilerouter)
                            .setBackNavigationAvailable(true)
                            .setButtonText(resources.getString(R.string.mr_cta_go_to_m1))
                            .create();

                case gatewayAdded:
                    // Records cameras as the following product type and returns no page.
                    setResultFollowingProductType(ProductType.cameras);
                    return null;

            }
        }

        // The parent's secondary-action pages are never asked for, unlike in
        // getNextSetupPageModel.
        return null;
    }

    @Override
    public ProductType getProductType()
    {
        return ProductType.routerM1;
    }
}
