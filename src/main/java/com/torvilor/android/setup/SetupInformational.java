/*
 * Runs the informational pages of a multi-device setup wizard. Each activity instance shows one
 * page, picked from the static currentPageType and currentPage pair. It loads that page's HTML
 * into a WebView and adapts the title, buttons, footer and orientation to the page. Moving on
 * means starting a new instance with either a "URL" extra or "currentPageType"/"currentPage"
 * extras. GetURLForDevice sends a device string to one per-flow GetURLFor* table, which maps the
 * current page and a PREVIOUS/CURRENT/NEXT movement to a relative URL and updates the static page
 * state. Page links come back through WebViewInformational.onPageFinished, timers, BLE scans and
 * server notifications advance waiting pages, and because page state is static every instance
 * reads and rewrites the same values.
 */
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

import android.content.pm.ActivityInfo;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.deeplink.DeepLinkUtils;
import com.torvilor.android.setup.lights.SetupLightsTutorialActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.tracker.BridgeInfo;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import com.torvilor.android.ble.OnBLEListener;
import com.torvilor.android.ble.SSIDResult;
import com.torvilor.android.setup.tracker.SetupTrackerDiscoveredActivity;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.QRCodeGenerator;
import java.security.SecureRandom;
import java.util.EventObject;
import java.util.Random;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebViewClient;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.utils.ConnectionStatus;
/**
 * One instance receives three kinds of callback: data-model changes through handleDataModelChange,
 * clicks on the secondary button through onClick, and server-sent notifications through
 * onNotification. The notification registration is held only between onStart and onStop, so only a
 * started page reacts to server events. The data-model registration is added only on the settings
 * reconnection path of onResume.
 */
public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

    /**
     * Receives the page HTML from JavaScript and reloads it into the web view.
     */
    class HTMLCustomLoadListener {
        /**
         * Called from page JavaScript through the HTMLOUT bridge on a WebView background thread,
         * not the UI thread. That is why the reload is posted to the WebView instead of being run
         * here. The HTML arrives from the script injected by onPageFinished on pre-KitKat devices,
         * with the QR code count already substituted into it.
         */
        @JavascriptInterface
        public void processHTML(String html) {
            // A final copy is needed so the anonymous Runnable below can capture the parameter.
            final String finalHTML = html;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the reload. The onPageFinished that follows this load
                    // then skips the substitution step instead of injecting the script again.
                    // Without the flag, each reload would trigger another round trip through
                    // processHTML.
                    isHTMLReloaded = true;
                    // sURL is the base URL, so relative links and resources in the rewritten page
                    // still resolve as they did on the original load. The MIME type and encoding
                    // both declare UTF-8 so non-ASCII text survives the reload.
                    webView.loadDataWithBaseURL(sURL, finalHTML, "text/html; charset=utf-8", "UTF-8", "");
                }
            });
        }
    }

    /**
     * Result code meaning "the caller should finish too". The bs_reset page sets it on Continue,
     * and onActivityResult finishes on it, so a chain of setup pages started for a result can
     * unwind one by one.
     */
    public static final int result_code_pop_activity = 101;

    /**
     * getName gives the fully qualified class name, which is used as the tag for most log lines
     * here.
     */
    public static final String TAG_LOG = SetupInformational.class.getName();

    /**
     * Shorter tag used by the WebView URL override and by the Bluetooth-off log line in
     * gotoBridgeSetup.
     */
    static String LOG_TAG = "setup";

    /**
     * The setup flow being run. name() strings double as device keys for GetURLForDevice and
     * getDeviceUrl, for example "arloqs" or "routerM1". The *_settings values mark flows entered
     * from device settings: their failure pages finish back to settings instead of restarting
     * setup, and their connection pages ping the existing base station.
     */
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

    /**
     * Static flag read by GetURLForDevice. When it is set, bridge and tracker device strings go to
     * the bridge-and-tracker table even if currentPageType says otherwise. When it is clear,
     * tracker strings go to the tracker-only table.
     */
    public static boolean isBridgeAndTrackerFlow = false;

    /**
     * The flow of the page being shown. Because it is static, every instance shares it. Intents
     * carry it as the "currentPageType" extra so a new instance can restore it in onCreate before
     * the page is resolved.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;

    /**
     * Static page pointer that every GetURLFor* table switches on and rewrites as it moves. Other
     * instances overwrite it too, which is why onResume writes this instance's thisPage back into
     * it.
     */
    public static SetupPages currentPage = SetupPages.deviceselection;

    /**
     * Id of the camera whose connection is being changed from a *_settings flow. onResume looks
     * the camera up by this id to find the parent base station to watch. If it is null, the ping
     * path is skipped and StartLocates runs instead.
     */
    public static String cameraId = null;

    /**
     * are we using BLE for the setup flow or WiFi?
     */
    public static boolean isBLEFlow = false;

    /**
     * Second action button. HideContinueButtonByPage sets its label and visibility per page, and
     * its clicks reach onClick, which acts on the current page.
     */
    private Button bSecondary;

    /**
     * Holder for extra native views under the web page. Only the lte_setup page fills it, with the
     * APN panel inflated by setupBottomView. It is hidden on every other page.
     */
    private LinearLayout mViewContainer;

    /**
     * The thread that starts the bridge BLE scan. It is kept so a new scan or onBackPressed can
     * interrupt one that is still running.
     */
    private Thread bleThread;

    /**
     * Timeout task built in onCreate and posted for 120000 ms by discoverTracker. If no tracker
     * was found and the scanner has stopped, it opens the tracker failure page. The scan callback
     * removes it when the scan ends without a device.
     */
    private Runnable runnableErrorPage;

    /**
     * error page running if the tracker is not claimed in time
     */
    private Runnable trackerClaimRunnable;

    /**
     * error page running if the bridge is not found (for use with lights)
     */
    private Runnable lightsBridgeErrorPage;

    /**
     * Background wait started in onResume for *_settings reconnections. It is set to null whenever
     * it is cancelled, so the posted UI callback and handleDataModelChange can tell that the wait
     * has already ended.
     */
    Thread timerThread;

    /**
     * Shows the page HTML. JavaScript and DOM storage are switched on in onCreate so the QR count
     * scripts and the HTMLOUT bridge can run.
     */
    WebView webView;

    boolean loadingFinished = false;

    /**
     * Parent base station of the camera being reconnected from settings. It is set in onResume and
     * compared by device id in handleDataModelChange to spot the station coming back online.
     */
    BaseStation bs = null;

    boolean redirect = false;

    String sContent = null;

    /**
     * URL of the page this instance shows. It comes from the "URL" extra, or is rebuilt from the
     * page extras in onCreate. processHTML also uses it as the base URL. onPageFinished and
     * onContinue overwrite it when they compute the next page.
     */
    String sURL = "";

    /**
     * Handler bound to the main thread because it is created with the activity. It carries the
     * tracker, claim and bridge timeouts, so onPause and onBackPressed can remove them. The local
     * handlers in onResume are separate objects.
     */
    private final Handler handler = new Handler();

    /**
     * If set, it is cancelled with interruption in onPause together with the wait dialog it may
     * have opened.
     */
    public AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getQRCodeForQWiFiTask = null;

    /**
     * The page this instance was created for, captured at the end of onCreate after the extras and
     * GetURLForDevice have settled currentPage. onResume writes it back into the static field.
     */
    public SetupPages thisPage = null;

    /**
     * Makes the QR code count substitution in onPageFinished run once per instance, whichever of
     * the two SDK paths performs it.
     */
    private boolean isHTMLReloaded = false;

    /**
     * the types of movement between steps available.
     */
    public enum Movement {
        /**
         * The values are -1, 0 and 1. The GetURLFor* tables switch on the constants themselves,
         * not on getValue, so the numbers matter only to callers of getValue.
         */
        PREVIOUS(-1), CURRENT(0), NEXT(1);
        private final int value;
        Movement(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Screen description handed to the base class. The layout named here must contain the WebView,
     * buttons, footer, error text and container views that onCreate and the page methods look up
     * by id. The empty field array means the page has no input fields.
     */
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(MainScreenActivity.class, R.id.setup_informational_btn_continue,
                null, R.string.getting_started_label_title, R.layout.setup_informational,
                null,
                new SetupField[] {});
    }

    /**
     * Cancels the work this page started so that a page left behind cannot jump to a failure
     * screen later. This covers the light, routerOrbi and routerM1 timeouts held in inherited
     * handlers, the tracker claim timeout, the QR task and the ping thread. Removing a task that
     * was never posted does nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        baseLightHandler.removeCallbacks(baseLightRunnable);
        baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
        baseM1Handler.removeCallbacks(baseM1Runnable);
        if (trackerClaimRunnable != null) {
            handler.removeCallbacks(trackerClaimRunnable);
        }
        // Cancelled with interruption. The wait dialog is closed here because the cancelled task
        // will not deliver the result that would normally close it.
        if (getQRCodeForQWiFiTask != null) {
            getQRCodeForQWiFiTask.cancel(true);
            AppSingleton.getInstance().stopWaitDialog();
        }
        // Interrupting the sleeping thread makes it log and exit without posting anything. Nulling
        // the field means a callback that was already posted takes the WebViewNegativeCase branch
        // instead of opening settings.
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    /**
     * Restores this instance's page into the static state, then starts the work a waiting page
     * needs. Depending on the page, that is a base station ping or StartLocates on connection
     * pages, a bridge Wi-Fi scan, a delayed tracker scan, two-minute pairing timeouts for the
     * router flows, or profile upload, BLE registration and a claim timeout for the tracker.
     * TargetApi names API 18, where BluetoothManager appeared.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onResume() {
        super.onResume();

        // Other instances rewrite the static currentPage while this one is in the background.
        // Without this reset, the button, back and notification handlers would act on another
        // instance's page.
        if (currentPage != thisPage) {
            currentPage = thisPage;
        }
        bStartedTimer = false;
        lStarttime = 0;
        bIsVisible = true;
        // Connection-in-progress pages of every flow. Settings flows with a known camera wait for
        // the existing base station to come back online, while every other flow calls StartLocates
        // to search for the new device.
        if ((currentPage == SetupPages.arloqs_connection || currentPage == SetupPages.pc_connection || currentPage == SetupPages.bs_connection || currentPage == SetupPages.lte_connecting || currentPage == SetupPages.arlobaby_connection  || currentPage == SetupPages.routerM1_connection_in_progress || currentPage == SetupPages.routerOrbi_connectionInProgress || currentPage == SetupPages.arloBridge_connectionInProgress || currentPage == SetupPages.router_connectionInProgress)) {
            // The ping path is taken only for flows entered from device settings and only when a
            // camera id is known. For example, lteCamera_settings with a camera id pings, while
            // lteCamera calls StartLocates.
            if (( currentPageType == SetupType.arloq_settings || currentPageType == SetupType.arloqs_settings || currentPageType == SetupType.lteCamera_settings || currentPageType == SetupType.arlobaby_settings ) && cameraId != null) {
                CameraInfo camera = DeviceUtils.getInstance().getCamera(cameraId);
                if (camera != null) {
                    bs = camera.getParentBasestation();
                    CameraInfo.PropertiesData propertiesData = camera.getPropertiesData();
                    // Set state to connecting so the GUI shows that correctly.
                    propertiesData.setConnectionState(IBSNotification.ConnectionState.connecting);
                    // Marking the station offline before the ping means the later isOnline check
                    // only succeeds if something marks it online again after this point, rather
                    // than reading an earlier state.
                    bs.setOnline(false);
                } else {
                    Log.e(TAG_LOG, "Camera " + cameraId + " is null.");
                }
                // Without a station to watch, no listener is added and no thread starts. The page
                // then stays on its connecting view.
                if (bs == null) {
                    return;
                }
                // Registering lets handleDataModelChange open settings as soon as the station
                // reports online, without waiting for the timer thread to wake.
                VuezoneModel.addDataModelListener(this);
                // Check if the station is back online.
                timerThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Waits PING_TIME_AFTER_NETWORK_CHANGE milliseconds, a base class
                            // constant, before judging the outcome. An interrupt from onPause or
                            // handleDataModelChange ends the wait in the catch below, without
                            // posting anything to the UI.
                            Thread.sleep(PING_TIME_AFTER_NETWORK_CHANGE);
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    // All three conditions must hold: a station exists, it is
                                    // online, and the wait was not cancelled. Anything else shows
                                    // the negative-case page.
                                    if (bs != null && bs.isOnline() && timerThread != null) {
                                        // Station is back, forward to settings.
                                        Intent intent = new Intent(SetupInformational.this, SettingsFragmentsActivity.class);
                                        // CLEAR_TOP brings an existing settings activity to the
                                        // front and closes the setup pages stacked above it.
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
                // The ping state is reset before pinging so that results from before the network
                // change do not count. The thread starts only after the ping request has been
                // issued.
                AppSingleton.getInstance().resetPing();
                AppSingleton.getInstance().pingBasestations(true);
                timerThread.start();
            } else StartLocates(SetupInformational.this);
        }
        if (currentPage == SetupPages.arloBridge_press_sync) {
            // Runs on every resume of the bridge press-sync page. It starts the BLE scan that
            // looks for the bridge and reads its Wi-Fi list. A running scan thread is interrupted
            // first inside that method.
            discoverWiFiNetworksFromBridge();
        } else if(currentPage == SetupPages.arloTracker_plugin) {
            // Turn on Bluetooth if it is off.
            BluetoothManager bluetoothManager =
                    (BluetoothManager) AppSingleton.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            // enable() returns at once and the adapter turns on asynchronously, which is why the
            // tracker scan below is delayed rather than started here.
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }

            // Use handler to give the Bluetooth time to turn on
            Handler handler = new Handler();
            // This Handler is a local object, not the handler field. The removals in onPause and
            // onBackPressed therefore do not reach this 5000 ms task, and discoverTracker runs
            // even if the page has been left.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoverTracker();
                }
            }, 5000);
            
        } else if (currentPage == SetupPages.routerOrbi_pairing) {
            // The routerOrbi pairing page waits 120000 ms (two minutes) for a camera.
            // onNotification removes the task when a camera appears or fails, and onPause removes
            // it when the page is left. Nothing is posted if the inherited handler is null.
            if (baseOrbiHandler != null) {
                baseOrbiRunnable = new Runnable() {
                    public void run() {
                        // On expiry a new instance opens on the routerOrbi pairing failure page,
                        // carrying the current flow type so its button and footer work.
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.routerOrbi_pairingFailed);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                };
                baseOrbiHandler.postDelayed(baseOrbiRunnable, 120000);
            }
        } else if (currentPage == SetupPages.routerM1_pairing) {
            // The same two-minute pairing timeout for the routerM1 flow, leading to the routerM1
            // pairing failure page. It is removed the same way as the routerOrbi one.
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
            // The pet profile is uploaded at most once. hasBeenSubmitted is set only after a
            // successful post, so a failed upload is tried again on the next resume of this page.
            if (!SetupPetTrackerSummaryActivity.petTrackerProfile.hasBeenSubmitted()) {
                // In the tracker-only flow, trackerDiscovered is posted directly. In the
                // bridge-and-tracker flow, the device list is fetched first so the tracker's cloud
                // record can be looked up.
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
                    // The profile post runs inside this callback, only after the device list
                    // refresh has finished successfully.
                    HttpApi.getInstance().getDevices(this, false, getIAsyncResponseProcessorPostTrackerProfile);
                } else if (currentPageType == SetupType.arloTracker) {
                    Log.d(TAG_LOG, "APD - Tracker Setup - calling postPetTrackerProfile");

                    // Posts the profile for the tracker found over BLE. Only success marks the
                    // profile as submitted.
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
            // After 5000 ms, and only if a BLE connection still exists, the registration message
            // is sent over it and the static bTIPTrackerRegistrationSent flag is set. With no
            // connection, nothing is sent and the flag is left as it was.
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
            trackerClaimRunnable = new Runnable() {
                @Override
                public void run() {
                    // The claimed flag is read only when the timer fires. A claim that arrives at
                    // any point within the 180000 ms makes this task do nothing; it does not
                    // cancel the task.
                    if(!TIPHelper.bTIPTrackerOnboardingStatusClaimed) {
                        // no claim in the last 3 minutes, send to error page
                        Log.d(TAG_LOG, "APD BLE - Sending to Error Page due to Timeout On bTIPTrackerOnboardingStatusClaimed not TRUE");
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.arloTracker_connectionFailed);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                }
            };
            // Posted on the handler field so onPause can remove it. Each resume of this page posts
            // a new one after the previous one was removed on pause.
            this.handler.postDelayed(trackerClaimRunnable, 180000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers for server-sent notifications before the superclass starts. onStop removes the
     * listener, so a stopped page ignores the lights and camera events in onNotification.
     */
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

    /**
     * On phones the button row is stacked vertically. Tablets keep the orientation given by the
     * layout.
     */
    private void refreshButtonsLayout() {
        boolean isTablet = AppSingleton.getInstance().isTablet();
        if (!isTablet) {
            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.setup_informational_buttons_layout);
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Builds the page. It configures the WebView, resolves which page to show from the intent, and
     * starts loading that page. It then shapes the title, buttons, footer, error text, orientation
     * and bottom panel, records the page in thisPage, builds the tracker and bridge timeout tasks,
     * and starts a bridge firmware check or update on those pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshButtonsLayout();
        reportViewGA();
        getQRCodeForQWiFiTask = null;
        loadingFinished = false;
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The "URL" extra is used unless page extras are present. In that case the URL is rebuilt
        // below from the flow and page.
        sURL = getIntent().getStringExtra("URL");

        webView = (WebView) findViewById(R.id.webviewInformational);

        // The client receives page start, error and finish callbacks and link clicks. Links are
        // reloaded in this WebView, and the user's choice is read from the URL fragment in
        // onPageFinished.
        webView.setWebViewClient(new WebViewInformational());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Exposes processHTML to page scripts as window.HTMLOUT. The pre-KitKat QR count
        // substitution injected in onPageFinished calls it by that name.
        webView.addJavascriptInterface(new HTMLCustomLoadListener(), "HTMLOUT");
        // History, form data and the cache (disk files included, because of true) are cleared, so
        // the page is fetched from the server instead of being served from an earlier setup visit.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        SharedPreferences settings = AppSingleton.getInstance().getSharedPreferences("Phoenix",
                Context.MODE_PRIVATE);

        // A debug preference from the app's shared preferences. When it is true, page console
        // messages are written to logcat with their source and line.
        boolean bConsole = settings.getBoolean(Constants.PREFERENCES_NAMES.consoleDebug.name(), false);

        if (bConsole)
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("AccountClient", "Console: " + cm.message() + " -- From line " + cm.lineNumber() + " of "
                            + cm.sourceId() );
                    // Returning true tells the WebView the message has been handled, so it does
                    // not log it again itself.
                    return true;
                }
            });

        // Page extras take priority over the URL extra. currentPage is read only when
        // currentPageType is present. When both are present, GetURLForDevice with CURRENT rebuilds
        // sURL and may adjust the static state to match the page the URL belongs to.
        if (getIntent().getSerializableExtra("currentPageType") != null) {
            currentPageType = (SetupType) getIntent().getSerializableExtra("currentPageType");
            if (getIntent().getSerializableExtra("currentPage") != null) {
                currentPage = (SetupPages) getIntent().getSerializableExtra("currentPage");
                // The flow name is used as the device string, which routes to that flow's table.
                // For example, arloqs_settings is folded to arloqs and handled by
                // GetURLForArloQPlus, unless the page is the connection-type page, which
                // GetURLForDevice handles itself.
                sURL = GetURLForDevice(currentPageType.toString(), Movement.CURRENT);
            }
        }
        // The wait dialog opened here is closed by onPageFinished or onReceivedError.
        if (sURL != null && sURL.length() > 0) {
            AppSingleton.getInstance().startWaitDialog(SetupInformational.this);
            // These headers go only with this first load. Links followed later get their header
            // from shouldOverrideUrlLoading, which sends getLanguage() without the zh-HK mapping
            // below.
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

        // The chrome is set from the static currentPage, so it must come after the extras and
        // GetURLForDevice have settled it. HideContinueButtonByPage uses bSecondary, which has to
        // be found first, just above.
        HideContinueButtonByPage(currentPage);
        HideFooterByPage(currentPage);
        displayErrorMessageByPage(currentPage);
        SetTitleByPage(currentPage);
        setOrientationByPage(currentPage);
        setupBottomView(currentPage);

        // Captured after GetURLForDevice may have moved currentPage, so it holds the page this
        // instance actually shows.
        thisPage = currentPage;

        // error page if no tracker was discovered
        runnableErrorPage = new Runnable() {
            // Built here and posted later by discoverTracker. It reads trackerDiscovered and the
            // scanner state only when it fires.
            public void run() {
                // show error message
                if (trackerDiscovered == null && !BLEUtils.getInstance().getBLEScanner().mScanning) {
                    // The failure page opens only if no tracker was found and the scanner has
                    // stopped. If a scan is still running when the timer fires, nothing happens
                    // and the task is not posted again. The BLE state is reset so the retry starts
                    // discovery over.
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
            // Unlike the tracker task, this one does not check any state: if it fires, the bridge
            // is treated as not found, BLE is reset and the bridge failure page opens.
            public void run() {
                BLEUtils.getInstance().reset();
                Log.d(TAG_LOG, "APD BLE - Sending to Error Page due to Timeout On bridge not discovered");
                Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                intent.putExtra("currentPage", SetupPages.arloBridge_connectionFailed);
                intent.putExtra("currentPageType", currentPageType);
                startActivity(intent);
            }
        };

        // The firmware pages work on bsDiscovered, the bridge chosen earlier in the flow. Without
        // it, only an error is logged and the page stays on its current view, with Continue hidden
        // by HideContinueButtonByPage.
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

    /**
     * Hides the container first, then inflates the APN panel into it for lte_setup only. Because
     * inflate is given a root, the panel is attached and the call returns the container itself.
     * The findViewById calls below therefore search the panel's new children.
     */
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

    /**
     * Maps the page to a title. Pages that are not listed get an empty title. Only
     * lte_connection_failed also gets an action-bar button, which opens lte_troubleshoot with the
     * same flow type. setActionBarTitleCentered, from the base class, receives the title plus the
     * optional button label and action, which are both null for every other page.
     */
    public void SetTitleByPage(SetupPages page) {
        String sTitle = "";
        String sButton = null;
        Runnable buttonRunnable = null;

        switch (page) {
            case deviceselection:
            case addDevice:
                sTitle =   getString(R.string.getting_started_label_title);
                break;

            case selectBasestation:
                sTitle =   getString(R.string.setup_title_connectivity_option);
                break;

            case bs_plugin:
                sTitle =  getString(R.string.system_setup_bs_title_base_station_setup);
                break;

            case bs_reset:
                sTitle =  getString(R.string.system_setup_bs_title_factory_reset);
                break;

            // Connecting pages of several flows share the connecting title, while their content
            // differs by URL.
            case bs_connection:
                sTitle =  getString(R.string.system_setup_title_connecting);
                break;

            case bs_connection_failed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                break;

            case pc_plugin:
                sTitle =  getString(R.string.system_setup_title_powerup_camera);
                break;

            case bs_troubleshoot:
            case bs_troubleshootBS:
            case router_troubleshoot:
            case pc_troubleshoot:
                sTitle =  getString(R.string.system_setup_powered_cam_title_troubleshooting);
                break;

            case pc_qr_how_to:
                sTitle =  getString(R.string.system_setup_title_how_to_connect);
                break;

            case pc_connection:
                sTitle =  getString(R.string.system_setup_title_connecting);
                break;

            case pc_connection_failed:
                sTitle =  getString(R.string.system_setup_cam_title_unable_to_find);
                break;

            case pc_press_sync:
                sTitle =  getString(R.string.system_setup_title_initiate_sync);
                break;

            case arloqs_connectiontype:
                sTitle =  getString(R.string.system_title_setup_arloqplus);
                break;

            case arloqs_poesetup:
                sTitle =  getString(R.string.system_setup_title_poe_setup);
                break;

            case arloqs_ethernetSetup:
                sTitle =  getString(R.string.system_setup_title_ethernet_setup);
                break;

            case arloqs_plugin:
                sTitle =  getString(R.string.system_setup_title_wifi_setup);
                break;

            case arloqs_resetdevice:
                sTitle =  getString(R.string.system_setup_cam_title_factory_reset);
                break;

            case arloqs_connection_failed:
                sTitle =  getString(R.string.system_setup_cam_title_unable_to_find);
                break;

            case arloqs_connection:
                sTitle =  getString(R.string.system_setup_title_connecting);
                break;

            case arloqs_press_sync:
                sTitle =  getString(R.string.system_setup_title_initiate_sync);
                break;

            case lte_setup:
                sTitle =  getString(R.string.system_setup_lte_title_arlo_go_setup);
                break;

            case lte_how_to:
                sTitle =  getString(R.string.system_setup_lte_title_how_to_sync);
                break;

            case lte_reset_howto:
                sTitle =  getString(R.string.system_setup_cam_title_factory_reset);
                break;

            case lte_reset_complete:
                sTitle =  getString(R.string.system_setup_cam_title_factory_reset);
                break;

            case lte_connecting:
                sTitle =  getString(R.string.system_setup_lte_title_connecting);
                break;

            // The failure page gets a help button in the action bar in addition to its title. The
            // button's Runnable keeps the flow type so the troubleshooting page is resolved in the
            // same flow.
            case lte_connection_failed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                sButton = getString(R.string.help_settings);
                buttonRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        intent.putExtra("currentPage", SetupPages.lte_troubleshoot);
                        intent.putExtra("currentPageType", currentPageType);
                        startActivity(intent);
                    }
                };
                break;


            case lte_sync:
                sTitle =  getString(R.string.system_setup_lte_title_setup_complete);
                break;

            case arlobaby_plugin:
                sTitle =  getString(R.string.system_setup_bbc_title_plug_in_camera);
                break;

            case arlobaby_reset:
                sTitle =  getString(R.string.system_setup_bbc_title_factory_reset);
                break;

            case arlobaby_connection:
                sTitle =  getString(R.string.system_setup_title_connecting);
                break;

            case arlobaby_qr_how_to:
                sTitle =  getString(R.string.system_setup_bbc_title_how_to_qr_code_pair);
                break;

            case arlobaby_press_sync:
                sTitle =  getString(R.string.system_setup_title_press_sync);
                break;

            case arlobaby_connection_failed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                break;

            case arlobaby_troubleshoot:
                sTitle =  getString(R.string.system_setup_powered_cam_title_troubleshooting);
                break;

            case routerM1_plugin:
                sTitle = getString(R.string.system_setup_router_title_router_setup);
                break;

            case routerM1_connection_failed:
                sTitle = getString(R.string.system_setup_discovery_title_discovery_failed);
                break;

            case routerM1_connection_in_progress:
                sTitle = getString(R.string.system_setup_label_title);
                break;

            case arloBridge_bleAndroid:
                sTitle = getString(R.string.lights_setup_title_turn_bluetooth_on);
                break;

            case arloBridge_pluginNoLED:
            case arloBridge_plugin:
                sTitle =  getString(R.string.bridge_setup_title_plug_in);
                break;

            case arloBridge_press_sync:
                sTitle = getString(R.string.bridge_setup_title_sync_arlo_bridge);
                break;

            case arloBridge_unplugQR:
                sTitle =  getString(R.string.system_setup_bbc_title_how_to_qr_code_pair);
                break;

            case arloBridge_connectionFailed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                break;

            case arloBridge_wifiError:
                sTitle =  getString(R.string.bridge_setup_title_wifi_error);
                break;

            case arloBridge_resetDevice:
                sTitle =  getString(R.string.bridge_setup_title_factory_reset);
                break;

            // All six bridge firmware update pages share one title, whether the check is running,
            // failed, an update is offered, is installing, failed or is done.
            case arloBridge_updateCheck:
            case arloBridge_updateCheckFailed:
            case arloBridge_updateAvailable:
            case arloBridge_updateInProgress:
            case arloBridge_updateError:
            case arloBridge_updateComplete:
                sTitle = getString(R.string.setup_firmware_title_firmware_update);
                break;

            case arloLights_plugin:
                sTitle = getString(R.string.lights_setup_title);
                break;

            case arloLights_connectionFailed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                break;

            case arloLights_tutorial_1:
            case arloLights_tutorial_2:
            case arloLights_tutorial_3:
                sTitle = getString(R.string.light_tutorial_title_security_light);
                break;

            case arloLights_add_battery:
                sTitle =  getString(R.string.lights_setup_title_add_battery);
                break;

            case arloLights_press_sync:
            case arloLights_connectionInProgress:
                sTitle =  getString(R.string.lights_setup_title_sync_light);
                break;

            case arloLights_troubleshoot:
                sTitle =  getString(R.string.system_setup_powered_cam_title_troubleshooting);
                break;

            case arloLights_sync_complete:
                sTitle =  getString(R.string.lights_setup_title_light_added);
                break;

            case routerOrbi_connectionInProgress:
                sTitle = getString(R.string.system_setup_lte_title_claim_your_device);
                break;
            case routerOrbi_connectionFailed:
            case routerM1_pairingFailed:
            case routerOrbi_pairingFailed:
                sTitle = getString(R.string.system_setup_discovery_title_discovery_failed);
                break;
            case routerOrbi_sync1:
            case routerM1_sync1:
                sTitle = getString(R.string.setup_orbi_title_setup_camera);
                break;
            case routerOrbi_sync2:
            case routerOrbi_pairing:
            case routerM1_sync2:
            case routerM1_pairing:
                sTitle = getString(R.string.orbi_cam_setup_title_sync_cam);
                break;
            case routerOrbi_syncComplete:
            case routerM1_syncComplete:
                sTitle = getString(R.string.cam_setup_title_cam_added);
                break;

            case routerOrbi_help:
            case routerM1_help:
                sTitle = getString(R.string.system_setup_powered_cam_label_info_camera_telling_me);
                break;

            // Unlisted pages keep the empty title set at the start.
            default:
                break;
        }

        setTitle(sTitle);
        ActionBar actionBar = getActionBar();

        setActionBarTitleCentered(actionBar, sTitle, sButton, buttonRunnable);
    }

    /**
     * Locks the bridge and lights pages to portrait, normal or upside down depending on the
     * sensor. Every other page leaves the requested orientation unchanged.
     */
    private void setOrientationByPage(SetupPages page){
        switch(page){
            case arloBridge_pluginNoLED:
            case arloBridge_plugin:
            case arloBridge_press_sync:
            case arloBridge_unplugQR:
            case arloBridge_connectionFailed:
            case arloBridge_wifiError:
            case arloBridge_resetDevice:
            case arloBridge_updateCheck:
            case arloBridge_updateCheckFailed:
            case arloBridge_updateAvailable:
            case arloBridge_updateInProgress:
            case arloBridge_updateError:
            case arloBridge_updateComplete:
            case arloLights_plugin:
            case arloLights_sync_complete:
            case arloLights_press_sync:
            case arloLights_connectionInProgress:
            case arloLights_add_battery:
            case arloLights_connectionFailed:
            case arloLights_troubleshoot:
            case arloBridge_troubleshoot:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                break;
        }
    }



    /**
     * Handles the native Continue button through a chain of page checks in which the first match
     * wins. Most branches open the next page as a new instance with type and page extras. Others
     * restart or exit setup, open help or the QR screens, or hand over to the BLE, stub or
     * tutorial activities. Any page not matched asks GetURLForDevice for the NEXT URL and opens
     * it.
     */
    @Override
    public void onContinue(View v) {
        Intent intent;
        // router_connection moves to the in-progress page, where onResume starts StartLocates.
        if (currentPage == SetupPages.router_connection){
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.router_connectionInProgress);
            startActivity(intent);

        } else if (currentPage == SetupPages.routerM1_plugin || currentPage == SetupPages.routerM1_connection_failed) {

            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.routerM1_connection_in_progress);
            startActivity(intent);

        } else if (currentPage == SetupPages.arloqs_connection_failed ||
                currentPage == SetupPages.pc_connection_failed ||
                currentPage == SetupPages.lte_connection_failed ||
                currentPage == SetupPages.pc_reset ||
                currentPage == SetupPages.arlobaby_connection_failed ||
                currentPage == SetupPages.arlobaby_reset ||
                currentPage == SetupPages.lte_reset_complete) {

            // Settings flows go back to the settings screen they came from by finishing this page.
            // New setups try again from the start of their flow.
            if (currentPageType == SetupType.arloq_settings ||
                    currentPageType == SetupType.arloqs_settings ||
                    currentPageType == SetupType.arlobaby_settings ||
                    currentPageType == SetupType.lteCamera_settings) {
                finish();
            } else {
                String url = null;
                // A failed LTE connection does not restart the flow. It builds new QR codes, each
                // holding a fresh random value from generateLTEJSONObject, and opens lte_how_to
                // once they are ready.
                if (currentPageType == SetupType.lteCamera &&
                        currentPage == SetupPages.lte_connection_failed) {
                    retrieveQRCodeLTE();
                } else {
                    // For arloqs the restart URL points at the connection-type page. SetFlowPage
                    // also sets the static state, and formSetupUrl adds the base URL to the
                    // relative path. If the lookup throws, url stays null.
                    if (currentPageType == SetupType.arloqs) {
                        String connectionTypeUrl = getDeviceUrl(SetupType.arloqs.name(), "connectionType");

                        try {
                            String path = SetFlowPage(connectionTypeUrl, SetupType.arloqs, SetupPages.arloqs_connectiontype);
                            if (path != null) {
                                url = formSetupUrl(path);
                            }
                        } catch (Exception e) {
                            Log.e(TAG_LOG, "Error when getting url for ArloQS restart");
                            e.printStackTrace();
                        }
                    }
                    // url is null for every flow other than arloqs, or when the arloqs lookup
                    // failed.
                    restartSetup(currentPageType, url);
                }
            }
        } else if (currentPage == SetupPages.bs_connection_failed ||
                currentPage == SetupPages.bs_reset) {
                // Both pages finish, but only bs_reset sets result_code_pop_activity, so the caller
                // can tell the two apart.
                if (currentPage == SetupPages.bs_reset)
                {
                    setResult(result_code_pop_activity);

                }
                // Both pages close themselves. The caller decides from the result code whether to
                // close as well.
                finish();
        } else if (currentPage == SetupPages.pc_troubleshoot ||
                currentPage == SetupPages.bs_troubleshoot ||
                currentPage == SetupPages.bs_troubleshootBS ||
                currentPage == SetupPages.router_troubleshoot ||
                currentPage == SetupPages.arlobaby_troubleshoot) {
            // Troubleshooting pages use Continue as a "get community help" button; its label is
            // set in HideContinueButtonByPage.
            openCommunityHelp();
        } else if (currentPage == SetupPages.lte_setup) {
            // lte_setup generates the QR codes before showing how to use them.
            retrieveQRCodeLTE();
        } else if (currentPage == SetupPages.lte_how_to) {
            // lte_how_to shows the QR codes that retrieveQRCodeLTE stored earlier.
            intent = new Intent(this, SetupShowQRCode.class);
            startActivity(intent);
        }else if (currentPage == SetupPages.lte_reset_howto) {
            // Started for a result, so a pop result from the QR screen also closes this page in
            // onActivityResult.
            intent = new Intent(this, SetupShowQRCode.class);
            intent.putExtra("LTEReset", true);
            startActivityForResult(intent, 0);
        } else if (currentPage == SetupPages.lte_troubleshoot) {
            // The same target as openCommunityHelp, built inline.
            intent = new Intent(this, WebFrameActivity.class);
            intent.putExtra("URL", getString(R.string.get_community_help) + LocaleChangeReceiver.getLanguage());
            startActivity(intent);
        } else if (currentPage == SetupPages.arlobaby_turnBluetoothOn){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The Bluetooth-enable result comes back to onActivityResult with this request code.
            startActivityForResult(enableBtIntent, BLEUtils.REQUEST_ENABLE_BT);
        } else if (currentPage == SetupPages.arloBridge_bleAndroid ||
                currentPage == SetupPages.arloLights_ble_AND){
            // On the bridge and lights Bluetooth pages, the user confirms in a dialog before
            // Bluetooth is turned on; the dialog's OK moves on to the next step.
            displayBLEDialog();
        } else if (currentPage == SetupPages.arloBridge_wifiError ||
                   currentPage == SetupPages.arloBridge_connectionFailed ||
                   currentPage == SetupPages.arloBridge_resetDevice ||
                   currentPage == SetupPages.arloBridge_troubleshoot){
            BLEUtils.getInstance().reset(); //We reset the discovery of bridges
            // Restarts the flow that is running, after BLE discovery has been reset above.
            restartSetup(currentPageType, null);
        } else if (currentPage == SetupPages.arloTracker_syncComplete){
            exitSetup(this, true);
        } else if (currentPage == SetupPages.arloTracker_connectionFailed){
            // The retry depends on what failed. No tracker was found: reset BLE and scan again
            // from the plugin page. Found but never claimed: retry the connection page, which
            // posts a new claim timeout. Found and claimed: nothing happens.
            if(trackerDiscovered == null) {
                BLEUtils.getInstance().reset(); //We reset the discovery of trackers
                intent = new Intent(this, SetupInformational.class);
                intent.putExtra("currentPageType", currentPageType);
                intent.putExtra("currentPage", SetupPages.arloTracker_plugin);
                startActivity(intent);
            } else if (!TIPHelper.bTIPTrackerOnboardingStatusClaimed) {
                intent = new Intent(this, SetupInformational.class);
                intent.putExtra("currentPageType", currentPageType);
                intent.putExtra("currentPage", SetupPages.arloTracker_connectionInProgress);
                startActivity(intent);
            }
        } else if (currentPage == SetupPages.arloBridge_connectionFailed){
            BLEUtils.getInstance().reset(); //We reset the discovery of bridges
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.arloBridge_resetDevice);
            startActivityForResult(intent, 0);
        }else if (currentPage == SetupPages.arloBridge_unplugQR){
            gotoBridgeSetup();
        } else if (currentPage == SetupPages.arloBridge_plugin || currentPage == SetupPages.arloBridge_pluginNoLED){
            // Both plugin variants lead to press sync, where onResume starts the BLE bridge scan.
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.arloBridge_press_sync);
            startActivity(intent);
        } else if(currentPage == SetupPages.arloBridge_updateAvailable){
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.arloBridge_updateInProgress);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloBridge_updateCheckFailed){
            // Firmware failures re-enter through SetupStubActivity with CLEAR_TOP, which closes
            // the pages above an existing stub. The stub gets the page in its own extras: a failed
            // check retries the check, and an update error goes back to the update offer.
            Log.e(TAG_LOG, "On arloBridge_updateCheckFailed");
            intent = new Intent(this, SetupStubActivity.class);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", currentPageType);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateCheck);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloBridge_updateError){
            Log.e(TAG_LOG, "On arloBridge_updateError");
            intent = new Intent(this, SetupStubActivity.class);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", currentPageType);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateAvailable);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else if (currentPage == SetupPages.arloBridge_updateComplete){
            // After a bridge update in a lights flow, the stub is first brought to the top,
            // closing the pages above it. The lights plugin page is then opened over it. Every
            // other flow exits setup.
            if(currentPageType == SetupType.arloBridgeAndLights || currentPageType == SetupType.arloLights) {
                // Go to connect lights
                Intent activityIntent = new Intent(this, SetupStubActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityIntent);

                intent = new Intent(this, SetupInformational.class);
                intent.putExtra("currentPageType", currentPageType);
                intent.putExtra("currentPage", SetupPages.arloLights_plugin);
                startActivity(intent);
            } else{
                exitSetup(this, true);
            }
        } else if (currentPage == SetupPages.arloLights_sync_complete){
            // Go to tutorial
            intent = new Intent(this, SetupLightsTutorialActivity.class);
            intent.putExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE", SetupLightsTutorialActivity.LightsTutorialType.LIGHTS_TUTORIAL_1);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_connectionFailed || currentPage == SetupPages.arloLights_troubleshoot){
            // The QR scanner is started without extras, so the static page is moved to the lights
            // QR step before it opens.
            currentPage = SetupPages.arloLights_qr_how_to;
            intent = new Intent(this, SetupScanQRCodeActivity.class);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_tutorial_3){
            exitSetup(this, true);
        } else if (currentPage == SetupPages.arloLights_press_sync){
            // Refreshes the device list, whose callback goes to the inherited prepareLightsSync
            // later. The in-progress page opens at once without waiting for the refresh, and its
            // onPageFinished starts the two-minute lights timeout.
            HttpApi.getInstance().getDevices(this, true, this::prepareLightsSync);

            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.arloLights_connectionInProgress);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_plugin){
             // Same as the failure branch: the static page moves to the QR step and the scanner
             // opens without extras.
             currentPage = SetupPages.arloLights_qr_how_to;
            intent = new Intent(this, SetupScanQRCodeActivity.class);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerOrbi_sync1 || currentPage == SetupPages.routerM1_sync1) {
            // Refreshes the device list with the inherited prepareRouterSync as callback, and
            // moves at once to the second sync page: routerOrbi_sync2 for the routerOrbi flow,
            // otherwise routerM1_sync2.
            HttpApi.getInstance().getDevices(this, true, this::prepareRouterSync);

            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", currentPageType==SetupType.routerOrbi ? SetupPages.routerOrbi_sync2 : SetupPages.routerM1_sync2);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerOrbi_syncComplete || currentPage == SetupPages.routerM1_syncComplete) {
            exitSetup(this, true);
        }  else if (currentPage == SetupPages.routerOrbi_connectionFailed) {
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.routerOrbi_connectionInProgress);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerOrbi_pairingFailed) {
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.routerOrbi_sync1);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerOrbi_help) {
            // Hands off to the router's own app through DeepLinkUtils, with the package name kept
            // there.
            DeepLinkUtils.gotoAppOrPlayStore(DeepLinkUtils.orbiAndroidAppPackageName);
        } else if (currentPage == SetupPages.routerM1_connection_failed) {
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.routerM1_connection_in_progress);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerM1_pairingFailed) {
            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.routerM1_sync1);
            startActivity(intent);
        }  else if (currentPage == SetupPages.routerM1_help) {
            DeepLinkUtils.gotoAppOrPlayStore(DeepLinkUtils.m1AndroidAppPackageName);
        } else {
            // The default route asks the current flow for its NEXT page and opens it by URL. A
            // null or empty result opens nothing. That happens when Wi-Fi is missing, when the
            // table has no NEXT for the page, or when the table already started another activity
            // itself.
            sURL = GetURLForDevice(currentPageType.toString(), Movement.NEXT);
            if (sURL != null && sURL.length() > 0) {
                intent = new Intent(this, SetupInformational.class);
                intent.putExtra("URL", sURL);
                startActivity(intent);
            }
        }
    }

  // Runs once the device list is refreshed while adding a camera to an Orbi/M1 gateway: enables WPS on the gateway.
  static void enableWpsCallback(SetupInformational setup, boolean res, int count, String errMessage)
  {
    // Static, so it takes the activity as a parameter for the toast instead of using this.
    com.torvilor.android.logger.Log.d(TAG_LOG,"APD Orbi/M1 Add Camera - getDevices to with result: " + res + " errMessage: " + errMessage);
    // Only a successful refresh goes on to the WPS request. A failed refresh is logged and dropped
    // without telling the user.
    if (res)
    {
      AppSingleton.getInstance().doAsyncEvents();
      // Requests WPS on bsDiscovered, the gateway picked by model id in onPageFinished when the
      // sync link was followed. Only a failure is shown, as a toast on the given activity. Success
      // is seen later as a camera notification in onNotification.
      HttpApi.getInstance().enableWPSOnGatewayDevice(bsDiscovered, new BaseListener()
      {
        @Override
        public void onCompleted(boolean success, int responseCode, String responseString)
        {
          com.torvilor.android.logger.Log.d(TAG_LOG,"APD Orbi/M1 Add Camera Enabling WPS Response received with result: " + success + " errMessage: " + responseString);
          if (!success)
          {
            VuezoneModel.showToast(setup, setup.getResources().getString(R.string.add_lte_camera_add_wps_failed));
          }
        }
      });
    }
  }


  /**
   * Sets both static page fields and returns its first argument unchanged, so a URL lookup and the
   * page it belongs to can be written in one expression. It does not add the base URL;
   * formSetupUrl or the caller does that.
   */
  public String SetFlowPage(String sRet, SetupInformational.SetupType curType, SetupInformational.SetupPages curPage)
  {
    SetupInformational.currentPageType = curType;
    SetupInformational.currentPage = curPage;
    return sRet;
  }



  // Runs once the device list is refreshed while adding a light: refreshes the bridge data and adds the light to it.
  static private void addLightToBridgeCallback(SetupInformational setup, boolean res, int count, String errMessage)
  {
    // Static, so the current activity is passed in. Only a successful refresh goes on.
    com.torvilor.android.logger.Log.d(TAG_LOG,"APD Add Light - getDevices to with result: " + res + " errMessage: " + errMessage);
    // bsDiscovered is rebuilt from the refreshed bridge record so its ids match the server's
    // before the light is added. bsDiscovered must already be set, because its device id is read
    // for the lookup.
    if (res)
    {
      BridgeInfo info = DeviceUtils.getInstance().getBridge(bsDiscovered.getDeviceId());
      if (info != null) {
        bsDiscovered = new BaseStation();
        bsDiscovered.setDeviceId(info.getDeviceId());
        bsDiscovered.setDeviceName(info.getDeviceName());
        bsDiscovered.setUniqueId(info.getUniqueId());
        bsDiscovered.setxCloudId(info.getxCloudId());
        bsDiscovered.setModelId(info.getModelId());
        bsDiscovered.setDeviceType(info.getDeviceType());
      }

      // The add request is sent even when the bridge was not in the list, using the earlier
      // bsDiscovered. The response is only logged. Success or failure reaches the user through the
      // lights notification in onNotification.
      HttpApi.getInstance().addArloLightToBridge(bsDiscovered, lightDiscovered, new BaseListener() {
        @Override
        public void onCompleted(boolean success, int responseCode, String responseString) {
          com.torvilor.android.logger.Log.d(TAG_LOG, "APD AddLightToBridge Response received with result: " + success + " errMessage: " + responseString);
        }
      });
    }
  }



  /**
   * Base station table. For the static currentPage and the movement, it returns a relative URL
   * from getDeviceUrl, or a selection URL from DeviceSupport, and moves the static state to the
   * page that URL shows. Null means there is no page to open: no Wi-Fi, nothing before this page,
   * an unlisted pair, or selectBasestation NEXT, which starts the sync instructions activity
   * itself. Any Throwable is logged and null is returned.
   */
  public String GetURLForBaseStationClassic(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case selectBasestation:
          switch (nMovement)
          {
            case CURRENT:
              // Selection URLs are used unprefixed: formSetupUrl skips the base URL while the
              // static page is selectBasestation or addDevice.
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectBasestation.name()), SetupType.basestation, SetupPages.selectBasestation);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              Intent intent = new Intent(this, Setup6SyncInstructions.class);
              Setup6SyncInstructions.iSynchPage = 0;
              currentPageType = SetupType.basestation;
              intent.putExtra("currentPageType", SetupType.basestation);
              startActivity(intent);
              break;
            default:
              break;
          }
          break;
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              // CURRENT reloads the add-device selection. PREVIOUS has no earlier page, so it
              // returns null.
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name()), SetupType.DeviceSelection, SetupPages.addDevice);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              // Starting base station setup needs Wi-Fi. Without it, null makes onContinue open
              // nothing.
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              // deviceselection NEXT starts the base station flow at the plugin page.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "plugin"), SetupType.basestation, SetupPages.bs_plugin);
              break;
            default:
              break;
          }
          break;
        case bs_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              // The troubleshooting pages set type and page by hand rather than through
              // SetFlowPage; the effect on the static state is the same.
              sRet = getDeviceUrl(SetupType.basestation.name(), "troubleshoot");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshoot;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case bs_troubleshootBS:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "troubleshootBS");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_troubleshootBS;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            default:
              break;
          }
          break;
        case bs_connection:
          switch (nMovement)
          {
            case CURRENT:
              // The flow type passed in is kept, so a settings flow stays a settings flow on the
              // connecting page and onResume takes the ping path.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), currentPageType, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_plugin:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "plugin"), SetupType.basestation, SetupPages.bs_plugin);
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              // plugin NEXT moves to the in-progress page, where onResume starts StartLocates.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), SetupType.basestation, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_connection_failed:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "connectionFailed");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_connection_failed;
              break;
            case PREVIOUS:
              // PREVIOUS from the failure page returns to the in-progress page, which starts
              // locating again when it resumes.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionInProgress"), SetupType.basestation, SetupPages.bs_connection);
              break;
            default:
              break;
          }
          break;
        case bs_reset:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.basestation.name(), "resetDevice");
              currentPageType = SetupType.basestation;
              currentPage = SetupPages.bs_reset;
              break;
            case PREVIOUS:
              // PREVIOUS from the reset page leads back to the failure page.
              sRet = SetFlowPage(getDeviceUrl(SetupType.basestation.name(), "connectionFailed"), SetupType.basestation, SetupPages.bs_connection_failed);
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      // The table's exceptions end here, so a lookup failure returns null instead of crashing the
      // caller.
      Log.e(TAG_LOG,"Error Processing URL for basestation classic");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * Router table. From addDevice or deviceselection, NEXT goes to router_connection if Wi-Fi is
   * on. The other pages mostly reload themselves with CURRENT, and router_connection PREVIOUS goes
   * back to device selection. Unlisted pairs return null, and a Throwable is logged with null
   * returned.
   */
  public String GetURLForRouter(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.addDevice;
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              // The connection page is the first router step. Its Continue leads to the
              // in-progress page.
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            default:
              break;
          }
          break;
        case router_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.router.name(), "troubleshoot");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case router_connection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.router.name(), "connection");
              currentPageType = SetupType.router;
              currentPage = SetupPages.router_connection;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            default:
              break;
          }
          break;
        case router_connectionInProgress:
          switch (nMovement)
          {
            case CURRENT:
              // The in-progress page keeps the flow type passed in and only moves the page.
              sRet = SetFlowPage(getDeviceUrl(SetupType.router.name(), "connectionInProgress"), currentPageType, SetupPages.router_connectionInProgress);
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      Log.e(TAG_LOG,"Error Processing URL for Router");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * Camera table for the arloq flow. From addDevice or deviceselection, NEXT restarts setup in the
   * arloq flow instead of returning a URL. pc_plugin NEXT opens the Wi-Fi password screen and
   * pc_qr_how_to NEXT opens the QR code screen, both returning null. pc_press_sync NEXT moves to
   * the QR how-to page. GetURLForArloQPlus also delegates pc_qr_how_to here.
   */
  public String GetURLForPowerCamera(SetupInformational.Movement nMovement)
  {
    String sRet = null;

    try
    {
      switch (currentPage)
      {
        case addDevice:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name()), SetupType.DeviceSelection, SetupPages.addDevice);
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              restartSetup(SetupType.arloq, null);
              // Returns at once because restartSetup has taken over; null makes the caller open
              // nothing.
              return (null);
            default:
              break;
          }
          break;
        case deviceselection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
              break;
            case NEXT:
              if (!NetworkUtils.getInstance().checkForWiFi())
              {
                sRet = null;
                break;
              }
              restartSetup(SetupType.arloq, null);
              return (null);
            default:
              break;
          }
          break;
        case pc_troubleshoot:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "troubleshoot");
              currentPageType = SetupType.arloq;
              currentPage = SetupPages.pc_troubleshoot;
              break;
            default:
              break;
          }
          break;
        case pc_connection_failed:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "connectionFailed");
              // Only the static page moves; the flow type is kept as it was.
              currentPage = SetupPages.pc_connection_failed;
              break;
            default:
              break;
          }
          break;
        case pc_connection:
          switch (nMovement)
          {
            case CURRENT:
              sRet = SetFlowPage(getDeviceUrl(SetupType.arloq.name(), "connectionInProgress"), currentPageType, SetupPages.pc_connection);
              break;
            default:
              break;
          }
          break;
        case pc_plugin:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "plugin");
              currentPageType = SetupType.arloq;
              currentPage = SetupPages.pc_plugin;
              break;
            case PREVIOUS:
              sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
              currentPageType = SetupType.DeviceSelection;
              currentPage = SetupPages.deviceselection;
              break;
            case NEXT:
              // pc_plugin NEXT asks for the Wi-Fi password in its own activity and returns null,
              // so no web page opens as well.
              Intent intent = new Intent(this, SetupWiFiPassword.class);
              intent.putExtra("currentPageType", currentPageType);
              startActivity(intent);
              break;
            default:
              break;
          }
          break;
        case pc_press_sync:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case PREVIOUS:
              sRet = null;
              break;
            case NEXT:
              // Press sync NEXT leads to the QR how-to page, which explains how to show the code
              // to the camera.
              sRet = getDeviceUrl(SetupType.arloq.name(), "qrHowTo");
              currentPage = SetupPages.pc_qr_how_to;
              break;
            default:
              break;
          }
          break;
        case pc_qr_how_to:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case PREVIOUS:
              sRet = getDeviceUrl(SetupType.arloq.name(), "pressSync");
              currentPage = SetupPages.pc_press_sync;
              break;
            case NEXT:
              // QR how-to NEXT opens the QR code display and returns null.
              Intent qrIntent = new Intent(this, SetupShowQRCode.class);
              startActivity(qrIntent);
              break;
            default:
              break;
          }
          break;
        case pc_reset:
          switch (nMovement)
          {
            case CURRENT:
              sRet = getDeviceUrl(SetupType.arloq.name(), "resetDevice");
              currentPage = SetupPages.pc_reset;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }

    }
    catch (Throwable th)
    {
      Log.e(TAG_LOG,"Error Processing URL for Arloq");
      if (th.getMessage() != null)
        Log.e(TAG_LOG,th.getMessage());
    }
    return(sRet);
  }

  /**
   * Recomputes the PREVIOUS URL for the current flow, which also moves the static page state back,
   * and reports whether such a URL exists. The sURL here is a local that hides the field, so this
   * instance's own URL is not touched.
   */
  public boolean deviceBack()
  {
    String sURL = GetURLForDevice(currentPageType.toString(), Movement.PREVIOUS);
    if (sURL == null)
      return (false);
    return (true);
  }


  /**
   * The toolbar back action goes the same way as the system back key.
   */
  @Override
  public void onBack(View target) {
    onBackPressed();
  }

  /**
   * On most pages, back steps the static state back, cancels this page's scans and timeouts, and
   * then finishes through the superclass. The bridge Wi-Fi error, connecting and failure pages
   * instead reset BLE and restart their flow. The lights plugin page in the bridge-and-lights flow
   * exits setup, and the firmware check page exits setup as well as finishing.
   */
  @Override
  public void onBackPressed()
  {
    // The three bridge pages listed here take the else branch below: BLE reset and a flow restart
    // rather than a step back.
    if (currentPage != SetupPages.arloBridge_wifiError && currentPage != SetupPages.arloBridge_connectionInProgress && currentPage != SetupPages.arloBridge_connectionFailed) {
      if (deviceBack() == false) {

      }

      // If this instance showed the device selection URL, backing out of it clears the in-setup
      // flag. The comparison ignores case and uses this instance's sURL field.
      String sDeviceURL = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
      if (sURL != null && sDeviceURL != null)
      {
        if (sURL.equalsIgnoreCase(sDeviceURL))
          VuezoneModel.setWasInSetup(false);
      }

      // Stops the tracker scan and its timeout so neither acts after the page is gone. The scanner
      // is null-checked because it may not exist if no scan ever started.
      if (currentPage == SetupPages.arloTracker_plugin)
      {
        handler.removeCallbacks(runnableErrorPage);
        if(BLEUtils.getInstance().getBLEScanner() != null) {
          BLEUtils.getInstance().getBLEScanner().stopBLEScan();
        }
      }
      // The same for the bridge scan, plus interrupting the scan thread if it is still running.
      if (currentPage == SetupPages.arloBridge_press_sync)
      {
        handler.removeCallbacks(lightsBridgeErrorPage);
        if(BLEUtils.getInstance().getBLEScanner() != null) {
          BLEUtils.getInstance().getBLEScanner().stopBLEScan();
        }
        if (bleThread != null && bleThread.isAlive()) {
          Log.d(TAG_LOG, "Stopping BLE thread");
          bleThread.interrupt();
        }
      }
      // BLE discovery state is dropped on pages that scanned or paired, so coming back starts
      // discovery anew.
      if (currentPage == SetupPages.arloTracker_pairing || currentPage == SetupPages.arloTracker_plugin || currentPage == SetupPages.arloBridge_plugin) {
        BLEUtils.getInstance().reset();
      }
      if (currentPage == SetupPages.arloLights_add_battery) {
        currentPage = SetupPages.arloLights_qr_how_to;
      }
      // In the bridge-and-lights flow, back from the lights plugin page calls exitSetup and skips
      // the superclass back handling.
      if (currentPageType == SetupType.arloBridgeAndLights && currentPage == SetupPages.arloLights_plugin) {
        exitSetup(this, true);
      } else {
        // The firmware check page runs both exitSetup and the normal back handling.
        if (currentPage == SetupPages.arloBridge_updateCheck) {
          exitSetup(this, true);
        }
        super.onBackPressed();
      }

    } else {
      // Restart path for the three bridge pages excluded above. BLE is reset first so the
      // restarted flow scans again.
      BLEUtils.getInstance().reset();
      restartSetup(currentPageType, null);
    }
  }



  /**
   * Shown when the lights flow finds no provisioned bridge. Dismiss only closes it. setArloTheme
   * is applied after show(), once the dialog's views exist.
   */
  private void displayNoBridgeDialog()
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle(getString(R.string.bridge_setup_dialog_no_bridge_title));
    dialogBuilder.setCancelable(true).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

        }
      });
    dialogBuilder.setMessage(getString(R.string.bridge_setup_dialog_no_bridge_text));
    AlertDialog alert = dialogBuilder.create();
    alert.show();
    VuezoneModel.setArloTheme(alert);
  }

  /**
   * Entry to bridge onboarding. Without BLE hardware, it only shows an explanatory dialog. With
   * Wi-Fi (a check the bridge Wi-Fi change flow skips) and Bluetooth on, it opens the QR scanner
   * with the bridge's how-to URL, using the unplug variant in the Wi-Fi change flow. With
   * Bluetooth off, it opens the bridge Bluetooth page. Without Wi-Fi, nothing happens here.
   */
  private void gotoBridgeSetup()
  {
    if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle(getString(R.string.lights_setup_ble_dialog_title));
      dialogBuilder.setCancelable(true).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });
      dialogBuilder.setMessage(getString(R.string.lights_setup_ble_dialog_text));
      AlertDialog alert = dialogBuilder.create();
      alert.show();
      VuezoneModel.setArloTheme(alert);
    } else {
      // The bridge Wi-Fi change flow skips the phone Wi-Fi check; every other flow needs it.
      if (currentPageType == SetupInformational.SetupType.arloBridgeWiFi || NetworkUtils.getInstance().checkForWiFi()) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
          String sRet;
          DeviceSupport.Device bridgeDevice = DeviceSupport.getInstance().getDeviceByDeviceType("bridge");
          if (currentPageType == SetupType.arloBridgeWiFi) {
            // In the Wi-Fi change flow, the scanner shows the unplug how-to page rather than the
            // plain how-to page.
            sRet = bridgeDevice.getUrl("qrHowToUnplug");
          } else {
            sRet = bridgeDevice.getUrl("qrHowTo");
          }
          Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
          intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
          startActivity(intent);

        } else {
          Log.d(LOG_TAG,"gotoBridgeSeteup: Bluetooth not enabled");
          Intent intent = new Intent(this, SetupInformational.class);
          intent.putExtra("currentPage", SetupPages.arloBridge_bleAndroid);
          intent.putExtra("currentPageType", currentPageType);
          startActivity(intent);
        }
      }
    }
  }

    /**
     * routerM1 table. From addDevice or deviceselection, NEXT goes to the gateway connection page
     * when Wi-Fi is on. selectBasestation NEXT jumps straight to sync1, and NEXT steps sync1,
     * sync2, pairing. The other pages only reload with CURRENT. The switches have no default, so
     * unlisted pairs return null.
     */
    public String GetURLForRouterM1(Movement nMovement) {
        String sRet = null;
        try
        {
            switch (currentPage) {

                case selectBasestation: //Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage( DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectBasestation.name()),SetupType.basestation, SetupPages.selectBasestation);
                            break;
                        case PREVIOUS:
                            sRet = null;
                            break;
                        case NEXT:
                            // From the base station selection, NEXT starts adding a camera to the
                            // routerM1 gateway at its first sync page.
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "sync1");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_sync1;
                            break;
                    }
                }
                break;
                case addDevice: //Add Device
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()){
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }
                            // With Wi-Fi, entering from add device goes straight to the gateway
                            // connection page, where onResume starts StartLocates.
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "connectionInProgress");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_connection_in_progress;
                            break;
                    }
                }
                break;
                case deviceselection: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());

                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()){
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "connectionInProgress");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_connection_in_progress;
                            break;
                    }
                }
                break;
                case routerM1_plugin: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "plugin");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_plugin;
                            break;
                        case PREVIOUS:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                    }
                }
                break;
                case routerM1_connection_failed: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            // The failure page keeps the flow type passed in.
                            sRet = SetFlowPage( getDeviceUrl(SetupType.routerM1.name(), "connectionFailed"), currentPageType, SetupPages.routerM1_connection_failed);
                            break;
                    }
                }
                break;
                case routerM1_connection_in_progress: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.routerM1.name(), "connectionInProgress"), currentPageType, SetupPages.routerM1_connection_in_progress);
                            break;
                    }
                }
                break;
                case routerM1_pairingFailed: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "pairingFailed");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_pairingFailed;
                            break;
                    }
                }
                break;

                case routerM1_sync1: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "sync1");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_sync1;
                            break;
                        case NEXT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "sync2");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_sync2;
                            break;
                    }
                }
                break;
                case routerM1_sync2: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "sync2");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_sync2;
                            break;
                        case NEXT:
                            // sync2 NEXT reaches pairing, where onResume posts the two-minute
                            // timeout that leads to pairingFailed.
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "pairing");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_pairing;
                            break;
                    }
                }
                break;
                case routerM1_pairing: //On Boarding Base Station
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "pairing");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_pairing;
                            break;
                    }
                    break;
                case routerM1_syncComplete: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "syncComplete");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_syncComplete;
                            break;
                    }
                }
                break;
                case routerM1_help:
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            // The help page keeps the flow type. Its Continue hands over to the
                            // router's own app.
                            sRet = SetFlowPage(getDeviceUrl(SetupType.routerM1.name(), "help"), currentPageType, SetupPages.routerM1_help);
                            break;

                    }
                }
                break;
                case routerM1_troubleshoot:
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "troubleshoot");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_troubleshoot;
                            break;
                    }
                }
                break;
            }
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error Processing URL for RouterM");
            if (e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }

        return sRet;
    }

    //region routerOrbi informational documentation URLs
    public String GetURLForRouterOrbi(Movement nMovement) {
        // routerOrbi table with the same pages and steps as the routerM1 one: selectBasestation
        // NEXT to sync1, add device or selection NEXT to the in-progress page when Wi-Fi is on,
        // and NEXT from sync1 to sync2 to pairing. Everything else only reloads with CURRENT.
        // Unlisted pairs return null.
        String sRet = null;
        try
        {
            switch (currentPage) {

                case selectBasestation: //Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage( DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectBasestation.name()),SetupType.basestation, SetupPages.selectBasestation);
                            break;
                        case PREVIOUS:
                            sRet = null;
                            break;
                        case NEXT:
                            // From the base station selection, NEXT starts adding a camera to the
                            // routerOrbi gateway at its first sync page.
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "sync1");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_sync1;
                            break;
                    }
                }
                break;
                case addDevice: //Add Device
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()){
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }
                            // With Wi-Fi, entering from add device goes to the gateway connection
                            // page, where onResume starts StartLocates.
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "connectionInProgress");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_connectionInProgress;
                            break;
                    }
                }
                break;
                case deviceselection: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()){
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "connectionInProgress");

                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_connectionInProgress;
                            break;
                    }
                }
                break;
                case routerOrbi_connectionInProgress: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.routerOrbi.name(), "connectionInProgress"), currentPageType, SetupPages.routerOrbi_connectionInProgress);
                            break;
                    }
                }
                break;
                case routerOrbi_connectionFailed: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.routerOrbi.name(), "connectionFailed"), currentPageType, SetupPages.routerOrbi_connectionFailed);
                            break;
                    }
                }
                break;
                case routerOrbi_pairingFailed: //On Boarding Router
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "pairingFailed");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_pairingFailed;
                            break;
                    }
                }
                break;

                case routerOrbi_sync1: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "sync1");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_sync1;
                            break;
                        case NEXT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "sync2");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_sync2;
                            break;
                    }
                }
                break;

                case routerOrbi_sync2: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "sync2");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_sync2;
                            break;
                        case NEXT:
                            // sync2 NEXT reaches pairing, where onResume posts the routerOrbi
                            // two-minute timeout.
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "pairing");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_pairing;
                            break;
                    }
                }
                break;

                case routerOrbi_pairing: //On Boarding Base Station
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "pairing");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_pairing;
                            break;
                    }
                    break;
                case routerOrbi_syncComplete: //On Boarding Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "syncComplete");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_syncComplete;
                            break;
                    }
                }
                break;
                case routerOrbi_help:
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = SetFlowPage(getDeviceUrl(SetupType.routerOrbi.name(), "help"), currentPageType, SetupPages.routerOrbi_help);
                            break;

                    }
                }
                break;
                case routerOrbi_troubleshoot:
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "troubleshoot");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_troubleshoot;
                            break;
                    }
                }
                break;
            }
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error Processing URL for RouterM");
            if (e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }

        return sRet;
    }
    //endregion

    //region Bridge & Tracker
    public String GetURLForArloBridgeAndTracker(Movement nMovement) {
        // Sets the flow type to bridge-and-tracker on entry, so every path through this table
        // leaves that type unless a case resets it to DeviceSelection. Bridge pages use the
        // "bridge" URL set and tracker pages the "tracker" set.
        String sRet = null;

        try {
            currentPageType = SetupType.arloBridgeAndTracker;

            switch (currentPage) {
                case addDevice:
                    // Add Device
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;

                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()) {
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }

                            // with Bluetooth on, go straight to the QR code scanner; otherwise ask to enable it
                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                // The scanner receives the bridge's how-to URL and shows it
                                // alongside the QR scan.
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                final Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                // The empty string means the scanner has already been started
                                // here, so the caller opens nothing. formSetupUrl passes ""
                                // through unchanged.
                                sRet = "";
                            } else {
                                // With Bluetooth off or absent, the bridge Bluetooth page comes
                                // next, and its Continue shows the enable dialog.
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPageType = SetupType.arloBridgeAndTracker;
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;

                case deviceselection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()) {
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }

                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                currentPageType = SetupType.arloBridgeAndTracker;
                                currentPage = SetupPages.arloBridge_qrHowTo;
                                final Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                sRet = "";
                            } else {
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPageType = SetupType.arloBridgeAndTracker;
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;

                case arloBridge_bleAndroid:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "bleAndroid");
                            currentPageType = SetupType.arloBridgeAndTracker;
                            currentPage = SetupPages.arloBridge_bleAndroid;
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "qrHowTo");
                            currentPageType = SetupType.arloBridgeAndTracker;
                            currentPage = SetupPages.arloBridge_qrHowTo;
                            final Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
                            intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                            startActivity(intent);
                            sRet = "";
                    }
                    break;

                case arloBridge_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            Log.d(TAG_LOG, "ArloBridge plugin URL: " + sRet);
                            break;
                    }
                    break;

                case arloBridge_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionFailed");
                            break;
                        case NEXT:
                            // From the failure page, NEXT retries at the in-progress page.
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            currentPage = SetupPages.arloBridge_connectionInProgress;
                    }
                    break;

                case arloBridge_wifiError:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "wifiError");
                            break;
                        case NEXT:
                            // From the Wi-Fi error page, NEXT goes back to the plugin page.
                            sRet = getDeviceUrl("bridge", "plugin");
                            currentPage = SetupPages.arloBridge_plugin;
                            break;
                    }
                    break;

                case arloBridge_resetDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "resetDevice");
                            break;
                    }
                    break;

                case arloBridge_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            break;
                    }
                    break;

                case arloTracker_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            // Tracker pages only reload with CURRENT. Their forward steps come
                            // from scans, timeouts and onContinue rather than from this table.
                            sRet = getDeviceUrl("tracker", "plugin");
                            break;
                    }
                    break;

                case arloTracker_pairing:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "pairing");
                            break;
                    }
                    break;

                case arloTracker_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "connectionFailed");
                            break;
                    }
                    break;

                case arloTracker_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "connectionInProgress");
                            break;
                    }
                    break;

                case arloTracker_syncComplete:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "syncComplete");
                            break;
                    }
                    break;
            }
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error Processing URL for Bridge");
            if (e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }

        return sRet;
    }
    //endregion

    public String GetURLForArloTracker(Movement nMovement) {
        // Tracker-only table. It sets the flow type to arloTracker on entry. From addDevice or
        // deviceselection, NEXT goes to the tracker plugin page without a Wi-Fi check. The other
        // tracker pages only reload with CURRENT.
        String sRet = null;
        try {
            currentPageType = SetupType.arloTracker;
            switch (currentPage) {
                case addDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;
                        case NEXT:
                            // The plugin page's onResume turns Bluetooth on and starts the tracker
                            // scan after five seconds.
                            currentPageType = SetupType.arloTracker;
                            currentPage = SetupPages.arloTracker_plugin;
                            sRet = getDeviceUrl("tracker", "plugin");
                            break;
                    }
                    break;
                case deviceselection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            currentPageType = SetupType.arloTracker;
                            currentPage = SetupPages.arloTracker_plugin;
                            sRet = getDeviceUrl("tracker", "plugin");
                            break;
                    }
                    break;
                case arloTracker_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "plugin");
                            break;
                    }
                    break;
                case arloTracker_pairing:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "pairing");
                            break;
                    }
                    break;
                case arloTracker_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "connectionFailed");
                            break;
                    }
                    break;
                case arloTracker_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "connectionInProgress");
                            break;
                    }
                    break;
                case arloTracker_syncComplete:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("tracker", "syncComplete");
                            break;
                    }
                    break;
            }
        } catch(Throwable th){
            Log.e(TAG_LOG, "Error Processing URL for Pet Tracker");
            if(th.getMessage() != null) {
                Log.e(TAG_LOG, th.getMessage());
            }
        }
        return sRet;
    }

    /**
     * Bridge-and-lights table covering the bridge pages, the bridge firmware pages and the light
     * pages. It sets the flow type on entry. NEXT steps the tutorial from 1 to 2 to 3, from add
     * battery to press sync to in progress, and from update error to update available to in
     * progress.
     */
    public String GetURLForArloBridgeAndLights(Movement nMovement) {
        String sRet = null;
        try {
            currentPageType = SetupType.arloBridgeAndLights;
            switch (currentPage) {
                case addDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;
                        case NEXT:
                            // Returns null at once without Wi-Fi, leaving the flow type at
                            // bridge-and-lights.
                            if (!NetworkUtils.getInstance().checkForWiFi()) return null;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");

                                Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                sRet = "";

                            } else {
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;
                case deviceselection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()) return null;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                currentPage = SetupPages.arloBridge_qrHowTo;

                                Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                sRet = "";

                            } else {
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;
                case arloLights_troubleshoot:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "troubleshoot");
                            break;
                    }
                    break;
                case arloBridge_bleAndroid:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "bleAndroid");
                            currentPage = SetupPages.arloBridge_bleAndroid;
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "qrHowTo");
                            currentPage = SetupPages.arloBridge_qrHowTo;

                            Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                            intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                            startActivity(intent);
                            sRet = "";
                            break;
                    }
                    break;
                case arloBridge_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            Log.d(TAG_LOG, "ArloBridge plugin URL: " + sRet);
                            break;
                    }
                    break;
                case arloBridge_press_sync:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "pressSync");
                            Log.d(TAG_LOG, "ArloBridge pressSync URL: " + sRet);
                            break;
                    }
                    break;
                case arloBridge_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionFailed");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            currentPage = SetupPages.arloBridge_connectionInProgress;
                            break;
                    }
                    break;
                case arloBridge_wifiError:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "wifiError");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            currentPage = SetupPages.arloBridge_plugin;
                            break;
                    }
                    break;
                case arloBridge_resetDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "resetDevice");
                            break;
                    }
                    break;
                case arloBridge_updateCheck:
                    switch (nMovement) {
                        case CURRENT:
                            // The firmware pages map to the fwUpdate* URL elements of the bridge
                            // device entry.
                            sRet = getDeviceUrl("bridge", "fwUpdateCheck");
                            break;
                    }
                    break;
                case arloBridge_updateCheckFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateCheckFailed");
                            break;
                    }
                    break;
                case arloBridge_updateAvailable:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
                            break;
                        case NEXT:
                            // Update available NEXT moves to the in-progress page; onCreate starts
                            // the update there.
                            sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
                            currentPage = SetupPages.arloBridge_updateInProgress;
                            break;
                    }
                    break;
                case arloBridge_updateInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
                            break;
                    }
                    break;
                case arloBridge_updateError:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateFailed");
                            break;
                        case NEXT:
                            // Update error NEXT goes back to the update offer.
                            sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
                            currentPage = SetupPages.arloBridge_updateAvailable;
                            break;
                    }
                    break;
                case arloBridge_updateComplete:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateDone");
                            break;
                    }
                    break;
                case arloLights_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "plugin");
                            break;
                    }
                    break;
                case arloLights_tutorial_1:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "tutorial1");
                            break;
                        case NEXT:
                            // The tutorial steps forward one page per NEXT. The last tutorial page
                            // has no entry here; onContinue exits setup from it.
                            sRet = getDeviceUrl("lights", "tutorial2");
                            currentPage = SetupPages.arloLights_tutorial_2;
                            break;
                    }
                    break;
                case arloLights_tutorial_2:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "tutorial2");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("lights", "tutorial3");
                            currentPage = SetupPages.arloLights_tutorial_3;
                            break;
                    }
                    break;
                case arloLights_sync_complete:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "syncComplete");
                            break;
                    }
                    break;
                case arloLights_press_sync:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "pressSync");
                            break;
                        case NEXT:
                            // Press sync NEXT moves to the lights in-progress page, where
                            // onPageFinished starts the two-minute timeout.
                            sRet = getDeviceUrl("lights", "connectionInProgress");
                            currentPage = SetupPages.arloLights_connectionInProgress;
                            break;
                    }
                    break;
                case arloLights_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "connectionInProgress");
                            break;
                    }
                    break;
                case arloLights_add_battery:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "addBattery");
                            break;
                        case NEXT:
                            // Add battery NEXT goes to the lights press-sync page.
                            sRet = getDeviceUrl("lights", "pressSync");
                            currentPage = SetupPages.arloLights_press_sync;
                            break;
                    }
                    break;
                case arloLights_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "connectionFailed");
                            break;
                    }
                    break;
                case arloBridge_troubleshoot:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "troubleshoot");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            currentPage = SetupPages.arloBridge_plugin;
                            break;
                    }
                    break;
                case arloBridge_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            break;
                    }
                    break;
                case arloLights_qr_how_to:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("lights", "qrHowTo");
                            break;
                    }
                    break;
            }
        } catch(Throwable th){
            Log.e(TAG_LOG, "Error Processing URL for Bridge and Lights");
            if(th.getMessage() != null) {
                Log.e(TAG_LOG, th.getMessage());
            }
        }
        return sRet;
    }

    /**
     * Bridge-only table. It has the bridge and firmware pages of the bridge-and-lights table
     * without the light pages, plus arloBridge_qrHowTo, whose CURRENT opens the scanner and
     * returns the empty string instead of a page.
     */
    public String GetURLForArloBridge(Movement nMovement) {
        String sRet = null;
        try {
            currentPageType = SetupType.arloBridge;
            switch (currentPage) {
                case addDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.addDevice;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()) return null;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");

                                Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                sRet = "";

                            } else {
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;
                case deviceselection:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.deviceselection;
                            break;
                        case NEXT:
                            if (!NetworkUtils.getInstance().checkForWiFi()) return null;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                currentPage = SetupPages.arloBridge_qrHowTo;

                                Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                sRet = "";
                            } else {
                                sRet = getDeviceUrl("bridge", "bleAndroid");
                                currentPage = SetupPages.arloBridge_bleAndroid;
                            }
                            break;
                    }
                    break;
                case arloBridge_bleAndroid:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "bleAndroid");
                            currentPage = SetupPages.arloBridge_bleAndroid;
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "qrHowTo");
                            currentPage = SetupPages.arloBridge_qrHowTo;

                            Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                            intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                            startActivity(intent);
                            sRet = "";
                            break;
                    }
                    break;
                case arloBridge_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            Log.d(TAG_LOG, "ArloBridge plugin URL: " + sRet);
                            break;
                    }
                    break;
                case arloBridge_press_sync:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "pressSync");
                            Log.d(TAG_LOG, "ArloBridge pressSync URL: " + sRet);
                            break;
                    }
                    break;
                case arloBridge_connectionFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionFailed");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            currentPage = SetupPages.arloBridge_connectionInProgress;
                            break;
                    }
                    break;
                case arloBridge_wifiError:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "wifiError");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            currentPage = SetupPages.arloBridge_plugin;
                            break;
                    }
                    break;
                case arloBridge_resetDevice:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "resetDevice");
                            break;
                    }
                    break;
                case arloBridge_updateCheck:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateCheck");
                            break;
                    }
                    break;
                case arloBridge_updateCheckFailed:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateCheckFailed");
                            break;
                    }
                    break;
                case arloBridge_updateAvailable:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
                            currentPage = SetupPages.arloBridge_updateInProgress;
                            break;
                    }
                    break;
                case arloBridge_updateInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
                            break;
                    }
                    break;
                case arloBridge_updateError:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateFailed");
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
                            currentPage = SetupPages.arloBridge_updateAvailable;
                            break;
                    }
                    break;
                case arloBridge_updateComplete:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "fwUpdateDone");
                            break;
                    }
                    break;

                case arloBridge_troubleshoot:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "troubleshoot");
                            Log.d(TAG_LOG, "ArloBridge troubleshoot URL: " + sRet);
                            break;
                        case NEXT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            currentPage = SetupPages.arloBridge_plugin;
                            break;
                    }
                    break;
                case arloBridge_connectionInProgress:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "connectionInProgress");
                            break;
                    }
                    break;
                case arloBridge_qrHowTo:
                    switch (nMovement) {
                        case CURRENT:
                            // Loading the how-to page by itself goes straight to the scanner,
                            // which shows the same URL.
                            sRet = getDeviceUrl("bridge", "qrHowTo");
                            currentPage = SetupPages.arloBridge_qrHowTo;

                            Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                            intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                            startActivity(intent);
                            sRet = "";
                            break;
                    }
                    break;
            }
        } catch(Throwable th){
            Log.e(TAG_LOG, "Error Processing URL for Bridge");
            if(th.getMessage() != null) {
                Log.e(TAG_LOG, th.getMessage());
            }
        }
        return sRet;
    }

	/**
	 * Table for changing a bridge's Wi-Fi. The Bluetooth page's NEXT opens the scanner with the
	 * unplug how-to URL. The unplugQR page, loaded with CURRENT, hands over to gotoBridgeSetup and
	 * finishes this activity, so no page is shown for it. The remaining pages mostly reload with
	 * CURRENT.
	 */
	public String GetURLForArloBridgeWiFi(Movement nMovement) {
		String sRet = null;
		try {
			currentPageType = SetupType.arloBridgeWiFi;

			switch (currentPage) {
				case arloBridge_bleAndroid:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "bleAndroid");
						currentPage = SetupPages.arloBridge_bleAndroid;
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// Uses the unplug how-to instead of the plain how-to page used by the
						// other bridge flows.
						sRet = getDeviceUrl("bridge", "qrHowToUnplug");
						Log.d(TAG_LOG, "ArloBridge qrHowToUnplug = " + sRet);
						currentPage = SetupPages.arloBridge_unplugQR;
						Intent intentMoveToQRCode = new Intent(this, SetupScanQRCodeActivity.class);
						intentMoveToQRCode.putExtra("com.torvilor.android.SETUP_URL", sRet);
						startActivity(intentMoveToQRCode);
						sRet = "";
						break;
					default:
						break;
					}
					break;

				case arloBridge_pluginNoLED:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "pluginNoLED");
						Log.d(TAG_LOG, "ArloBridge pluginNoLED URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_press_sync:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "pressSync");
						Log.d(TAG_LOG, "ArloBridge pressSync URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_unplugQR:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "qrHowToUnplug");
						Log.d(TAG_LOG, "ArloBridge qrHowToUnplug = " + sRet);
						currentPage = SetupPages.arloBridge_unplugQR;
						// Head right to bridge setup instead of the stub
						gotoBridgeSetup();
						// Finishing removes this empty page from the back stack, so going back
						// from the scanner skips it.
						finish();
						sRet = "";
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_connectionFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "connectionFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "connectionInProgress");
						currentPage = SetupPages.arloBridge_connectionInProgress;
						break;
					default:
						break;
					}
					break;

				case arloBridge_wifiError:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "wifiError");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "plugin");
						currentPage = SetupPages.arloBridge_plugin;
						break;
					default:
						break;
					}
					break;

				case arloBridge_resetDevice:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "resetDevice");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_troubleshoot:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "troubleshoot");
						Log.d(TAG_LOG, "ArloBridge troubleshoot URL: " + sRet);
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "plugin");
						currentPage = SetupPages.arloBridge_plugin;
						break;
					default:
						break;
					}
					break;

				case arloBridge_connectionInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "connectionInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

			}


		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for Bridge WiFi change");

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	}

	/**
	 * Lights table for users who already have a bridge. From addDevice, NEXT checks Wi-Fi, then
	 * Bluetooth (showing the lights Bluetooth page when it is off), and otherwise moves the static
	 * state to the lights selection page and returns the empty string. The remaining cases map
	 * bridge firmware and light pages as in the bridge-and-lights table.
	 */
	public String GetURLForArloLights(Movement nMovement) {
		String sRet = null;
		try {
			currentPageType = SetupType.arloLights;

			switch (currentPage) {
				case addDevice:
				{
					switch (nMovement) {
						case CURRENT:
							sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
							currentPageType = SetupType.DeviceSelection;
							currentPage = SetupPages.addDevice;
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// Check Network Connectivity
							if (!NetworkUtils.getInstance().checkForWiFi()) {
								// Without Wi-Fi, sRet stays null and the flow type stays
								// arloLights.
								break;
							}
							// Check for BLE Hardware
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
								// The lights Bluetooth page uses the bridge entry's "bleAND" URL
								// element.
								sRet = getDeviceUrl("bridge", "bleAND");
								currentPage = SetupPages.arloLights_ble_AND;
								break;
							}

                            // The selection URL is looked up and then replaced by the empty
                            // string, so the caller opens nothing and only the static state moves
                            // to the selection page.
                            sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectLights.name());
                            currentPageType = SetupType.DeviceSelection;
                            currentPage = SetupPages.arloLights_select_lights;
                            sRet = "";
                            break;
                    }
				}
				break;

				case arloLights_troubleshoot:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "troubleshoot");
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateCheck:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateCheck");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateCheckFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateCheckFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateAvailable:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						// Update available NEXT moves to the in-progress page.
						sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
						currentPage = SetupPages.arloBridge_updateInProgress;
						break;
					default:
						break;
					}
					break;

				case arloBridge_updateInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;
				case arloBridge_updateError:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("bridge", "fwUpdateAvailable");
						currentPage = SetupPages.arloBridge_updateAvailable;
						break;
					default:
						break;
					}
					break;
				case arloBridge_updateComplete:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("bridge", "fwUpdateDone");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_plugin:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "plugin");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_tutorial_1:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "tutorial1");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "tutorial2");
						currentPage = SetupPages.arloLights_tutorial_2;
						break;
					default:
						break;
					}
					break;

				case arloLights_tutorial_2:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "tutorial2");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "tutorial3");
						currentPage = SetupPages.arloLights_tutorial_3;
						break;
					default:
						break;
					}
					break;

				case arloLights_sync_complete:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "syncComplete");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_press_sync:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "pressSync");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "connectionInProgress");
						currentPage = SetupPages.arloLights_connectionInProgress;
						break;
					default:
						break;
					}
					break;

				case arloLights_connectionInProgress:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "connectionInProgress");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_add_battery:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "addBattery");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						sRet = getDeviceUrl("lights", "pressSync");
						currentPage = SetupPages.arloLights_press_sync;
						break;
					default:
						break;
					}
					break;

				case arloLights_connectionFailed:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "connectionFailed");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;

				case arloLights_qr_how_to:
					switch (nMovement) {
					case CURRENT:
						sRet = getDeviceUrl("lights", "qrHowTo");
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
					break;
					

				case arloLights_select_lights: {
					switch (nMovement) {
					case CURRENT:
						// The selection page is reloaded as a DeviceSelection page, so
						// formSetupUrl and the later fragment links in onPageFinished see that
						// type.
						sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectLights.name());
						currentPageType = SetupType.DeviceSelection;
						currentPage = SetupPages.arloLights_select_lights;
						break;
					case PREVIOUS:
						break;
					case NEXT:
						break;
					default:
						break;
					}
				}
				break;

			}


		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for Bridge and Lights");

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	}

	/**
	 * arlobaby table. deviceselection NEXT needs Wi-Fi. Then, in the BLE flow with Bluetooth off,
	 * it opens the turn-Bluetooth-on page through SetupStubActivity; otherwise it shows the
	 * warning page. Warning NEXT opens plugin through the stub. Plugin NEXT leads to press sync in
	 * the BLE flow, or to the Wi-Fi password screen. Press sync NEXT opens the BLE device list or
	 * the QR how-to page.
	 */
	public String GetURLForBabyCam(Movement nMovement)	{

		String sRet = null;
		try {
			switch (currentPage) {
				case deviceselection:
					switch (nMovement) {
						case CURRENT:
							// CURRENT reloads the device selection page and resets the static
							// state to it.
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// Check Network Connectivity
							if (!NetworkUtils.getInstance().checkForWiFi()) {
								break;
							}
							else if (isBLEFlow && !BLEUtils.getInstance().isBLEOn()) {
								// The stub opens the Bluetooth page, whose Continue requests
								// Bluetooth. onActivityResult restarts this flow once Bluetooth is
								// on. The empty string stops the caller from opening another page.
								Intent intent = new Intent(this, SetupStubActivity.class);
								intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.arlobaby);
								intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arlobaby_turnBluetoothOn);
								startActivity(intent);
								sRet = "";
								break;
							}
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);

							break;

					}
					break;

				case arlobaby_warning:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);
							break;
						case PREVIOUS:
							sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name());
							currentPageType = SetupType.DeviceSelection;
							currentPage = SetupPages.deviceselection;
							break;
						case NEXT:
							// Opens the plugin page through the stub rather than returning its
							// URL, and returns the empty string.
							Intent intent = new Intent(this, SetupStubActivity.class);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.arlobaby);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arlobaby_plugin);
							startActivity(intent);
							sRet = "";
							break;

					}
					break;

				case arlobaby_troubleshoot:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "troubleshoot"),
									currentPageType,
									SetupPages.arlobaby_troubleshoot);
							break;
					}
					break;

				case arlobaby_reset:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "resetDevice"),
									currentPageType,
									SetupPages.arlobaby_reset);
							break;
					}
					break;

				case arlobaby_connection_failed:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "connectionFailed"),
									currentPageType,
									SetupPages.arlobaby_connection_failed);
							break;
					}
					break;

				case arlobaby_connection:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "connectionInProgress"),
									currentPageType,
									SetupPages.arlobaby_connection);
							break;
					}
					break;

				case arlobaby_qr_how_to:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "qrHowTo"),
									currentPageType,
									SetupPages.arlobaby_qr_how_to);
							break;
						case PREVIOUS:
							// PREVIOUS from the QR how-to page goes back to press sync.
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
									currentPageType,
									SetupPages.arlobaby_press_sync);
							break;
						case NEXT:
							Intent intentMoveToQRCode = new Intent(this, SetupShowQRCode.class);
							startActivity(intentMoveToQRCode);
							break;
					}
					break;

				case arlobaby_press_sync:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
									currentPageType,
									SetupPages.arlobaby_press_sync);
							break;
						case NEXT:
							if (isBLEFlow) { // If BLE flow, go to BLE list
								// In the BLE flow, press sync NEXT opens the BLE device list and
								// returns null.
								Intent nextIntent = new Intent(this, SetupBLEListActivity.class);
								startActivity(nextIntent);
							} else { // else, just move to the next webView
								sRet = SetFlowPage(
										getDeviceUrl(SetupType.arlobaby.name(), "qrHowTo"),
										currentPageType,
										SetupPages.arlobaby_qr_how_to);
							}
							break;
					}
					break;

				case arlobaby_plugin:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "plugin"),
									SetupType.arlobaby,
									SetupPages.arlobaby_plugin);
							break;
						case PREVIOUS:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.arlobaby.name(), "warning"),
									SetupType.arlobaby,
									SetupPages.arlobaby_warning);
							break;
						case NEXT:
							// In the BLE flow, the Wi-Fi password step is skipped and plugin leads
							// to press sync.
							if (isBLEFlow) { // If BLE flow, go to the Press Sync screen
								sRet = SetFlowPage(
										getDeviceUrl(SetupType.arlobaby.name(), "pressSync"),
										SetupType.arlobaby,
										SetupPages.arlobaby_press_sync);
							}
							else { // else, go to wifi password page
								Intent intent = new Intent(this, SetupWiFiPassword.class);
								intent.putExtra("currentPageType", currentPageType);
								startActivity(intent);
							}
							break;
					}
					break;

			} // switch (currentPage)
		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for babyCam" );

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	} // GetURLForBabyCam

	/**
	 * LTE camera table. deviceselection NEXT opens lte_setup through the stub and returns the
	 * empty string. The other pages only reload with CURRENT, and lte_setup PREVIOUS goes back to
	 * device selection. The QR code steps are driven from onContinue and retrieveQRCodeLTE.
	 */
	public String GetURLForlteCamera(Movement nMovement)	{

		String sRet = null;
		try {
			switch (currentPage) {

				case lte_setup:
					switch (nMovement) {
						case CURRENT:
							// lte_setup shows the device entry's "plugin" URL element and sets the
							// flow type to lteCamera.
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "plugin"),
									SetupType.lteCamera,
									SetupPages.lte_setup);
							break;
						case PREVIOUS:
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case NEXT:
							break;
					}
					break;

				case deviceselection:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()),
									SetupType.DeviceSelection,
									SetupPages.deviceselection);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							// NEXT from selection re-enters through the stub at lte_setup, whose
							// bottom panel offers APN editing.
							Intent intent = new Intent(this, SetupStubActivity.class);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
							intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_setup);
							startActivity(intent);
							sRet = "";
							break;
					}
					break;

				case lte_how_to:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "qrHowTo"),
									currentPageType,
									SetupPages.lte_how_to);
							break;
					}
					break;

				case lte_reset_howto:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "resetHowTo"),
									currentPageType,
									SetupPages.lte_reset_howto);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_reset_complete:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "resetComplete"),
									SetupType.lteCamera,
									SetupPages.lte_reset_complete);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_connecting:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "connectionInProgress"),
									currentPageType,
									SetupPages.lte_connecting);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_connection_failed:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "connectionFailed"),
									currentPageType,
									SetupPages.lte_connection_failed);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

				case lte_troubleshoot:
					switch (nMovement) {
						case CURRENT:
							sRet = SetFlowPage(
									getDeviceUrl(SetupType.lteCamera.name(), "troubleshoot"),
									currentPageType,
									SetupPages.lte_troubleshoot);
							break;
						case PREVIOUS:
							break;
						case NEXT:
							break;
					}
					break;

			} // switch (currentPage)
		} catch (Throwable th) {

			Log.e(TAG_LOG, "Error Processing URL for lteCamera" );

			if (th.getMessage() != null)
				Log.e(TAG_LOG, th.getMessage());

		}
		return sRet;
	} // GetURLForlteCamera


    /**
     * arloqs table. deviceselection NEXT restarts setup at the connection-type page and returns
     * null. The user's connection-type choice comes back as a /poe, /ethernet or /wifi fragment,
     * handled by onPageFinished and GetURLForDevice. PoE and Ethernet pages lead to the
     * in-progress page, plugin NEXT opens the Wi-Fi password screen, and pc_qr_how_to is delegated
     * to the arloq table.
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
                            if(!NetworkUtils.getInstance().checkForWiFi()) {
                                sRet = null;
                            } else {
                                // Finding the connection-type URL needs Wi-Fi. Without it, the
                                // result is null.
                                sRet = SetFlowPage(getDeviceUrl(SetupType.arloqs.name(),"connectionType"), SetupType.arloqs, SetupPages.arloqs_connectiontype);

                                // Restart setup in the ArloQ Plus flow
                                this.restartSetup(SetupType.arloqs, this.formSetupUrl(sRet));
                                // null so the caller opens nothing, since restartSetup has taken
                                // over.
                                sRet = null;

                            }
                            break;
                    }
                    break;
                case pc_troubleshoot:
                    switch (nMovement) {
                        case CURRENT:
                            // Tries the arloqs troubleshooting URL first and falls back to the
                            // arloq one when it is missing or the lookup throws.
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
                    sRet = GetURLForPowerCamera(nMovement);
                    break;
                case arloqs_poesetup:
                    switch (nMovement) {
                        case CURRENT:
                            // PoE and Ethernet setup pages keep the flow type and lead with NEXT
                            // to the connecting page.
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
                            // NEXT on the failure page acts as back and returns null.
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
                            sRet = getDeviceUrl(SetupType.arloqs.name(),"qrHowTo");
                            // Press sync NEXT moves to the shared pc_qr_how_to page. Later lookups
                            // for that page go to the arloq table through the case above.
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

    /**
     * Central router. It picks a table from a device string or flow name and returns a full URL
     * via formSetupUrl, or null or empty when there is nothing to open. Special cases come first:
     * addDevice, the arloqs connection-type choices, "camera" (which opens the base station
     * picker) and the reset strings. Other strings are folded onto a base flow name and dispatched
     * by name. Bridge, tracker and lights flows are dispatched using the static currentPageType.
     */
    public String GetURLForDevice(String sDevice, Movement nMovement) {
        if ((sDevice.contentEquals("camera")||sDevice.contentEquals("/camera")) && nMovement == Movement.NEXT && VuezoneModel.GetIsPureFriend()) {
            // After this replacement the "camera" branch below no longer matches, so the base
            // station picker is not opened there.
            sDevice = "/basestation";
        }
        
        
        Log.d(TAG_LOG,"APD BridgeAndTracker Display Page Info, isBridgeAndTrackerFlow: " + isBridgeAndTrackerFlow + " sDevice: " + sDevice + " setupType: " + currentPageType.name() + " currentPage: " + currentPage.name());

        String sRet=null;
        try {
            // On addDevice, every movement returns the empty string except CURRENT, which reloads
            // the add-device selection. This check comes before any device string is looked at.
            if (currentPage == SetupPages.addDevice) {
                sRet = "";
                if (nMovement == Movement.CURRENT) {
                    currentPageType = SetupType.DeviceSelection;
                    currentPage =SetupPages.addDevice;
                    sRet = DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.addDevice.name());
                }
            }
            else if(currentPage == SetupPages.arloqs_connectiontype){
                // On the connection-type page, the device string is the user's choice. The first
                // three choices set arloqs through SetFlowPage anyway. Only the arloqs_settings
                // string keeps the current type. Any other string leaves sRet null.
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
                // Choosing a camera opens the base station picker on NEXT. Every movement returns
                // the empty string here.
                sRet="";
                if(nMovement== Movement.NEXT){
                    currentPageType=SetupType.basestation;
                    currentPage=SetupPages.selectBasestation;
                    startActivity(new Intent(this, SetupSelectBaseStationActivity.class));
                }
            }
            else if(sDevice.contentEquals("/resetArloQ")){
                // Reset requests from the web page map to the reset pages of the arloq flow here
                // and of the arloqs flow just below.
                sRet= getDeviceUrl(SetupType.arloq.name(),"resetDevice");
                currentPageType=SetupType.arloq;
                currentPage = SetupPages.pc_reset;

            } else if(sDevice.contentEquals("/resetArloQPro") || sDevice.contentEquals("/resetArloQPlus")){
                sRet= getDeviceUrl(SetupType.arloqs.name(),"resetDevice");
                currentPageType = SetupType.arloqs;
                currentPage = SetupPages.arloqs_resetdevice;
            } else {
                // Settings and variant flow names are folded onto their base flow, so the same
                // table serves both setup and settings. For example, arlobaby_lcd becomes
                // arlobaby.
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
                    // Bridge names become "bridge", or "tracker" while the static page is a
                    // tracker page. Later tracker steps of the bridge-and-tracker flow therefore
                    // still reach the bridge-and-tracker table.
                    sDevice = "bridge";
                    if(currentPage == SetupPages.arloTracker_plugin || currentPage == SetupPages.arloTracker_pairing || currentPage == SetupPages.arloTracker_connectionInProgress
                            || currentPage == SetupPages.arloTracker_syncComplete || currentPage == SetupPages.arloTracker_connectionFailed) {
                        sDevice = "tracker";
                    }
                } else if(sDevice.contentEquals("/tracker") || sDevice.equalsIgnoreCase(SetupType.arloTracker.name())) {
                    sDevice = "tracker";
                } else if(sDevice.equalsIgnoreCase(SetupType.arloBridgeAndLights.name()) || currentPage == SetupPages.deviceselection && (sDevice.contentEquals("/lights") || sDevice.contentEquals("lights"))) {
                    // Lights strings map to "bridge" only on the device selection page, or for the
                    // bridge-and-lights name. While a light page is showing, they become "lights"
                    // instead.
                    sDevice = "bridge";
                    if(currentPage == SetupPages.arloLights_add_battery || currentPage == SetupPages.arloLights_ble_AND || currentPage == SetupPages.arloLights_connectionFailed
                            || currentPage == SetupPages.arloLights_connectionInProgress || currentPage == SetupPages.arloLights_troubleshoot
                            || currentPage == SetupPages.arloLights_press_sync || currentPage == SetupPages.arloLights_qr_how_to || currentPage == SetupPages.arloLights_sync_complete
                            || currentPage == SetupPages.arloLights_tutorial_1 || currentPage == SetupPages.arloLights_tutorial_2 || currentPage == SetupPages.arloLights_tutorial_3
                            || currentPage == SetupPages.arloLights_plugin) {
                        sDevice = "lights";
                    }

                }

                // Dispatch by the folded name. Bridge and lights tables are chosen from the static
                // flow type, so currentPageType must already be set for those flows.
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
                    // The tracker-only table is used when the flow is arloTracker or the
                    // bridge-and-tracker flag is off.
                    Log.d(TAG_LOG,"APD SetupInformational calling GetURLForArloTracker");
                    sRet = GetURLForArloTracker(nMovement);
                } else if(currentPageType == SetupType.arloLights) {
                    // This check and the next two look only at the flow type, not at sDevice.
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
            // A failure leaves sRet as it was, and that value still goes through formSetupUrl.
            if (t.getMessage()!=null)
                Log.e("TAG", "Message: " + t.getMessage());
        }
        // The base URL is added here, after the table has already moved the static page.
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
     * Shows a specific message only on the lights failure page. The message is chosen by the
     * "errorCode" extra, which onNotification attaches when the code is positive. A missing or
     * unknown code keeps the view hidden.
     */
    void displayErrorMessageByPage(SetupPages page) {
        ArloTextView tvErrorMessage = (ArloTextView) findViewById(R.id.errorMessage);
        tvErrorMessage.setVisibility(View.GONE);
        if(page == SetupPages.arloLights_connectionFailed) {
            tvErrorMessage.setVisibility(View.VISIBLE);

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

    /**
     * Sets up the footer link for the page: its text, color and click action. The footer is
     * visible and clickable only when a case enables it. Each call clears the text and resets the
     * color first. The click listener is not cleared, but the footer is disabled and gone on pages
     * that do not enable it.
     */
    void HideFooterByPage(final SetupPages setupPage) {
        ArloTextView tvFooter = (ArloTextView) findViewById(R.id.footer);
        if(tvFooter != null) {
            tvFooter.setText("");
            tvFooter.setTextColor(getResources().getColor(R.color.arlo_black));
            boolean bEnable = false;
            switch (setupPage) {
                case lte_connection_failed:
                    // The APN link appears only in a new LTE setup, not in the settings flow. It
                    // reopens lte_setup through the stub with SETUP_REQUEST_APN, the same flag
                    // name that onPageFinished reads from its own intent to skip QR code
                    // generation.
                    if ( currentPageType == SetupType.lteCamera) {
                        bEnable = true;
                        tvFooter.setText(Html.fromHtml(getString(R.string.system_setup_lte_mvno_discovery_failed_pg_link_edit_apn_info)));
                        tvFooter.setTextColor(ContextCompat.getColor(this, R.color.arlo_gray_section_name));
                        tvFooter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent newIntent = new Intent(SetupInformational.this, SetupStubActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
                                bundle.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_setup);
                                bundle.putBoolean("com.torvilor.android.SETUP_REQUEST_APN", true);
                                newIntent.putExtras(bundle);
                                // CLEAR_TOP returns to an existing stub instance and closes the
                                // setup pages above it.
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(newIntent);
                            }
                        });
                    }
                    break;
                case arlobaby_press_sync:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_bbc_plugin_cam_info_help_me_understand));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arlobaby_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arlobaby_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case routerM1_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerM1_help);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloBridge_plugin:
                case arloBridge_pluginNoLED:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_what_led_mean));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arloBridge_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloBridge_connectionFailed:
                case arloBridge_wifiError:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case arloBridge_updateError:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.setup_firmware_link_try_again_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, false);
                        }
                    });
                    break;
                case bs_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case bs_reset:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_factory_reset_activity_exit_setup));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, false);
                        }
                    });
                    break;
                case routerOrbi_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerOrbi_help);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case routerOrbi_pairingFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityNeedHelp();
                        }
                    });
                    break;
                case routerM1_pairingFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityNeedHelp();
                        }
                    });
                    break;
                case routerOrbi_sync1:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_cam_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, true);
                        }
                    });
                    break;
                case routerM1_sync1:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_cam_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, true);
                        }
                    });
                    break;
                case routerOrbi_syncComplete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_another));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerOrbi_sync1);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case routerM1_syncComplete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_another));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerM1_sync1);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloLights_plugin:
                    // The "add light later" link shows only in flows that are adding lights.
                    // Otherwise the footer stays hidden.
                    if(currentPageType != SetupType.arloBridgeAndLights && currentPageType != SetupType.arloLights) break;
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_add_light_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setPaintFlags(tvFooter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    // The lambda hands over to a static helper that logs any exception from
                    // exitSetup.
                    tvFooter.setOnClickListener(v -> exitSetupFromFooter(SetupInformational.this, v));
                    break;
                case arloLights_sync_complete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_add_another_light));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setPaintFlags(tvFooter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The scanner is started without extras, so the static page is moved
                            // to the lights QR step before it opens.
                            currentPage = SetupPages.arloLights_qr_how_to;
                            startActivity(new Intent(SetupInformational.this, SetupScanQRCodeActivity.class));
                        }
                    });
                    break;
                case arloLights_press_sync:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_what_led_mean));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arloLights_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                // The battery page has no footer; bEnable stays false.
                case arloLights_add_battery:
                    break;
                case arloLights_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case arloTracker_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                default:
                    bEnable = false;
                    break;
            }
            tvFooter.setEnabled(bEnable);
            tvFooter.setVisibility(bEnable ? View.VISIBLE : View.GONE);
            tvFooter.setClickable(bEnable);
        }
    }

    /**
     * Static helper for the lights footer lambda. An exception from exitSetup is only logged, so a
     * failed exit leaves the user on the page.
     */
    static void exitSetupFromFooter(SetupInformational reference, View v){
        try {
            reference.exitSetup(reference, true);
        } catch (Exception ex) {
            Log.d(TAG_LOG, ex.getMessage());
        }
    }

    /**
     * Sets the Continue label and visibility, plus the secondary button, for each page. Continue
     * is shown with the generic label unless a case changes it. Waiting pages (connecting,
     * pairing, scanning, updating, selection) hide it; they move on through the timers, scans and
     * notifications started elsewhere. The secondary button shows only where a case turns it on.
     */
    void HideContinueButtonByPage(final SetupPages setupPage){

        //Continue button
        Button bContinue = (Button) findViewById(R.id.setup_informational_btn_continue);

        // Hidden before the null check, so it stays hidden even when the layout lacks a Continue
        // button.
        bSecondary.setVisibility(View.GONE);

        if(bContinue != null) {
            boolean bEnable = true;
            boolean bSecondaryEnable = false;
            bContinue.setText(R.string.activity_continue);
            switch (setupPage) {
                case deviceselection:
                    bEnable = false;
                    break;
                // Connecting pages hide Continue. onResume's StartLocates or ping decides what
                // comes next.
                case pc_connection:
                case bs_connection:
                    //scanning
                case arlobaby_connection:
                case router_connectionInProgress:
                    bEnable = false;
                    break;
                case selectBasestation:
                    //invisible
                    bEnable = false;
                    break;
                case addDevice:
                    //invisible
                    bEnable = false;
                    break;
                case pc_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                // The base station failure page offers "search again" plus a factory-reset
                // secondary button. onClick opens the reset page for a result.
                case bs_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondaryEnable = true;
                    break;
                case bs_reset:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case pc_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case bs_troubleshoot:
                case bs_troubleshootBS:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case router_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case arloLights_troubleshoot:
                case arloLights_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloqs_connection:
                case arloqs_resetdevice:
                    //scanning
                    bEnable = false;
                    break;
                case arloqs_ethernetSetup:
                    break;
                case arloqs_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloqs_plugin:
                    break;
                case arloqs_connectiontype:
                    bEnable = false;
                    break;
                case lte_how_to:
                    //next step
                    break;
                case lte_setup:
                    bEnable = true;
                    break;
                // Bluetooth pages relabel Continue to turn Bluetooth on. onContinue shows the
                // enable dialog from it.
                case arloBridge_bleAndroid:
                case arloLights_ble_AND:
                    bEnable = true;
                    bContinue.setText(getString(R.string.lights_setup_cta_turn_bluetooth_on));
                    break;
                case lte_reset_howto:
                    bContinue.setText(getString(R.string.system_setup_arlo_go_factory_reset_activity_button_show_me_qr_code));
                    break;
                // After an LTE reset, Continue retries setup and the secondary button exits. In
                // the settings flow, onClick returns to settings instead.
                case lte_reset_complete:
                    bContinue.setText(R.string.system_setup_factory_reset_activity_button_try_setup_again);
                    bSecondary.setText(R.string.system_setup_factory_reset_activity_exit_setup);
                    bSecondaryEnable = true;
                    break;
                case lte_connecting:
                    //scanning
                    bEnable = false;
                    break;
                case lte_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case lte_sync:
                    bContinue.setText(R.string.system_setup_lte_title_finish);
                    break;
                case lte_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arlobaby_troubleshoot:
                    bContinue.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    break;
                case routerM1_troubleshoot:
                case routerOrbi_troubleshoot:
                    bEnable = false;
                    break;
                case arlobaby_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondaryEnable = true;
                    break;
                case arlobaby_reset:
                    bEnable = false;
                    break;
                case routerM1_plugin:
                    bContinue.setText(R.string.activity_next);
                    break;
                case pc_reset:
                    bEnable = false;
                    break;
                case routerM1_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerM1_connection_in_progress:
                case routerM1_pairing:
                case arloBridge_press_sync:
                    bEnable = false;
                    break;
                case arlobaby_turnBluetoothOn:
                    bContinue.setText("Turn Bluetooth On");
                    break;
                case arloBridge_plugin:
                    bEnable = true;
                    bContinue.setText(getString(R.string.lights_setup_activity_blinking_amber));
                    break;
                case arloBridge_unplugQR:
                    break;
                case arloBridge_troubleshoot:
                    bContinue.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again));
                    break;
                case arlobaby_warning:
                    bContinue.setText(R.string.system_setup_bbc_activity_i_understand);
                    break;
                case arloBridge_connectionFailed:
                case arloBridge_wifiError:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    bContinue.setBackgroundResource(R.drawable.selector_button_green_rounded);
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondary.setBackgroundResource(R.drawable.selector_button_black_rounded);
                    bSecondaryEnable=true;
                    break;
                case arloBridge_resetDevice:
                    bContinue.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again));
                    break;
                // The update check runs from onCreate with no user action, so Continue is hidden
                // until a result page opens.
                case arloBridge_updateCheck:
                    bEnable = false;
                    break;
                case arloBridge_updateCheckFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloBridge_updateAvailable:
                    bContinue.setText(R.string.setup_firmware_cta_update_firmware);
                    break;
                case arloBridge_updateInProgress:
                    bEnable = false;
                    break;
                case arloBridge_updateError:
                    //offers try again
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloBridge_updateComplete:
                    break;
                case arloLights_press_sync:
                    bContinue.setText(getString(R.string.lights_setup_activity_blinking_blue));
                    break;
                case arloLights_connectionInProgress:
                case arloBridge_connectionInProgress:
                case arloTracker_connectionInProgress:
                    bEnable = false;
                case arloLights_select_lights:
                    bEnable = false;
                    break;
                case routerOrbi_connectionInProgress:
                    bEnable = false;
                    break;
                case routerOrbi_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerOrbi_help:
                    bContinue.setText(R.string.orbi_cta_go_to_orbi);
                    break;
                case routerM1_help:
                    bContinue.setText(R.string.mr_cta_go_to_m1);
                    break;
                case routerOrbi_pairing:
                    bEnable = false;
                    break;
                case routerM1_pairingFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerOrbi_pairingFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;

                case arloTracker_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                // The finish label is upper-cased at run time rather than taken as stored.
                case arloTracker_syncComplete:
                    bContinue.setText(getString(R.string.system_setup_lte_title_finish).toUpperCase());
                    break;
                case arloTracker_plugin:
                case arloTracker_pairing:
                    bEnable = false;
                    break;
                default:
                    break;
            }
            // A disabled button is also removed from the layout (GONE), not only greyed out.
            bContinue.setEnabled(bEnable);
            bContinue.setVisibility(bEnable ? View.VISIBLE : View.GONE);
            bSecondary.setVisibility((bSecondaryEnable) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the help site in WebFrameActivity. The URL is the string resource with the app
     * language appended.
     */
    public void openCommunityHelp(){
        Intent newIntentCommunityHelp = new Intent(this, WebFrameActivity.class);
        newIntentCommunityHelp.putExtra ("URL", getString(R.string.get_community_help) + LocaleChangeReceiver.getLanguage());
        startActivity(newIntentCommunityHelp);
    }

    void GetQRCodeForFactoryReset(){
    }
    

    //open the help page for the current router type
    public void openCommunityNeedHelp(){

        // Opens the flow's own help URL from DeviceSupport. For any flow other than the two router
        // flows, WebFrameActivity starts without a URL extra.
        Intent intent = new Intent(this, WebFrameActivity.class);
        if (SetupInformational.currentPageType == SetupType.routerOrbi){
			intent.putExtra("URL", DeviceSupport.getInstance()
					.getDeviceByDeviceType(SetupType.routerOrbi.name()).getUrl("needHelp"));
        } 
        else
        	if (SetupInformational.currentPageType == SetupType.routerM1){
            	intent.putExtra("URL", DeviceSupport.getInstance()
    			.getDeviceByDeviceType(SetupType.routerM1.name()).getUrl("needHelp"));
            }
        startActivity(intent);
    }

    /**
     * Number of QR codes, used to fill the lte_how_to page text. For LTE flows it is the length of
     * the stored bitmap array, otherwise 1. For example, an array of three bitmaps gives 3, and no
     * array gives 1.
     */
    private int getQRCodeCount()
    {
    	int count = 1;
    	if(currentPageType == SetupType.lteCamera || currentPageType == SetupType.lteCamera_settings)
    	{
    		Bitmap[] arr = VuezoneModel.getQRCodeBitmapArray();
    		if (arr != null)
    			count = arr.length;
    		else
    			count = 1;
    	}
    	return count;
    }
    
    /**
     * Handles the secondary button only. Base station and arlobaby failure pages open their reset
     * page for a result, so a pop result also closes this page. The LTE reset page exits setup or
     * returns to settings. Bridge failure pages unpair the BLE device and open the bridge reset
     * page.
     */
    @Override
    public void onClick(View v) 
    { 
        if(v == bSecondary)
        {
        	if (currentPage == SetupPages.bs_connection_failed)
        	{
    	        Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
    	        setupIntent.putExtra("currentPageType", currentPageType);
    	        setupIntent.putExtra("currentPage", SetupPages.bs_reset);
    	        startActivityForResult(setupIntent, 0);
    	        
        	}
        	else if (currentPage == SetupPages.arlobaby_connection_failed)
        	{
    	        Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
    	        setupIntent.putExtra("currentPageType", currentPageType);
    	        setupIntent.putExtra("currentPage", SetupPages.arlobaby_reset);
    	        startActivityForResult(setupIntent, 0);
        	}
        	else if (currentPage == SetupPages.lte_reset_complete)
        	{
        		if (currentPageType == SetupType.lteCamera_settings)
        		{
        			Intent showSettings = new Intent(this, SettingsFragmentsActivity.class);
        			showSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(showSettings);
        			// Finished after starting settings so that back does not return here.
        			finish();
        		}
        		else
        		{
        			exitSetup(this,false);
        		}
        	}
            //Handle Bridge connection issues - Reset Bridge
            else if (this.currentPage == SetupPages.arloBridge_connectionFailed || this.currentPage == SetupPages.arloBridge_wifiError) {
                //disconnect BLE
                if(BLEUtils.getInstance().getBLEConnection() != null){
                    BLEUtils.getInstance().getBLEConnection().closeAndUnpair();
                }
                //go to how to reset device
                Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
                setupIntent.putExtra("currentPageType", currentPageType);
                setupIntent.putExtra("currentPage", SetupPages.arloBridge_resetDevice);
                startActivityForResult(setupIntent, 0);
            }
        	
        }
        
    }

    /**
     * A pop result from any page started for a result closes this one too, whatever the request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any screen opened for result that returns result_code_pop_activity also closes this one,
		// so a whole chain of setup pages can unwind. This check runs before the request code is
		// looked at.
		if (resultCode == result_code_pop_activity)
		{
			finish();
		}
		else if (requestCode == BLEUtils.REQUEST_ENABLE_BT && BLEUtils.getInstance().isBLEOn()) {

            // Reached only when the Bluetooth-enable request returns and BLEUtils reports
            // Bluetooth on. A refusal leaves the page unchanged. The restart always uses the
            // arlobaby flow, because arlobaby_turnBluetoothOn is the only page here that sends
            // this request.
            SetupInformational.this.restartSetup(SetupInformational.SetupType.arlobaby, null);
        }
    }

    /**
     * Runs while registered, which happens only on the settings ping path of onResume. When the
     * watched base station is online and the ping wait is still running, it cancels the wait,
     * unregisters and opens settings. A LOLA_CAMERA_ADDED event closes this page on any page.
     */
    @Override
    public void handleDataModelChange(EventObject e) {
    	DataModelEventClass changeEvent = (DataModelEventClass)e;
    	
		if (changeEvent.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE || changeEvent.getEventType() == DataModelEventClass.ChangeType.CAMERA_CHANGE)
		{
			//check if camera we added
			if (bs != null && bs.isOnline() == true && changeEvent.getDeviceID() != null && bs.getDeviceId().equalsIgnoreCase(changeEvent.getDeviceID()))
			{
	    		// timerThread is non-null only while the wait is running, so settings opens at
	    		// most once per wait.
	    		if(timerThread != null)
    			{
					//camera connected, we get out of the screen
					timerThread.interrupt();
	    			timerThread = null;
					//remove datamodel listener
					VuezoneModel.removeDataModelListener(this);
					
        			Intent showSettings = new Intent(this, SettingsFragmentsActivity.class);
        			showSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(showSettings);
					
    			}
			}
		}
		else if(changeEvent.getEventType() == DataModelEventClass.ChangeType.LOLA_CAMERA_ADDED) {
			// This event closes the page without checking which page is shown.
			finish();
		}
	}

	/**
	 * Sends one screen-view event named after the page's group; the first match wins, and unlisted
	 * pages send nothing.
	 */
	public void reportViewGA(){
		
		// Called from onCreate before the extras are read, so it sees the static page left by the
		// instance that started this one.
		if (currentPage == SetupPages.deviceselection)
			AppSingleton.getInstance().sendViewGA("DeviceSelection");
		else if (currentPage == SetupPages.bs_plugin || currentPage == SetupPages.pc_plugin || currentPage == SetupPages.arloqs_plugin)
			AppSingleton.getInstance().sendViewGA("Setup_plugin");
		else if (currentPage == SetupPages.troubleshoot || currentPage == SetupPages.pc_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshoot");
		else if (currentPage == SetupPages.bs_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootBS");
		else if (currentPage == SetupPages.router_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootRouter");
		else if (currentPage == SetupPages.router_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootRouter");
		else if (currentPage == SetupPages.lte_troubleshoot)
			AppSingleton.getInstance().sendViewGA("Setup_troubleshootLTE");
		else if (currentPage == SetupPages.pc_qr_how_to)
			AppSingleton.getInstance().sendViewGA("Setup_qrHowTo");
		else if (currentPage == SetupPages.bs_connection || currentPage == SetupPages.arloqs_connection || currentPage == SetupPages.pc_connection || currentPage == SetupPages.router_connection || currentPage == SetupPages.lte_connecting)
			AppSingleton.getInstance().sendViewGA("Setup_connectionInProgress");
		else if (currentPage == SetupPages.pc_press_sync || currentPage == SetupPages.arloqs_press_sync)
			AppSingleton.getInstance().sendViewGA("Setup_pressSync");
		else if (currentPage == SetupPages.bs_connection_failed || currentPage == SetupPages.arloqs_connection_failed || currentPage == SetupPages.pc_connection_failed || currentPage == SetupPages.lte_connection_failed || currentPage == SetupPages.arlobaby_connection_failed)
			AppSingleton.getInstance().sendViewGA("Setup_connectionFailed");
		else if (currentPage == SetupPages.bs_reset || currentPage == SetupPages.arloqs_resetdevice || currentPage == SetupPages.pc_reset)
			AppSingleton.getInstance().sendViewGA("Setup_resetDevice");
		else if (currentPage == SetupPages.lte_reset_howto)
			AppSingleton.getInstance().sendViewGA("Setup_resetHowTo");
		else if (currentPage == SetupPages.arloqs_ethernetSetup)
			AppSingleton.getInstance().sendViewGA("Setup_ethernetSetup");
		else if (currentPage == SetupPages.arloqs_poesetup)
			AppSingleton.getInstance().sendViewGA("Setup_poeSetup");
        else if (currentPage == SetupPages.arloqs_connectiontype)
            AppSingleton.getInstance().sendViewGA("Setup_connectionType");

	}
	
	/**
	 * Builds the LTE QR payload and asks QRCodeGenerator for an array of QR bitmaps. On success it
	 * stores them in VuezoneModel and opens lte_how_to through the stub with CLEAR_TOP;
	 * getQRCodeCount and the QR screen read that stored array. On failure it reports an internal
	 * error. Both paths close the wait dialog opened here.
	 */
	private void retrieveQRCodeLTE()
	{
		//start wait dialog
		AppSingleton.getInstance().startWaitDialog(this);
		
		//generate LTE connection json obj
		JSONObject jsonWifiSettings = generateLTEJSONObject();
		
		//generate bitmap for how To
		QRCodeGenerator.generateLTEConnectionQRCodeArray(jsonWifiSettings, new QRCodeGenerator.QRCodeGeneratorCallback() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
			}
			
			@Override
			public void onSuccess(Bitmap[] arrBitmap) {

				// The dialog is closed before navigating, so it does not stay over the next page.
				AppSingleton.getInstance().stopWaitDialog();
				//keep the generated QR codes for the next screen
				VuezoneModel.setQRCodeBitmapArray(arrBitmap);
				//show how to
		        Intent intent = new Intent(SetupInformational.this, SetupStubActivity.class);
		        intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
		        intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_how_to);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
			}
			
			@Override
			public void onFail() {
				
				AppSingleton.getInstance().stopWaitDialog();
				VuezoneModel.reportUIError("", getString(R.string.error_internal_title));
			}
		});
			
	}

	/**
	 * Generates the JSON object encoded into the LTE connection QR code.
	 * @return object with a version "v" and a random 16-char hex value "A"
	 */
	private JSONObject generateLTEJSONObject()
	{
		//{
		//"A":"6666666666666666"
		//"v":"1",
		//}

		JSONObject obj = new JSONObject();
		try {
			obj.put("v", "1");
			// Each call gives a fresh random value, so regenerating the codes after a failed
			// connection produces different QR codes.
			obj.put("A", getRandomHexNum(16));
		} catch (JSONException e) {
			// put throws only for a null key or a non-finite number, neither of which occurs here.
			// The object is returned either way.
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Generate Random Hex valued String 
	 * @param numchar - number of chars in the string
	 * @return upper-case hex string of the given length
	 */
	private String getRandomHexNum(int numchar){
		// Appends hex strings of random ints until the builder is long enough, then cuts it to
		// size. toHexString drops leading zeros, so a chunk is 1 to 8 characters. For 16
		// characters, chunks of 8, 7 and 8 give 23 characters, which are cut to 16. Negative ints
		// always give 8 characters.
		Random randomService = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		while(sb.length() < numchar){
			sb.append(Integer.toHexString(randomService.nextInt()));
		}
		sb.setLength(numchar);
		return sb.toString().toUpperCase();
	}

    /**
     * Looks up the device entry by type key in DeviceSupport and returns its URL for the element
     * key, or null if the device type is unknown. The URL is relative: callers pass it through
     * formSetupUrl or prefix getBaseUrl themselves.
     */
    private  String getDeviceUrl(String deviceType, String urlElement){
        String res = null;
        DeviceSupport.Device lightDevice = DeviceSupport.getInstance()
                .getDeviceByDeviceType(deviceType);
        if(lightDevice!=null){
            res = lightDevice.getUrl(urlElement);
        }
        return res;
    }

	/**
	 * Asks before turning Bluetooth on. OK enables the adapter, which happens asynchronously, and
	 * moves on at once. The bridge page opens the QR scanner and finishes. The lights page opens
	 * the lights plugin page. Dismiss does nothing.
	 */
	private void displayBLEDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lights_setup_dialog_title_turn_bluetooth_on));
        builder.setCancelable(true).setPositiveButton(getString(R.string.activity_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A device without Bluetooth has no default adapter, so enable is skipped
                        // but navigation still goes ahead.
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.enable();
                        }
                        try {
                            if (currentPage == SetupPages.arloBridge_bleAndroid) {
                                String urlStr = SetupInformational.this.getDeviceUrl("bridge", "qrHowTo");
                                currentPage = SetupPages.arloBridge_qrHowTo;
                                //go scan QR code
                                Intent setupIntent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                setupIntent.putExtra("com.torvilor.android.SETUP_URL", urlStr);
                                startActivity(setupIntent);
                                finish();
                            }else if (currentPage == SetupPages.arloLights_ble_AND) {
                                //show lights plugin page
                                Intent setupIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                setupIntent.putExtra("currentPageType", currentPageType);
                                setupIntent.putExtra("currentPage", SetupPages.arloLights_plugin);
                                startActivity(setupIntent);

                            }
                        } catch (Exception ex) {
                            Log.d(TAG_LOG, ex.getMessage());
                        }
                    }
                }
        ).setNegativeButton(getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setMessage(getString(R.string.lights_setup_dialog_text_turn_bluetooth_on));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        VuezoneModel.setArloTheme(alertDialog);

    }

    /**
     * Starts the bridge BLE scan on its own thread with a two-minute failure timeout. If no device
     * is found, the bridge failure page opens. A Wi-Fi list from the bridge is copied into
     * SetupWiFiListActivity's static set and that screen opens. Nothing happens when BLE is off.
     */
    public void discoverWiFiNetworksFromBridge() {
        //start discovery process

        if(BLEUtils.getInstance().isBLEOn()) {
            if(BLEUtils.getInstance().getBLEConnection() != null){
                BLEUtils.getInstance().getBLEConnection().closeAndUnpair();
            }

            // show the error page if the scan gives no result within two minutes
            handler.postDelayed(lightsBridgeErrorPage, 120000);
            // Looking for BLE device
            Log.d("BLE", "APD BLE - Scan started");

            Runnable bleRunnable = new Runnable() {
                public void run() {
                    BLEUtils.getInstance().startBLEScan("ABB1000", new OnBLEListener() {

                        public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {
                            if (bluetoothDevice == null) {
                                Log.d("BLE", "APD BLE - Scan finished with null Bluetooth Device.  Error Message: " + errMessage);
                                // Both outcomes remove the timeout, so it cannot open a second
                                // failure page later.
                                SetupInformational.this.handler.removeCallbacks(lightsBridgeErrorPage);
                                // Go to connection failed page
                                Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                                setupWifiIntent.putExtra("currentPage", SetupPages.arloBridge_connectionFailed);
                                setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                                startActivity(setupWifiIntent);
                            }
                            else{
                                Log.d("BLE", "APD BLE - Found following Bluetooth Device: " + bluetoothDevice.getName());
                            }
                        }

                        public void onWiFiScanFinished(Set<SSIDResult> setSSIDs) {
                            SetupInformational.this.handler.removeCallbacks(lightsBridgeErrorPage);
                            Log.d(TAG_LOG, "APD BLE - onWiFiScanFinished with WiFi count: " + setSSIDs.size());
                            // Cleared and then filled, so the list screen shows only this scan's
                            // networks.
                            SetupWiFiListActivity.setSSIDs.clear();
                            SetupWiFiListActivity.setSSIDs.addAll(setSSIDs);
                            // The list screen is started without extras, so the static page is set
                            // for it here.
                            SetupInformational.currentPage = SetupPages.arloBridge_select_wifi;
                            Intent setupWifiIntent = new Intent(SetupInformational.this, SetupWiFiListActivity.class);
                            startActivity(setupWifiIntent);
                        }

                        @Override
                        public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {
                        }
                    });
                }
            };
            // A running scan thread is interrupted before a new one starts. onResume calls this
            // method on every resume of the press-sync page.
            if (bleThread != null && bleThread.isAlive()){
                bleThread.interrupt();
            }
            bleThread = new Thread(bleRunnable);
            bleThread.start();
        }
    }


    /**
     * Scans for the tracker by BLE name with a two-minute timeout. No device opens the tracker
     * failure page; a device opens the pairing page. Tracker info from the scan is stored in
     * trackerDiscovered and opens the discovered-tracker screen. In the bridge-and-tracker flow,
     * BLE state is reset first.
     */
    public void discoverTracker() {
        if (BLEUtils.getInstance().isBLEOn()) {
            if(SetupInformational.currentPageType == SetupType.arloBridgeAndTracker){
                BLEUtils.getInstance().reset();
            }
            Log.d(TAG_LOG, "APD BLE - Starting BLE Scan for Pet Tracker");
            String searchDeviceName = "PT1000";

            // for testing
            if("prod".equalsIgnoreCase("dev")) {
                String appPrefName = "Phoenix";
                SharedPreferences settings = getSharedPreferences(appPrefName, Context.MODE_PRIVATE);
                String settingsTrackerName = settings.getString(Constants.PREFERENCES_NAMES.testTrackerDeviceName.name(), "");
                if (!settingsTrackerName.equalsIgnoreCase("")) {
                    searchDeviceName = settingsTrackerName;
                }
            }
            // show the error page if the scan gives no result within two minutes
            final Runnable finalRunnable = runnableErrorPage;
            handler.postDelayed(finalRunnable, 120000);
            BLEUtils.getInstance().startBLEScan(searchDeviceName, new OnBLEListener() {
                public void onBLEScanFinished(@Nullable BluetoothDevice bluetoothDevice, @Nullable String errMessage) {
                    if (bluetoothDevice == null) {
                        Log.d("BLE", "APD BLE - Scan finished with null Bluetooth Device.  Error Message: " + errMessage);
                        SetupInformational.this.handler.removeCallbacks(finalRunnable);
                        // Go to connection failed page
                        Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        setupWifiIntent.putExtra("currentPage", SetupPages.arloTracker_connectionFailed);
                        setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        startActivity(setupWifiIntent);
                    }
                    else{
                        Log.d("BLE", "APD BLE - Found following Bluetooth Device: " + bluetoothDevice.getName());
                        // Go to pairing page
                        Intent setupWifiIntent = new Intent(SetupInformational.this, SetupInformational.class);
                        setupWifiIntent.putExtra("currentPage", SetupPages.arloTracker_pairing);
                        setupWifiIntent.putExtra("currentPageType", SetupInformational.currentPageType);
                        startActivity(setupWifiIntent);
                    }
                }

                public void onWiFiScanFinished(Set<SSIDResult> setSSIDs) {
                }

                @Override
                public void onTrackerInfoReceived(PetTrackerInfo trackerInfo) {
                    // The model id is set on the received info before it is stored statically and
                    // the discovered screen opens.
                    trackerInfo.setModelId("PT1000");
                    SetupBase.trackerDiscovered=trackerInfo;

                    Intent intent = new Intent(SetupInformational.this, SetupTrackerDiscoveredActivity.class);
                    startActivity(intent);

                }
            });
        }
    }

    /**
     * Handles notifications for added lights and for cameras added during Orbi/M1 router setup.
     * @param notification IBS notification we received.
     */
    @Override
    public void onNotification(IBSNotification notification) {
        // The resource prefix decides the branch: "lights" for light adding and "cameras" for
        // gateway camera adding. Notifications with other or null resources are ignored.
        try {
            if (notification.getResource() != null){
                if(notification.getResource().startsWith("lights")) {
                    // Only notifications for the light being added count, matched by device id.
                    // Other devices' events are ignored.
                    if (lightDiscovered!=null && notification.getSmartDevice()!=null && notification.getSmartDevice().getDeviceId().contentEquals(lightDiscovered.getDeviceId())) {
                        if (notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.NEW) {
                            // A NEW event with success cancels the lights timeout and opens light
                            // naming.
                            baseLightHandler.removeCallbacks(baseLightRunnable);
                            startActivity(new Intent(this, SetupLightNameActivity.class));
                        } else if (!notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.IS) {
                            // A failed IS event ends the wait: the dialog closes and the timeout
                            // is removed. The failure page opens only if the static page is still
                            // the lights in-progress page, and a positive error code is passed on
                            // for displayErrorMessageByPage.
                            Log.d(TAG_LOG, "APD Add Light error message: " + notification.getErrorMessage() + " error code: " + notification.getErrorCode());
                            AppSingleton.getInstance().stopWaitDialog();
                            baseLightHandler.removeCallbacks(baseLightRunnable);
                            if(currentPage == SetupPages.arloLights_connectionInProgress){
                                Intent setupWifiIntent = new Intent(this, SetupInformational.class);
                                if (notification.getErrorCode() > 0) {
                                    setupWifiIntent.putExtra("errorCode", notification.getErrorCode());
                                }
                                setupWifiIntent.putExtra("currentPage", SetupPages.arloLights_connectionFailed);
                                setupWifiIntent.putExtra("currentPageType", currentPageType);
                                startActivity(setupWifiIntent);
                            }else {
                                Log.d(TAG_LOG, "Not showing connection failure page because nolonger on lights sync screen");
                            }
                        }
                    }
                } else if(notification.getResource().startsWith("cameras")) {
                    // orbi
                    if (currentPageType== SetupType.routerOrbi || currentPageType== SetupType.routerM1) {
                        // During routerOrbi or routerM1 setup, a new camera cancels that flow's
                        // pairing timeout and opens camera naming. If the device list does not
                        // have the camera yet, cameraDiscovered falls back to a bare CameraInfo
                        // holding just the id.
                        if (notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.NEW) {
                            if (currentPageType== SetupType.routerOrbi) {
                                baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
                            }else if (currentPageType== SetupType.routerM1) {
                                baseM1Handler.removeCallbacks(baseM1Runnable);
                            }
                            cameraDiscovered = DeviceUtils.getInstance().getCamera(notification.getDeviceId());
                            if (cameraDiscovered==null) {
                                cameraDiscovered = new CameraInfo();
                                cameraDiscovered.setDeviceId(notification.getDeviceId());
                            }
                            startActivity(new Intent(this, SetupCameraNameActivity.class));
                        } else if (!notification.isSuccess() && notification.getAction() == IBSNotification.ACTION.IS) {
                            // A failed IS event closes the dialog, cancels the pairing timeout and
                            // opens the pairing failure page with any positive error code.
                            Log.d(TAG_LOG, "APD Orbi Add Camera error message: " + notification.getErrorMessage() + " error code: " + notification.getErrorCode());
                            AppSingleton.getInstance().stopWaitDialog();
                            if (currentPageType== SetupType.routerOrbi) {
                                baseOrbiHandler.removeCallbacks(baseOrbiRunnable);
                            }else if (currentPageType== SetupType.routerM1) {
                                baseM1Handler.removeCallbacks(baseM1Runnable);
                            }
                            Intent setupWifiIntent = new Intent(this, SetupInformational.class);
                            if (notification.getErrorCode() > 0) {
                                setupWifiIntent.putExtra("errorCode", notification.getErrorCode());
                            }
                            setupWifiIntent.putExtra("currentPage", SetupPages.routerOrbi_pairingFailed);
                            setupWifiIntent.putExtra("currentPageType", currentPageType);
                            startActivity(setupWifiIntent);
                        }
                    }
                }
            }
        } catch (Exception ex){
            // Any exception is logged and the notification is dropped.
            Log.d(TAG_LOG, ex.getMessage());
        }

    }


    /**
     * Closes the wait dialog when a load ends or fails, fills in the QR count on lte_how_to, and
     * turns fragment links in loaded URLs into wizard steps. It also reloads every link in place
     * with a language header.
     */
    class WebViewInformational extends WebViewClient {
        private WebViewInformational() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d("setup", "onPageStarted:" + url);
        }

        /**
         * Closes the wait dialog and reports either no connection or a server problem, depending
         * on AppSingleton's connection status.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            AppSingleton.getInstance().stopWaitDialog();
            ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
            if (connectionStatus.isNoConnectivity()) {
                VuezoneModel.reportUIError(null, getString(R.string.error_no_internet_connection));
            } else {
                VuezoneModel.reportUIError(null, getString(R.string.login_server_problem_no_data));
            }
            return;
        }

        /**
         * Runs after each load. First, on lte_how_to, it fills in the {QRCODE_COUNT} placeholder
         * once. Then, if the URL has a fragment, the fragment names the choice made on the page
         * and picks the next step. Without a fragment, on the lights in-progress page, it starts
         * the two-minute failure timeout.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            AppSingleton.getInstance().stopWaitDialog();

            if(!isHTMLReloaded && currentPage == SetupPages.lte_how_to){
                //fill in the QR code count placeholder of the page
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Log.d(TAG_LOG, "SDK version is < 19. Reloading html content.");
                    webView.loadUrl(
                            "javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML.replace(\"{QRCODE_COUNT}\",\"" + getQRCodeCount() + "\")+'</head>');");
                    return;
                } else {
                    Log.d(TAG_LOG, "SDK version is >= 19. Evaluating JS.");
                    // On API 19 and later the body is rewritten in place. JavaScript replace with
                    // a string pattern changes only the first occurrence.
                    isHTMLReloaded = true;
                    webView.evaluateJavascript("document.body.innerHTML = document.body.innerHTML.replace(\"{QRCODE_COUNT}\",\"" + getQRCodeCount() + "\")", null);
                }
            }

            // Page links end in a fragment such as #/lights that names the user's choice. A URL
            // without '#' skips all the branches below.
            if (url.contains("#"))
            {
                Intent theIntent;
                Uri uri = Uri.parse(url);
                //the fragment tells which choice was made on the page
                String sFrag = uri.getFragment();

                if (sFrag.contentEquals("/troubleshootLte")) {
                    String troubleshootLteUrl = getDeviceUrl(SetupType.lteCamera.name(), "troubleshoot");
                    // The base URL is added by hand here, because SetFlowPage does not add it.
                    String sURLString = DeviceSupport.getInstance().getBaseUrl() + troubleshootLteUrl;

                    sURL = SetFlowPage(sURLString, SetupType.lteCamera, SetupPages.lte_troubleshoot);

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

                    Setup6SyncInstructions.iSynchPage = 0;

                    currentPageType = SetupType.basestation;
                    theIntent.putExtra("currentPageType", SetupType.basestation);

                    startActivity(theIntent);

                } else if (sFrag.contentEquals("/syncHardware/routerOrbi")) {
                    //we need to find the router '(RBR50)' and assign it to bsDiscovered
                    for (ArloSmartDevice device : DeviceUtils.getInstance().getDevices()) {
                        // The gateway is picked from the device list by model id for the later WPS
                        // step. If no device matches, bsDiscovered is left unchanged.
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
                    // The lights, bridge and bridgelight choices come either from device selection
                    // or from the lights selection page. From addDevice, the state first moves to
                    // device selection.
                    if (currentPage == SetupPages.addDevice) {
                        SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
                    }
                    // user is adding lights from the lights selection page
                    if (sFrag.contentEquals("/lights") && currentPage == SetupPages.arloLights_select_lights) {

                        Set<BridgeInfo> bridges = DeviceUtils.getInstance().getProvisionedDevicesForOwner(BridgeInfo.class);
                        BridgeInfo info = null;

                        // More than one bridge: let the user pick. Exactly one: use it. None (or a
                        // null set): show the no-bridge dialog.
                        if(bridges != null && bridges.size() > 1){
                            currentPageType = SetupType.arloLights;
                            Intent activity = new Intent(SetupInformational.this, SetupSelectBridgeActivity.class);
                            startActivity(activity);
                        } else if(bridges != null && bridges.size() == 1){
                            // The single bridge is taken from getDevices, not from the provisioned
                            // set counted above.
                            info = DeviceUtils.getInstance().getDevices(BridgeInfo.class).first();

                            if(info != null) {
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
                                // An urgent bridge firmware update runs first, through the stub
                                // with CLEAR_TOP. Otherwise light onboarding starts at the lights
                                // plugin page.
                                Log.d(TAG_LOG, "Urgent update found for bridge. Starting bridge update flow...");
                                // go to lights bridge update page
                                currentPageType = SetupType.arloLights;
                                Intent intent = new Intent(SetupInformational.this,SetupStubActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE",currentPageType);
                                intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateAvailable);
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
                            // bsDiscovered is cleared for flows that set up a new bridge, so later
                            // steps do not pick up a bridge from before.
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

                    // /lteplugin is handled as /lteCamera from here on.
                    if (sFrag.contentEquals("/lteplugin")) {
                        sFrag = "/lteCamera";
                    }

                    if (sFrag.contentEquals("/lteCamera") && !SetupInformational.this.getIntent().getBooleanExtra("com.torvilor.android.SETUP_REQUEST_APN", false)) {
                        // retrieve the QR code images unless this is an APN setup request
                        retrieveQRCodeLTE();
                    } else {
                        // Other device choices start from the device selection state and are
                        // routed through GetURLForDevice with NEXT after the slashes are stripped.
                        // For example, "/arloqs" becomes "arloqs", and GetURLForArloQPlus then
                        // restarts setup at the connection-type page and returns null.
                        SetFlowPage(DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.deviceSelection.name()), SetupType.DeviceSelection, SetupPages.deviceselection);
                        String sDevice = sFrag.replaceAll("/", "");

                        // This local sURL hides the field, so this page's own URL stays unchanged.
                        String sURL = GetURLForDevice(sDevice, Movement.NEXT);
                        if (sURL != null && sURL.length() > 0) {
                            theIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            theIntent.putExtra("URL", sURL);
                            startActivity(theIntent);
                        }
                    }
                } else if (sFrag.contentEquals("/poe") || sFrag.contentEquals("/ethernet") || sFrag.contentEquals("/wifi")) {
                    // Connection-type choices for arloqs. The chosen page's URL gets the base URL
                    // and opens in a new instance. A settings flow keeps its type here, because
                    // SetFlowPage receives currentPageType.
                    try {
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

                        // The base URL is added here directly rather than through formSetupUrl.
                        if (sURLOut != null && !sURLOut.isEmpty() && (currentPage != SetupPages.addDevice && currentPage != SetupPages.selectBasestation)) {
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
                    // /lteApnPlugin stops locating and shows the negative-case page, both handled
                    // by the base class.
                    StopLocates();
                    WebViewNegativeCase(true, SetupInformational.this);

                }
            } else if (currentPage == SetupPages.arloLights_connectionInProgress) {
                // With no fragment on the lights in-progress page, this posts the 120000 ms (60000
                // * 2, two minutes) timeout that opens the lights failure page. onNotification
                // removes it on success or failure, and onPause removes it when the page is left.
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
                    baseLightHandler.postDelayed(baseLightRunnable, 60000 * 2);
                }
            }

        }

        /**
         * Every link is loaded in this WebView with an Accept-Language header, and true is
         * returned so navigation never leaves for another app. onPageFinished then reads the
         * fragment of the new URL. A null or empty URL is ignored. Any exception reports a UI
         * error and still returns true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

                VuezoneModel.reportUIError("", getResources().getString(R.string.service_selection_unable_to_find_plan));
            }
            return true;
        }

    }

    /**
     * Every page of every flow. Values travel between instances as the serializable "currentPage"
     * extra. The pc_ pages are shared by the arloq and arloqs flows, and several arloBridge_ pages
     * appear in the bridge, bridge-and-lights, bridge-and-tracker, lights and Wi-Fi change flows.
     */
    public enum SetupPages {
        deviceselection,
        addDevice,
        selectBasestation,
        bs_connection,
        bs_sync_camera,
        bs_troubleshoot,
        bs_troubleshootBS,
        bs_plugin,
        bs_connection_failed,
        bs_reset,
        pc_troubleshoot,
        pc_connection_failed,
        pc_reset,
        pc_plugin,
        pc_press_sync,
        pc_qr_how_to,
        pc_connection,
        router_connection,
        router_sync_camera,
        router_troubleshoot,
        troubleshoot,
        troubleshootError,
        router_connectionInProgress,
        arloqs_connectiontype,
        arloqs_poe,
        arloqs_ethernet,
        arloqs_wifi,
        arloqs_connection,
        arloqs_poesetup,
        arloqs_ethernetSetup,
        arloqs_plugin,
        arloqs_connection_failed,
        arloqs_resetdevice,
        arloqs_press_sync,
        lte_setup,
        lte_how_to,
        lte_connecting,
        lte_connection_failed,
        lte_troubleshoot,
        lte_sync,
        lte_reset_howto,
        lte_reset_complete,
        arlobaby_turnBluetoothOn,
        arlobaby_plugin,
        arlobaby_detectCamera,
        arlobaby_connection,
        arlobaby_connection_failed,
        arlobaby_press_sync,
        arlobaby_qr_how_to,
        arlobaby_reset,
        arlobaby_troubleshoot,
        arlobaby_warning,
        routerM1_plugin,
        routerM1_connection_in_progress,
        routerM1_connection_failed,
        routerM1_sync1,
        routerM1_sync2,
        routerM1_pairing,
        routerM1_pairingFailed,
        routerM1_troubleshoot,
        routerM1_syncComplete,
        routerM1_help,
        arloBridge_plugin,
        arloBridge_press_sync,
        arloBridge_troubleshoot,
        arloBridge_wifiError,
        arloBridge_bleAndroid,
        arloBridge_qrHowTo,
        arloBridge_connectionInProgress,
        arloBridge_connectionFailed,
        arloBridge_manualPairing,
        arloBridge_resetDevice,
        arloBridge_lowPower,
        arloBridge_select_wifi,
        arloBridge_unplugQR,
        arloBridge_pluginNoLED,
        arloBridge_updateCheck,
        arloBridge_updateCheckFailed,
        arloBridge_updateAvailable,
        arloBridge_updateInProgress,
        arloBridge_updateError,
        arloBridge_updateComplete,
        arloTracker_plugin,
        arloTracker_pairing,
        arloTracker_connectionInProgress,
        arloTracker_syncComplete,
        arloTracker_connectionFailed,
        arloLights_add_battery,
        arloLights_ble_AND,
        arloLights_connectionFailed,
        arloLights_connectionInProgress,
        arloLights_press_sync,
        arloLights_qr_how_to,
        arloLights_sync_complete,
        arloLights_tutorial_1,
        arloLights_tutorial_2,
        arloLights_tutorial_3,
        arloLights_troubleshoot,
        arloLights_select_lights,
        arloLights_plugin,
        routerOrbi_sync1,
        routerOrbi_sync2,
        routerOrbi_connectionInProgress,
        routerOrbi_connectionFailed,
        routerOrbi_pairing,
        routerOrbi_pairingFailed,
        routerOrbi_troubleshoot,
        routerOrbi_syncComplete,
        routerOrbi_help
    }
}
