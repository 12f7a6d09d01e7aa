package com.torvilor.android.setup;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.tip.TIPHelper;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import java.util.HashMap;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

    /**
     * Receives the page HTML from JavaScript and reloads it into the web view.
     */
    class HTMLCustomLoadListener {
        @JavascriptInterface
        public void processHTML(String html) {
            final String finalHTML = html;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    isHTMLReloaded = true;
                    webView.loadDataWithBaseURL(sURL, finalHTML, "text/html; charset=utf-8", "UTF-8", "");
                }
            });
        }
    }

    public static final int result_code_pop_activity = 101;

    public static final String TAG_LOG = SetupInformational.class.getName();

    static String LOG_TAG = "setup";

    public enum SetupType {
        DeviceSelection, basestation, arloq, router,
        arloq_settings,
        arloqs_settings,
        arloqs, lteCamera,
        lteCamera_settings,
        arlobaby,
        arlobaby_settings,
        routerM1,
        arloBridgeAndTracker, arloTracker, arlobaby_lcd,
        arloLights,
        arloBridge,
        arloBridgeAndLights,
        routerOrbi,
        arloBridgeWiFi
    }

    public static boolean isBridgeAndTrackerFlow = false;

    public static SetupType currentPageType = SetupType.DeviceSelection;

    public static SetupPages currentPage = SetupPages.deviceselection;

    public static String cameraId = null;

    /**
     * are we using BLE for the setup flow or WiFi?
     */
    public static boolean isBLEFlow = false;

    private Button bSecondary;

    private LinearLayout mViewContainer;

    private Thread bleThread;

    private Runnable runnableErrorPage;

    /**
     * error page running if the bridge is not found (for use with lights)
     */
    private Runnable lightsBridgeErrorPage;

    Thread timerThread;

    WebView webView;

    boolean loadingFinished = false;

    BaseStation bs = null;

    boolean redirect = false;

    String sContent = null;

    String sURL = "";

    private final Handler handler = new Handler();

    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask = null;

    public SetupPages thisPage = null;

    private boolean isHTMLReloaded = false;

    /**
     * the types of movement between steps available.
     */
    public enum Movement {
        PREVIOUS(-1), CURRENT(0), NEXT(1);
        private final int value;
        Movement(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(MainScreenActivity.class, R.id.setup_informational_btn_continue,
                null, R.string.getting_started_label_title, R.layout.setup_informational,
                null,
                new SetupField[] {});
    }

    @Override
    protected void onPause() {
        super.onPause();
        baseLightHandler.removeCallbacks(baseLightRunnable);
        baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
        baseM1Handler.removeCallbacks(baseM1Runnable);
        if (getQRCodeForQWiFiTask != null) {
            getQRCodeForQWiFiTask.cancel(true);
            AppSingleton.getInstance().stopWaitDialog();
        }
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    @TargetApi(18)
    @Override
    protected void onResume() {
        super.onResume();

        if (currentPage != thisPage) {
            currentPage = thisPage;
        }
        bStartedTimer = false;
        lStarttime = 0;
        bIsVisible = true;
        if ((currentPage == SetupPages.arloqs_connection || currentPage == SetupPages.pc_connection || currentPage == SetupPages.bs_connection || currentPage == SetupPages.lte_connecting || currentPage == SetupPages.arlobaby_connection  || currentPage == SetupPages.routerM1_connection_in_progress || currentPage == SetupPages.routerOrbi_connectionInProgress || currentPage == SetupPages.arloBridge_connectionInProgress || currentPage == SetupPages.router_connectionInProgress)) {
            if (( currentPageType == SetupType.arloq_settings || currentPageType == SetupType.arloqs_settings || currentPageType == SetupType.lteCamera_settings || currentPageType == SetupType.arlobaby_settings ) && cameraId != null) {
                CameraInfo camera = DeviceUtils.getInstance().getCamera(cameraId);
                if (camera != null) {
                    bs = camera.getParentBasestation();
                    CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
                    // Set state to connecting so the GUI shows that correctly.
                    propertiesData.setConnectionState(IBSNotification.ConnectionState.connecting);
                    bs.setOnline(false);
                } else {
                    Log.e(TAG_LOG, "Camera " + cameraId + " is null.");
                }
                if (bs == null) {
                    return;
                }
                VuezoneModel.addDataModelListener(this);
                // Check if the station is back online.
                timerThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(PING_TIME_AFTER_NETWORK_CHANGE);
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    if (bs != null && bs.isOnline() && timerThread != null) {
                                        // Station is back, forward to settings.
                                        Intent intent = new Intent(SetupInformational.this, SettingsFragmentsActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        // Station is not back, forward to WebView screen.
                                        WebViewNegativeCase(true, SetupInformational.this);
                                    }
                                }

                            });
                        } catch (InterruptedException e) {
                            Log.e(TAG_LOG, "Thread was interrupted.");
                        }
                    }
                });
                Log.d(TAG_LOG, "Starting ping after WiFi change for: " + bs.getDeviceId());
                AppSingleton.getInstance().resetPing();
                AppSingleton.getInstance().pingBasestations(true);
                timerThread.start();
            } else StartLocates(SetupInformational.this);
        }
        if (currentPage == SetupPages.arloBridge_press_sync) {
            discoverWiFiNetworksFromBridge();
        } else if(currentPage == SetupPages.arloTracker_plugin) {
            // Turn on Bluetooth if it is off.
            BluetoothManager bluetoothManager =
                    (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            // Use handler to give the Bluetooth time to turn on
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoverTracker();
                }
            }, 5000);
            
        } else if (currentPage == SetupPages.routerOrbi_pairing) {
            if (baseOrbiHandler != null) {
                baseOrbiRunnable = new Runnable() {
                    public void run() {
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.routerOrbi_pairingFailed);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                };
                baseOrbiHandler.postDelayed(baseOrbiRunnable, 120000);
            }
        } else if (currentPage == SetupPages.routerM1_pairing) {
            if (baseM1Handler != null) {
                baseM1Runnable = new Runnable() {
                    public void run() {
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.routerM1_pairingFailed);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                };
                baseM1Handler.postDelayed(baseM1Runnable, 120000);
            }
        } else if (currentPage == SetupPages.arloTracker_connectionInProgress) {
            if (!SetupPetTrackerSummaryActivity.petTrackerProfile.hasBeenSubmitted()) {
                if(currentPageType == SetupType.arloBridgeAndTracker) {
                    // We need to refresh all devices because the trackerDiscovered
                    // has been discovered by BLE and we do not have a uniqueId for tracker.
                    IAsyncResponseProcessor getIAsyncResponseProcessorPostTrackerProfile = new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean result, int id, String errMessage) {
                            com.torvilor.android.logger.Log.d(TAG_LOG, "APD BLE - getDevices to get Tracker uniqueId with result: " + result + " errMessage: " + errMessage);
                            if (result) {
                                // Try to send profile data up to cloud
                                PetTrackerInfo tracker = DeviceUtils.getInstance().getPetTracker(trackerDiscovered.getDeviceId());
                                if (tracker == null) {
                                    com.torvilor.android.logger.Log.d(TAG_LOG, "APD - Aborting call to postPetTrackerProfile.  Tracker not found in get devices.");
                                } else {
                                    Log.d(TAG_LOG, "APD - Tracker Setup - calling postPetTrackerProfile");
                                    HttpApi.getInstance().postPetTrackerProfile(SetupInformational.this, tracker, SetupPetTrackerSummaryActivity.petTrackerProfile, new IAsyncResponseProcessor() {
                                        @Override
                                        public void onHttpFinished(boolean result, int id, String errMessage) {
                                            Log.d(TAG_LOG, "APD - postPetTrackerProfile with result: " + result + " errMessage: " + errMessage);
                                            if (result) {
                                                SetupPetTrackerSummaryActivity.petTrackerProfile.setHasBeenSubmitted(true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    };
                    HttpApi.getInstance().getDevices(this, false, getIAsyncResponseProcessorPostTrackerProfile);
                } else if (currentPageType == SetupType.arloTracker) {
                    Log.d(TAG_LOG, "APD - Tracker Setup - calling postPetTrackerProfile");

                    HttpApi.getInstance().postPetTrackerProfile(this, trackerDiscovered, SetupPetTrackerSummaryActivity.petTrackerProfile, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean result, int id, String errMessage) {
                            Log.d(TAG_LOG, "APD - postPetTrackerProfile with result: " + result + " errMessage: " + errMessage);
                            if (result) {
                                SetupPetTrackerSummaryActivity.petTrackerProfile.setHasBeenSubmitted(true);
                            }
                        }
                    });
                }
            }

            // Give BLE some time to recover from connection
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Send the tracker registration over the BLE connection
                    if (BLEUtils.getInstance().getBLEConnection() != null) {
                        TIPHelper tipHelper = TIPHelper.getInstance(BLEUtils.getInstance().getBLEConnection().getBluetoothService(), BLEUtils.getInstance().getBLEConnection().getBluetoothGatt());
                        com.torvilor.android.logger.Log.d(TAG_LOG, "APD BLE - Sending Tracker Registration to PetTrackerDevice");
                        tipHelper.sendTipMessage(TIPHelper.getTrackerMessageObjectsForRegistrationNotification(SetupBase.trackerDiscovered));
                        TIPHelper.bTIPTrackerRegistrationSent = true;
                    }
                }
            }, 5000);

            // if the tracker does not get claimed in 3 mins, stop and error
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!TIPHelper.bTIPTrackerOnboardingStatusClaimed) {
                        // no claim in the last 3 minutes, send to error page
                        Log.d(TAG_LOG, "APD BLE - Sending to Error Page due to Timeout On bTIPTrackerOnboardingStatusClaimed not TRUE");
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.arloTracker_connectionFailed);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                }
            }, 180000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        AppSingleton.getInstance().addSSEListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppSingleton.getInstance().removeSSEListener(this);
        super.onStop();
    }

    private void refreshButtonsLayout() {
        boolean isTablet = AppSingleton.getInstance().isTablet();
        if (!isTablet) {
            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.setup_informational_buttons_layout);
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshButtonsLayout();
        reportViewGA();
        getQRCodeForQWiFiTask = null;
        loadingFinished = false;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        sURL = getIntent().getStringExtra("URL");

        webView = (WebView) findViewById(R.id.webviewInformational);

        webView.setWebViewClient(new WebViewInformational());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.addJavascriptInterface(new HTMLCustomLoadListener(), "HTMLOUT");
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                Context.MODE_PRIVATE);

        boolean bConsole = settings.getBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name(), false);

        if (bConsole)
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("AccountClient", "Console: " + cm.message() + " -- From line " + cm.lineNumber() + " of "
                            + cm.sourceId() );
                    return true;
                }
            });

        if (getIntent().getSerializableExtra("currentPageType") != null) {
            currentPageType = (SetupType) getIntent().getSerializableExtra("currentPageType");
            if (getIntent().getSerializableExtra("currentPage") != null) {
                currentPage = (SetupPages) getIntent().getSerializableExtra("currentPage");
                sURL = GetURLForDevice(currentPageType.toString(), Movement.CURRENT);
            }
        }
        if (sURL != null && sURL.length() > 0) {
            AppSingleton.getInstance().startWaitDialog(SetupInformational.this);
            HashMap<String, String> headers = new HashMap<String, String>();
            Log.d(TAG_LOG, "APD WebView Accept-Language: " + LocaleChangeReceiver.getLanguageCountryString());
            if (LocaleChangeReceiver.getLanguageCountryString().equalsIgnoreCase("zh-HK")) {
                // Chinese (HK) is sent as zh-TW
                headers.put("Accept-Language", "zh-TW");
            } else {
                headers.put("Accept-Language", LocaleChangeReceiver.getLanguage());
            }
            webView.loadUrl(sURL, headers);
            if ("prod".equalsIgnoreCase("dev")) {
                Log.d("AccountClient", "URL: " + sURL);
            }
        } else if (sContent != null) {
            AppSingleton.getInstance().startWaitDialog(SetupInformational.this);
            webView.loadData(sContent, "text/html ; charset=utf-8", "UTF-8");
        }

        bSecondary = (Button) findViewById(R.id.setup_informational_btn_secondary);
        bSecondary.setOnClickListener(this);

        mViewContainer = (LinearLayout) findViewById(R.id.setup_informational_view_container);

        HideContinueButtonByPage(currentPage);
        HideFooterByPage(currentPage);
        displayErrorMessageByPage(currentPage);
        SetTitleByPage(currentPage);
        setOrientationByPage(currentPage);
        setupBottomView(currentPage);

        thisPage = currentPage;

        // error page if no tracker was discovered
        runnableErrorPage = new Runnable() {
            public void run() {
                // show error message
                if (trackerDiscovered == null && !BLEUtils.getInstance().getBLEScanner().mScanning) {
                    BLEUtils.getInstance().reset();
                    Log.d(TAG_LOG, "APD BLE - Sending to Error Page due to Timeout On trackerDiscovered not found");
                    Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                    intent.putExtra("currentPage", SetupPages.arloTracker_connectionFailed);
                    intent.putExtra("currentPageType", currentPageType);
                    startActivity(intent);
                }
            }
        };

        // error page if the bridge was not discovered
        lightsBridgeErrorPage = new Runnable() {
            public void run() {
                BLEUtils.getInstance().reset();
                Log.d(TAG_LOG, "APD BLE - Sending to Error Page due to Timeout On bridge not discovered");
                Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                intent.putExtra("currentPage", SetupPages.arloBridge_connectionFailed);
                intent.putExtra("currentPageType", currentPageType);
                startActivity(intent);
            }
        };

        if (currentPage == SetupPages.arloBridge_updateCheck) {
            if (bsDiscovered == null) {
                Log.e(TAG_LOG, "Cannot start bridge FW check! bsDiscovered is not initialized.");
            } else {
                checkForBridgeFWUpdate(bsDiscovered.getDeviceId());
            }
        } else if (currentPage == SetupPages.arloBridge_updateInProgress) {
            if (bsDiscovered == null) {
                Log.e(TAG_LOG, "Cannot start bridge FW Update! bsDiscovered is not initialized.");
            } else {
                startBridgeFWUpdate(bsDiscovered.getDeviceId());
            }
        }
    }

    private void setupBottomView(SetupPages page){
        // clear current view
        mViewContainer.setVisibility(View.GONE);

        switch(page){
            case lte_setup:
            {
                // make visible
                mViewContainer.setVisibility(View.VISIBLE);

                // inflate view
                View vView = getLayoutInflater().inflate(R.layout.setup_bottom_view_apn, mViewContainer);

                // bold header
                ArloTextView vHeader = (ArloTextView) vView.findViewById(R.id.header_title);
                vHeader.setTypeface(OpenSans.BOLD);

                // edit apn action
                View vEdit = vView.findViewById(R.id.setup_informational_btn_edit_apn);
                vEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SetupInformational.this, SetupAPNInformation.class);
                        startActivity(intent);
                    }
                });
            }
            break;
            default:
                break;
        }
    }
}
