package com.torvilor.android.setup;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.ble.BLEUtils;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.deeplink.DeepLinkUtils;
import com.torvilor.android.setup.lights.SetupLightsTutorialActivity;
import com.torvilor.android.tip.TIPHelper;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.LocaleChangeReceiver;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {
    static public final String TAG_LOG = SetupInformational.class.getName();
    String sURL = "";

    /**
     * These two statics are shared by every SetupInformational instance in the process. Assigning
     * them from any screen changes the page that every other instance sees when it handles
     * onContinue.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    public static SetupPages currentPage = SetupPages.deviceselection;  // Define first page

    /**
     * The value is the step offset through the page flow: -1 back, 0 stay, +1 forward.
     */
    public enum Movement {
        PREVIOUS(-1),
        CURRENT(0),
        NEXT(1);

        private final int value;

        Movement(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Names are passed as strings via name() or toString() to the device URL lookups, so renaming
     * a constant changes the key used.
     */
    public enum SetupType {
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
     * Pages not listed keep an empty title. Only lte_connection_failed adds a right-hand
     * action-bar button.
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

            case lte_connection_failed:
                sTitle =  getString(R.string.system_setup_discovery_title_discovery_failed);
                sButton = getString(R.string.help_settings);
                // The Runnable reads the static currentPageType when tapped, not when it is
                // created, so a later change to the shared type is carried into the troubleshoot
                // page.
                buttonRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SetupInformational.this, SetupInformational.class);
                        // The page and type travel as Serializable enum extras under the keys
                        // "currentPage" and "currentPageType", the same keys used by the other
                        // SetupInformational launches.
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

            default:
                break;
        }

        setTitle(sTitle);
        ActionBar actionBar = getActionBar();

        setActionBarTitleCentered(actionBar, sTitle, sButton, buttonRunnable);
    }

    /**
     * Bridge and lights pages are locked to sensor portrait. Other pages leave the requested
     * orientation untouched, so a lock set earlier in this activity stays in place.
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



    @Override
    public void onContinue(View v) {
        Intent intent;
        // Branches are tested in order against the shared static currentPage, and the first match
        // wins. A page named in an earlier branch never reaches a later one, so moving a branch
        // can change where that page goes.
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

            // Settings-driven flows hand control back to the screen that opened them by finishing.
            // They never restart setup.
            if (currentPageType == SetupType.arloq_settings ||
                    currentPageType == SetupType.arloqs_settings ||
                    currentPageType == SetupType.arlobaby_settings ||
                    currentPageType == SetupType.lteCamera_settings) {
                finish();
            } else {
                String url = null;
                // LTE failures in the normal flow fetch the QR code again instead of restarting.
                // lte_reset_complete for lteCamera still falls through to restartSetup.
                if (currentPageType == SetupType.lteCamera &&
                        currentPage == SetupPages.lte_connection_failed) {
                    retrieveQRCodeLTE();
                } else {
                    // Only ArloQ Plus restarts at its connection-type page. If the lookup throws
                    // or returns a null path, url stays null and restartSetup is called with null.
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
                    restartSetup(currentPageType, url);
                }
            }
        } else if (currentPage == SetupPages.bs_connection_failed ||
                currentPage == SetupPages.bs_reset) {
                // Both pages finish, but only bs_reset sets result code 101, so the caller can
                // tell the two apart.
                if (currentPage == SetupPages.bs_reset)
                {
                    setResult(101);

                }
                finish();
        } else if (currentPage == SetupPages.pc_troubleshoot ||
                currentPage == SetupPages.bs_troubleshoot ||
                currentPage == SetupPages.bs_troubleshootBS ||
                currentPage == SetupPages.router_troubleshoot ||
                currentPage == SetupPages.arlobaby_troubleshoot) {
            openCommunityHelp();
        } else if (currentPage == SetupPages.lte_setup) {
            // The setup page goes straight to fetching the LTE QR code, the same call used to
            // retry after an LTE failure.
            retrieveQRCodeLTE();
        } else if (currentPage == SetupPages.lte_how_to) {
            intent = new Intent(this, SetupShowQRCode.class);
            startActivity(intent);
        }else if (currentPage == SetupPages.lte_reset_howto) {
            intent = new Intent(this, SetupShowQRCode.class);
            // The LTEReset flag tells SetupShowQRCode it is showing the reset code, not the
            // pairing code.
            intent.putExtra("LTEReset", true);
            // Started for result with request code 0, so this screen learns when the reset QR
            // screen returns.
            startActivityForResult(intent, 0);
        } else if (currentPage == SetupPages.lte_troubleshoot) {
            intent = new Intent(this, WebFrameActivity.class);
            // The help page URL is the community-help string with the current language code
            // appended directly, with no separator added here.
            intent.putExtra("URL", getString(R.string.get_community_help) + LocaleChangeReceiver.getLanguage());
            startActivity(intent);
        } else if (currentPage == SetupPages.arlobaby_turnBluetoothOn){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 1501 is the request code that the Bluetooth-enable result comes back with in
            // onActivityResult.
            startActivityForResult(enableBtIntent, 1501);
        } else if (currentPage == SetupPages.arloBridge_bleAndroid ||
                currentPage == SetupPages.arloLights_ble_AND){
            displayBLEDialog();
        } else if (currentPage == SetupPages.arloBridge_wifiError ||
                   currentPage == SetupPages.arloBridge_connectionFailed ||
                   currentPage == SetupPages.arloBridge_resetDevice ||
                   currentPage == SetupPages.arloBridge_troubleshoot){
            // Discovery is reset before restarting, so a bridge found on the failed attempt is not
            // reused.
            BLEUtils.getInstance().reset(); //We reset the discovery of bridges
            restartSetup(currentPageType, null);
        } else if (currentPage == SetupPages.arloTracker_syncComplete){
            exitSetup(this, true);
        } else if (currentPage == SetupPages.arloTracker_connectionFailed){
            // With no tracker found, discovery is reset and the flow goes back to the plugin page.
            // A found but unclaimed tracker retries the connection. A found tracker whose claimed
            // flag is set does nothing here.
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
            // Also started for result with request code 0.
            startActivityForResult(intent, 0);
        }else if (currentPage == SetupPages.arloBridge_unplugQR){
            gotoBridgeSetup();
        } else if (currentPage == SetupPages.arloBridge_plugin || currentPage == SetupPages.arloBridge_pluginNoLED){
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
            Log.e(TAG_LOG, "On arloBridge_updateCheckFailed");
            // The stub activity takes its page and type under fully qualified keys, unlike the
            // short keys used for SetupInformational.
            intent = new Intent(this, SetupStubActivity.class);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", currentPageType);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateCheck);
            // CLEAR_TOP closes the activities above an existing SetupStubActivity in the task, and
            // the extras tell it to resume at the update check.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloBridge_updateError){
            Log.e(TAG_LOG, "On arloBridge_updateError");
            intent = new Intent(this, SetupStubActivity.class);
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", currentPageType);
            // After an update error, the flow returns to the update-available page so the update
            // can be offered again.
            intent.putExtra("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.arloBridge_updateAvailable);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else if (currentPage == SetupPages.arloBridge_updateComplete){
            // The two starts must run in this order. Starting SetupStubActivity with CLEAR_TOP
            // first closes the setup screens stacked above it. The lights plugin page is then
            // pushed on top; in the reverse order the clear would remove it.
            if(currentPageType == SetupType.arloBridgeAndLights || currentPageType == SetupType.arloLights) {
                // Go to connect lights
                Intent activityIntent = new Intent(this, SetupStubActivity.class);
                // No extras are given, so the stub is only brought forward and everything above it
                // is closed.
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
            // Opens the first tutorial screen. The later tutorial pages lead to exitSetup from
            // arloLights_tutorial_3.
            intent.putExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE", SetupLightsTutorialActivity.LightsTutorialType.LIGHTS_TUTORIAL_1);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_connectionFailed || currentPage == SetupPages.arloLights_troubleshoot){
            // The shared page is set before the scanner starts, so while scanning, and for any
            // instance resumed afterwards, currentPage reads arloLights_qr_how_to.
            currentPage = SetupPages.arloLights_qr_how_to;
            intent = new Intent(this, SetupScanQRCodeActivity.class);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_tutorial_3){
            exitSetup(this, true);
        } else if (currentPage == SetupPages.arloLights_press_sync){
            // getDevices takes a callback, and the connection-in-progress page below is started
            // straight away. prepareLightsSync is not awaited before navigating.
            HttpApi.getInstance().getDevices(this, true, this::prepareLightsSync);

            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            intent.putExtra("currentPage", SetupPages.arloLights_connectionInProgress);
            startActivity(intent);
        } else if (currentPage == SetupPages.arloLights_plugin){
             // Mirrors the connection-failed branch: the shared page is marked as QR how-to before
             // the scanner starts.
             currentPage = SetupPages.arloLights_qr_how_to;
            intent = new Intent(this, SetupScanQRCodeActivity.class);
            startActivity(intent);
        } else if (currentPage == SetupPages.routerOrbi_sync1 || currentPage == SetupPages.routerM1_sync1) {
            // As with lights, the device refresh is only requested here. The sync2 page opens
            // without waiting for prepareRouterSync.
            HttpApi.getInstance().getDevices(this, true, this::prepareRouterSync);

            intent = new Intent(this, SetupInformational.class);
            intent.putExtra("currentPageType", currentPageType);
            // Any type other than routerOrbi, not just routerM1, goes to the M1 sync2 page.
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
            // Help for Orbi opens the companion app, or its store page when the app is absent; M1
            // does the same with its own package name.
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
            // Fallback for every other page: ask for the next page URL of this device type. The
            // sURL field is overwritten, and a null or empty result leaves the user on the current
            // page.
            sURL = GetURLForDevice(currentPageType.toString(), Movement.NEXT);
            if (sURL != null && sURL.length() > 0) {
                intent = new Intent(this, SetupInformational.class);
                intent.putExtra("URL", sURL);
                startActivity(intent);
            }
        }
    }

}
