/*
 * Runs the light onboarding pages as a state machine: each call to getNextSetupPageModel reads the
 * current page type and builds the page that follows. The order is QR scan, battery and sync
 * instructions, discovery, naming, configuration and finish. A scanned QR code fills deviceId,
 * uuid and authCode. startDiscovery sends these values to the bridge and then registers this
 * object as an SSE listener. onNotification waits for a matching lights event, refreshes the
 * devices to get lightInfo, and advances. The name saved by onDeviceNameSelected is later sent by
 * startDeviceConfiguration, so these calls only work in this order.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.LightSetupScanQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceConfigurationFragment;
import com.torvilor.android.setupnew.fragments.SetupDeviceNameFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.AppSingleton;

/**
 * Flow controller for Arlo Light setup process
 *
 */
public class LightSetupFlow extends DeviceDiscoverySetupFlow implements IScanQRCodeFlow, IDeviceConfigurationFlow, INotificationListener
{

    private static final String TAG = LightSetupFlow.class.getCanonicalName();

    /**
     * authCode, deviceId and uuid are filled only by onQRCodeScanned, and all three must be
     * non-null before the flow leaves the scan page.
     */
    private String authCode;
    private String deviceId;
    private String uuid;

    /**
     * Filled only after a successful NEW lights notification and a device refresh. While it is
     * null, the discovery page is followed by the failure page.
     */
    private LightInfo lightInfo;
    /**
     * Name from the naming page. It is kept here until startDeviceConfiguration sends it.
     */
    private String deviceName;

    /**
     * Blocks a second rename request while one is still pending. The rename callback clears it.
     */
    private boolean isRenameRunning = false;

    /**
     * Id used by addToBridge to look up the target bridge. If no bridge matches it, discovery
     * fails without any request being sent.
     */
    private String bridgeDeviceId;


    public LightSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler, String bridgeId)
    {
        super(resources, setupSessionModel, setupFlowHandler);

        this.bridgeDeviceId = bridgeId;
    }

    @Override
    public SetupPageModel getNextSetupPageModel()
    {
        // With no current page, the parent flow decides.
        if (currentSetupPageModel != null)
        {
            switch (currentSetupPageModel.getSetupPageType())
            {
                case discoveryFailed:
                    // Search again goes back to the QR scan page, so the user scans again before
                    // the bridge request is retried.
                    return getInitialSetupPageModel();
                case scanQr:
                    return new SetupPageModel.Builder(SetupPageType.addBattery, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.lights_setup_title_insert_battery))
                            .setDescription(resources.getString(R.string.system_setup_light_subtitle_insert_batteries))
                            .setImageResourceId(R.drawable.img_onboarding_arlolight_battery)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.70f, 0.55f))
                            .setHelpVisible(true)
                            .create();
                case addBattery:
                    return new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                            .setDescription(resources.getString(R.string.setup_light_info_when_security_light_blink_blue))
                            .setImageResourceId(R.drawable.img_onboarding_arlolight_halfside)
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setHelpVisible(true)
                            .create();
                case pressSync:
                    return createDeviceDiscoverySetupPageModel();
                case discovery:
                    // lightInfo stays null unless onNotification found the light after refreshing
                    // the devices, so this check splits failure from success.
                    if (lightInfo == null)
                    {
                        return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                                .setBackNavigationAvailable(false)
                                .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                                .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                                .setAnimationResourceId(R.raw.anim_search_negative)
                                .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                                .create();
                    }
                    else
                    {
                        return new SetupPageModel.Builder(SetupPageType.nameDevice, SetupDeviceNameFragment.class)
                                .setTitle(resources.getString(R.string.lights_setup_title_name_security_light))
                                .setDescription(resources.getString(R.string.db_setup_info_create_unique_name))
                                .setBackNavigationAvailable(false)
                                .create();
                    }
                case nameDevice:
                    // The settingUp page comes after naming and shows progress while the light is
                    // configured.
                    return new SetupPageModel.Builder(SetupPageType.settingUp, SetupDeviceConfigurationFragment.class)
                            .setTitle(resources.getString(R.string.lights_setup_title_setting_up_security_light))
                            .setDescription(resources.getString(R.string.lights_setup_info_wait_couple_minutes))
                            .setImageResourceId(R.drawable.img_onboarding_arlolight_threequarter)
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f, 0.5f, false))
                            .create();
                case settingUp:
                    // The finish page blocks going back. Its secondary action, handled in
                    // getSecondaryActionSetupPageModel, returns to the QR scan page so another
                    // device can be added.
                    return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.lights_setup_title_security_light_activated))
                            .setTipText(resources.getString(R.string.lights_setup_info_light_will_activate))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                            .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                            .setSecondaryActionText(resources.getString(R.string.system_setup_activity_add_another_arlo))
                            .create();
            }
        }

        // Page types with no case above go to the parent flow.
        return super.getNextSetupPageModel();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel()
    {
        if (currentSetupPageModel != null)
        {
            switch (currentSetupPageModel.getSetupPageType())
            {
                case finish:
                    // The add-another action on the finish page starts over at the QR scan page.
                    return getInitialSetupPageModel();
            }
        }

        return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType()
    {
        return ProductType.lights;
    }

    @Override
    public void startDiscovery(final OperationCallback callback)
    {
        // Cleared so that a result from an earlier attempt cannot make this attempt look
        // successful.
        lightInfo = null;

        if (callback != null)
        {
            callback.onLoading(true);
        }

        // The bridge request only asks for the light to be added. Confirmation comes later as an
        // SSE notification, which onNotification handles.
        addToBridge(new OperationCallback()
        {
            @Override
            public void onComplete(boolean success, String message)
            {
                if (success)
                {
                    // The listener is registered only after the bridge accepts the request, so a
                    // failed request leaves no listener behind.
                    SseUtils.addSSEListener(LightSetupFlow.this);
                }

                if (callback != null)
                {
                    callback.onLoading(false);
                    // Any failure is reported with the same generic error text, whatever the
                    // cause.
                    callback.onComplete(success, success ? null : resources.getString(R.string.error_unexpected));
                }
            }
        });
    }


    private void addToBridge(final OperationCallback callback)
    {
        // The bridge is looked up by the id given to the constructor.
        BridgeInfo bridgeInfo = DeviceUtils.getInstance().getBridge(bridgeDeviceId);

        if (bridgeInfo == null)
        {
            if (callback != null)
            {
                // An unknown bridge fails at once with a null message. startDiscovery's wrapper
                // replaces it with its own error text.
                callback.onComplete(false, null);
            }
        }
        else
        {
            if (callback != null)
            {
                callback.onLoading(true);
            }

            // Sends the three QR values to the bridge. onQRCodeScanned must have set them first.
            HttpApi.getInstance().addArloLightToBridge(bridgeInfo, authCode, deviceId, uuid, (success, statusCode, msg) ->
            {
                if (callback != null)
                {
                    callback.onLoading(false);
                    callback.onComplete(success, success ? null : resources.getString(R.string.error_unexpected));
                }
            });
        }
    }

    @Override
    public void stopDiscovery(OperationCallback callback)
    {
        // Stopping only removes the SSE listener, so success is reported right away.
        SseUtils.removeSSEListener(this);

        if (callback != null)
        {
            callback.onComplete(true, null);
        }
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel()
    {
        // The scan page clears the stack top. Both search again and add another come back here.
        return new SetupPageModel.Builder(SetupPageType.scanQr, LightSetupScanQRCodeFragment.class)
                .setTitle(resources.getString(R.string.lights_setup_title_scan_qr_code))
                .setDescription(resources.getString(R.string.lights_setup_info_location_of_qr_code))
                .setHelpVisible(true)
                .setClearStackTop(true)
                .create();
    }

    @Override
    protected String getKbArticleKey(SetupPageType setupPageType)
    {
        // Maps the three instruction pages that show help to knowledge-base keys. Every other page
        // gets null.
        switch (setupPageType)
        {
            case scanQr:
                return "qrCode";
            case addBattery:
                return "insertBatteries";
            case pressSync:
                return "sync";
            default:
                return null;
        }
    }

    @Override
    public void onQRCodeScanned(@NonNull String data, @NonNull QRCodeProcessingCallback callback)
    {
        // Cleared first so that a failed parse never leaves values from an earlier scan.
        deviceId = null;
        uuid = null;
        authCode = null;

        // Expects key=value pairs joined by ampersands, where pairs 1, 2 and 3 hold the device id,
        // uuid and auth code. Pair 0 and the key names are not checked. For example,
        // "a=0&d=D1&u=U1&c=C1" gives deviceId D1, uuid U1 and authCode C1. A pair such as "d="
        // splits to one element, so it is rejected.
        String[] values = data.split("&");

        if (values.length >= 4)
        {
            String[] deviceIdFull = values[1].split("=");
            String[] uuidFull = values[2].split("=");
            String[] authCodeFull = values[3].split("=");

            if (deviceIdFull.length > 1
                    && uuidFull.length > 1
                    && authCodeFull.length > 1)
            {
                // Only the text between the first and second equals sign is kept, so "c=A=B" gives
                // "A".
                deviceId = deviceIdFull[1];
                uuid = uuidFull[1];
                authCode = authCodeFull[1];
            }
        }


        // The flow advances only when all three values were parsed. Otherwise the scan page stays
        // and shows a retry message.
        if (deviceId != null && uuid != null && authCode != null)
        {
            callback.onQRCodeProcessed(true, null);

            setupFlowHandler.onNext();
        }
        else
        {
            callback.onQRCodeProcessed(false, resources.getString(R.string.setup_arlo_go_qr_code_info_please_try_again));
        }
    }

    @Override
    public void onDeviceNameSelected(String deviceName, OperationCallback callback)
    {
        // The name is only stored here and success is reported at once. The rename request is sent
        // later by startDeviceConfiguration.
        this.deviceName = deviceName;
        if (callback != null)
        {
            callback.onComplete(true, null);
        }
    }


    @Override
    public void onNotification(IBSNotification ibsNotification)
    {
        // Only lights resources for the device id from the QR code count. All other notifications
        // are ignored.
        if (ibsNotification.getResource() != null &&
                ibsNotification.getResource().startsWith("lights") &&
                ibsNotification.getDeviceId() != null &&
                ibsNotification.getDeviceId().contentEquals(deviceId))
        {
            // A failure, or any action other than NEW, advances without setting lightInfo. From
            // the discovery page this leads to the failure page.
            if (!ibsNotification.isSuccess() || ibsNotification.getAction() != IBSNotification.ACTION.NEW)
            {
                setupFlowHandler.onNext(); // handle error
            }
            else if (ibsNotification.isSuccess()
                    && ibsNotification.getAction() == IBSNotification.ACTION.NEW)
            {

                // refresh devices
                stopDiscovery(null);

                // The device list is refreshed so the new light is known here. The lookup runs
                // whatever the refresh result was, and a null result still leads to the failure
                // page.
                HttpApi.getInstance().getDevices(AppSingleton.getInstance(), false, (success, statusCode, msg) ->
                {
                    lightInfo = DeviceUtils.getInstance().getLight(deviceId);

                    setupFlowHandler.onNext();
                });
            }
        }
    }

    @Override
    public void startDeviceConfiguration(final OperationCallback callback)
    {
        // A repeated call while a rename is pending returns without touching its callback.
        if (isRenameRunning)
        {
            return;
        }

        isRenameRunning = true;

        if (callback != null)
        {
            callback.onLoading(true);
        }

        // Renames the light found during discovery to the name saved earlier.
        HttpApi.getInstance().renameSmartDevice(AppSingleton.getInstance(), deviceName, lightInfo, (success, statusCode, s) ->
        {
            if (callback != null)
            {
                callback.onLoading(false);
                callback.onComplete(success, success ? null : resources.getString(R.string.error_unexpected));
            }

            // Success moves on to the finish page. Failure steps back so the user can try again.
            if (success)
            {
                setupFlowHandler.onNext();
            }
            else
            {
                setupFlowHandler.onBack();
            }

            // The flag is cleared only after navigation, so a new call can start only once this
            // one has finished.
            isRenameRunning = false;
        });
    }

    @Override
    public void cancelDeviceConfiguration(OperationCallback callback)
    {

    }

    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters()
    {
        // No discovery call parameters are given, because startDiscovery is overridden here and
        // does not use them.
        return null;
    }

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType()
    {
        return null;
    }

}
