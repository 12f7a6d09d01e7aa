/*
 * Runs router setup: a Wi-Fi hint page, discovery using parameters that name one device type, then
 * a found or not-found page. Each call first asks the superclass chain for a page and switches on
 * the current page type only when that yields null. On success it stores the first discovered
 * device as the selected one. After an auto-advancing confirmation it either offers a choice among
 * several routers or records cameras as the product to set up next and returns null. From the
 * not-found page the primary button searches again, and the secondary one opens a help page whose
 * button goes to the router app.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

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

import java.util.HashSet;
import java.util.Set;

public class OrbiSetupFlow extends PrecedingProductSetupFlow {

    public OrbiSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, ProductType initialFollowingProductType) {
        super(resources, setupSessionModel, setupFlowHandler, initialFollowingProductType);
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // Discovery is limited to the single type string in this set; the second constructor
        // argument is passed as null.
        Set<String> dTypeSet = new HashSet<>();
        dTypeSet.add("RBR50");

        return new DiscoveryCallParameters(dTypeSet, null);
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel nextSetupPageModel = super.getNextSetupPageModel();
        if (nextSetupPageModel != null) {
            return nextSetupPageModel;
        }

        // Reached only when the superclass chain returned null. Page types without a case, and the
        // cases that break, fall through to the final null.
        switch (currentSetupPageModel.getSetupPageType()) {
            case connectWiFi:
                return new SetupPageModel.Builder(SetupPageType.bs_discovery, SetupDeviceDiscoveryFragment.class)
                        .setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_orbi_title_looking_for_orbi))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching)
                        .create();
            case bs_discovery:
                SetupPageModel.Builder builder;
                // The first element of discoveredDevices becomes the selected device, so when
                // several are found the choice follows that collection's iteration order. Elements
                // must be gateway device instances for the cast to succeed.
                if (!discoveredDevices.isEmpty()) {
                    setSelectedDeviceId(discoveredDevices.iterator().hasNext() ? ((GatewayArloSmartDevice) discoveredDevices.iterator().next()).getDeviceId() : "");
                    // The found page has no button text of its own. With setGoNextOnTimeout(true)
                    // it moves on by itself once the 4500 display timeout runs out, landing on the
                    // bs_discoverySuccess case below.
                    builder = new SetupPageModel.Builder(SetupPageType.bs_discoverySuccess, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_orbi_title_orbi_found))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4500)
                            .setGoNextOnTimeout(true);
                } else {
                    // The not-found page offers search again as its primary action. Its
                    // upper-cased secondary text leads to the help page from
                    // getSecondaryActionSetupPageModel.
                    builder = new SetupPageModel.Builder(SetupPageType.bs_discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_orbi_title_no_orbi_device_found))
                            .setDescription(resources.getString(R.string.setup_orbi_info_how_to_troubleshoot))
                            .setImageResourceId(R.drawable.ic_onboarding_failure_x)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_setup_powered_cam_label_info_camera_telling_me).toUpperCase());
                }

                return builder.create();
            case bs_discoverySuccess:
                // Counts only discovered devices of type orbi, not every discovered device. For
                // example, three devices with two of type orbi give 2, which opens the selection
                // page; one of type orbi gives 1, so cameras is recorded and null is returned.
                final int altBaseStationsAvailable = Stream.of(discoveredDevices)
                        .filter(device -> device.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.orbi)
                        .toList().size();

                if (altBaseStationsAvailable > 1) {
                    return new SetupPageModel.Builder(SetupPageType.multipleBaseStations, SetupDevicesFoundFragment.class)
                            .setTitle(resources.getString(R.string.setup_bs_title_select_arlo_bs))
                            .setDescription(resources.getString(R.string.setup_bs_asking_first_bs_to_onboard))
                            .create();
                }

                // Recording cameras replaces the following product type passed to the constructor;
                // the break then leads to the final null.
                setResultFollowingProductType(ProductType.cameras);
                break;
            case multipleBaseStations:
                // Leaving the selection page gives the same result as finding a single router.
                setResultFollowingProductType(ProductType.cameras);
                break;
            case bs_discoveryFailed:
                // Search again rebuilds the same discovery page that the Wi-Fi page leads to.
                builder = new SetupPageModel.Builder(SetupPageType.bs_discovery, SetupDeviceDiscoveryFragment.class);

                builder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_orbi_title_looking_for_orbi))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching);

                return builder.create();
            case needHelp:
                // Hands the router app package name to DeepLinkUtils and then returns null, so no
                // further page is built here.
                DeepLinkUtils.gotoAppOrPlayStore(DeepLinkUtils.orbiAndroidAppPackageName);
                break;
        }

        return null;
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        return new SetupPageModel.Builder(SetupPageType.connectWiFi, SetupConnectWiFiInfoFragment.class)
                .setTitle(resources.getString(R.string.setup_bs_connect_wifi_title_connect_wifi))
                .setDescription(resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network))
                .setBackNavigationAvailable(true)
                .setButtonText(resources.getString(R.string.activity_continue))
                .create();
    }

    @Override
    public ProductType getProductType() {
        return ProductType.routerOrbi;
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        // Only the not-found page has a secondary page. Unlike the primary path, the superclass is
        // never consulted here.
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case bs_discoveryFailed:
                    return new SetupPageModel.Builder(SetupPageType.needHelp, SetupNeedHelpFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_footer_activity_need_help))
                            .setImageResourceId(R.drawable.img_onboarding_orbi_front)
                            .setBackNavigationAvailable(true)
                            .setButtonText(resources.getString(R.string.orbi_cta_go_to_orbi))
                            .create();
            }
        }

        return null;
    }
}
