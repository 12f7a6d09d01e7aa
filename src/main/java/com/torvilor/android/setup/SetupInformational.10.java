package com.torvilor.android.setup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvilor.android.R;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.tracker.BridgeInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.VuezoneModel;
import java.util.HashMap;
import java.util.Set;

/**
 * This activity shows one setup page in a WebView and turns the page's fragment links into moves
 * through the setup flows.
 */
public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {
    //class for control a web view and scan for device installation

    WebView webView;
    /**
     * This holds the current flow page URL and is also the base URL for html reloaded through
     * processHTML.
     */
    String sURL = "";
    private boolean isHTMLReloaded = false;

    static String LOG_TAG = "setup";
    public final static String TAG_LOG = SetupInformational.class.getName();

    /**
     * These are static, so all instances of this activity and the activities started from it share
     * one setup position.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    public static SetupPages currentPage = SetupPages.deviceselection;

    /**
     * The value is the step offset within a flow: -1 goes back, 0 stays, 1 goes forward.
     */
    public enum Movement {
        PREVIOUS(-1),
        CURRENT(0),
        NEXT(1);

        private final int value;

        Movement(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SetupType {
        DeviceSelection, basestation, arloq, router, arloq_settings, arloqs_settings, arloqs, lteCamera, lteCamera_settings, arlobaby, arlobaby_settings, routerM1, arloBridgeAndTracker, arloTracker, arlobaby_lcd, arloLights, arloBridge, arloBridgeAndLights, routerOrbi, arloBridgeWiFi
    }


    /**
     * This client fills the QR code count on the LTE how-to page and starts the next screen based
     * on the fragment of the finished URL.
     */
    class WebViewInformational extends WebViewClient {
        private WebViewInformational() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d("setup", "onPageStarted:" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // The error shown depends on whether the device has any connectivity at the time of
            // the error.
            AppSingleton.getInstance().stopWaitDialog();
            ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
            if (connectionStatus.isNoConnectivity()) {
                VuezoneModel.reportUIError(null, getString(R.string.error_no_internet_connection));
            } else {
                VuezoneModel.reportUIError(null, getString(R.string.login_server_problem_no_data));
            }
            return;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The wait dialog is closed after every load, including the placeholder reload.
            AppSingleton.getInstance().stopWaitDialog();

            // The flag stops the placeholder fill from running again, because filling the page
            // makes this callback fire once more. Before API 19 the flag is set in processHTML
            // when the filled page is loaded; from 19 on it is set here, before the script runs.
            if(!isHTMLReloaded && currentPage == SetupPages.lte_how_to){
                //fill in the QR code count placeholder of the page
                if( Build.VERSION.SDK_INT < 19) {
                    Log.d(TAG_LOG, "SDK version is < 19. Reloading html content.");
                    // The page hands its whole html back to processHTML on the object it knows as
                    // HTMLOUT, and that call reloads the page with the count filled in. With a
                    // string pattern, JavaScript replace changes only the first "{QRCODE_COUNT}".
                    webView.loadUrl(
                            "javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML.replace(\"{QRCODE_COUNT}\",\"" + getQRCodeCount() + "\")+'</head>');");
                    // Fragment handling is skipped for this load; it runs when the reloaded page
                    // finishes.
                    return;
                } else {
                    Log.d(TAG_LOG, "SDK version is >= 19. Evaluating JS.");
                    isHTMLReloaded = true;
                    // This edits the live DOM, so no reload happens. As above, only the first
                    // placeholder is replaced.
                    webView.evaluateJavascript("document.body.innerHTML = document.body.innerHTML.replace(\"{QRCODE_COUNT}\",\"" + getQRCodeCount() + "\")", null);
                }
            }

            // A URL with a fragment means the user made a choice on the page; any other URL only
            // matters on the lights connection page.
            if (url.contains("#"))
            {
                Intent theIntent;
                Uri uri = Uri.parse(url);
                //the fragment tells which choice was made on the page
                String sFrag = uri.getFragment();

                if (sFrag.contentEquals("/troubleshootLte")) {
                    String troubleshootLteUrl = getDeviceUrl(SetupType.lteCamera.name(), "troubleshoot");
                    String sURLString = DeviceSupport.getInstance().getBaseUrl() + troubleshootLteUrl;

                    sURL = SetFlowPage(sURLString, SetupType.lteCamera, SetupPages.lte_troubleshoot);

                    // A null or empty page from SetFlowPage means no new activity is started.
                    if (sURL != null && sURL.length() > 0) {
                        theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        theIntent.putExtra("URL", sURL);
                        startActivity(theIntent);
                    }
                } else if (sFrag.contentEquals("/troubleshootLights")) {
                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPage", SetupPages.arloLights_troubleshoot);
                    theIntent.putExtra("currentPageType", currentPageType);
                    startActivity(theIntent);

                } else if (sFrag.contentEquals("/orbiSetupTroubleshoot")) {
                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPage", SetupPages.routerOrbi_troubleshoot);
                    theIntent.putExtra("currentPageType", currentPageType);
                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/routerM1SetupTroubleshoot")) {
                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPage", SetupPages.routerM1_troubleshoot);
                    theIntent.putExtra("currentPageType", currentPageType);
                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/troubleshootBaseStation") || sFrag.contentEquals("/troubleshootBasestation")) {
                    String troubleshootBasestationUrl = getDeviceUrl(SetupType.basestation.name(), "troubleshootBS");
                    String sURLString = DeviceSupport.getInstance().getBaseUrl() + troubleshootBasestationUrl;

                    sURL = SetFlowPage(sURLString, SetupType.basestation, SetupPages.bs_troubleshootBS);

                    if (sURL != null && sURL.length() > 0) {
                        theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        theIntent.putExtra("URL", sURL);
                        startActivity(theIntent);
                    }
                } else if (sFrag.contentEquals("/troubleshootRouter")) {
                    String troubleshootRouterUrl = getDeviceUrl(SetupType.router.name(), "troubleshootRouter");
                    String sURLString = DeviceSupport.getInstance().getBaseUrl() + troubleshootRouterUrl;

                    sURL = SetFlowPage(sURLString, SetupType.router, SetupPages.router_troubleshoot);

                    if (sURL != null && sURL.length() > 0) {
                        theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        theIntent.putExtra("URL", sURL);
                        startActivity(theIntent);
                    }
                } else if (sFrag.contentEquals("/syncHardware/basestation")) {
                    theIntent = new Intent(SetupInformational.this, Setup6SyncInstructions.class);

                    // The sync instructions always start from their first page.
                    Setup6SyncInstructions.iSynchPage = 0;

                    // currentPageType is static, so the next activity reads this value as well as
                    // the extra.
                    currentPageType = SetupType.basestation;
                    theIntent.putExtra("currentPageType", SetupType.basestation);

                    startActivity(theIntent);

                } else if (sFrag.contentEquals("/syncHardware/routerOrbi")) {
                    //we need to find the router '(RBR50)' and assign it to bsDiscovered
                    for (ArloSmartDevice device : DeviceUtils.getInstance().getDevices()) {
                        // The first device with this model id is used and must be a BaseStation,
                        // or the cast throws. If none matches, bsDiscovered keeps its previous
                        // value.
                        if (device.getModelId().contentEquals("RBR50")) {
                            SetupBase.bsDiscovered = (BaseStation) device;
                            break;
                        }
                    }

                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPageType", SetupType.routerOrbi);
                    theIntent.putExtra("currentPage", SetupPages.routerOrbi_sync1);
                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/syncHardware/routerM1")) {
                    //we need to find the router '(MR1100)' and assign it to bsDiscovered
                    for (ArloSmartDevice device : DeviceUtils.getInstance().getDevices()) {
                        if (device.getModelId().contentEquals("MR1100")) {
                            SetupBase.bsDiscovered = (BaseStation) device;
                            break;
                        }
                    }


                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPageType", SetupType.routerM1);
                    theIntent.putExtra("currentPage", SetupPages.routerM1_sync1);
                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/syncHardware/router")) {
                    theIntent = new Intent(SetupInformational.this, Setup6SyncInstructions.class);

                    Setup6SyncInstructions.iSynchPage = 0;

                    currentPageType = SetupType.router;
                    theIntent.putExtra("currentPageType", SetupType.router);

                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/bridgeTroubleshoot")) {
                    theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                    theIntent.putExtra("currentPage", SetupPages.arloBridge_troubleshoot);
                    theIntent.putExtra("currentPageType", currentPageType);
                    startActivity(theIntent);
                } else if (sFrag.contentEquals("/bridgelight") || sFrag.contentEquals("/bridge") || sFrag.contentEquals("/lights")){
                    // When the choice is made from the add-device page, the flow is reset to
                    // device selection first.
                    if (currentPage == SetupPages.addDevice) {
                        SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
                    }
                    // user is adding lights from the lights selection page
                    if (sFrag.contentEquals("/lights") && currentPage == SetupPages.arloLights_select_lights) {

                        Set<BridgeInfo> bridges = DeviceUtils.getInstance().getProvisionedDevicesForOwner(BridgeInfo.class);
                        BridgeInfo info = null;

                        // With more than one bridge the user picks one. With exactly one, it is
                        // used directly. With none, a dialog is shown.
                        if(bridges != null && bridges.size() > 1){
                            currentPageType = SetupType.arloLights;
                            Intent activity = new Intent(SetupInformational.this, SetupSelectBridgeActivity.class);
                            startActivity(activity);
                        } else if(bridges != null && bridges.size() == 1){
                            info = DeviceUtils.getInstance().getDevices(BridgeInfo.class).first();

                            if(info != null) {
                                // A new BaseStation is built from the bridge's fields; the
                                // BridgeInfo object is not stored.
                                bsDiscovered = new BaseStation();
                                bsDiscovered.setDeviceId(info.getDeviceId());
                                bsDiscovered.setDeviceName(info.getDeviceName());
                                bsDiscovered.setUniqueId(info.getUniqueId());
                                bsDiscovered.setxCloudId(info.getxCloudId());
                                bsDiscovered.setModelId(info.getModelId());
                                bsDiscovered.setDeviceType(info.getDeviceType());
                            }

                            // check if there is urgent update pending for bridge
                            if(info.isUpdateAvailable() && info.getAvailableUpdateInfo()!=null && info.getAvailableUpdateInfo().isUrgent()){
                                Log.d(TAG_LOG, "Urgent update found for bridge. Starting bridge update flow...");
                                // go to lights bridge update page
                                currentPageType = SetupType.arloLights;
                                Intent intent = new Intent(SetupInformational.this,SetupStubActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE",currentPageType);
                                intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateAvailable);
                                // CLEAR_TOP drops activities above an existing SetupStubActivity,
                                // so the update flow does not pile on top of the setup pages.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }else{
                                Log.d(TAG_LOG, "No urgent update found for bridge. Proceeding with lights onboarding...");
                                theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                theIntent.putExtra("currentPage", SetupPages.arloLights_plugin);
                                theIntent.putExtra("currentPageType", SetupType.arloLights);
                                startActivity(theIntent);
                            }
                        } else {
                            // no bridge found
                            displayNoBridgeDialog();
                        }

                    } else {
                        if (sFrag.contentEquals("/bridgelight") && currentPage == SetupPages.arloLights_select_lights) {
                            currentPageType = SetupType.arloBridgeAndLights;
                            // Bridge and lights are set up as new devices, so any discovered base
                            // station is cleared.
                            SetupBase.bsDiscovered = null;
                            gotoBridgeSetup();
                        } else if (sFrag.contentEquals("/bridge") && currentPage == SetupPages.arloLights_select_lights) {
                            currentPageType = SetupType.arloBridge;
                            gotoBridgeSetup();
                            // user picked lights from the device selection page
                        } else if (sFrag.contentEquals("/lights") && currentPage == SetupPages.deviceselection) {
                            if (VuezoneModel.isLoggedIn()) {
                                theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                theIntent.putExtra("currentPageType", SetupType.arloLights);
                                theIntent.putExtra("currentPage", SetupPages.arloLights_select_lights);
                                startActivity(theIntent);
                            } else {
                                // not logged in, so the bridge is set up together with the lights
                                currentPageType = SetupType.arloBridgeAndLights;
                                SetupBase.bsDiscovered = null;
                                gotoBridgeSetup();
                            }
                        } else {
                            // Combinations not listed above are only logged; no page opens.
                            Log.e(TAG_LOG, "Unhandled scenario: sFrag = " + sFrag + ", currentPage = " + currentPage.name());
                        }
                    }
                } else if (sFrag.contentEquals("/basestation") || sFrag.contentEquals("/router") || sFrag.contentEquals("/arloq") || sFrag.contentEquals("/arloqs") || sFrag.contentEquals("/resetArloQ") || sFrag.contentEquals("/resetArloQPro") || sFrag.contentEquals("/resetArloQPlus") || sFrag.contentEquals("/camera") || sFrag.contentEquals("/lteCamera") || sFrag.contentEquals("/lteplugin") || sFrag.contentEquals("/arlobaby") || sFrag.contentEquals("/routerM1") || sFrag.contentEquals("/tracker") || sFrag.contentEquals("/routerOrbi")) {
                    if (sFrag.contentEquals("/routerM1")) {
                        if (url.contains("connectionInProgress.html")) {
                            currentPage = SetupPages.routerM1_plugin;
                        }
                    } else if (sFrag.contentEquals("/bridge")) {
                        if (url.contains("connectionInProgress.html")) {
                            BLEUtils.getInstance().getBLEConnection().closeAndUnpair();
                            currentPage = SetupPages.arloBridge_plugin;
                        }
                    }

                    if (sFrag.contentEquals("/lteplugin")) {
                        // "/lteplugin" is renamed so that it follows the same path as
                        // "/lteCamera".
                        sFrag = "/lteCamera";
                    }

                    // When the APN extra is missing it counts as false, so QR codes are fetched
                    // unless an APN setup was asked for.
                    if (sFrag.contentEquals("/lteCamera") && !SetupInformational.this.getIntent().getBooleanExtra("com.torvilor.android.SETUP_REQUEST_APN", false)) {
                        // retrieve the QR code images unless this is an APN setup request
                        retrieveQRCodeLTE();
                    } else {
                        // The flow is reset to device selection before the next page for the
                        // device is looked up.
                        SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
                        // All slashes are removed to get the device key, for example "/routerOrbi"
                        // becomes "routerOrbi".
                        String sDevice = sFrag.replaceAll("/", "");

                        // This local hides the field sURL, so the base URL used by processHTML
                        // does not change here.
                        String sURL = GetURLForDevice(sDevice, Movement.NEXT);
                        if (sURL != null && sURL.length() > 0) {
                            theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            theIntent.putExtra("URL", sURL);
                            startActivity(theIntent);
                        }
                    }
                } else if (sFrag.contentEquals("/poe") || sFrag.contentEquals("/ethernet") || sFrag.contentEquals("/wifi")) {
                    try {
                        // A settings flow stays arloqs_settings; any other flow becomes arloqs
                        // setup.
                        if (currentPageType != SetupType.arloqs_settings) {
                            currentPageType = SetupType.arloqs;
                        }

                        String sURLOut = null;

                        if (sFrag.contentEquals("/poe")) {
                            currentPage = SetupPages.arloqs_poe;
                            String poeUrl = getDeviceUrl(SetupType.arloqs.name(), "poeSetup");
                            sURLOut = SetFlowPage(poeUrl, currentPageType, SetupPages.arloqs_poesetup);

                        } else if (sFrag.contentEquals("/ethernet")) {
                            currentPage = SetupPages.arloqs_ethernet;
                            String ethernetUrl = getDeviceUrl(SetupType.arloqs.name(), "ethernetSetup");
                            sURLOut = SetFlowPage(ethernetUrl, currentPageType, SetupPages.arloqs_ethernetSetup);
                        } else if (sFrag.contentEquals("/wifi")) {
                            currentPage = SetupPages.arloqs_wifi;
                            String wifiUrl = getDeviceUrl(SetupType.arloqs.name(), "plugin");
                            sURLOut = SetFlowPage(wifiUrl, currentPageType, SetupPages.arloqs_plugin);
                        }

                        if (sURLOut != null && !sURLOut.isEmpty() && (currentPage != SetupPages.addDevice && currentPage != SetupPages.selectBasestation)) {
                            // The base URL is put in front only when a page was found and the user
                            // is not on the add-device or base-station selection page.
                            sURLOut = DeviceSupport.getInstance().getBaseUrl() + sURLOut;
                        }

                        if (sURLOut != null && sURLOut.length() > 0) {
                            theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            theIntent.putExtra("URL", sURLOut);
                            startActivity(theIntent);
                        }
                    } catch (Throwable t) {
                        if (t.getMessage() != null)
                            Log.e(TAG_LOG, t.getMessage());
                    }
                } else if (sFrag.contentEquals("/lteApnPlugin")) {
                    StopLocates();
                    WebViewNegativeCase(true, SetupInformational.this);

                }
            } else if (currentPage == SetupPages.arloLights_connectionInProgress) {
                if (baseLightHandler != null) {
                    baseLightRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            theIntent.putExtra("currentPage", SetupPages.arloLights_connectionFailed);
                            theIntent.putExtra("currentPageType", currentPageType);
                            startActivity(theIntent);
                        }
                    };
                    // 60000 * 2 = 120000 ms, so the connection-failed page opens after two minutes
                    // unless the runnable is removed first. Nothing is scheduled when
                    // baseLightHandler is null.
                    baseLightHandler.postDelayed(baseLightRunnable, 60000 * 2);
                }
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every non-empty URL is loaded in this same WebView with an Accept-Language header,
            // and true is always returned so the WebView does not load it a second time. A null or
            // empty URL is dropped.
            try {
                Log.d(LOG_TAG, "onPage shouldOverrideUrlLoading the url: " + url);
                if (url != null && !url.equals("")) {
                    HashMap<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Accept-Language", LocaleChangeReceiver.getLanguage());
                    webView.loadUrl(url, extraHeaders);
                }

            } catch (Throwable t) {
                if (t.getMessage() != null)
                    Log.e(LOG_TAG, t.getMessage());
                if (url != null)
                    Log.e(LOG_TAG, "Exception Parsing URL from HTML page:" + url);

                // Any failure while loading is shown as the plan-lookup error message.
                VuezoneModel.reportUIError("", getResources().getString(R.string.service_selection_unable_to_find_plan));
            }
            return true;
        }

    }

    /**
     * The page calls this with its html so that pages before API 19 can be reloaded with the
     * placeholder filled in.
     */
    class HTMLCustomLoadListener{
        @JavascriptInterface
        public void processHTML(String html) {
            // reload the page with the filled-in html
            final String finalHTML = html;
            // Methods marked JavascriptInterface are not called on the UI thread, so the WebView
            // is touched only inside a posted Runnable.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    isHTMLReloaded = true;
                    // sURL is the base URL, so relative links and assets in the rewritten html
                    // resolve against the current flow page.
                    webView.loadDataWithBaseURL(sURL, finalHTML, "text/html; charset=utf-8", "UTF-8", "");
                }
            });
        }
    }

}
