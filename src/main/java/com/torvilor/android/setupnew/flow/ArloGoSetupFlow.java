/*
 * Drives the setup pages for one camera product family. A QR scan or manual model entry yields
 * SKU, IMEI, ICCID and serial number, and a SIM status request checks them when the SKU is
 * VML4030_100NAS. The user then presses sync, and the phone shows a generated QR code carrying a
 * random discovery token and optional APN settings before device discovery runs with that token.
 * getNextSetupPageModel and getSecondaryActionSetupPageModel map the current page type to the next
 * page. Fragment callbacks such as onQRCodeScanned, onQrValidationStart, onSimCardDataEntered,
 * onATnTSimActivatedClicked and setApnData fill the shared device, APN and token fields that later
 * pages and discovery read; getQRCode has to run before discovery, since
 * createDiscoveryCallParameters reads the token it stores.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.enums.AuthenticationType;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.discovery.DiscoveryCallParameters;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupArloGoATnTFragment;
import com.torvilor.android.setupnew.fragments.SetupArloGoModelFragment;
import com.torvilor.android.setupnew.fragments.SetupArloGoQrErrorFragment;
import com.torvilor.android.setupnew.fragments.SetupArloGoValidatingFragment;
import com.torvilor.android.setupnew.fragments.SetupDisplayQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupEditAPNFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.QRCodeParser;
import com.torvilor.android.utils.atnt.ATnTSimStatus;
import com.torvilor.android.utils.atnt.ATnTSimStatusRequestCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Implements the scan, show-QR, SIM card and APN flow interfaces, so fragments of each kind call
 * back into this one object, which keeps all entered data in its fields.
 */
public class ArloGoSetupFlow extends DeviceDiscoverySetupFlow implements IScanQRCodeFlow, IShowQRCodeFlow, ISimCardFlow, IApnFlow {

    private static final String TAG = ArloGoSetupFlow.class.getSimpleName();
    /**
     * SKU for which the SIM status is checked, the wireless plan page is shown and activation
     * through the handler may start; every other SKU skips SIM validation.
     */
    public static final String VML4030_100NAS = "VML4030-100NAS";
    public static final String VML4030_100PAS = "VML4030-100PAS";

    /**
     * Outcome of startSimValidation: OK comes from status IN_USE or from any SKU other than
     * VML4030_100NAS, ACTIVATION_REQUIRED from AVAILABLE, and BAD from any other status; a failed
     * request is reported as null instead.
     */
    private enum SimCheckResult {
        OK, ACTIVATION_REQUIRED, BAD
    }

    /**
     * Supplied by the host so the flow can pass ICCID and IMEI to an activation step it does not
     * run itself; the result given to the callback is forwarded to the caller of the validation
     * methods.
     */
    public interface ArloGoSetupHandler {
        void startATnTActivation(String iccid, String imei, OperationCallback callback);
    }

    /**
     * Holds the values parsed from one scanned QR code; a field stays null when QRCodeParser
     * returns no entry for its key, so a code lacking SKU later fails the check in
     * onQrValidationStart.
     */
    private class QRCodeData {
        private String sku;
        private String imei;
        private String sn;
        private String iccid;

        public QRCodeData(String qrCode) {

            // Each key is looked up on its own; keys other than SKU, IMEI, SN and ICCID are
            // ignored.
            Map<String, String> parsingResult = new QRCodeParser().parse(qrCode);
            if (parsingResult.containsKey("SKU")) {
                sku = parsingResult.get("SKU");
            }
            if (parsingResult.containsKey("IMEI")) {
                imei = parsingResult.get("IMEI");
            }
            if (parsingResult.containsKey("SN")) {
                sn = parsingResult.get("SN");
            }
            if (parsingResult.containsKey("ICCID")) {
                iccid = parsingResult.get("ICCID");
            }
        }

        public String getSKU() {
            return sku;
        }

        public String getIMEI() {
            return imei;
        }

        public String getSN() {
            return sn;
        }

        public String getICCID() {
            return iccid;
        }
    }

    /**
     * Request started by startSimValidation, kept so onQrValidationCancel can cancel it; null when
     * nothing was started or after cancelling.
     */
    @Nullable
    private AsyncTask simValidationTask;
    /**
     * APN settings from setApnData; getQRCode embeds them in the QR code only when both apn and
     * the authentication type are set.
     */
    private AuthenticationType apnAuthenticationType;
    private String apn;
    private String apnUsername;
    private String apnPassword;

    /**
     * Set by each getQRCode call and written both into the QR code and into the discovery call
     * parameters; null until the first QR code is generated.
     */
    @Nullable
    private String discoveryToken;
    /**
     * Device data from a QR scan, manual entry or the ICCID constructor; scans and manual entry
     * overwrite all four fields, while the constructor sets only sku and iccid.
     */
    @Nullable
    private String sku;
    @Nullable
    private String imei;
    @Nullable
    private String iccid;
    @Nullable
    private String serialNumber;
    /**
     * True only when built with the ICCID constructor; makes getInitialSetupPageModel return the
     * SIM-activated page instead of the scan page.
     */
    private boolean isFromATnTActivation = false;
    @Nullable
    private ArloGoSetupHandler arloGoSetupHandler;

    public ArloGoSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler,
            @NonNull ArloGoSetupHandler arloGoSetupHandler) {
        super(resources, setupSessionModel, setupFlowHandler);
        this.arloGoSetupHandler = arloGoSetupHandler;
    }

    /**
     * Use this constructor to enter the flow from ATnT activation mobile screen.
     */
    public ArloGoSetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler,
            @NonNull ArloGoSetupHandler arloGoSetupHandler, @NonNull String iccid) {
        // Chains to the main constructor first so the handler is stored, then presets sku to
        // VML4030_100NAS, which getSku reports until a scan or entry replaces it.
        this(resources, setupSessionModel, setupFlowHandler, arloGoSetupHandler);
        this.iccid = iccid;
        isFromATnTActivation = true;
        sku = VML4030_100NAS;
    }

    /**
     * Builds discovery parameters from the flow state. Example: after a scan whose code had SN,
     * discovery targets that serial; after manual entry without a serial it searches the model set
     * {"VML4030"}. The token map is attached in both cases when present.
     */
    @Override
    protected DiscoveryCallParameters createDiscoveryCallParameters() {
        // the discovery token is only sent when one was generated for the QR code
        HashMap<String, String> discoveryData = null;
        // The length check skips a token of one character or less as well as null; in either case
        // discoveryData stays null.
        if (discoveryToken != null && discoveryToken.length() > 1) {
            discoveryData = new HashMap<>();
            discoveryData.put("discoveryToken", discoveryToken);
        }

        // with a known serial number look for that device only, otherwise for any Arlo Go model
        if (serialNumber != null) {
            return new DiscoveryCallParameters(serialNumber, discoveryData);
        } else {
            HashSet<String> models = new HashSet<>();
            models.add("VML4030");
            return new DiscoveryCallParameters(models, null, discoveryData);
        }
    }

    /**
     * Picks the page that follows the current one; a null current page means the flow has not
     * started, so the base class supplies the first page.
     */
    @Override
    public SetupPageModel getNextSetupPageModel() {
        if (currentSetupPageModel == null) {
            return super.getNextSetupPageModel();
        }
        switch (currentSetupPageModel.getSetupPageType()) {
            case discovery:
                // An empty result offers searching again as the primary action or editing APN data
                // as the secondary one, which getSecondaryActionSetupPageModel handles.
                if (discoveredDevices.isEmpty()) {
                    return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(
                                    resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(
                                    R.string.system_setup_lte_mvno_discovery_failed_pg_link_edit_apn_info))
                            .create();
                } else {
                    return super.getNextSetupPageModel();
                }
            // After the QR code is shown, the discovery page follows, and discovery then reads the
            // token that getQRCode just stored.
            case showQRCode:
                return createDeviceDiscoverySetupPageModel();
            // Sync is pressed before the phone's QR code is shown to the camera.
            case pressSync:
                return new SetupPageModel.Builder(SetupPageType.showQRCode, SetupDisplayQRCodeFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_tittle_hold_qr_code_front_camera))
                        .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_qr_code))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setHelpVisible(true)
                        .create();
            // Both error pages retry from the scan page.
            case go_qrInvalid:
            case go_simError:
                return createScanQrPageModel();
            // The validating page comes next but is built with setAddToBackStack(false).
            case scanQr:
                return new SetupPageModel.Builder(SetupPageType.go_qrValidating, SetupArloGoValidatingFragment.class)
                        .setTitle(resources.getString(R.string.cam_setup_tittle_validating_qrcode))
                        .setAnimationResourceId(R.raw.anim_searching)
                        .setAddToBackStack(false)
                        .create();
            // Reached after validation succeeds or after manual model entry; VML4030_100NAS gets
            // the wireless plan page first, and every other SKU falls through to the sync page.
            case go_qrValidating:
            case go_verifyModel:
                if (sku != null && sku.equals(VML4030_100NAS)) {
                    return new SetupPageModel.Builder(SetupPageType.go_wirelessPlan, SetupInformationalFragment.class)
                            .setTitle(resources.getString(
                                    R.string.setup_arlo_go_title_arlo_go_requires_wireless_plan))
                            .setDescription(resources.getString(
                                    R.string.setup_arlo_go_info_arlo_go_requires_wireless_plan))
                            .setImageResourceId(R.drawable.img_onboarding_arlogo_topside)
                            .setButtonText(resources.getString(R.string.system_setup_bbc_activity_i_understand))
                            .setHelpVisible(true)
                            .setClearStackTop(true)
                            .create();
                }
                // otherwise continue with the sync button page
            case discoveryFailed:
            // These pages, plus the fall-through above, all lead to the sync page, which is built
            // with setClearStackTop(true).
            case go_wirelessPlan:
            case go_editAPN:
            case go_ATnT:
                return new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                        .setDescription(resources.getString(R.string.setup_arlo_go_info_hold_sync_button))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setImageResourceId(R.drawable.img_onboarding_arlogo_topside)
                        .setAnimationResourceId(R.raw.anim_pulse)
                        .setAnimationPosition(new SetupAnimationPosition(0.374f, 0.375f))
                        .setClearStackTop(true)
                        .create();
            // After naming, the finish page is built with setGoNextOnTimeout(true) and without
            // back navigation.
            case nameDevice:
                return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_cam_title_arlo_cam_activated))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .setBackNavigationAvailable(false)
                        .setGoNextOnTimeout(true)
                        .create();
            // From the SIM-activated page the user is asked to restart the camera on the go_ATnT
            // page, whose next step is again the sync page.
            case go_simActivated:
                return new SetupPageModel.Builder(SetupPageType.go_ATnT, SetupInformationalFragment.class)
                        .setTitle(resources.getString(R.string.setup_arlo_go_tittle_your_sim_now_active))
                        .setDescription(resources.getString(R.string.setup_arlo_go_info_please_restart_your_camera))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .setImageResourceId(R.drawable.img_onboarding_confirm)
                        .create();
            default:
                return super.getNextSetupPageModel();
        }
    }

    /**
     * Handles the secondary action of the current page; page types not listed defer to the base
     * class.
     */
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel == null) {
            return super.getSecondaryActionSetupPageModel();
        }
        switch (currentSetupPageModel.getSetupPageType()) {
            // From the found-devices page the secondary action restarts at the initial page, which
            // is the scan page or the SIM-activated page depending on isFromATnTActivation.
            case devicesFound:
                return getInitialSetupPageModel();
            // Editing APN data leads to go_editAPN; its next page is the sync page, and the next
            // getQRCode call embeds the values stored by setApnData.
            case discoveryFailed:
                return new SetupPageModel.Builder(SetupPageType.go_editAPN, SetupEditAPNFragment.class)
                        .setTitle(resources.getString(R.string.setup_arlo_go_title_verify_apn_information))
                        .setDescription(resources.getString(R.string.setup_arlo_go_info_verify_apn_information))
                        .setButtonText(resources.getString(R.string.activity_continue))
                        .create();
            default:
                return super.getSecondaryActionSetupPageModel();
        }
    }

    @Override
    public ProductType getProductType() {
        return ProductType.go;
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        if (isFromATnTActivation) {
            return new SetupPageModel.Builder(SetupPageType.go_simActivated, SetupArloGoATnTFragment.class)
                    .setTitle(resources.getString(R.string.setup_cam_title_check_inbox_for_email_from_att))
                    .setDescription(resources.getString(R.string.setup_cam_info_check_inbox_for_att_email))
                    .setImageResourceId(R.drawable.img_onboarding_arlogo_topside)
                    .setButtonText(resources.getString(R.string.setup_cam_button_sim_activated))
                    .setBackNavigationAvailable(false)
                    .setClearStackTop(true)
                    .create();
        } else {
            return createScanQrPageModel();
        }
    }

    /**
     * Shared by getInitialSetupPageModel and the retry path from go_qrInvalid and go_simError, so
     * all three open the same scan page with setClearStackTop(true).
     */
    private SetupPageModel createScanQrPageModel() {
        return new SetupPageModel.Builder(SetupPageType.scanQr, ArloGoSetupScanQRCodeFragment.class)
                .setTitle(resources.getString(R.string.setup_arlo_go_title_scan_qr_code))
                .setDescription(resources.getString(R.string.setup_lte_att_status_looking_for_qr))
                .setButtonText(resources.getString(R.string.setup_arlo_go_qr_activity_problems_scanning))
                .setSecondaryActionText(resources.getString(R.string.setup_arlo_go_activity_no_qr_code))
                .setClearStackTop(true)
                .create();
    }

    /**
     * Maps a page type to a help article key; page types without a key return null.
     */
    @Override
    protected String getKbArticleKey(SetupPageType setupPageType) {
        switch (setupPageType) {
            case go_qrInvalid:
            case showQRCode:
                return "qrCode";
            case go_wirelessPlan:
                return "servicePlan";
            default:
                return null;
        }

    }

    // IShowQRCodeFlow

    @Override
    public void getQRCode(@NonNull final QRCodeCallback callback) {
        // A new token is drawn on every call, so showing the code again replaces the token that
        // discovery will send.
        discoveryToken = QRCodeGenerator.getRandomHexNum(16);
        Map<String, String> qrCodeMap = new HashMap<>();
        qrCodeMap.put("V", "1");
        qrCodeMap.put("A", discoveryToken);
        // Credentials are only added inside the APN block; username and password must both be
        // non-null, otherwise neither is written.
        if (apn != null && apnAuthenticationType != null) {
            qrCodeMap.put("APN", apn);
            qrCodeMap.put("AU", apnAuthenticationType.toString());
            if (apnUsername != null && apnPassword != null) {
                qrCodeMap.put("UN", apnUsername);
                qrCodeMap.put("PWD", apnPassword);
            }
        }

        // Generation may produce one bitmap or an array, and both are delivered as a list; failure
        // delivers an empty list rather than an error, so the caller has to treat an empty list as
        // failure.
        QRCodeGenerator.generateQRCodes("LTE", qrCodeMap, 80, new QRCodeGenerator.QRCodeGeneratorCallback() {
            @Override
            public void onSuccess(Bitmap qrCode) {
                callback.onQRCodeReady(Collections.singletonList(qrCode));
            }

            @Override
            public void onSuccess(Bitmap[] qrCodeContainer) {
                callback.onQRCodeReady(Arrays.asList(qrCodeContainer));
            }

            @Override
            public void onFail() {
                Log.d(TAG, "Failed to create QR codes");
                callback.onQRCodeReady(new ArrayList<Bitmap>());
            }
        });
    }

    // IScanQRCodeFlow

    @Override
    public void onQRCodeScanned(@NonNull String qrCode, @NonNull QRCodeProcessingCallback callback) {
        // Every field is overwritten, so values missing from this code become null even if an
        // earlier scan or entry set them.
        QRCodeData qrCodeData = new QRCodeData(qrCode);

        sku = qrCodeData.getSKU();
        imei = qrCodeData.getIMEI();
        iccid = qrCodeData.getICCID();
        serialNumber = qrCodeData.getSN();

        // The code is always reported as processed; the check that SKU and ICCID are present
        // happens later, in onQrValidationStart.
        callback.onQRCodeProcessed(true, null);
        setupFlowHandler.onNext();
    }

    /**
     * Validates the data from the last scan. A missing SKU, or VML4030_100NAS without an ICCID,
     * fails at once and opens the invalid-QR page; otherwise the SIM check result decides between
     * advancing, starting activation or opening the SIM error page.
     */
    public void onQrValidationStart(final OperationCallback callback) {
        if (sku == null || (sku.equals(VML4030_100NAS) && iccid == null)) {
            if (callback != null) {
                callback.onComplete(false, null);
            }
            setupFlowHandler.startPage(new SetupPageModel.Builder(SetupPageType.go_qrInvalid, SetupArloGoQrErrorFragment.class)
                    .setTitle(resources.getString(R.string.cam_setup_tittle_qrcode_invalid))
                    .setDescription(resources.getString(R.string.cam_setup_info_qrcode_invalid))
                    .setAnimationResourceId(R.raw.anim_search_negative)
                    .setButtonText(resources.getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again))
                    .setSecondaryActionText(resources.getString(R.string.setup_arlo_go_qr_activity_problems_scanning))
                    .create());
            return;
        }

        // Example: sku VML4030_100NAS with status AVAILABLE yields ACTIVATION_REQUIRED, so loading
        // is shown again while the handler runs activation and its result is passed to callback;
        // nothing advances the flow in that branch.
        startSimValidation(sku, iccid, new ResultCallback<SimCheckResult>() {
            @Override
            public void onComplete(SimCheckResult result) {
                if (result == null) {
                    onResult(false, resources.getString(R.string.error_unexpected));
                    return;
                }
                switch (result) {
                    case OK:
                        // Stores the same values again and calls onNext, which from the validating
                        // page moves to the wireless plan or sync page.
                        onSimCardDataAccepted(sku, imei, iccid, serialNumber);
                        break;
                    case ACTIVATION_REQUIRED:
                        onLoading(true);
                        arloGoSetupHandler.startATnTActivation(iccid, imei, new OperationCallback() {
                            @Override
                            public void onComplete(boolean success, String errorMessageCode) {
                                onLoading(false);
                                if (success) {
                                    onResult(true, null);
                                }
                                else {
                                    String error = resources.getString(R.string.error_unexpected);
                                    onResult(false, error);
                                }
                            }
                        });
                        break;
                    // Unlike onSimCardDataEntered, a bad SIM here opens an error page and callback
                    // is not completed.
                    case BAD:
                        setupFlowHandler.startPage(new SetupPageModel.Builder(SetupPageType.go_simError, SetupArloGoQrErrorFragment.class)
                                .setTitle(resources.getString(R.string.cam_setup_tittle_sim_error))
                                .setDescription(resources.getString(R.string.cam_setup_info_sim_error_contact_service_provider))
                                .setAnimationResourceId(R.raw.anim_search_negative)
                                .setButtonText(resources.getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again))
                                .setSecondaryActionText(resources.getString(R.string.setup_arlo_go_qr_activity_problems_scanning))
                                .create());

                        break;
                }
            }

            @Override
            public void onLoading(boolean loading) {
                if (callback != null) {
                    callback.onLoading(loading);
                }
            }

            private void onResult(boolean success, String errorMessage) {
                if (callback != null) {
                    callback.onComplete(success, errorMessage);
                }
            }
        });
    }

    /**
     * Only the request tracked in simValidationTask is cancelled.
     */
    public void onQrValidationCancel() {
        cancelSimValidation();
    }

    /**
     * Only VML4030_100NAS triggers the network request; loading is turned on before it and off
     * before onComplete in both the success and the failure path. Other SKUs complete with OK
     * before this method returns.
     */
    private void startSimValidation(@NonNull String sku, @Nullable String iccid,
            @NonNull final ResultCallback<SimCheckResult> callback) {
        if (sku.equals(VML4030_100NAS)) {
            callback.onLoading(true);
            simValidationTask = HttpApi.getInstance().getATnTSimStatus(iccid,
                    new ATnTSimStatusRequestCallback() {
                        @Override
                        public void onATnTSimStatusReceived(ATnTSimStatus atnTSimStatus) {
                            callback.onLoading(false);
                            if (atnTSimStatus == ATnTSimStatus.IN_USE) {
                                callback.onComplete(SimCheckResult.OK);
                            }
                            else if (atnTSimStatus == ATnTSimStatus.AVAILABLE) {
                                callback.onComplete(SimCheckResult.ACTIVATION_REQUIRED);
                            }
                            else {
                                callback.onComplete(SimCheckResult.BAD);
                            }
                        }

                        @Override
                        public void onATnTSimStatusRequestFailed(String errorMsg) {
                            callback.onLoading(false);
                            // A failed request yields null, which both callers turn into the
                            // unexpected-error message.
                            callback.onComplete(null);
                        }
                    });
        } else { // only VML4030_100NAS requires validation
            callback.onComplete(SimCheckResult.OK);
        }
    }

    /**
     * cancel(true) allows a running task to be interrupted; the field is cleared so a second call
     * does nothing.
     */
    private void cancelSimValidation() {
        if (simValidationTask != null) {
            simValidationTask.cancel(true);
            simValidationTask = null;
        }
    }

    /**
     * Copies the given values into the fields and advances with onNext; callers pass the values
     * already stored or, on activation, a fixed SKU.
     */
    private void onSimCardDataAccepted(String sku, String imei, String iccid, String serialNumber) {
        this.sku = sku;
        this.imei = imei;
        this.iccid = iccid;
        this.serialNumber = serialNumber;
        setupFlowHandler.onNext();
    }


    //region ISimCardFlow methods
    @Override
    public void onSimCardDataEntered(@NonNull String sku, @NonNull String imei, @Nullable String iccid,
            @Nullable String serialNumber, final OperationCallback callback) {
        // On the manual entry path the values are stored before validation, so the getters return
        // them even when validation fails; result handling matches onQrValidationStart except for
        // BAD.
        this.sku = sku;
        this.imei = imei;
        this.iccid = iccid;
        this.serialNumber = serialNumber;
        startSimValidation(sku, iccid, new ResultCallback<SimCheckResult>() {
            @Override
            public void onComplete(SimCheckResult result) {
                if (result == null) {
                    onResult(false, resources.getString(R.string.error_unexpected));
                    return;
                }
                switch (result) {
                    case OK:
                        onSimCardDataAccepted(sku, imei, iccid, serialNumber);
                        break;
                    case ACTIVATION_REQUIRED:
                        onLoading(true);
                        arloGoSetupHandler.startATnTActivation(iccid, imei, new OperationCallback() {
                            @Override
                            public void onComplete(boolean success, String errorMessageCode) {
                                onLoading(false);
                                if (success) {
                                    onResult(true, null);
                                }
                                else {
                                    String error = resources.getString(R.string.error_unexpected);
                                    onResult(false, error);
                                }
                            }
                        });
                        break;
                    case BAD:
                        // A bad SIM is reported through callback as one message joining the error
                        // title and description with a space, and no page is opened.
                        String errorMsg = resources.getString(R.string.cam_setup_tittle_sim_error) + " " +
                                        resources.getString(R.string.cam_setup_info_sim_error_contact_service_provider);
                        onResult(false, errorMsg);
                        break;
                }
            }

            @Override
            public void onLoading(boolean loading) {
                if (callback != null) {
                    callback.onLoading(loading);
                }
            }

            private void onResult(boolean success, String errorMessage) {
                if (callback != null) {
                    callback.onComplete(success, errorMessage);
                }
            }
        });
    }

    @Override
    public String getSku() {
        // Each getter returns the current field value, which is null until a scan, entry or
        // constructor sets it.
        return sku;
    }

    @Override
    public String getImei() {
        return imei;
    }

    @Override
    public String getIccid() {
        return iccid;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Rechecks the SIM status for the stored iccid after the user reports activation. IN_USE
     * succeeds, AVAILABLE reports the not-active-yet message, and any other status or a failed
     * request reports the unexpected error. This request is not stored in simValidationTask, so
     * onQrValidationCancel does not cancel it.
     */
    public void onATnTSimActivatedClicked(final OperationCallback callback) {
        if (callback != null) {
            callback.onLoading(true);
        }
        HttpApi.getInstance().getATnTSimStatus(iccid, new ATnTSimStatusRequestCallback() {

            @Override
            public void onATnTSimStatusReceived(ATnTSimStatus simStatus) {
                if (simStatus == ATnTSimStatus.IN_USE) {
                    onResult(true, null);
                }
                else if (simStatus == ATnTSimStatus.AVAILABLE) {
                    String notActiveMessage = resources.getString(R.string.setup_cam_alert_sim_not_active_yet);
                    onResult(false, notActiveMessage);
                }
                else {
                    String errorMessage = resources.getString(R.string.error_unexpected);
                    onResult(false, errorMessage);
                }
            }

            @Override
            public void onATnTSimStatusRequestFailed(String error) {

                String errorMessage = resources.getString(R.string.error_unexpected);
                onResult(false, errorMessage);
            }

            // The callback hears the result before onSimCardDataAccepted advances the flow; on
            // success the SKU is forced to VML4030_100NAS while imei, iccid and serialNumber keep
            // their stored values.
            private void onResult(boolean success, String errorMessage) {
                if (callback != null) {
                    callback.onLoading(false);
                    callback.onComplete(success, errorMessage);
                }

                if (success) {
                    onSimCardDataAccepted(VML4030_100NAS, imei, iccid, serialNumber);
                }
            }
        });
    }

    /**
     * Opens the manual model page directly; its next page follows the same rule as
     * go_qrValidating, the wireless plan page for VML4030_100NAS and the sync page otherwise.
     */
    public void onProblemsScanningClicked() {
        setupFlowHandler.startPage(new SetupPageModel.Builder(SetupPageType.go_verifyModel, SetupArloGoModelFragment.class)
                .setTitle(resources.getString(R.string.setup_lte_att_verify_title_verify_model))
                .setDescription(resources.getString(R.string.setup_lte_att_verify_info_find_label))
                .setButtonText(resources.getString(R.string.activity_continue))
                .create());

    }
    //endregion

    //region IApnFlow methods

    @Override
    public void setApnData(IApnFlow.ApnData apnData) {
        // All four values are replaced, including with nulls, and take effect the next time
        // getQRCode builds a code.
        this.apn = apnData.getApn();
        this.apnUsername = apnData.getUsername();
        this.apnPassword = apnData.getPassword();
        this.apnAuthenticationType = apnData.getAuthenticationType();
    }

    @Override
    public IApnFlow.ApnData getApnData() {
        // Builds a new ApnData from the current fields on each call.
        return new IApnFlow.ApnData(apn, apnAuthenticationType, apnUsername, apnPassword);
    }
    //endregion

    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        // Selects the mobile payment flow when the selected base station reports carrier "AM" in
        // its discovery data, new or add depending on whether setupSessionModel reports the first
        // device; otherwise the base class decides.
        BaseStation baseStation = getSelectedBaseStation();
        if (isArloMobileCamera(baseStation)) {
            if (setupSessionModel.isFirstDevice()) {
                return Setup4Service.PAYMENT_FLOW_TYPE.newMobileFlow;
            } else {
                return Setup4Service.PAYMENT_FLOW_TYPE.addMobileFlow;
            }
        }

        return super.getServiceFlowType();
    }

    /**
     * Returns false for a null station or missing discovery data; a carrier value other than "AM"
     * or no carrier entry also yields false.
     */
    private boolean isArloMobileCamera(BaseStation baseStation) {
        if (baseStation == null || baseStation.getDiscoveryData() == null) {
            return false;
        }
        if (baseStation.getDiscoveryData().get("carrier") != null && baseStation.getDiscoveryData().get("carrier")
                .equals("AM")) {
            return true;
        }
        return false;
    }
}
