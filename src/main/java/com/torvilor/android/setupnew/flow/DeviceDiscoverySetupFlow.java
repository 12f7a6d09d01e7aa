/*
 * Drives the shared part of setup for devices found by local discovery. It starts a discovery
 * through DeviceDiscovererSingleton, receives the found base stations in onDiscoveryFinished, and
 * picks the next page from how many were found. The discoveredDevices set and selectedDeviceId are
 * the shared state: discovery or setDevice fills the set, a single result or a user choice sets
 * the id, and naming and claiming then read both. onDeviceNameSelected stores the chosen name and
 * refreshes the time zone, then claims the device through HttpApi unless the product is a router.
 * Subclasses supply the discovery parameters.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DeviceClaimCallback;
import com.torvilor.android.setupnew.discovery.DeviceDiscovererCallback;
import com.torvilor.android.setupnew.discovery.DeviceDiscovererSingleton;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupDeviceDiscoveryFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupDevicesFoundFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common flow for discovery of devices.
 *
 */
public abstract class DeviceDiscoverySetupFlow extends SetupFlow implements DeviceDiscovererCallback, IDeviceSelectionFlow {

    /**
     * Uses the runtime subclass's simple name, so log lines show the concrete flow rather than
     * this base class.
     */
    private String TAG_LOG = this.getClass().getSimpleName();

    /**
     * Filled by onDiscoveryFinished or setDevice and read by paging, naming and claiming. Because
     * it is a set, a device already present by its equals and hashCode is not added twice.
     */
    protected HashSet<GatewayArloSmartDevice> discoveredDevices = new HashSet<>();
    protected boolean firmwareUpgradedResult = false;
    protected boolean firmwareUpgradeInProgress = false;
    /**
     * Stays null until a single discovery result, a picker choice or setDevice sets it; the
     * devicesFound page only advances once it is non-null.
     */
    protected String selectedDeviceId = null;

    public DeviceDiscoverySetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler) {
        super(resources, setupSessionModel, setupFlowHandler);
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        // A page from the parent flow takes precedence; the discovery pages below are only chosen
        // when the parent returns null.
        SetupPageModel nextSetupPageModel = super.getNextSetupPageModel();
        if (nextSetupPageModel != null) {
            return nextSetupPageModel;
        }

        switch (currentSetupPageModel.getSetupPageType()) {
            case discovery:
                // Chooses by result count: zero devices gives the discoveryFailed page with a
                // search-again button, more than one gives the devicesFound picker, and exactly
                // one goes straight to naming, since onDiscoveryFinished has already selected it.
                // For example, three stations lead to devicesFound and one leads to nameDevice.
                return discoveredDevices.isEmpty() ?
                        new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                        .setBackNavigationAvailable(false)
                        .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                        .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                        .setAnimationResourceId(R.raw.anim_search_negative)
                        .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                        .create()
                        : discoveredDevices.size() > 1 ?
                            new SetupPageModel.Builder(SetupPageType.devicesFound, SetupDevicesFoundFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                            .setBackNavigationAvailable(false)
                            .setSecondaryImageResourceId(R.drawable.ic_add_green)
                            .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo))
                            .create()
                            : new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                                .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                                .setBackNavigationAvailable(false)
                                .create();
            case devicesFound:
                // Stays on the picker until a device has been chosen; otherwise it breaks out and
                // null is returned.
                if (selectedDeviceId != null) {
                    // Unlike the single-result path, back navigation is allowed here so the user
                    // can return to the picker.
                    return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                            .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                            .setBackNavigationAvailable(true)
                            .create();
                }
                break;
            default:
        }
        return null;
    }

    /**
     * Creates a new request to discover devices
     * @param callback notified once discovery has been started
     */
    public void startDiscovery(OperationCallback callback) {
        // Passes this flow as the discoverer callback, so results arrive later in
        // onDiscoveryFinished. The callback below reports success as soon as the request is
        // issued, not when devices are found.
        DeviceDiscovererSingleton.getInstance().startDiscovery(createDiscoveryCallParameters(), this);
        if (callback != null) {
            callback.onComplete(true, null);
        }
    }

    /**
     * Stops an active discovery on this operation.
     * @param callback notified once discovery has been stopped
     */
    public void stopDiscovery(OperationCallback callback) {
        // The callback below reports success right after the stop call, with no result from the
        // discoverer.
        DeviceDiscovererSingleton.getInstance().stopDiscovery();
        if (callback != null) {
            callback.onComplete(true, null);
        }
    }



    @Override
    public void onDiscoveryFinished(Set<BaseStation> baseStations) {
        // Replace the previously discovered devices with the new ones
        discoveredDevices.clear();
        // Each BaseStation is stored as a GatewayArloSmartDevice, so later lookups use
        // select(BaseStation.class) to get the station type back.
        discoveredDevices.addAll(baseStations);

        // Stop discovery
        stopDiscovery(null);

        // Select the device if only one was found, then continue
        if ((discoveredDevices.size() == 1)) {
            // Selecting the lone result here lets the nameDevice page and claimDevices find it
            // without a picker step.
            setSelectedDeviceId(discoveredDevices.iterator().next().getDeviceId());
        }
        // Advances through the handler only after the set and the selection are updated, so the
        // next page sees the new results.
        setupFlowHandler.onNext();
    }

    /**
     * Names the selected device, then claims it. The callback may be null, in which case loading
     * and completion are not reported. With an empty set nothing is claimed and the flow simply
     * advances.
     */
    public void onDeviceNameSelected(String name, OperationCallback callback) {
        // Update the status in the corresponding device object
        Stream.of(discoveredDevices).filter(device -> device.getDeviceId().equals(getSelectedDeviceId())).forEach(device -> device.setDeviceName(name));
        if (discoveredDevices.size() >= 1) {
            if (callback != null){
                callback.onLoading(true);
            }

            // Obtain/update the Time Zone info before claiming.
            BaseStation station = Stream.of(discoveredDevices).select(BaseStation.class).filter(baseStation -> baseStation.getDeviceId().equals(getSelectedDeviceId())).findFirst().orElse(null);
            // Claiming waits for this parse to finish because claimDevices reads the station's
            // time zone for the request body.
            TimeZoneUtils.asyncGetNetgearTimeZones(new TimeZoneUtils.OnNetgearTimeZonesParsed() {
                @Override
                public void onNetgearTimeZonesParsed(List<NetgearTimeZone> result) {
                    // Update with the device's Time Zone value
                    if (station != null) {
                        // When no time zone is found, the station keeps the one it already has.
                        NetgearTimeZone timeZone = TimeZoneUtils.findTimeZone();
                        if (timeZone != null) {
                            station.setNetgearTimeZone(timeZone);
                        }

                        proceed();
                    } else {
                        // Without a selected station nothing is claimed and the caller gets the
                        // internal error message.
                        notifyComplete(false, resources.getString(R.string.error_internal_title));
                    }
                }

                @Override
                public void onNetgearTimeZonesParseFailed(String errorMessage) {
                    // Just proceed.
                    proceed();
                }

                private void proceed() {
                    // Routers are not claimed here.
                    if (getProductType() == ProductType.routerM1 || getProductType() == ProductType.routerOrbi) {
                        notifyComplete(true, null);
                    } else {
                        claimDevices(claimSuccess -> {
                            if (claimSuccess) {
                                // After a successful claim the device list is refreshed, and
                                // success is reported only once that call returns, whatever its
                                // outcome.
                                HttpApi.getInstance().getDevices(AppSingleton.getInstance(), true, (getDevicesSuccess, responseCode, responseMessage) -> {
                                    notifyComplete(true, null);
                                });
                            } else {
                                notifyComplete(false, resources.getString(R.string.error_internal_title));
                            }
                        });
                    }
                }

                // Ends the loading state before reporting the result, and does nothing when no
                // callback was given.
                private void notifyComplete(boolean success, String responseMessage) {
                    if (callback != null){
                        callback.onLoading(false);
                        callback.onComplete(success, responseMessage);
                    }
                }
            });
        } else {
            setupFlowHandler.onNext();
        }
    }

    /**
     * Subclasses build the parameters that startDiscovery sends for their product.
     */
    protected abstract DiscoveryCallParameters createDiscoveryCallParameters();

    public HashSet<GatewayArloSmartDevice> getDiscoveredDevices() {
        // Returns the live set held in the field, so callers that add to it, as setDevice does,
        // change the flow's state.
        return discoveredDevices;
    }

    public void setDiscoveredDevices(HashSet<GatewayArloSmartDevice> discoveredDevices) {
        // Replaces the set reference itself; later discovery results clear and refill whatever set
        // is held here.
        this.discoveredDevices = discoveredDevices;
    }

    public String getSelectedDeviceId() {
        return selectedDeviceId;
    }

    public BaseStation getSelectedBaseStation() {
        // Logs a warning and returns null when the selection is unset or is not a BaseStation in
        // the set.
        return Stream.of(discoveredDevices).select(BaseStation.class).filter(station -> station.getDeviceId().equals(getSelectedDeviceId())).findFirst().orElseGet(() -> {
            Log.w(TAG_LOG, "No selected basestation found!");
            return null;
        });
    }

    public void setSelectedDeviceId(String selectedDeviceId) {
        this.selectedDeviceId = selectedDeviceId;
    }

    public boolean hasSetDiscoveredDevicesProperties() {
        // True when at least one discovered device has a non-empty name. This is the same test
        // claimDevices uses to pick devices for non-router products.
        return Stream.of(discoveredDevices).anyMatch(device -> !TextUtils.isEmpty(device.getDeviceName()));
    }

    /**
     * The discovered devices which have their properties set (e.g. name)
     * are claimed.
     */
    public void claimDevices(@Nullable DeviceClaimCallback callback) {
        ArrayList<GatewayArloSmartDevice> devicesToActivate;
        // Routers claim every discovered device, while other products claim only devices already
        // named. A non-router flow that skipped naming therefore has nothing to claim and reports
        // false.
        if (getProductType() == ProductType.routerOrbi || getProductType() == ProductType.routerM1) {
            devicesToActivate = new ArrayList<>(discoveredDevices);
        } else {
            devicesToActivate = Stream.of(discoveredDevices)
                    .filter(device -> !TextUtils.isEmpty(device.getDeviceName()))
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        if (devicesToActivate.isEmpty()) {
            Log.e(DeviceDiscoverySetupFlow.class.getSimpleName(), "No devices to claim");
            if (callback != null) {
                callback.onDeviceClaimFinished(false);
            }
            return;
        }

        // the device that will be claimed
        BaseStation station = Stream.of(discoveredDevices).select(BaseStation.class).filter(baseStation -> baseStation.getDeviceId().equals(selectedDeviceId)).findFirst().orElse(null);
        // Grab the first BaseStation in the list if no selectedDeviceId is set.
        BaseStation device = station == null ? (BaseStation) Stream.of(devicesToActivate).select(BaseStation.class).findFirst().orElse(null) : station;
        JSONObject json = new JSONObject();

        try {
            // add the deviceID to the params
            json.put("xCloudId", device.getxCloudId());
            json.put("deviceId", device.getDeviceId());
            // A null name is replaced by the device id.
            json.put("deviceName", device.getDeviceName() != null ? device.getDeviceName() : device.getDeviceId());

            if (getLocation() != null) {
                // The location is optional and is left out of the body when the flow has none.
                json.put("location", getLocation().getSetupJSONObj());
            }

            NetgearTimeZone timeZone = device.getNetgearTimeZone();

            JSONObject timeZoneJSON = new JSONObject();
            timeZoneJSON.put("location", timeZone.getLocation());
            timeZoneJSON.put("id", timeZone.getId());
            json.put("timeZone", timeZoneJSON);
        } catch (JSONException e) {
            if (callback != null){
                callback.onDeviceClaimFinished(false);
            }
            e.printStackTrace();
            return;
        }

        // claim the current device
        HttpApi.getInstance().claimDevice(false, device, null, json, (success, responseCode, responseMessage) -> {
            // refresh the device list
            HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (getDevicesSuccess, responseCode1, responseMessage1) -> {
            });

            if (callback != null) {
                callback.onDeviceClaimFinished(success);
            }
        });
    }

    protected SetupPageModel createDeviceDiscoverySetupPageModel() {
        return createDeviceDiscoverySetupPageModel(SetupPageType.discovery);
    }

    /**
     * Builds the searching page with back navigation and the clear-stack-top flag; the no-argument
     * overload uses the plain discovery type.
     */
    protected SetupPageModel createDeviceDiscoverySetupPageModel(SetupPageType setupPageType) {
        return new SetupPageModel.Builder(setupPageType, SetupDeviceDiscoveryFragment.class)
                .setBackNavigationAvailable(true)
                .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                .setAnimationResourceId(R.raw.anim_searching)
                .setClearStackTop(true)
                .create();
    }

    public boolean isFirmwareUpgradeInProgress() {
        return firmwareUpgradeInProgress;
    }

    public void setFirmwareUpgradeInProgress(boolean firmwareUpgradeInProgress) {
        this.firmwareUpgradeInProgress = firmwareUpgradeInProgress;
    }

    public void setFirmwareUpgradedSuccess(boolean isSuccess) {
        this.firmwareUpgradedResult = isSuccess;
    }

    @Override
    public void onDeviceSelected(ArloSmartDevice device) {
        // Records the selection and then always advances; the doorbell flow overrides this to
        // check a limit first.
        setDevice(device);
        setupFlowHandler.onNext();
    }

    protected void setDevice(ArloSmartDevice device) {
        // On the gateway selection page, the chosen gateway is added to the set before it is
        // selected, and devices that are not GatewayArloSmartDevice are ignored there. On other
        // pages only the id is stored.
        if (currentSetupPageModel.getSetupPageType() == SetupPageType.gatewaySelection) {
            if (device instanceof GatewayArloSmartDevice) {
                GatewayArloSmartDevice gatewayDevice = (GatewayArloSmartDevice) device;
                getDiscoveredDevices().add(gatewayDevice);
                setSelectedDeviceId(device.getDeviceId());
            }
        } else {
            setSelectedDeviceId(device.getDeviceId());
        }
    }

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        // The default payment flow applies only to a session's first device; otherwise null is
        // returned.
        if (setupSessionModel.isFirstDevice()) {
            return Setup4Service.PAYMENT_FLOW_TYPE.defaultFlow;
        }

        return null;
    }
}
