/*
 * Drives the base station onboarding pages as a state machine: the parent
 * PrecedingProductSetupFlow gets first say in getNextSetupPageModel, and only when it returns null
 * does the switch on the current page type build the following SetupPageModel. The path runs from
 * the ethernet page through power, an optional Wi-Fi page and discovery, then to naming and a
 * final gatewayAdded page, with discovery retried after a failure. The discovered devices, the
 * selected device id and the following product type are state shared with the parent, and they
 * decide the titles and branches here. A null page ends this flow.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupConnectWiFiInfoFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceDiscoveryFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupDevicesFoundFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

/**
 * Concrete setup flow implementation for Base Station
 */
public class BaseStationSetupFlow extends PrecedingProductSetupFlow {

    public BaseStationSetupFlow(Resources res, SetupSessionModel model, SetupFlowHandler handler, ProductType precedingProductType) {
        super(res, model, handler, precedingProductType);
    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // Only the middle value is set, to "basestation"; the other two are passed as null.
        return new DiscoveryCallParameters(null, "basestation", null);
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {

        SetupPageModel nextPage;
        SetupPageType nextPageType;
        // Any non-null page from the parent is returned as is, so the switch below runs only when
        // the parent has nothing to show for the current page.
        nextPage = super.getNextSetupPageModel();
        if (nextPage != null) {
            return nextPage;
        }

        // Requires currentSetupPageModel to be set, since it is read here with no null check.
        switch (currentSetupPageModel.getSetupPageType()) {

            case connectEthernet: {
                nextPageType = SetupPageType.powerDevice;
                SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupInformationalFragment.class);
                modelBuilder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_bs_title_power_your_arlo))
                        .setDescription(resources.getString(R.string.setup_bs_info_plug_ac_adapter))
                        .setAnimationResourceId(R.raw.anim_plug_power_cable)
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue));


                nextPage = modelBuilder.create();
            }
            break;

            case powerDevice:
                // When Wi-Fi is available this block is skipped and, with no break, control falls
                // through into the connectWiFi case, so the user goes straight from power to
                // discovery without seeing the Wi-Fi page.
                if (!NetworkUtils.getInstance().isWiFiAvailable()) {
                    nextPageType = SetupPageType.connectWiFi;
                    SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupConnectWiFiInfoFragment.class)
                            .setTitle(resources.getString(R.string.setup_bs_connect_wifi_title_connect_wifi))
                            .setDescription(resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network));

                    modelBuilder.setBackNavigationAvailable(true)
                            .setButtonText(resources.getString(R.string.activity_continue));
                    nextPage = modelBuilder.create();
                    break;
                }

            case connectWiFi: {
                nextPageType = SetupPageType.bs_discovery;
                SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupDeviceDiscoveryFragment.class);
                // On the first search the description joins two strings with a newline, adding the
                // same-network hint; the retry page below shows only the first string.
                modelBuilder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute)+"\n"+resources.getString(R.string.setup_bs_connect_wifi_info_use_same_network))
                        .setAnimationResourceId(R.raw.anim_searching);

                nextPage = modelBuilder.create();
            }
            break;

            case bs_discovery: {
                // An empty discovery result leads to the failure page, and one or more devices
                // lead to the success page.
                if (!discoveredDevices.isEmpty()) {
                    // Inside this branch the collection is non-empty, so hasNext is true and the
                    // first device in iteration order becomes the selection. It is cast to
                    // GatewayArloSmartDevice, so a device of another class would throw
                    // ClassCastException.
                    setSelectedDeviceId(discoveredDevices.iterator().hasNext()
                            ? ((GatewayArloSmartDevice) discoveredDevices.iterator().next()).getDeviceId() : "");

                    String title;
                    String baseStationTitle = resources.getString(R.string.setup_bs_title_bs_found);

                    // A selected model id equal to "VMB5000", ignoring case, swaps in the smarthub
                    // title, and every other model keeps the base station title; the same check
                    // picks the naming and activation titles below.
                    title = "VMB5000".equalsIgnoreCase(getSelectedBaseStation().getModelId()) ? resources.getString(R.string.db_setup_title_smarthub_found) : baseStationTitle;

                    nextPageType = SetupPageType.bs_discoverySuccess;
                    SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupInformationalFragment.class)
                            .setTitle(title)
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4500)
                            .setGoNextOnTimeout(true);
                    nextPage = modelBuilder.create();
                } else {
                    nextPageType = SetupPageType.bs_discoveryFailed;
                    SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again));
                    nextPage = modelBuilder.create();
                }
            }
            break;

            case bs_discoveryFailed: {
                // "Search again" restarts discovery on the same fragment as the first attempt.
                nextPageType = SetupPageType.bs_discovery;
                SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupDeviceDiscoveryFragment.class);
                modelBuilder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching);

                nextPage = modelBuilder.create();
            }
            break;

            case bs_discoverySuccess: {
                // Counts only devices of type basestation: two or more send the user to the
                // selection list, and otherwise naming uses the device already selected in
                // bs_discovery. For example, one base station plus one camera gives a count of 1
                // and goes straight to naming.
                if (Stream.of(discoveredDevices).filter(device -> device.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation).toList().size() > 1) {
                    nextPageType = SetupPageType.multipleBaseStations;
                    SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(nextPageType, SetupDevicesFoundFragment.class)
                            .setTitle(resources.getString(R.string.setup_bs_title_select_arlo_bs))
                            .setDescription(resources.getString(R.string.setup_bs_asking_first_bs_to_onboard));
                    nextPage = modelBuilder.create();
                } else {
                    String title;
                    String baseStationTitle = resources.getString(R.string.setup_bs_title_name_your_bs);

                    title = "VMB5000".equalsIgnoreCase(getSelectedBaseStation().getModelId()) ? resources.getString(R.string.db_setup_title_name_your_smarthub) : baseStationTitle;

                    SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                            .setTitle(title)
                            .setDescription(resources.getString(R.string.db_setup_info_create_unique_name));

                    nextPage = builder.create();
                }
            }
            break;

            case multipleBaseStations: {
                String title;
                String baseStationTitle = resources.getString(R.string.setup_bs_title_name_your_bs);

                // This builds the same naming page as the single-station branch, with the title
                // following whichever station is selected when this runs.
                title = "VMB5000".equalsIgnoreCase(getSelectedBaseStation().getModelId()) ? resources.getString(R.string.db_setup_title_name_your_smarthub) : baseStationTitle;

                SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                        .setTitle(title)
                        .setDescription(resources.getString(R.string.db_setup_info_create_unique_name));

                nextPage = builder.create();
            }
            break;

            case nameDevice: {
                String title;

                String baseStationTitle = resources.getString(R.string.setup_bs_title_bs_activated);

                title = "VMB5000".equalsIgnoreCase(getSelectedBaseStation().getModelId()) ? resources.getString(R.string.db_setup_status_your_smarthub_is_active) : baseStationTitle;
                // The finish page disables back, and its optional secondary action is handled in
                // getSecondaryActionSetupPageModel.
                SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.gatewayAdded, SetupInformationalFragment.class)
                        .setTitle(title)
                        .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false);

                // if no following product type is set, or cameras follow, show possibility to add a camera
                if (getResultFollowingProductType() == ProductType.none || getResultFollowingProductType() == ProductType.cameras) {
                    builder.setSecondaryActionText(resources.getString(R.string.setup_bs_footer_activity_start_adding_cam));
                }

                nextPage = builder.create();
            }
            break;

            case gatewayAdded: {
                // Unwinds the handler's flow stack, popping flows until this flow is on top or
                // only one flow is left, so the bottom flow is never popped. For example, with
                // three flows and this one at the bottom, two are popped and the loop stops at
                // size 1.
                int stackSize = setupFlowHandler.getSetupFlows().size();
                while (stackSize > 1) {
                    if(equals(setupFlowHandler.getSetupFlows().peek())) {
                        break;
                    }

                    // pop other setup flows
                    setupFlowHandler.getSetupFlows().pop();
                    stackSize--;
                }
                // The primary Finish path restores the initial following product type, whereas the
                // secondary action sets cameras; the null page then ends this flow.
                setResultFollowingProductType(getInitialFollowingProductType());
                nextPage = null;
            }
            break;

            default: {
                // Page types not handled above end the flow.
                nextPage = null;
            }
            break;
        }

        return nextPage;
    }

    @NonNull
    @Override
    public SetupPageModel getInitialSetupPageModel() {
        // Every run starts on the ethernet page, which the switch above maps to powerDevice.
        SetupPageType setupPageType = SetupPageType.connectEthernet;
        SetupPageModel.Builder modelBuilder = new SetupPageModel.Builder(setupPageType, SetupInformationalFragment.class);
        modelBuilder.setBackNavigationAvailable(true)
                .setTitle(resources.getString(R.string.setup_bs_title_plug_ethernet_cable))
                .setDescription(resources.getString(R.string.setup_bs_info_connect_bs_using_ethernet))
                .setAnimationResourceId(R.raw.anim_plug_ethernet_cable)
                .setHelpVisible(true)
                .setButtonText(resources.getString(R.string.activity_continue));

        return modelBuilder.create();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {

        SetupPageModel nextPage;

        // A missing current page is allowed here and gives null.
        if(currentSetupPageModel != null) {

            switch(currentSetupPageModel.getSetupPageType()) {
                case gatewayAdded: {
                    // The secondary action on the finish page records cameras as the following
                    // product and ends this flow, without the stack unwinding done for the primary
                    // button.
                    setResultFollowingProductType(ProductType.cameras);
                    nextPage = null;
                }
                break;

                default: {
                    nextPage = null;
                }
                break;
            }

        } else {
            nextPage = null;
        }

        return nextPage;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.basestation;
    }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {
        switch (setupPageType) {
            // Pages not listed have no article and return null.
            case powerDevice:
                return "power";
            case connectEthernet:
                return "pluginNetworkCable";
            case ledLight:
                return "led";
            default:
                return null;
        }
    }
}
