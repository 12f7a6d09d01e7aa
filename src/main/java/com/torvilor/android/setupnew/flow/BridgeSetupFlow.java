/*
 * Drives the screen-by-screen setup of a bridge device. getInitialSetupPageModel starts at a
 * Bluetooth-enable page or a QR scan page. getNextSetupPageModel then maps the page being left to
 * the next page, but only after the SetupFlow base class declines. A scanned QR code supplies the
 * serial number and key and tells the handler to advance. Public setters hold the BLE connection,
 * network name and password, a BLE timeout flag and the Wi-Fi join result, and the next-page logic
 * reads these to choose between success and failure pages. Secondary actions branch off to manual
 * network entry, factory reset and help.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.ble.BLEConnection;
import com.torvilor.android.setupnew.ble.BLEUtils;
import com.torvilor.android.setupnew.ble.BridgeGattService;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.BridgeSetupScanQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupBluetoothFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeBLEConnectionFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeFactoryResetFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeManualWifiFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeNameFragment;
import com.torvilor.android.setupnew.fragments.SetupBridgeWifiConnectionFragment;
import com.torvilor.android.setupnew.fragments.SetupHelpFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.fragments.SetupWiFiListFragment;
import com.torvilor.android.setupnew.fragments.SetupWiFiPasswordFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.ConvertUtils;

/**
 * Bridge SetupFlow class.
 */
public class BridgeSetupFlow extends SetupFlow implements IScanQRCodeFlow{

    /**
     * Log tag built with getName, so it carries the package-qualified class name.
     */
    private final static String TAG = BridgeSetupFlow.class.getName();

    /**
     * Set from outside through setBleConnection; leaving the discovery page inspects its GATT
     * service to decide whether discovery succeeded.
     */
    private BLEConnection bleConnection;
    /**
     * Key bytes decoded from the third field of the scanned QR code, available to other code
     * through getBridgeKey.
     */
    private byte[] bridgeKey;
    private String serialNumber;
    private String ssidName;
    private String ssidPassword;
    private BaseStation discoveredDevice;
    /**
     * Starts true, so getConnectWifiPageModel shows the naming page unless
     * setWifiConnectionSuccess(false) is called before the flow leaves the connecting page.
     */
    private boolean mWifiConnectionSuccess = true;
    /**
     * Starts false; while true, the wifiList, wifiPassword and connectManually steps all lead to
     * the discoveryFailed page instead of continuing toward the Wi-Fi join.
     */
    private boolean mBridgeBLETimeout = false;
    /**
     * Only stored and returned through its accessors; no page decision in this class reads it.
     */
    private long mBridgeTimestamp = 0;
    /**
     * Fixed at construction and exposed through isFromLightsFlow; the page logic here does not
     * branch on it.
     */
    private boolean isFromLightsFlow = false;
    private boolean isNetworkChangeFlow = false;

    /**
     * No payment flow type is supplied for this flow, so callers receive null.
     */
    @Override
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        return null;
    }

    /**
     * Interface for notification about Bridge network is changed.
     */
    public interface BridgeNetworkChangeListener{
        /**
         * Receives true when the bridge's network changed, false otherwise.
         */
        void onNetworkChange(boolean isNetworkChanged);
    }

    /**
     * The base constructor keeps the resources, session model and handler; resources,
     * currentSetupPageModel and setupFlowHandler are used throughout the page builders below.
     */
    public BridgeSetupFlow(Resources resources,
                           SetupSessionModel setupSessionModel,
                           SetupFlowHandler setupFlowHandler,
                           boolean isFromLightsFlow){
        super(resources,setupSessionModel,setupFlowHandler);
        this.isFromLightsFlow = isFromLightsFlow;
        // A null session model is accepted, and in that case the fixed model ID is simply not
        // recorded.
        if (setupSessionModel != null) {
            setupSessionModel.setModelID("ABB1000");
        }
    }

    public String getSerialNumber(){
        return this.serialNumber;
    }

    /**
     * The base class answers first, and this switch runs only when it returns null. Each case
     * builds a new model from the type of the page being left. For example, leaving pressSync
     * yields the discovery page, and leaving discovery yields either the found page or the failure
     * page.
     */
    public SetupPageModel getNextSetupPageModel() {
        SetupPageModel superSetupPageModel = super.getNextSetupPageModel();
        if(superSetupPageModel != null) return superSetupPageModel;
        SetupPageModel.Builder setupPageModelBuilder;
        // Requires currentSetupPageModel to be set, because its type is read directly here.
        switch (this.currentSetupPageModel.getSetupPageType()) {

            // After the power-up page, the user is asked to hold the sync button; help stays
            // available and back navigation is allowed.
            case powerDevice:
                //  Page -> Hold Sync Button / Wait till LED is blue.
                setupPageModelBuilder = new SetupPageModel
                        .Builder(SetupPageType.pressSync,SetupInformationalFragment.class)
                        .setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                        .setDescription(resources.getString(R.string.setup_bridge_info_when_bridge_led_blink_blue))
                        .setImageResourceId(R.drawable.img_onboarding_bridge2)
                        .setHelpVisible(true)
                        .setButtonText(resources.getString(R.string.activity_continue));
                return setupPageModelBuilder.create();

            // The searching page hosts SetupBridgeBLEConnectionFragment; whether it succeeded is
            // judged only when the flow leaves this discovery page.
            case pressSync:
                // Page -> Looking for your Arlo Bridge.
                setupPageModelBuilder = new SetupPageModel
                        .Builder(SetupPageType.discovery,SetupBridgeBLEConnectionFragment.class)
                        .setBackNavigationAvailable(true)
                        .setTitle(resources.getString(R.string.setup_bridge_tittle_looking_for_bridge))
                        .setDescription(resources.getString(R.string.setup_bridge_info_give_us_minute_searching_bridge))
                        .setAnimationResourceId(R.raw.anim_searching);
                return setupPageModelBuilder.create();

            // All three conditions must hold: a connection is set, its GATT service is a
            // BridgeGattService, and that service reports connected. Any other state, including a
            // null connection, produces the failure page with search-again and factory-reset
            // options.
            case discovery:
                //(flow) Connected to Bridge Via Bluetooth and discovered bridge
                if( getBleConnection() != null &&
                        getBleConnection().getGattService() instanceof BridgeGattService &&
                        ((BridgeGattService)getBleConnection().getGattService()).isConnected() ){
                    //Page -> ARLO Bridge Found!)
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.discoverySuccess, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.bridge_setup_title_arlo_bridge_found))
                            .setAnimationResourceId(R.raw.anim_search_positive)
                            .setBackNavigationAvailable(false)
                            .setPageDisplayTimeout(4000)
                            .setGoNextOnTimeout(true);
                } else {
                    //(flow) Discovery Failed
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset));
                }
                return setupPageModelBuilder.create();

            case discoverySuccess: //(flow) Discovery Success
                //Page -> Select your Wifi Network (white)(     Select Manually)
                setupPageModelBuilder = new SetupPageModel
                        .Builder(SetupPageType.wifiList,SetupWiFiListFragment.class)
                        .setBackNavigationAvailable(false)
                        .setTitle(resources.getString(R.string.system_setup_tittle_select_your_wifi_network))
                        .setDescription(resources.getString(R.string.setup_bridge_info_make_sure_mobile_device))
                        .setSecondaryActionText(resources.getString(R.string.setup_wifi_select_btn_manually_enter));
                return setupPageModelBuilder.create();
            // The same failure page is built here, after wifiPassword and after connectManually
            // whenever the timeout flag is set, so a timeout is caught at whichever of these steps
            // the user leaves next.
            case wifiList: //(flow) WiFi Selected From List
                if(getBridgeBLETimeout()){
                    //Page -> Bridge is no Longer responding If socket to bridge times out
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset));
                }
                else {
                    //Page -> Username / Password (Mobile Device Netwrok) (white with dynamic wifi name) arrow.
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.wifiPassword, SetupWiFiPasswordFragment.class)
                            .setBackNavigationAvailable(true)
                            .setTitle(resources.getString(R.string.setup_bridge_tittle_conneting_to_dynamic_name,getSSIDName()))
                            .setDescription(resources.getString(R.string.setup_bridge_info_enter_wifi_password_allow))
                            .setButtonText(resources.getString(R.string.activity_continue));
                }
                return setupPageModelBuilder.create();

            case wifiPassword: // (flow) WiFi password entered
                if(getBridgeBLETimeout()){
                    //Page -> Bridge is no Longer responding If socket to bridge times out
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset));
                }
                else{
                    // The connecting page draws the pulse animation centred at 0.5, 0.5 over the
                    // bridge image, and back navigation is off while the join is in progress.
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.connectWiFi, SetupBridgeWifiConnectionFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bridge_tittle_conneting_to_dynamic_name,getSSIDName()))
                            .setAnimationResourceId(R.raw.anim_pulse_big)
                            .setImageResourceId(R.drawable.img_onboarding_bridge2)
                            .setAnimationPosition(new SetupAnimationPosition(0.5f,0.5f));
                }
                return setupPageModelBuilder.create();

            case connectWiFi: // (flow) Connecting to WiFi (With dynamic wifi name)
                // The outcome depends on mWifiConnectionSuccess, which must be updated before the
                // handler advances from this page.
                return getConnectWifiPageModel();

            // Reached through the manual-entry secondary action on wifiList; apart from the
            // timeout check it rejoins the same password page as a network picked from the list.
            case connectManually: //(flow) Connect WiFi Manually With dynamic wifi name
                if(getBridgeBLETimeout()){
                    //Page -> Bridge is no Longer responding If socket to bridge times out
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_bs_title_no_arlo_found))
                            .setDescription(resources.getString(R.string.system_setup_cam_body_powered_on_correctly))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again))
                            .setSecondaryActionText(resources.getString(R.string.system_settings_device_button_title_factory_reset));
                }
                else{
                    //Page -> Username / Password (Mobile Device Netwrok) (white with dynamic wifi name) arrow.
                    setupPageModelBuilder = new SetupPageModel
                            .Builder(SetupPageType.wifiPassword, SetupWiFiPasswordFragment.class)
                            .setBackNavigationAvailable(true)
                            .setTitle(resources.getString(R.string.setup_bridge_tittle_conneting_to_dynamic_name,getSSIDName()))
                            .setDescription(resources.getString(R.string.setup_bridge_info_enter_wifi_password_allow))
                            .setButtonText(resources.getString(R.string.activity_continue));
                }
                return setupPageModelBuilder.create();
            // Both the Bluetooth-enable page and discovery failure lead to QR scanning, so search
            // again restarts from the scan rather than repeating discovery directly.
            case ble_enable:
            case discoveryFailed:
                // Pages -> QR Code Reader. (Real Mobile Device)
                return getScanQRCodePageModel();
            // All three return to the power-up page. From scanQr the flow normally advances
            // through onQRCodeScanned, which calls onNext after a valid scan.
            case scanQr:
            case factoryReset:
            case connectionFailed:
                return getFactoryResetPageModel();

            // Any type not listed in this switch, such as bridgeName, is logged and yields null
            // unless the base class already handled it.
            default:
                Log.e(TAG, "Unhandled SetupPageType " + this.currentSetupPageModel.getSetupPageType());
                return null;
        }
    }

    /**
     * Chooses the naming page or the connectionFailed page from mWifiConnectionSuccess. From
     * connectionFailed, the next step leads back to the power-up page and the secondary action
     * leads to help.
     */
    protected SetupPageModel getConnectWifiPageModel(){
        SetupPageModel.Builder setupPageModelBuilder;
        //(flow) WiFi Connected to Bridge Success (name Bridge page showing device name.
        if(this.mWifiConnectionSuccess) {
            setupPageModelBuilder = new SetupPageModel
                    .Builder(SetupPageType.bridgeName, SetupBridgeNameFragment.class)
                    .setTitle(resources.getString(R.string.bridge_setup_title_name_arlo_bridge))
                    .setDescription(resources.getString(R.string.setup_bs_info_create_unique_name))
                    .setButtonText(resources.getString(R.string.activity_continue))
                    .setBackNavigationAvailable(false);

        } else {
            //(flow) Couldn't Connect to network
            //Couldn't Connect to your Wifi (Show Device Name )
            //Verify Bridge and camera are powered on, in range of router with correct network name and password
            //Restore to factory reset and go through Bridge setup again
            String dialogTitle = resources.getString(R.string.bridge_setup_title_couldnt_connect_wifi);
            // This local shadows the field of the same name and holds the same value, read through
            // the getter.
            String ssidName = getSSIDName();
            setupPageModelBuilder = new SetupPageModel
                    .Builder(SetupPageType.connectionFailed, SetupInformationalFragment.class)
                    .setBackNavigationAvailable(false)
                    .setTitle(dialogTitle + " " +ssidName)
                    .setDescription(resources.getString(R.string.bridge_setup_info_ensure_network_password))
                    .setAnimationResourceId(R.raw.anim_search_negative)
                    .setButtonText(resources.getString(R.string.system_setup_cam_activity_button_search_again));
        }
        return setupPageModelBuilder.create();
    }

    /**
     * Shared by the initial page when Bluetooth is already on and by the ble_enable and
     * discoveryFailed transitions. No back-navigation flag is set, so the builder's default
     * applies.
     */
    protected SetupPageModel getScanQRCodePageModel(){
        SetupPageModel.Builder setupPageModelBuilder;
        setupPageModelBuilder = new SetupPageModel
                .Builder(SetupPageType.scanQr, BridgeSetupScanQRCodeFragment.class)
                .setTitle(resources.getString(R.string.bridge_setup_title_scan_qr_code))
                .setDescription(resources.getString(R.string.bridge_setup_footer_info_qr_code_location))
                .setHelpVisible(true);

        return setupPageModelBuilder.create();
    }

    /**
     * Builds the plug-in and power-up page, which leads on to the sync-button page.
     */
    protected SetupPageModel getFactoryResetPageModel(){
        SetupPageModel.Builder setupPageModelBuilder = new SetupPageModel
                .Builder(SetupPageType.powerDevice,SetupInformationalFragment.class);
        // The check uses the page being left: coming from the QR scan, the user may go back to
        // rescan, while after factoryReset or connectionFailed going back is blocked.
        if (this.currentSetupPageModel.getSetupPageType() == SetupPageType.scanQr)
            setupPageModelBuilder.setBackNavigationAvailable(true);
        else
            setupPageModelBuilder.setBackNavigationAvailable(false);

        setupPageModelBuilder.setTitle(resources.getString(R.string.bridge_setup_title_plug_bridge))
                .setDescription(resources.getString(R.string.bridge_setup_info_bridge_blinking_amber))
                .setTipText(resources.getString(R.string.bridge_setup_footer_info_arlo_logo_up))
                .setImageResourceId(R.drawable.img_onboarding_bridge1)
                .setHelpVisible(true)
                .setButtonText(resources.getString(R.string.activity_continue));

        return setupPageModelBuilder.create();
    }

    /**
     * Handles three page types itself. Any other type, or no current page at all, falls through to
     * the base class.
     */
    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (this.currentSetupPageModel != null){
            switch (this.currentSetupPageModel.getSetupPageType()) {
                case wifiList: // Manually pressed
                    // Manual network entry replaces the list, and its next step rejoins the
                    // password page.
                    return new SetupPageModel
                            .Builder(SetupPageType.connectManually, SetupBridgeManualWifiFragment.class)
                            .setTitle(resources.getString(R.string.setup_network_manually_enter_network_name))
                            .setDescription(resources.getString(R.string.setup_network_info_ensure_network_security))
                            .create();
                case discoveryFailed:
                    // The factory reset instructions page moves on to the power-up page when
                    // continued.
                    return new SetupPageModel
                            .Builder(SetupPageType.factoryReset, SetupBridgeFactoryResetFragment.class)
                            .setTitle(resources.getString(R.string.system_setup_cam_title_factory_reset))
                            .setDescription(resources.getString(R.string.system_setup_bridge_info_follow_steps_factory_reset))
                            .setButtonText(resources.getString(R.string.activity_continue))
                            .create();
                case connectionFailed:
                    // The article key comes from getKbArticleKey, which maps connectionFailed to
                    // "factoryReset"; that key is looked up in the bridge's device description.
                    return new SetupPageModel
                            .Builder(SetupPageType.help, SetupHelpFragment.class)
                            .setTitle(resources.getString(R.string.bs_fw_update_title_having_trouble))
                            .setKbArticleUrl(getDeviceDescription().getKbArticleUrl(this.getKbArticleKey(this.currentSetupPageModel.getSetupPageType())))
                            .create();
                default:
                    break;
            }
        }

       return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType() {
        return ProductType.bridge;
    }

    @NonNull
    protected SetupPageModel getInitialSetupPageModel(){
        return getFirstSetupPageModel();
    }

    private SetupPageModel getFirstSetupPageModel(){
        // With Bluetooth on, the enable page is skipped. Otherwise the enable page is shown, and
        // leaving it leads to the QR scan whatever the Bluetooth state is by then.
        if(BLEUtils.isBLEOn())
            return this.getScanQRCodePageModel();
        else{
            SetupPageModel.Builder setupPageModelBuilder;
            setupPageModelBuilder = new SetupPageModel
                    .Builder(SetupPageType.ble_enable,SetupBluetoothFragment.class)
                    .setBackNavigationAvailable(true)
                    .setTitle(resources.getString(R.string.lights_setup_title_turn_on_bluetooth))
                    .setDescription(resources.getString(R.string.setup_bridge_info_pair_bridge_bluetooth_turned_on))
                    .setImageResourceId(R.drawable.img_onboarding_turnonbluetooth)
                    .setButtonText(resources.getString(R.string.activity_ok));
            return setupPageModelBuilder.create();
        }
    }

    /**
     * Expects at least three '&'-separated fields. Only the positions of the second and third
     * fields matter, and their key names are never checked. For example, "v&SN=AB12&BSK=0a1b"
     * gives the serial "AB12" and the hex key "0a1b".
     */
    @Override
    public void onQRCodeScanned(@NonNull final String rawValue, @NonNull final QRCodeProcessingCallback qrCodeProcessingCallback)
    {
        // the second chunk holds the serial number, the third one the hex-encoded bridge key (BSK)
        String []chunks = rawValue.split("&");
        // Fewer than three fields skips straight to the failure callback.
        if(chunks.length >= 3){ //now read the code type and code value
            String []chunkSN = chunks[1].split("=");
            String []chunkBSK = chunks[2].split("=");
            // The hex key must have an even length because each byte takes two digits. Only part
            // [1] of each split is used, so "BSK=ab=cd" keeps just "ab".
            if(chunkSN.length >= 2 && chunkBSK.length >= 2 && chunkBSK[1].length()%2 == 0 ) { //if the value is correct
                byte[] bytesBSK = ConvertUtils.hexStringToBytes(chunkBSK[1]);

                // Only the length of the decoded key is logged, never its bytes.
                Log.d(TAG, "APD BLE - QR Code Reader Serial Number: " + chunkSN[1] + ", BSK byte length: " + bytesBSK.length);
                setBridgeKey(bytesBSK);
                this.serialNumber = chunkSN[1];
                // The success callback runs before onNext, so the scanner sees the result before
                // the flow moves on to the power-up page.
                qrCodeProcessingCallback.onQRCodeProcessed(true, resources.getString(R.string.setup_arlo_go_info_qr_code_found));
                setupFlowHandler.onNext();
                return;
            }
            else
                Log.e(TAG,"Invalid serial number or BSK value: "+rawValue);
        }
        else
            Log.e(TAG,"Failed to parse the text from QR code: " + rawValue);

        // Every rejection path ends here with a try-again message. The flow does not advance, and
        // the stored serial number and key keep their earlier values.
        qrCodeProcessingCallback.onQRCodeProcessed(false, resources.getString(R.string.setup_arlo_go_qr_code_info_please_try_again));
    }

    /**
     * Declared final, so every page in this flow reads the bridge's device description from the
     * shared DeviceSupport instance.
     */
    @Override
    protected final DeviceSupport.DeviceDescription getDeviceDescription() {
        return DeviceSupport.getInstance().getDeviceDescription(ProductType.bridge);
    }

    @Override
    protected String getKbArticleKey(final SetupPageType setupPageType) {
        switch (setupPageType) {
            case scanQr: {
                return "qrCode";
            }
            case powerDevice: {
                return "power";
            }
            case pressSync: {
                return "sync";
            }
            case connectionFailed:
            case discoveryFailed: {
                return "factoryReset";
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Read when leaving discovery to check for a connected bridge GATT service.
     */
    public BLEConnection getBleConnection() {
        return bleConnection;
    }

    public void setBleConnection(BLEConnection bleConnection) {
        this.bleConnection = bleConnection;
    }

    public byte[] getBridgeKey() {
        return bridgeKey;
    }

    /**
     * Stores the array reference as given.
     */
    public void setBridgeKey(byte[] bridgeKey) {
        this.bridgeKey = bridgeKey;
    }

    public String getSSIDName() {
        return ssidName;
    }
    /**
     * Must be set before the password, connecting and failure pages are built, since their titles
     * include it.
     */
    public void setSSIDName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getSSIDPassword() {
        return ssidPassword;
    }

    /**
     * The stored password is only returned through getSSIDPassword; page selection never reads it.
     */
    public void setSSIDPassword(String ssidPassword) {
        this.ssidPassword = ssidPassword;
    }

    public BaseStation getDiscoveredDevice() {
        return discoveredDevice;
    }

    public void setDiscoveredDevice(BaseStation discoveredDevice) {
        this.discoveredDevice = discoveredDevice;
    }

    /**
     * Decides the page that follows connectWiFi, so it must be called before the handler advances
     * from it.
     */
    public void setWifiConnectionSuccess(boolean bConnect){
        this.mWifiConnectionSuccess = bConnect;
    }

    public long getBridgeTimestamp() {
        return mBridgeTimestamp;
    }

    /**
     * Stores any value; nothing here validates or compares it.
     */
    public void setBridgeTimestamp(long bridgeTimestamp) {
        this.mBridgeTimestamp = bridgeTimestamp;
    }

    public boolean getBridgeBLETimeout(){
        return mBridgeBLETimeout;
    }

    /**
     * Nothing in this class clears the flag, so once it is set true, the later Wi-Fi steps keep
     * routing to discoveryFailed until a caller resets it.
     */
    public void setBridgeBLETimeout(boolean bridgeBLETimeout){
        mBridgeBLETimeout = bridgeBLETimeout;
    }

    public boolean isFromLightsFlow() {
        return isFromLightsFlow;
    }

    /**
     * Reports the value that getConnectWifiPageModel uses; it is true until a caller sets it
     * otherwise.
     */
    public boolean isWifiConnectionSuccess() {
        return mWifiConnectionSuccess;
    }
}
