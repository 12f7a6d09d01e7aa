/*
 * Runs the step-by-step wizard that adds cameras to a gateway. Each navigation call looks at the
 * current page type and returns the next SetupPageModel, while discovery runs alongside it through
 * SSE notifications and an optional newDevices HTTP query. Cameras that are found collect in one
 * map, keyed by device id or serial number. The outcome is stored in cameraDiscoveryResult and
 * pushed to the waiting page through the CameraSyncCallback, and the page builders later read and
 * reset that flag, so it must be set before the next page is requested. startDiscovery registers
 * this object as an SSE listener and arms a two-minute failure timeout, and stopDiscovery undoes
 * both. cameraType and gatewayType, set by selection pages or taken from the chosen device, choose
 * between the variants of the battery, sync and discovery pages.
 */
package com.torvilor.android.setupnew.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.CameraSyncCallback;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupCameraAddBatteryFragment;
import com.torvilor.android.setupnew.fragments.SetupCameraDiscoveryFragment;
import com.torvilor.android.setupnew.fragments.SetupCameraPositionFragment;
import com.torvilor.android.setupnew.fragments.SetupCameraPressSyncFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupDevicesFoundFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.fragments.SetupProductSelectionFragment;
import com.torvilor.android.setupnew.fragments.SetupSpaceSelectionFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.USER_ROLE;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSetupFlow extends DeviceDiscoverySetupFlow implements INotificationListener {
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Stays null until a model is picked; getInitialSetupPageModel shows the product selection
     * page while it is null, and gen5Camera versus cameras selects the page variants further on.
     */
    private ProductType cameraType;
    /**
     * Receives onCameraSyncFinished from the timeout, from SSE camera and newDevices events, and
     * from the newDevices HTTP response; several of those paths check it for null first.
     */
    private CameraSyncCallback cameraSyncCallback;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the flow, so the timeout runnable runs on that thread.
     */
    private final Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable;
    /**
     * Base station looked up from the constructor's deviceId; it may be null, and
     * getSelectedBaseStation falls back to it when the parent has no selection.
     */
    private BaseStation device;
    private boolean checkExistingBaseStation = false;
    private boolean checkBaseStationUpdates = false;
    /**
     * Set true by startDiscovery and false by stopDiscovery.
     */
    protected boolean isCameraDiscoveryRunning = false;
    /**
     * Set true when new cameras arrive and false on timeout; getNextSetupPageModel reads it on the
     * addBattery and discovery pages and resets it to false, so each success moves the wizard
     * forward only once.
     */
    protected boolean cameraDiscoveryResult = false;
    protected boolean isLongTimeout = false;
    /**
     * Keyed by device id, or by serial number for cameras reported through newDevices; the
     * constructor replaces this map with the one returned by the session model.
     */
    private HashMap<String, CameraInfo> discoveredCameras = new HashMap<>();
    /**
     * Unique ids of cameras that were already provisioned when the flow was created.
     */
    private HashSet<String> existingCameras = new HashSet<>();
    /**
     * Set automatically when exactly one camera was discovered, or by a tap on the
     * multiple-cameras page.
     */
    private String selectedCameraDeviceId;
    private boolean foundNewPrePairedCameras = false;
    private ProductType gatewayType;
    /**
     * While true, the first failed gen5 discovery leads to the sync-button help page instead of
     * the failure page; it is cleared the first time that happens.
     */
    private boolean isFirstFailure = true;
    /**
     * Read on the devicesCheck page to choose between naming or selecting the found cameras and
     * the battery page, then reset.
     */
    private boolean shouldContinueToClaimDevice = false;

    /**
     * Stores the deviceId as the selected gateway and derives the gateway type from it, so the
     * page builders can choose router or base-station paths before any discovery runs.
     */
    public CameraSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, String deviceId) {
        super(resources, setupSessionModel, setupFlowHandler);
        //make sure all discovered cameras are added to flow
        setDiscoveredCameras(setupSessionModel.getDiscoveredCameras());
        existingCameras.clear();
        setSelectedDeviceId(deviceId);
        device =  DeviceUtils.getInstance().getBaseStation(deviceId);
        // With no base station for the id, the type stays none, which getInitialSetupPageModel
        // treats as neither router case.
        this.gatewayType = (device == null) ? ProductType.none : DeviceSupport.getInstance().getProductTypeFromDevice(device);
        // Collects the unique ids of every camera that is already provisioned at construction
        // time.
        DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class).forEach(cameraInfo -> {
            if(cameraInfo.getState() == ArloSmartDevice.DEVICE_STATE.provisioned) {
                existingCameras.add(cameraInfo.getUniqueId());
            }
        });

        // Fires once the discovery timeout elapses: it stops discovery, which removes the SSE
        // listener and any pending copy of this runnable, then reports a failed sync with a null
        // device id to the waiting page if a callback is set.
        timeoutRunnable = () -> {
            //finish discovery and send result to waiting page
            stopDiscovery(null);
            if(cameraSyncCallback != null) {
                cameraDiscoveryResult = false;
                cameraSyncCallback.onCameraSyncFinished(null, cameraDiscoveryResult);
            }
        };
    }

    /**
     * Flag only stored here and read back through requiresBaseStationUpdates.
     */
    public void setCheckBaseStationUpdates(boolean checkBaseStationUpdates) {
        this.checkBaseStationUpdates = checkBaseStationUpdates;
    }

    public boolean requiresBaseStationUpdates(){
        return checkBaseStationUpdates;
    }

    /**
     * Passes null for all three discovery parameters; cameras are found through startDiscovery's
     * SSE listener and newDevices query.
     */
    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        return new DiscoveryCallParameters(null, null, null);
    }

    /**
     * Prefers the gateway the parent flow has selected and falls back to the base station resolved
     * in the constructor.
     */
    @Override
    public BaseStation getSelectedBaseStation(){
        BaseStation baseStation = super.getSelectedBaseStation();
        if(baseStation!=null)
            return baseStation;
        return device;
    }

    /**
     * Maps the current page to the next one; the parent flow gets the first chance, and only a
     * null from it reaches the camera-specific switch.
     */
    @Override
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel superSetupPageModel = super.getNextSetupPageModel();
        if(superSetupPageModel!=null)
            return superSetupPageModel;

        // Resolves the selected gateway again here, because selectedDeviceId can change after
        // construction, for example on the gatewayDetected page.
        BaseStation selectedBaseStation = null;
        if(selectedDeviceId != null)
            selectedBaseStation = DeviceUtils.getInstance().getBaseStation(selectedDeviceId);
        boolean supportsVirtualPosition = false;
        if(selectedBaseStation!=null && selectedBaseStation.getDeviceType()!=null){
            // The device type is compared as a case-insensitive string; a match forces gatewayType
            // to basestation, overriding any type set earlier.
            if(selectedBaseStation.getDeviceType().toString().equalsIgnoreCase(ArloSmartDevice.DEVICE_TYPE.basestation.toString())){
                gatewayType = ProductType.basestation;
            }
            // Capabilities take precedence; only when they are missing is the model id string
            // compared, and a gateway with neither gives false.
            DeviceCapabilities capabilities = selectedBaseStation.getDeviceCapabilities();
            //if we have caps check it if not check manually for VMB5000 it has this feature
            if( capabilities != null )
                supportsVirtualPosition = capabilities.hasProxyPositionMode();
            else
                supportsVirtualPosition = "VMB5000".equals(selectedBaseStation.getModelId());
        }
        switch (currentSetupPageModel.getSetupPageType()) {
            case productIntroduction:
                // Records in private shared preferences that the intro has been shown; apply
                // writes in the background, so the finish page is not held up by the disk write.
                SharedPreferences.Editor editor = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).edit();
                editor.putBoolean(Constants.PREFERENCES_NAMES.shownUltraIntro.name(), true);
                editor.apply();
                SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_arlo_cam_activated))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false)
                        .setButtonText(resources.getString(R.string.activity_finish));
                return builder.create();
            case cameraSelection:
                // Only gen5 cameras on a gateway that is not one of the two routers copy the
                // discovered map into the session model.
                if(cameraType == ProductType.gen5Camera && gatewayType != ProductType.routerOrbi && gatewayType != ProductType.routerM1)
                    setupSessionModel.setDiscoveredCameras(discoveredCameras);
                // gen5 cameras get the battery fragment with a description and its own animation
                // position; other cameras get an informational page with a side image and a
                // different position.
                builder = (cameraType == ProductType.gen5Camera) ? new SetupPageModel.Builder(SetupPageType.addBattery, SetupCameraAddBatteryFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_insert_batteries_into_cam))
                                .setDescription(resources.getString(R.string.cam_onboarding_info_insert_battery))
                                .setAnimationResourceId(R.raw.anim_pulse)
                                .setAnimationPosition(new SetupAnimationPosition(0.55f, 0.75f))
                                .setHelpVisible(true)
                                .setButtonText(resources.getString(R.string.activity_continue))
                        :
                        new SetupPageModel.Builder(SetupPageType.addBattery, SetupInformationalFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_insert_batteries_into_cam))
                                .setImageResourceId(R.drawable.img_onboarding_procamera_side)
                                .setAnimationResourceId(R.raw.anim_pulse)
                                .setAnimationPosition(new SetupAnimationPosition(0.75f, 0.3f))
                                .setHelpVisible(true)
                                .setButtonText(resources.getString(R.string.activity_continue));
                return builder.create();
            case addBattery:
                // The cameras type always goes on to the press-sync page; other types check
                // whether discovery has already succeeded.
                if(cameraType == ProductType.cameras){
                    builder = new SetupPageModel.Builder(SetupPageType.cameraPressSync, SetupCameraPressSyncFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_hold_sync_button_on_cam))
                            .setDescription(resources.getString(R.string.setup_cam_info_once_led_on_camera_blink_blue))
                            .setImageResourceId(R.drawable.img_onboarding_procamera_front)
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.25f))
                            .setHelpVisible(true)
                            .setButtonText(resources.getString(R.string.activity_continue));
                } else {
                    // A success that arrived before the user continued skips the discovery page;
                    // exactly one camera selects it and opens naming, and any other count,
                    // including zero, opens the list of found cameras.
                    if (cameraDiscoveryResult){
                        cameraDiscoveryResult = false;
                        if (discoveredCameras.size() == 1) {
                            setSelectedCameraDeviceId(discoveredCameras.values().iterator().next().getDeviceId());
                            builder = new SetupPageModel.Builder(SetupPageType.nameCamera, SetupDeviceNameFragment.class)
                                    .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                                    .setDescription(resources.getString(R.string.db_setup_info_create_unique_name));
                        } else {
                            builder = new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                                    .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                                    .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                                    .setButtonText(resources.getString(R.string.activity_continue));
                        }
                    } else {
                        // With no result yet, the gen5 discovery waiting page is shown, with back
                        // navigation allowed.
                        builder = new SetupPageModel.Builder(SetupPageType.gen5CameraDiscovery, SetupCameraDiscoveryFragment.class);
                        builder.setBackNavigationAvailable(true)
                                .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                                .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                                .setAnimationResourceId(R.raw.anim_searching);
                    }

                }
                return builder.create();
            case pressSync:
                return new SetupPageModel.Builder(SetupPageType.cameraPressSync, SetupCameraPressSyncFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_hold_sync_button_on_cam))
                        .setDescription(resources.getString(R.string.setup_cam_info_once_led_on_camera_blink_blue))
                        .setImageResourceId(R.drawable.img_onboarding_procamera_front)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.25f))
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            // Both sync variants lead to the same discovery waiting page.
            case cameraPressSync:
            case gen5CameraPressSync:
                builder = new SetupPageModel.Builder(SetupPageType.cameraDiscovery, SetupCameraDiscoveryFragment.class);
                builder.setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                        .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                        .setAnimationResourceId(R.raw.anim_searching);
                return builder.create();
            // Reached after the waiting page reports back; a true result is consumed here exactly
            // as on the addBattery page.
            case cameraDiscovery:
            case gen5CameraDiscovery:
                if(cameraDiscoveryResult) {
                    cameraDiscoveryResult = false;
                    if (discoveredCameras.size() == 1) {
                        setSelectedCameraDeviceId(discoveredCameras.values().iterator().next().getDeviceId());
                        builder = new SetupPageModel.Builder(SetupPageType.nameCamera, SetupDeviceNameFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                                .setDescription(resources.getString(R.string.db_setup_info_create_unique_name));
                    } else {
                        builder = new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                                .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                                .setButtonText(resources.getString(R.string.activity_continue));
                    }
                    return builder.create();
                }
                else {
                    // For gen5 cameras the first failure shows where the sync button is instead of
                    // the failure page; after that, each failure shows the failure page.
                    if(isFirstFailure && cameraType == ProductType.gen5Camera){
                        isFirstFailure = false;
                        return new SetupPageModel.Builder(SetupPageType.gen5CameraPressSync, SetupInformationalFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_hold_sync_button_on_cam))
                                .setDescription(resources.getString(R.string.cam_setup_info_sync_button_located_inside))
                                .setImageResourceId(R.drawable.img_onboarding_gen5_syncbutton)
                                .setHelpVisible(true)
                                .setButtonText(resources.getString(R.string.activity_continue))
                                .create();
                    }
                    // Back navigation is disabled, so the user leaves the failure page only
                    // through its search-again button.
                    return new SetupPageModel.Builder(SetupPageType.cameraDiscoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .create();
                }
            // Search again: cameras return to the press-sync page, clearing the top of the back
            // stack, while other types restart discovery directly.
            case cameraDiscoveryFailed:
                if(cameraType == ProductType.cameras){
                    builder = new SetupPageModel.Builder(SetupPageType.cameraPressSync, SetupCameraPressSyncFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_hold_sync_button_on_cam))
                            .setDescription(resources.getString(R.string.setup_cam_info_once_led_on_camera_blink_blue))
                            .setImageResourceId(R.drawable.img_onboarding_procamera_front)
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.25f))
                            .setHelpVisible(true)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setClearStackTop(true);
                } else {
                    builder = new SetupPageModel.Builder(SetupPageType.cameraDiscovery, SetupCameraDiscoveryFragment.class);
                    builder.setBackNavigationAvailable(true)
                            .setTitle(resources.getString(R.string.system_setup_status_detecting_device))
                            .setDescription(resources.getString(R.string.setup_bs_info_give_us_a_minute))
                            .setAnimationResourceId(R.raw.anim_searching);
                }
                return builder.create();
            case nameCamera:
                // The position page appears only for gen5 cameras on a gateway that supports
                // virtual positioning, as worked out at the top of this method.
                if(cameraType == ProductType.gen5Camera && supportsVirtualPosition) {
                    return new SetupPageModel.Builder(SetupPageType.cameraPosition, SetupCameraPositionFragment.class)
                            .setTitle(resources.getString(R.string.cam_setup_tittle_position_arlo_camera))
                            .setDescription(resources.getString(R.string.cam_setup_info_find_location_for_camera))
                            .setButtonText(resources.getString(R.string.activity_continue).toUpperCase())
                            .create();
                }
                // otherwise continue like after positioning the camera
            case cameraPosition:
                // Returns to the list of found cameras and clears the top of the back stack, so
                // back does not reopen the naming or position pages.
                return new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                        .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setClearStackTop(true)
                        .create();
            case multipleCameras:
                // Names the camera chosen in onDeviceSelected, which set selectedCameraDeviceId
                // before advancing.
                return new SetupPageModel.Builder(SetupPageType.nameCamera, SetupDeviceNameFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                        .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                        .create();
            case devicesCheck:
                // When claiming should go on, the found cameras are handled like a successful
                // discovery: one camera is selected and named, any other count opens the list.
                if (shouldContinueToClaimDevice) {
                    shouldContinueToClaimDevice = false;
                    if (discoveredCameras.size() == 1) {
                        setSelectedCameraDeviceId(discoveredCameras.values().iterator().next().getDeviceId());
                        builder = new SetupPageModel.Builder(SetupPageType.nameCamera, SetupDeviceNameFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_name_arlo_cam))
                                .setDescription(resources.getString(R.string.db_setup_info_create_unique_name));
                    } else {
                        builder = new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                                .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                                .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                                .setButtonText(resources.getString(R.string.activity_continue));
                    }
                } else {
                    // Otherwise the gen5 battery page is shown, whatever cameraType holds.
                    builder = new SetupPageModel.Builder(SetupPageType.addBattery, SetupCameraAddBatteryFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_title_insert_batteries_into_cam))
                            .setDescription(resources.getString(R.string.cam_onboarding_info_insert_battery))
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.55f, 0.75f))
                            .setHelpVisible(true)
                            .setButtonText(resources.getString(R.string.activity_continue));
                }
                return builder.create();
            // Naming a new gateway or choosing one both continue to the camera model selection.
            case nameDevice:
            case gatewaySelection:
                return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupProductSelectionFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_model))
                        .create();
            case addSpace:
                return new SetupPageModel.Builder(SetupPageType.selectSpace, SetupSpaceSelectionFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_tittle_place_your_arlo_camera))
                        .setDescription(resources.getString(R.string.setup_cam_info_select_space_for_camera_identify))
                        .setSecondaryActionText(resources.getString(R.string.setup_cam_button_add_custom_space))
                        .setSecondaryImageResourceId(R.drawable.ic_add_green)
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            case noExistingGateways:
                // Restarts at whatever getInitialSetupPageModel chooses for the current gateway
                // and camera type.
                return getInitialSetupPageModel();
            case gatewayDetected:
                // Takes the first owned, provisioned gateway, adds it to the discovered devices if
                // it is not there, and makes it the selected gateway; an empty list leaves
                // selection and gatewayType unchanged.
                List<GatewayArloSmartDevice> list = getGatewayDevices();
                if(!list.isEmpty()){
                    GatewayArloSmartDevice gatewayDevice = list.get(0);
                    if (!getDiscoveredDevices().contains(gatewayDevice)) {
                        getDiscoveredDevices().add(gatewayDevice);
                    }
                    gatewayType = DeviceSupport.getInstance().getProductTypeFromDevice(gatewayDevice);
                    setSelectedDeviceId(gatewayDevice.getDeviceId());
                }
                return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupProductSelectionFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_model))
                        .create();

            default:
                // Pages with no transition in this class give null.
                return null;
        }
    }

    /**
     * The checks run in order: an unknown gateway that is not one of the two routers asks to name
     * the base station; routerM1 goes to camera selection with back disabled; otherwise a null
     * cameraType asks for the model, and a known type opens its battery page.
     */
    @Override
    @NonNull
    public SetupPageModel getInitialSetupPageModel() {
        if (DeviceUtils.getInstance().getBaseStation(selectedDeviceId) == null
                && gatewayType != ProductType.routerM1
                && gatewayType != ProductType.routerOrbi) {
            SetupPageModel.Builder builder = new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class);
            builder.setDescription(resources.getString(R.string.setup_bs_info_create_unique_name));
            builder.setTitle(resources.getString(R.string.setup_bs_title_name_your_bs));
            return builder.create();
        } else if(gatewayType == ProductType.routerM1) {
            return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupProductSelectionFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_model))
                    .setBackNavigationAvailable(false)
                    .create();
        } else if(cameraType == null){
            return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupProductSelectionFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_model))
                    .create();
        } else if(cameraType == ProductType.gen5Camera){
            return new SetupPageModel.Builder(SetupPageType.addBattery, SetupCameraAddBatteryFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_insert_batteries_into_cam))
                    .setDescription(resources.getString(R.string.cam_onboarding_info_insert_battery))
                    .setAnimationResourceId(R.raw.anim_pulse)
                    .setAnimationPosition(new SetupAnimationPosition(0.55f, 0.75f))
                    .setHelpVisible(true)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        } else {
            return new SetupPageModel.Builder(SetupPageType.addBattery, SetupInformationalFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_insert_batteries_into_cam))
                    .setImageResourceId(R.drawable.img_onboarding_procamera_side)
                    .setAnimationResourceId(R.raw.anim_pulse)
                    .setAnimationPosition(new SetupAnimationPosition(0.75f, 0.3f))
                    .setHelpVisible(true)
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .create();
        }
    }

    public ProductType getCameraType() {
        return cameraType;
    }

    /**
     * The value set here decides the page variants in both getInitialSetupPageModel and
     * getNextSetupPageModel, so it should be set before either is called.
     */
    public void setCameraType(ProductType cameraType) {
        this.cameraType = cameraType;
    }

    public ProductType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(ProductType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public boolean isCheckExistingBaseStation() {
        return checkExistingBaseStation;
    }

    /**
     * Flag only stored here and read back through its getter.
     */
    public void setCheckExistingBaseStation(boolean checkExistingBaseStation) {
        this.checkExistingBaseStation = checkExistingBaseStation;
    }

    /**
     * Keeps gateways that the user owns, that are provisioned and whose type is basestation,
     * routerM1 or orbi; gatewayDetected uses the first one in the order the registry returns them.
     */
    private List<GatewayArloSmartDevice> getGatewayDevices() {
        return Stream.of(DeviceUtils.getInstance().getDevices(GatewayArloSmartDevice.class))
                .filter(baseStation -> baseStation.getUserRole() == USER_ROLE.OWNER)
                .filter(baseStation -> baseStation.getState() == ArloSmartDevice.DEVICE_STATE.provisioned)
                .filter(baseStation -> baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.basestation ||
                        baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.routerM1 ||
                        baseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.orbi)
                .toList();
    }

    /**
     * Handles the secondary button on the space, found-cameras and position pages after the parent
     * flow declines; other pages give null.
     */
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        // Give super a chance to deal with it
        SetupPageModel superSetupPageModel = super.getSecondaryActionSetupPageModel();
        if(superSetupPageModel!=null)
            return superSetupPageModel;

        if(currentSetupPageModel.getSetupPageType()==SetupPageType.selectSpace){
            return new SetupPageModel.Builder(SetupPageType.addSpace, SetupDeviceNameFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_tittle_personalize_your_space))
                    .setDescription(resources.getString(R.string.setup_cam_info_tell_us_where_you_placed_device))
                    .create();
        }
        //select another camera
        if(currentSetupPageModel.getSetupPageType()==SetupPageType.multipleCameras) {
            // Adding another camera first requires a named gateway: the constructor's device no
            // longer resolving by its id, or a selected gateway whose name is null or equals its
            // id ignoring case, leads to the base-station naming page.
            BaseStation selectedBaseStation = getSelectedBaseStation();
            if ((device != null && DeviceUtils.getInstance().getBaseStation(device.getDeviceId()) == null)
                    || (selectedBaseStation != null && (selectedBaseStation.getDeviceId().equalsIgnoreCase(selectedBaseStation.getDeviceName())
                        || selectedBaseStation.getDeviceName() == null))) {
                return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                                .setTitle(resources.getString(R.string.setup_bs_title_name_your_bs))
                                .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                                .create();
            }
            // A properly named gateway goes straight to the camera model selection.
            return new SetupPageModel.Builder(SetupPageType.cameraSelection, SetupProductSelectionFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_model))
                        .create();
        }
        //position camera
        if(currentSetupPageModel.getSetupPageType() == SetupPageType.cameraPosition){
            // Skipping positioning goes back to the found-cameras list, the same page the primary
            // button reaches from cameraPosition.
            return new SetupPageModel.Builder(SetupPageType.multipleCameras, SetupDevicesFoundFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_select_arlo_cam_to_place))
                    .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo).toUpperCase())
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setClearStackTop(true)
                    .create();
        }
        return null;
    }

    @Override
    public ProductType getProductType() {
        // Always reports cameras, whichever camera or gateway type has been chosen.
        return ProductType.cameras;
    }


    /**
     * Starts SSE, listens for camera and newDevices events, and arms the timeout; stopDiscovery
     * must be called to remove the listener and the pending timeout.
     */
    @Override
    public void startDiscovery(OperationCallback operationCallback) {
        // start sse
        SseUtils.startSse();
        // listen to sse events
        SseUtils.addSSEListener(this);
        isCameraDiscoveryRunning = true;
        //after this time, report a failed discovery to the waiting page
        timeoutHandler.postDelayed(timeoutRunnable, 120000);
        foundNewPrePairedCameras=false;
        // The newDevices query is sent only when the selected gateway's capabilities report
        // support for it; otherwise only SSE events can report cameras.
        if (getSelectedBaseStation()!=null && getSelectedBaseStation().getDeviceCapabilities()!=null && getSelectedBaseStation().getDeviceCapabilities().isSupportsNewDeviceAPI()) {
            HttpApi.getInstance().getNewDevices(getSelectedBaseStation(), new IAsyncSSEResponseProcessor() {
                @Override
                public void parseJsonResponseObject(JSONObject responseObject) {
                    Log.d(CameraSetupFlow.this.TAG, "APD newDevices JSON response: " + responseObject.toString());

                    // Reset for each response, so only cameras new in this response count.
                    foundNewPrePairedCameras=false;
                    if (responseObject.has("properties")) {
                        JSONArray jsonArray = responseObject.optJSONArray("properties");
                        if (jsonArray != null) {

                            // Each entry's serial number becomes both the device id and the map
                            // key; entries that are not JSON objects are skipped.
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonCamera = jsonArray.optJSONObject(index);
                                if (jsonCamera != null) {
                                    String uniqueId = jsonCamera.optString("serialNumber", "");
                                    String modelId = jsonCamera.optString("modelId", "");
                                    // Only serial numbers not already in the map count; for
                                    // example, a response listing A and B with A already known
                                    // adds only B and still reports success.
                                    if (!discoveredCameras.keySet().contains(uniqueId)) {
                                        foundNewPrePairedCameras=true;
                                        CameraInfo cameraInfo = new CameraInfo();
                                        cameraInfo.setDeviceId(uniqueId);
                                        cameraInfo.setModelId(modelId);
                                        // Cameras reported this way are marked unclaimed, unlike
                                        // the ones taken from the device registry in
                                        // onNotification.
                                        cameraInfo.setUnclaimed(true);
                                        discoveredCameras.put(cameraInfo.getDeviceId(), cameraInfo);
                                    }
                                }
                            }

                            if (foundNewPrePairedCameras) {
                                foundNewPrePairedCameras = false;
                                if (cameraSyncCallback != null) {
                                    cameraDiscoveryResult = true;
                                    cameraSyncCallback.onCameraSyncFinished(null, cameraDiscoveryResult);
                                }
                            } else {
                                // With nothing new, only the devicesCheck page is told of failure;
                                // other pages keep waiting for SSE events or the timeout.
                                if(currentSetupPageModel.getSetupPageType() == SetupPageType.devicesCheck) {
                                    cameraSyncCallback.onCameraSyncFinished(null, false);
                                }
                            }
                        }
                    }
                }

                @Override
                public void parseJsonResponseArray(JSONArray responseArray) {

                }

                @Override
                public void onHttpSSEFailed(boolean sslError, int responseCode, String reasonPhrase, String details) {
                    // A failed request ends the wait only on the devicesCheck page; elsewhere the
                    // timeout still reports failure.
                    if(currentSetupPageModel.getSetupPageType() == SetupPageType.devicesCheck) {
                        cameraSyncCallback.onCameraSyncFinished(null, false);
                    }
                }

                @Override
                public void onHttpFinished(boolean success, int responseCode, String reasonPhrase) {
                    // A successful finish reports nothing here, because success is handled in
                    // parseJsonResponseObject.
                    if(!success && currentSetupPageModel.getSetupPageType() == SetupPageType.devicesCheck) {
                        cameraSyncCallback.onCameraSyncFinished(null, false);
                    }
                }
            });
        } else {
            // Without newDevices support, the devicesCheck page learns at once that no devices
            // were found.
            if(currentSetupPageModel.getSetupPageType() == SetupPageType.devicesCheck) {
                cameraSyncCallback.onCameraSyncFinished(null, false);
            }
        }
    }

    @Override
    public void stopDiscovery(OperationCallback operationCallback) {
        SseUtils.removeSSEListener(this);
        isCameraDiscoveryRunning = false;
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Handles SSE events while this flow is registered, keeping only new camera events and
     * newDevices events.
     */
    @Override
    public void onNotification(IBSNotification event) {
        try{
            if(event.getResource()!=null){
                //if we are waiting for a new camera, report it to the waiting page
                if (event.getResource().startsWith("cameras")) {
                    // Camera events count only when they succeed and their action is NEW; updates
                    // and removals are ignored.
                    if (!event.isSuccess() || event.getAction() != IBSNotification.ACTION.NEW) {
                        return;
                    }
                    // The camera comes from the device registry and is keyed by its device id; a
                    // repeat event overwrites the same entry and reports success again.
                    CameraInfo cameraInfo = DeviceUtils.getInstance().getCamera(event.getDeviceId());
                    discoveredCameras.put(cameraInfo.getDeviceId(), cameraInfo);
                    if(cameraSyncCallback != null){
                        cameraDiscoveryResult = true;
                        // This path passes the event's device id to the callback, while the
                        // newDevices paths pass null.
                        cameraSyncCallback.onCameraSyncFinished(event.getDeviceId(), cameraDiscoveryResult);
                    }
                } else if (event.getResource().startsWith("newDevices")) {
                    Log.d(TAG, "APD newDevices event JSON: " + (event.getDevicesJSONArr() != null ? event.getDevicesJSONArr().toString() : ""));
                    // newDevices events are parsed the same way as the HTTP response, and success
                    // is reported only when at least one serial number is new.
                    if (event.getAction() == IBSNotification.ACTION.NEW) {
                        JSONArray arr = event.getDevicesJSONArr();
                        if (arr != null) {
                            boolean foundDevice=false;
                            for (int index = 0; index < arr.length(); index++) {
                                JSONObject jsonCamera = arr.optJSONObject(index);
                                if ( jsonCamera != null ) {
                                    String uniqueId = jsonCamera.optString("serialNumber", "");
                                    String modelId = jsonCamera.optString("modelId", "");
                                    if (!discoveredCameras.keySet().contains(uniqueId)) {
                                        CameraInfo cameraInfo = new CameraInfo();
                                        cameraInfo.setDeviceId(uniqueId);
                                        cameraInfo.setModelId(modelId);
                                        cameraInfo.setUnclaimed(true);
                                        discoveredCameras.put(cameraInfo.getDeviceId(), cameraInfo);
                                        foundDevice = true;
                                    }
                                }
                            }
                            if (foundDevice && cameraSyncCallback != null) {
                                cameraDiscoveryResult = true;
                                cameraSyncCallback.onCameraSyncFinished(null, cameraDiscoveryResult);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex){
            // Any exception while handling an event is logged and dropped, so the listener stays
            // registered for later events.
            Log.d(TAG, ex.getMessage());
        }

    }

    public CameraSyncCallback getCameraSyncCallback() {
        return cameraSyncCallback;
    }

    public void setCameraSyncCallback(CameraSyncCallback cameraSyncCallback) {
        this.cameraSyncCallback = cameraSyncCallback;
    }

    public boolean isCameraDiscoverySuccess() {
        return cameraDiscoveryResult;
    }

    /**
     * Lets the waiting page set or clear the result that the next getNextSetupPageModel call will
     * consume.
     */
    public void setCameraDiscoverSuccess(boolean cameraDiscoveryResult) {
        this.cameraDiscoveryResult = cameraDiscoveryResult;
    }

    public HashMap<String, CameraInfo> getDiscoveredCameras() {
        return discoveredCameras;
    }

    /**
     * Replaces the map reference, so entries already added to the old map are not carried over.
     */
    public void setDiscoveredCameras(HashMap<String, CameraInfo> discoveredCameras) {
        this.discoveredCameras = discoveredCameras;
    }

    public String getSelectedCameraDeviceId() {
        return selectedCameraDeviceId;
    }

    public void setSelectedCameraDeviceId(String selectedCameraDeviceId) {
        this.selectedCameraDeviceId = selectedCameraDeviceId;
    }

    /**
     * True when every discovered camera has a non-empty name.
     */
    public boolean hasSetAllCamerasProperties(){
        return Stream.of(discoveredCameras.values()).allMatch(camera -> !TextUtils.isEmpty(camera.getDeviceName()));
    }

    /**
     * Copies a name from a camera already in the account onto the discovered entry with the same
     * device id, only when the discovered entry has no name and the account camera has one.
     */
    public void setCameraNamesForPreviousCamerasInAccount(){
        Stream.of(DeviceUtils.getInstance().getDevices(CameraInfo.class)).forEach(camera ->{
            CameraInfo discoveredCamera = discoveredCameras.get(camera.getDeviceId());
            if(discoveredCamera!=null && TextUtils.isEmpty(discoveredCamera.getDeviceName()) && !TextUtils.isEmpty(camera.getDeviceName())){
                discoveredCamera.setDeviceName(camera.getDeviceName());
            }
        });
    }

    /**
     * Asks the gateway to enable WPS for the camera device type; the outcome arrives through the
     * given callback.
     */
    public void sendWPSListenerCommandToBaseStation(BaseStation gatewayDevice, IAsyncSSEResponseProcessor callback){
        HttpApi.getInstance().enableWPSOnGatewayDevice(gatewayDevice, ArloSmartDevice.DEVICE_TYPE.camera, callback);
    }

    public boolean isFirstFailure() {
        return isFirstFailure;
    }

    /**
     * Setting it back to true lets the next gen5 failure show the sync-button help page again.
     */
    public void setFirstFailure(boolean firstFailure) {
        isFirstFailure = firstFailure;
    }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType){
        // Unlisted pages return null.
        switch (setupPageType){
            // The position page shares the sync help article with both sync pages.
            case cameraPressSync:
            case gen5CameraPressSync:
            case cameraPosition:
                return "sync";
            case addBattery:
                return "insertBatteries";
            case pressSync:
                return "syncBasestation";
        }
        return null;
    }

    public boolean isLongTimeout() {
        return isLongTimeout;
    }

    public void setLongTimeout(boolean longTimeout) {
        // Flag only stored here and read back through its getter.
        isLongTimeout = longTimeout;
    }

    public boolean isShouldContinueToClaimDevice() {
        return shouldContinueToClaimDevice;
    }

    /**
     * Set before the devicesCheck page asks for its next page; that call reads it and resets it.
     */
    public void setShouldContinueToClaimDevice(boolean shouldContinueToClaimDevice) {
        this.shouldContinueToClaimDevice = shouldContinueToClaimDevice;
    }

    /**
     * On the found-cameras list a tap selects that camera and advances straight to naming; other
     * pages go to the parent handler.
     */
    @Override
    public void onDeviceSelected(ArloSmartDevice device) {
        if(currentSetupPageModel.getSetupPageType() == SetupPageType.multipleCameras) {
            setSelectedCameraDeviceId(device.getDeviceId());
            setupFlowHandler.onNext();
        }
        else {
            // gatewayType is refreshed from the tapped device, and only when that device is a
            // GatewayArloSmartDevice.
            if(currentSetupPageModel.getSetupPageType()==SetupPageType.gatewaySelection && device instanceof GatewayArloSmartDevice) {
                gatewayType = DeviceSupport.getInstance().getProductTypeFromDevice((GatewayArloSmartDevice) device);
            }
            super.onDeviceSelected(device);
        }
    }
}
