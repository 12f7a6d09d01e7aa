/*
 * Lets the user change the LTE APN settings of a camera's parent base station and hands them to
 * the device through a QR code. The APN values start from the base station, are replaced by the
 * edit page through setApnData, and are encoded by getQRCode. Discovery then listens for
 * server-sent events until both the base station and the camera report they are available, or
 * until a two-minute timeout advances the flow. Only after such a notification are the new values
 * written back onto the base station and isSuccess set. The pages run from APN edit, to sync
 * button, to QR code, to discovery, and then to finish or a discovery failure page that can lead
 * back to editing.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.AuthenticationType;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupDisplayQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupEditAPNFragment;
import com.torvilor.android.setupnew.fragments.SetupHelpFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.QRCodeGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for editing APN settings of the Arlo GO
 *
 */

public class ChangeApnFlow extends DeviceDiscoverySetupFlow implements INotificationListener, IShowQRCodeFlow, IApnFlow {

    private static final String TAG = ChangeApnFlow.class.getSimpleName();
    /**
     * Working copy of the APN settings; loaded from the base station, replaced by setApnData,
     * encoded into the QR code, and written back only on success.
     */
    private String apn;
    private String apnUsername;
    private String apnPassword;
    private AuthenticationType apnAuthenticationType;
    private CameraInfo camera;
    /**
     * Set once the device is seen online after a notification; it is never reset.
     */
    private boolean isSuccess = false;
    /**
     * Created lazily by startDiscovery and cleared by stopDiscovery, so null means no timeout is
     * pending.
     */
    private Handler timeoutHandler;


    /**
     * Assumes the camera ID resolves to a camera with a parent base station, as both are used with
     * no null check.
     */
    public ChangeApnFlow(Resources res, SetupSessionModel sessionModel, SetupFlowHandler setupFlowHandler, String cameraId) {
        super(res, sessionModel, setupFlowHandler);

        camera = DeviceUtils.getInstance().getCamera(cameraId);
        apn = camera.getParentBasestation().getLteAPN();
        apnUsername = camera.getParentBasestation().getLTEAPNUsername();
        apnPassword = camera.getParentBasestation().getLTEAPNPassword();
        String strAuthType = camera.getParentBasestation().getLTEAPNAuth();

        // An auth string the backend mapping cannot read becomes NONE.
        apnAuthenticationType = AuthenticationType.fromBackend(strAuthType, AuthenticationType.NONE);
    }


    @Nullable
    @Override
    public SetupPageModel getNextSetupPageModel() {

        // Page types not listed below, and a missing current page, fall through to the base class.
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {

                case go_editAPN:
                    return new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                            .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_sync_button))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setImageResourceId(R.drawable.img_onboarding_arlogo_topside)
                            .setAnimationResourceId(R.raw.anim_pulse)
                            .setAnimationPosition(new SetupAnimationPosition(0.374f, 0.375f))
                            .setClearStackTop(true)
                            .create();
                case pressSync:
                    return new SetupPageModel.Builder(SetupPageType.showQRCode, SetupDisplayQRCodeFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_tittle_hold_qr_code_front_camera))
                            .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_qr_code))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .setSecondaryActionText(resources.getString(R.string.activity_i_didnt_hear_chime))
                            .setHelpVisible(true)
                            .create();

                case showQRCode:
                case discoveryFailed:
                    // Both after the QR code and after a failed search, the user enters device
                    // discovery again through the base class page builder.
                    return createDeviceDiscoverySetupPageModel();

                case discovery:

                    // Reached after a notification or after the timeout calls onNext; at timeout
                    // the state set by startDiscovery is usually still offline, which gives the
                    // failure page.
                    if (isOnline()) {

                        return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                                .setTitle(resources.getString(R.string.settings_apn_title_apn_updated))
                                .setButtonText(resources.getString(R.string.system_setup_lte_title_finish))
                                .setImageResourceId(R.drawable.img_onboarding_confirm)
                                .setBackNavigationAvailable(false)
                                .create();
                    } else {
                        return getDiscoveryFailedPageModel();
                    }
            }
        }

        return super.getNextSetupPageModel();
    }



    private SetupPageModel getDiscoveryFailedPageModel() {
        return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                .setBackNavigationAvailable(false)
                .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                .setDescription(resources.getString(R.string.setup_arlo_go_info_no_arlo_devices_found))
                .setAnimationResourceId(R.raw.anim_search_negative)
                .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                .setSecondaryActionText(resources.getString(R.string.system_setup_lte_mvno_discovery_failed_pg_link_edit_apn_info))
                .setHelpVisible(true).create();
    }


    @Nullable
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel != null){
            switch (currentSetupPageModel.getSetupPageType()){
                case showQRCode:
                    // The help page's article is looked up with the key from getKbArticleKey,
                    // which is "qrCode" for this page.
                    return new SetupPageModel.Builder(SetupPageType.help, SetupHelpFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_having_trouble))
                            .setKbArticleUrl(getDeviceDescription().getKbArticleUrl(getKbArticleKey(SetupPageType.showQRCode)))
                            .create();
                // Returns the APN edit page rather than a new search, so the user can correct
                // values that kept the device offline.
                case discoveryFailed:
                    // Back to editing the APN information
                    return getInitialSetupPageModel();
            }
        }
        return super.getSecondaryActionSetupPageModel();
    }


    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        // Clearing the stack top here and on the sync page keeps the return to editing from
        // stacking duplicate pages; what that means exactly is handled by the page model consumer.
        return new SetupPageModel.Builder(SetupPageType.go_editAPN, SetupEditAPNFragment.class)
                    .setTitle(resources.getString(R.string.system_settings_tittle_change_your_apn_information))
                    .setDescription(resources.getString(R.string.setup_arlo_go_info_verify_apn_information))
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setClearStackTop(true)
                    .create();
    }


    @Override
    public ProductType getProductType() {
        return ProductType.go;
    }


    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {
        // Both QR code related pages share one article key; all other pages have none.
        switch (setupPageType){
            case showQRCode:
            case discoveryFailed:
                return "qrCode";
            default:
                return null;
        }
    }


    @Override
    public void startDiscovery(@Nullable OperationCallback callback) {
        // Subscribe for notifications
        SseUtils.addSSEListener(this);

        // A no-argument Handler runs its tasks on the calling thread's Looper, so discovery must
        // start on a thread that has one.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // After 120000 ms, that is two minutes, the flow is advanced even with no notification;
        // each call to startDiscovery posts another such timeout.
        timeoutHandler.postDelayed(setupFlowHandler::onNext, 120000L);

        // Send default status to change parent state to offline.
        camera.getParentBasestation().setOnline(false);
        // Marking the base station offline and the camera connecting makes isOnline false, so only
        // a later notification that restores both can count as success.
        camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.connecting);

        // Completes at once with success; the real result arrives later through onNotification or
        // the timeout.
        if (callback != null) {
            callback.onComplete(true, null);
        }

    }


    @Override
    public void stopDiscovery(@Nullable OperationCallback callback) {

        // Unsubscribe for notifications
        SseUtils.removeSSEListener(this);

        if (timeoutHandler != null){
            // A null token removes every pending callback, which cancels the two-minute timeout.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler=  null;
        }

        if (callback != null){
            callback.onComplete(true, null);
        }
    }


    @Override
    public void onNotification(IBSNotification notification) {

        // Every notification triggers a check, but success needs both conditions in isOnline;
        // other notifications are ignored.
        if (isOnline()) {
            // Stopping first cancels the timeout, so it cannot call onNext a second time after
            // success.
            stopDiscovery(null);
            isSuccess = true;

            camera.getParentBasestation().setLteAPN(apn);
            camera.getParentBasestation().setLTEAPNUsername(apnUsername);
            camera.getParentBasestation().setLTEAPNPassword(apnPassword);
            // The auth type is stored as the enum name in lower case, while the QR code uses the
            // enum's toString.
            camera.getParentBasestation().setLTEAPNAuth(apnAuthenticationType.name().toLowerCase());

            // Advancing from the discovery page now gives the finish page, as isOnline is true.
            setupFlowHandler.onNext();
        }
    }



    private boolean isOnline() {
        // True only when the base station is online and the camera's connection state is
        // available.
        return camera.getParentBasestation().isOnline() && camera.getPropertiesData().getConnectionState() == IBSNotification.ConnectionState.available;
    }

    public boolean isSuccess() {
        return isSuccess;
    }


    @Nullable
    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        return null;
    }


    @Override
    public void getQRCode(@NonNull QRCodeCallback callback) {

        Map<String, String> data = new HashMap<>();
        // Key "V" carries the payload version "1" next to the APN and auth type.
        data.put("V", "1");
        data.put("APN", apn);
        data.put("AU", apnAuthenticationType.toString());
        // Credentials are added only when both are present; if only one is set, neither goes into
        // the QR code.
        if (apnUsername != null && apnPassword != null) {
            data.put("UN", apnUsername);
            data.put("PWD", apnPassword);
        }

        // The generator may return one image or several; either way the callback receives a list.
        // On failure a log line is written and the callback receives an empty list.
        QRCodeGenerator.generateQRCodes("LTE", data, 80, new QRCodeGenerator.QRCodeGeneratorCallback() {

            @Override
            public void onSuccess(Bitmap qrCode) {
                callback.onQRCodeReady(Collections.singletonList(qrCode));
            }

            @Override
            public void onSuccess(Bitmap[] qrCodes) {
                callback.onQRCodeReady(Arrays.asList(qrCodes));
            }

            @Override
            public void onFail() {
                Log.d(TAG, "Failed to create QR codes");
                callback.onQRCodeReady(new ArrayList<Bitmap>());
            }
        });
    }


    // region IApnFlow interface implementation

    @Override
    public void setApnData(ApnData data) {
        // All four values are replaced, so null entries in the data overwrite earlier ones.
        apn = data.getApn();
        apnUsername = data.getUsername();
        apnPassword = data.getPassword();
        apnAuthenticationType = data.getAuthenticationType();
    }


    @Override
    public ApnData getApnData() {
        // Returns a new snapshot each call; changes to it do not reach this flow without
        // setApnData.
        return new ApnData(apn, apnAuthenticationType, apnUsername, apnPassword);
    }

    // endregion


    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // Not used for this device
        return null;
    }
}
