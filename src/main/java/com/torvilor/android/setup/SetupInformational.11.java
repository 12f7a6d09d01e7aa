package com.torvilor.android.setup;
import android.view.View;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.utils.DataModelEventClassListener;

/**
 * Implements the data-model event, click and notification listener interfaces, so it must supply
 * every method those interfaces declare.
 */
public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

    /**
     * Each constant carries a signed step of -1, 0 or 1, so a direction can be used as a number
     * instead of being compared by name.
     */
    public enum Movement {
        PREVIOUS(-1),
        CURRENT(0),
        NEXT(1);

        private final int value;

        private Movement(int value) {
            this.value = value;
        }

        /**
         * Returns the signed step: PREVIOUS gives -1, CURRENT 0, NEXT 1.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Constant names mix lower and camel case; valueOf matches them exactly and case-sensitively,
     * so renaming any constant breaks lookups by string.
     */
    public enum SetupType {
        DeviceSelection, basestation, arloq,  router, arloq_settings, arloqs_settings, arloqs, lteCamera, lteCamera_settings, arlobaby, arlobaby_settings, routerM1, arloBridgeAndTracker, arloTracker, arlobaby_lcd, arloLights, arloBridge, arloBridgeAndLights, routerOrbi, arloBridgeWiFi
    }

    /**
     * Declaration order fixes each page's ordinal() and compareTo result, so inserting or
     * reordering constants changes any value derived from position. Renaming a constant changes
     * what name() and valueOf use.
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
