package com.torvilor.android.setup;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.DataModelEventClassListener;

public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {
    public static final String TAG_LOG = SetupInformational.class.getName();

    //current status
    public static SetupType currentPageType = SetupType.DeviceSelection;
    /**
     * Both fields are static, so every instance and every GetURLFor method shares one position in
     * the flow. Each call reads currentPage to pick a branch and writes it to move on; a fresh
     * process starts at device selection.
     */
    public static SetupPages currentPage = SetupPages.deviceselection;

    /**
     * To determine page to show
     */
    public enum Movement {
        /**
         * The value is the page step: -1 back, 0 stay, 1 forward.
         */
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
     * These names matter beyond this enum: routerM1 and routerOrbi pass through name() into
     * getDeviceUrl, so renaming one changes which URL key is requested.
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
     * Maps the current page and a movement to the URL for the routerM1 flow, and moves currentPage
     * and currentPageType when the page changes. Returns null when the page and movement pair has
     * no entry (e.g. PREVIOUS on most pages), when NEXT is asked for without Wi-Fi, or when
     * building the URL throws.
     */
    public String GetURLForRouterM1(Movement nMovement) {
        String sRet = null;
        try
        {
            // Pages outside this flow match no case and give null with the state untouched. A null
            // currentPage throws here, and the catch below turns that into a null result.
            switch (currentPage) {

                case selectBasestation: //Base Station
                {
                    switch (nMovement)
                    {
                        case CURRENT:
                            // Unlike the other branches, this one hands the page change to
                            // SetFlowPage, with the basestation type, instead of assigning the
                            // fields inline.
                            sRet = SetFlowPage( DeviceSupport.getInstance().getSelectionUrl(DeviceSupport.SelectionUrl.selectBasestation.name()),SetupType.basestation, SetupPages.selectBasestation);
                            break;
                        case PREVIOUS:
                            // Going back from base station selection has no page in this flow, so
                            // the result is null on purpose.
                            sRet = null;
                            break;
                        case NEXT:
                            // The URL is built before the state is moved. If getDeviceUrl throws,
                            // the catch leaves currentPage on selectBasestation rather than on a
                            // page with no URL.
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
                            // Wi-Fi is checked before anything is assigned. Without Wi-Fi, the
                            // page and type stay as they were and the caller gets null.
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
                            // PREVIOUS from the plugin page is the only backward step in this
                            // flow. It returns to device selection and resets the type to
                            // DeviceSelection.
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
                            // This passes the existing currentPageType instead of routerM1, so the
                            // type set by the page that led here is kept.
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
                            sRet = getDeviceUrl(SetupType.routerM1.name(), "pairing");
                            currentPageType = SetupType.routerM1;
                            currentPage = SetupPages.routerM1_pairing;
                            break;
                    }
                }
                break;
                // Only CURRENT has an entry. NEXT or PREVIOUS on the pairing page returns null and
                // leaves the page unchanged.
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
            // Catching Throwable means no exception or error reaches the caller. The result is
            // whatever sRet held when the throw happened, which is null on every branch here
            // because the URL is the first thing assigned.
            Log.e(TAG_LOG, "Error Processing URL for RouterM");
            // Android's Log rejects a null message, so a throwable without one is reported only by
            // the line above.
            if (e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }

        return sRet;
    }

    //region routerOrbi informational documentation URLs
    public String GetURLForRouterOrbi(Movement nMovement) {
        // Same shape as GetURLForRouterM1 but for the routerOrbi pages and URL key. A change to
        // one flow usually has to be mirrored in the other.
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
                            // As in the routerM1 flow, no state changes without Wi-Fi and the
                            // result is null.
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
                            // Keeps the existing currentPageType instead of forcing routerOrbi,
                            // matching the connectionFailed page below.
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
                            sRet = getDeviceUrl(SetupType.routerOrbi.name(), "pairing");
                            currentPageType = SetupType.routerOrbi;
                            currentPage = SetupPages.routerOrbi_pairing;
                            break;
                    }
                }
                break;

                // Only CURRENT is served. Any other movement on the pairing page returns null.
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
        // Bridge pages use the literal URL key "bridge" and tracker pages use "tracker", not a
        // SetupType name. Returns "" when the QR scanner activity was started instead of a page
        // URL, and null when there is nothing to show.
        String sRet = null;

        try {
            // This is set before the switch, so every call leaves the type as
            // arloBridgeAndTracker, even one that matches no case or throws. Only the CURRENT
            // branches for addDevice and deviceselection set it back to DeviceSelection.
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
                            // getDefaultAdapter returns null on a device without Bluetooth. That
                            // case gets the enable-Bluetooth page, the same as Bluetooth turned
                            // off.
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                final Intent intent = new Intent(this, SetupScanQRCodeActivity.class);
                                // The qrHowTo URL goes to the scanner activity in this extra
                                // rather than back to the caller.
                                intent.putExtra("com.torvilor.android.SETUP_URL", sRet);
                                startActivity(intent);
                                // An empty string, not null, makes this result differ from the
                                // null returned without Wi-Fi.
                                sRet = "";
                            } else {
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
                            // Same Wi-Fi guard as above: nothing is assigned and null is returned.
                            if (!NetworkUtils.getInstance().checkForWiFi()) {
                                //no wi-fi, set return URL to null
                                sRet = null;
                                break;
                            }

                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                sRet = getDeviceUrl("bridge", "qrHowTo");
                                currentPageType = SetupType.arloBridgeAndTracker;
                                // The page is recorded as qrHowTo before the scanner activity
                                // starts.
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
                        // NEXT from the enable-Bluetooth page opens the scanner without checking
                        // the adapter again. It returns "" like the other scanner paths.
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

                // From here on, most pages answer only CURRENT and do not reassign currentPage, so
                // repeated CURRENT calls return the same URL.
                case arloBridge_plugin:
                    switch (nMovement) {
                        case CURRENT:
                            sRet = getDeviceUrl("bridge", "plugin");
                            // The built URL is written to the debug log before it is returned.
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
                            // NEXT after a failed connection retries by moving to the in-progress
                            // page. The type needs no update because it was set at the top of the
                            // method.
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
                            // NEXT from the Wi-Fi error page goes back to the plugin step.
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

                // Tracker pages request the "tracker" key while currentPageType stays
                // arloBridgeAndTracker.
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
        } catch (Throwable e) {
            // Same handling as the router flows: the throwable is logged and whatever sRet held is
            // returned, which is null on most branches.
            Log.e(TAG_LOG, "Error Processing URL for Bridge");
            if (e.getMessage() != null) {
                Log.e(TAG_LOG, e.getMessage());
            }
        }

        return sRet;
    }
    //endregion
}
