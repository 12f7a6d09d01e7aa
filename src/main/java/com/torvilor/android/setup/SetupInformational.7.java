package com.torvilor.android.setup;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {
    /**
     * The tag is the fully qualified class name.
     */
    public static final String TAG_LOG = SetupInformational.class.getName();


    /**
     * Current setup type (device family being set up).
     */
    public static enum SetupType {

        DeviceSelection,

        basestation,

        arloq,
        router,
        arloq_settings,

        arloqs_settings,
        arloqs,

        lteCamera,
        lteCamera_settings,

        arlobaby,

        arlobaby_settings,

        routerM1,
        arloBridgeAndTracker,
        arloTracker,
        arlobaby_lcd,
        arloLights,
        arloBridge,
        arloBridgeAndLights,

        routerOrbi,
        arloBridgeWiFi
    }

    /**
     * The values are -1, 0 and 1 for previous, current and next.
     */
    public enum Movement {
        PREVIOUS(-1),
        CURRENT(0),
        NEXT(1);

        private final int value;

        Movement(int nVal) {
            this.value = nVal;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * This flag sends "bridge" and "tracker" requests to the combined bridge-and-tracker flow
     * instead of the tracker-only flow.
     */
    public static boolean isBridgeAndTrackerFlow = false;

    /**
     * These static fields are shared by every instance and outlive each activity. Every GetURL
     * call reads them and may move them, so the calls depend on the order they happen in.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    public static SetupPages currentPage = SetupPages.deviceselection;


    /**
     * This picks the ArloQ Plus page from the static currentPage and the movement. It returns a
     * relative path or null, and null means no page should be loaded.
     */
    public String GetURLForArloQPlus(Movement nMovement) {

        String sRet = null;

        try {
            switch (currentPage) {

                case deviceselection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
                            break;
                        case NEXT:
                            // Without Wi-Fi, NEXT returns null and the flow stays where it is.
                            if(!NetworkUtils.getInstance().checkForWiFi()) {
                                sRet = null;
                            } else {
                                sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionType"), SetupType.arloqs, SetupPages.arloqs_connectiontype);

                                // Restart setup in the ArloQ Plus flow
                                this.restartSetup(SetupType.arloqs, this.formSetupUrl(sRet));
                                sRet = null;

                            }
                            break;
                    }
                    break;
                case pc_troubleshoot:
                    switch (nMovement) {
                        case CURRENT:
                            // The arloqs troubleshoot page is tried first. If it throws or yields
                            // null, the arloq page is used instead.
                            try {
                                sRet = getDeviceUrl(SetupType.arloqs.name(),"troubleshoot");
                            } catch (Throwable t) {
                                //ignore
                            }

                            if (sRet == null) {
                                sRet = getDeviceUrl(SetupType.arloq.name(),"troubleshoot");
                            }
                            currentPage = SetupPages.pc_troubleshoot;
                            break;
                        case NEXT:
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;
                case pc_qr_how_to:
                    // The QR how-to page is shared with the power camera flow for every movement.
                    sRet = GetURLForPowerCamera(nMovement);
                    break;
                case arloqs_poesetup:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"poesetup"), currentPageType, SetupPages.arloqs_poesetup);
                            break;
                        case NEXT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionInProgress"), currentPageType, SetupPages.arloqs_connection);
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                case arloqs_connectiontype:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionType"), currentPageType, SetupPages.arloqs_connectiontype);
                            break;
                        case NEXT:
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                case arloqs_ethernetSetup:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"ethernetsetup"), currentPageType, SetupPages.arloqs_ethernetSetup);
                            break;
                        case NEXT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionInProgress"), currentPageType, SetupPages.arloqs_connection);
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                case arloqs_connection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionInProgress"), currentPageType, SetupPages.arloqs_connection);
                            break;
                        case NEXT:
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                case arloqs_connection_failed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionFailed"), SetupType.arloqs, SetupPages.arloqs_connection_failed);
                            break;
                        case NEXT:
                            // NEXT on the failure page goes back, and the method returns null.
                            onBackPressed();
                            break;
                        case PREVIOUS:
                            sRet = null;
                            break;
                    }
                    break;

                case arloqs_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"plugin"), currentPageType, SetupPages.arloqs_plugin);
                            break;
                        case NEXT:
                            // NEXT launches the Wi-Fi password screen and returns null. The enum
                            // is passed as a Serializable extra.
                            Intent intent = new Intent(this, SetupWiFiPassword.class);
                            intent.putExtra("currentPageType", currentPageType);
                            startActivity(intent);
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                case arloqs_press_sync:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"pressSync"), currentPageType, SetupPages.arloqs_press_sync);
                            break;
                        case NEXT:
                            // This branch sets currentPage directly instead of calling
                            // SetFlowPage.
                            sRet = getDeviceUrl(SetupType.arloqs.name(),"qrHowTo");
                            currentPage = SetupPages.pc_qr_how_to;
                            break;
                        case PREVIOUS:
                            break;
                    }
                    break;

                default:
                    break;
            }

        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error Processing URL for ArloqPlus");
            if (e.getMessage() != null)
                Log.e(TAG_LOG, e.getMessage());
        }

        return sRet;
    }

    public String GetURLForDevice(String sDevice, Movement nMovement) {
        // sDevice must not be null, because contentEquals and the log line run before the try
        // block, so a null would throw to the caller. For a pure-friend user, NEXT from the camera
        // is rewritten to "/basestation", so the camera branch below never handles it.
        if ((sDevice.contentEquals("camera")||sDevice.contentEquals("/camera")) && nMovement == Movement.NEXT && VuezoneModel.GetIsPureFriend()) {
            sDevice = "/basestation";
        }
        
        
        Log.d(TAG_LOG,"APD BridgeAndTracker Display Page Info, isBridgeAndTrackerFlow: " + isBridgeAndTrackerFlow + " sDevice: " + sDevice + " setupType: " + currentPageType.name() + " currentPage: " + currentPage.name());

        String sRet=null;
        try {
            // On the add-device page, only CURRENT produces a URL. Other movements return "" and
            // change no state.
            if (currentPage == SetupPages.addDevice) {
                sRet = "";
                if (nMovement == Movement.CURRENT) {
                    currentPageType = SetupType.DeviceSelection;
                    currentPage =SetupPages.addDevice;
                    sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                }
            }
            else if(currentPage == SetupPages.arloqs_connectiontype){
                // A settings flow keeps its type, and any other type is switched to arloqs.
                if(currentPageType !=SetupType.arloqs_settings)
                    currentPageType=SetupType.arloqs;

                if (sDevice.contentEquals("/poe")) {
                    currentPage = SetupPages.arloqs_poe;

                    String poeUrl = getDeviceUrl(SetupType.arloqs.name(),"poeSetup");
                    sRet = SetFlowPage(poeUrl, SetupType.arloqs, SetupPages.arloqs_poesetup);
                } else if(sDevice.contentEquals("/ethernet")){
                    currentPage = SetupPages.arloqs_ethernet;
                    String ethernetUrl = getDeviceUrl(SetupType.arloqs.name(),"ethernetSetup");
                    sRet = SetFlowPage(ethernetUrl, SetupType.arloqs, SetupPages.arloqs_connectiontype);
                } else if(sDevice.contentEquals("/wifi")){
                    currentPage = SetupPages.arloqs_wifi;
                    String wifiUrl = getDeviceUrl(SetupType.arloqs.name(),"plugin");
                    sRet = SetFlowPage(wifiUrl, SetupType.arloqs, SetupPages.arloqs_connectiontype);
                } else if(sDevice.contentEquals("arloqs_settings") && currentPage == SetupPages.arloqs_connectiontype){
                    String connectionUrl = getDeviceUrl(SetupType.arloqs.name(),"connectionType");
                    sRet = SetFlowPage(connectionUrl, currentPageType, SetupPages.arloqs_connectiontype);
                }
            }
            else if (sDevice.contentEquals("camera")||sDevice.contentEquals("/camera")){
                // The camera path returns "". For NEXT it opens base station selection, and
                // because the page becomes selectBasestation, formSetupUrl leaves the result
                // unprefixed.
                sRet="";
                if(nMovement== Movement.NEXT){
                    currentPageType=SetupType.basestation;
                    currentPage=SetupPages.selectBasestation;
                    startActivity(new Intent(this, SetupSelectBaseStationActivity.class));
                }
            }
            else if(sDevice.contentEquals("/resetArloQ")){
                sRet= getDeviceUrl(SetupType.arloq.name(),"resetDevice");
                currentPageType=SetupType.arloq;
                currentPage = SetupPages.pc_reset;

            } else if(sDevice.contentEquals("/resetArloQPro") || sDevice.contentEquals("/resetArloQPlus")){
                sRet= getDeviceUrl(SetupType.arloqs.name(),"resetDevice");
                currentPageType = SetupType.arloqs;
                currentPage = SetupPages.arloqs_resetdevice;
            } else {
                // Settings and variant names are folded into their base family name so that the
                // same flow handler below serves both.
                if (sDevice.contentEquals("arloq_settings")) {
                    sDevice="arloq";
                }else if (sDevice.contentEquals("arloqs_settings")) {
                    sDevice="arloqs";
                }else if (sDevice.contentEquals("lteCamera_settings")) {
                    sDevice = "lteCamera";
                }else if (sDevice.contentEquals(SetupType.arlobaby_settings.name())
                        || sDevice.contentEquals(SetupType.arlobaby_lcd.name())) {
                    sDevice = SetupType.arlobaby.name();
                } else if(sDevice.equalsIgnoreCase(SetupType.arloBridgeAndTracker.name()) || sDevice.contentEquals("/bridge") || sDevice.contentEquals("bridge") || sDevice.equalsIgnoreCase("arloBridge")) {
                    sDevice = "bridge";
                    // A bridge request made while on a tracker page stays in the tracker flow.
                    if(currentPage == SetupPages.arloTracker_plugin || currentPage == SetupPages.arloTracker_pairing || currentPage == SetupPages.arloTracker_connectionInProgress
                            || currentPage == SetupPages.arloTracker_syncComplete || currentPage == SetupPages.arloTracker_connectionFailed) {
                        sDevice = "tracker";
                    }
                } else if(sDevice.contentEquals("/tracker") || sDevice.equalsIgnoreCase(SetupType.arloTracker.name())) {
                    sDevice = "tracker";
                } else if(sDevice.equalsIgnoreCase(SetupType.arloBridgeAndLights.name()) || currentPage == SetupPages.deviceselection && (sDevice.contentEquals("/lights") || sDevice.contentEquals("lights"))) {
                    sDevice = "bridge";
                    if(currentPage == SetupPages.arloLights_add_battery || currentPage == SetupPages.arloLights_ble_AND || currentPage == SetupPages.arloLights_connectionFailed
                            || currentPage == SetupPages.arloLights_connectionInProgress || currentPage == SetupPages.arloLights_troubleshoot
                            || currentPage == SetupPages.arloLights_press_sync || currentPage == SetupPages.arloLights_qr_how_to || currentPage == SetupPages.arloLights_sync_complete
                            || currentPage == SetupPages.arloLights_tutorial_1 || currentPage == SetupPages.arloLights_tutorial_2 || currentPage == SetupPages.arloLights_tutorial_3
                            || currentPage == SetupPages.arloLights_plugin) {
                        sDevice = "lights";
                    }

                }

                // Order matters here. Named device families are matched first, and the remaining
                // checks fall back to the current static page type. Bridge-and-tracker is tested
                // before tracker-only, so the flag or page type decides which flow a shared
                // "tracker" value takes.
                if (sDevice.equalsIgnoreCase(SetupType.basestation.name())){
                    sRet = GetURLForBaseStationClassic(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.arloqs.name())){
                    sRet = GetURLForArloQPlus(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.arloq.name())){
                    sRet = GetURLForPowerCamera(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.router.name())) {
                    sRet = GetURLForRouter(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.lteCamera.name())) {
                    sRet = GetURLForlteCamera(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.arlobaby.name())) {
                    sRet = GetURLForBabyCam(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.routerM1.name())) {
                    sRet = GetURLForRouterM1(nMovement);
                }
                else if (sDevice.equalsIgnoreCase(SetupType.routerOrbi.name())) {
                    sRet = GetURLForRouterOrbi(nMovement);
                } else if((currentPageType == SetupType.arloBridgeAndTracker || isBridgeAndTrackerFlow)
                        && (sDevice.contentEquals("/bridge") || sDevice.contentEquals("bridge") || sDevice.contentEquals("/tracker") || sDevice.contentEquals("tracker"))) {
                    Log.d(TAG_LOG,"APD SetupInformational calling GetURLForArloBridgeAndTracker with nMovement: " + nMovement.name());
                    sRet = GetURLForArloBridgeAndTracker(nMovement);
                } else if((currentPageType == SetupType.arloTracker || !isBridgeAndTrackerFlow) && (sDevice.contentEquals("/tracker") || sDevice.contentEquals("tracker"))) {
                    Log.d(TAG_LOG,"APD SetupInformational calling GetURLForArloTracker");
                    sRet = GetURLForArloTracker(nMovement);
                } else if(currentPageType == SetupType.arloLights) {
                    sRet = GetURLForArloLights(nMovement);
                } else if(currentPageType == SetupType.arloBridge) {
                    sRet = GetURLForArloBridge(nMovement);
                } else if(currentPageType == SetupType.arloBridgeWiFi) {
                    sRet = GetURLForArloBridgeWiFi(nMovement);
                } else if(currentPageType == SetupType.arloBridgeAndLights && (sDevice.contentEquals("/bridge") || sDevice.contentEquals("bridge") || sDevice.contentEquals("/lights") || sDevice.contentEquals("lights"))) {
                    Log.d(TAG_LOG,"APD SetupInformational calling GetURLForArloBridgeAndLights");
                    sRet = GetURLForArloBridgeAndLights(nMovement);
                }
            }



        } catch (Throwable t) {
            if (t.getMessage()!=null)
                Log.e("TAG", "Message: " + t.getMessage());
        }
        // The result always passes through formSetupUrl, even when it is null or "". Those two
        // values come back unchanged.
        sRet = this.formSetupUrl(sRet);
        Log.d(TAG_LOG,"APD SetupInformational sRet: " + sRet);
        return sRet;
    }


    private String formSetupUrl(String urlPath) {

        String result = urlPath;

        // Relative paths get the base URL, except on pages that handle their own URLs
        if (urlPath != null && !urlPath.isEmpty() &&
                currentPage != SetupPages.addDevice && currentPage != SetupPages.selectBasestation &&
                !urlPath.contains("http://") && !urlPath.contains("https://")) {

            result = DeviceSupport.getInstance().getBaseUrl() + urlPath;
        }

        return result;
    }

    /**
     * The message is hidden first, so pages other than the lights failure page never show stale
     * text.
     */
    void displayErrorMessageByPage(SetupPages page) {
        ArloTextView tvErrorMessage = (ArloTextView) findViewById(R.id.errorMessage);
        tvErrorMessage.setVisibility(View.GONE);
        if(page == SetupPages.arloLights_connectionFailed) {
            tvErrorMessage.setVisibility(View.VISIBLE);

            // A missing errorCode reads as 0 and falls to the default branch, which hides the
            // message again.
            switch(getIntent().getIntExtra("errorCode", 0)) {
                case 2440: // adding the light is already in progress
                    tvErrorMessage.setText(getString(R.string.lights_setup_error_add_light_already_in_progress));
                    break;
                case 2441: // light already associated
                    tvErrorMessage.setText(getString(R.string.lights_setup_error_light_already_associated));
                    break;
                case 2442: // association failed
                    tvErrorMessage.setText(getString(R.string.lights_setup_error_association_failed));
                    break;
                case 2443: // light not found
                    tvErrorMessage.setText(getString(R.string.lights_setup_error_light_not_found));
                    break;
                default: // Without code or different code
                    Log.d(TAG_LOG,"APD Add Light response without specific error code and message");
                    tvErrorMessage.setVisibility(View.GONE);
            }
        }
    }

}
