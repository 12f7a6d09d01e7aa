package com.torvilor.android.setup;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.DataModelEventClassListener;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

    /**
     * getName() gives the fully qualified name, so the tag reads
     * com.torvilor.android.setup.SetupInformational.
     */
    public final static String TAG_LOG = SetupInformational.class.getName();

    /**
     * Flow family held in currentPageType. DeviceSelection stands for the shared selection pages
     * before a device family is chosen.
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

    public enum Movement {
        /**
         * getValue gives the step as a signed offset: PREVIOUS is -1, CURRENT is 0 and NEXT is 1.
         */
        PREVIOUS(-1), CURRENT(0), NEXT(1);

        private final int value;

        private Movement(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Static, so every instance of this class shares one page state, and it lives beyond any
     * single instance. Each GetURLFor... method reads currentPage and may rewrite both fields, so
     * calls have to follow the page order of one setup flow at a time.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    /**
     * Starting point of every flow. Only addDevice or deviceselection lets NEXT leave the
     * selection pages in the methods below.
     */
    public static SetupPages currentPage = SetupPages.deviceselection;

    /**
     * Resolves the page URL for the tracker flow. NEXT from addDevice or deviceselection enters
     * arloTracker_plugin. CURRENT on those two pages returns the matching selection URL and puts
     * the type back to DeviceSelection. It returns null for PREVIOUS, for an unmatched page or on
     * any exception.
     */
    public String GetURLForArloTracker(Movement nMovement) {
        String sRet = null;
        try {
            // Assigned before the switch, so a call that matches nothing still leaves the type as
            // arloTracker.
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
                // On the remaining tracker pages only CURRENT gives a URL. NEXT returns null and
                // leaves currentPage where it was.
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
            // Every Throwable is caught, including errors from getDeviceUrl, DeviceSupport and
            // startActivity. sRet keeps whatever it held at that moment: null if the URL lookup
            // failed, or a URL if a later step failed.
            Log.e(TAG_LOG, "Error Processing URL for Pet Tracker");
            // getMessage() may be null for a Throwable, so the second log line is written only
            // when there is a message.
            if(th.getMessage() != null) {
                Log.e(TAG_LOG, th.getMessage());
            }
        }
        return sRet;
    }

    /**
     * Resolves the page URL for the combined bridge-and-lights flow from currentPage and the
     * requested movement. It returns null when nothing matches, when Wi-Fi is missing or when
     * something throws. It returns "" when it has started the QR scan activity itself, so no page
     * should be loaded here. Otherwise it returns the URL from getDeviceUrl. PREVIOUS is never
     * handled, so it always gives null and changes no page.
     */
    public String GetURLForArloBridgeAndLights(Movement nMovement) {
        String sRet = null;
        try {
            // Set before the switch, so even a call that returns null leaves the type as
            // arloBridgeAndLights. Only CURRENT on addDevice or deviceselection sets it back to
            // DeviceSelection.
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
                            // The Wi-Fi check comes first. Without Wi-Fi the method returns null
                            // before Bluetooth is looked at, and currentPage stays on the
                            // selection page.
                            if (!NetworkUtils.getInstance().checkForWiFi()) return null;
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            // getDefaultAdapter gives null on hardware without Bluetooth. That
                            // case takes the bleAndroid branch, the same as an adapter that is
                            // switched off.
                            if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");

                                // The qrHowTo URL is passed to the scan activity under this extra
                                // key instead of being returned.
                                Intent intent = new Intent(SetupInformational.this, SetupScanQRCodeActivity.class);
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                // "" rather than null marks that a new activity was started. If
                                // startActivity throws, this line is skipped and the caller gets
                                // the qrHowTo URL.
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
                                // currentPage moves to arloBridge_qrHowTo before the scan activity
                                // starts. A later CURRENT request then resolves against that page
                                // and not the selection page.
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
                        // Goes straight to the QR scan without checking Wi-Fi or Bluetooth again.
                        // Those checks happen only when leaving the selection pages.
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
                            // From the failure page, NEXT retries by going directly to
                            // connectionInProgress.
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
                            // A Wi-Fi error sends the flow back to the plugin page, the same
                            // target as NEXT from troubleshoot.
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
                            // The second argument is the key getDeviceUrl looks up, not the enum
                            // name. For example arloBridge_updateCheck maps to "fwUpdateCheck" and
                            // arloBridge_updateComplete to "fwUpdateDone". Renaming a SetupPages
                            // constant does not change which URL is loaded.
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
                            // NEXT moves the update flow forward: fwUpdateAvailable leads to
                            // fwUpdateInProgress.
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
                        // After a failed update, NEXT returns to the available page. A retry
                        // therefore passes through fwUpdateAvailable again before
                        // fwUpdateInProgress.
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
                        // The lights tutorial advances one page per NEXT: tutorial1, then
                        // tutorial2, then tutorial3.
                        case NEXT:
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
                        // Lights pairing order: addBattery, then pressSync, then
                        // connectionInProgress.
                        case NEXT:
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
     * Same contract as GetURLForArloBridgeAndLights, restricted to bridge pages. It adds
     * arloBridge_qrHowTo, whose CURRENT starts the scan activity again. No lights page is matched
     * here, so those pages return null.
     */
    public String GetURLForArloBridge(Movement nMovement) {
        String sRet = null;
        try {
            // Set before the switch, so a call returning null still leaves the type as arloBridge.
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
                            // Same guards as the combined flow: Wi-Fi first, then the Bluetooth
                            // adapter decides between the QR scan and the bleAndroid page.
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
                // Asking for CURRENT on this page does not return a URL. It starts
                // SetupScanQRCodeActivity again and returns "", so every reload of this page opens
                // the scanner again.
                case arloBridge_qrHowTo:
                    switch (nMovement) {
                        case CURRENT:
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

}
