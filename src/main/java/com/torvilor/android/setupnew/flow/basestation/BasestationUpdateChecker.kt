package com.torvilor.android.setupnew.flow.basestation

import com.torvilor.android.camera.BaseStation
import com.torvilor.android.devices.ArloSmartDevice

/**
 * Class to check if base station firmware has updates
 * This can be performed different ways for automation-capable and legacy base stations
 */
abstract class BasestationUpdateChecker protected constructor(protected val basestation: BaseStation) {

    /**
     * Start checking the update status
     */
    abstract fun start(processor: OnUpdateCheckedListener?)

    /**
     * Stop checking
     */
    abstract fun stop()

    /**
     * Processor listener for updates status
     */
    interface OnUpdateCheckedListener {

        /**
         * Called if the check succeeded.
         * @param isUpdateAvailable - true if there is update, false - if not
         */
        fun onSuccess(isUpdateAvailable: Boolean)

        /**
         * If check failed
         * @param error error message
         */
        fun onFailure(error: String?)
    }

    companion object {

        /**
         * Create the update checker according to the device type
         * @param basestation - Basestation device
         */
        @JvmStatic
        fun forDevice(basestation: BaseStation): BasestationUpdateChecker {
            // Capabilities take precedence. The device type is used only when capabilities are
            // null.
            val deviceCapabilities = basestation.deviceCapabilities
            return if (deviceCapabilities != null) {
                createCheckerByCapabilities(basestation)
            } else {
                createCheckerByDeviceType(basestation)
            }
        }

        /**
         * Create a checker by capabilities object
         * @param basestation - Basestation device
         */
        private fun createCheckerByCapabilities(basestation: BaseStation): BasestationUpdateChecker {
            val deviceCapabilities = basestation.deviceCapabilities
            // Capabilities without Arlo automation fall back to the legacy checker.
            return if (deviceCapabilities != null && deviceCapabilities.hasArloAutomation()) {
                AutomationBasestationUpdateChecker(basestation)
            } else {
                LegacyBasestationUpdateChecker(basestation)
            }
        }

        /**
         * Create a checker by device type
         * In case when device capabilities were not set
         * @param basestation - Basestation device
         */
        private fun createCheckerByDeviceType(basestation: BaseStation): BasestationUpdateChecker {
            // Without capabilities, only the basestation device type gets the automation checker.
            // Any other type gets the legacy checker.
            return if (basestation.deviceType == ArloSmartDevice.DEVICE_TYPE.basestation) {
                AutomationBasestationUpdateChecker(basestation)
            } else {
                LegacyBasestationUpdateChecker(basestation)
            }
        }
    }
}
