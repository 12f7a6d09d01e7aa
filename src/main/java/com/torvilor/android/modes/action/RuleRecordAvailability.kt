/*
 * Decides whether rules can record on a device. Only model VMC5040 without cloud recording is
 * limited, falling back to local-only or unavailable.
 */
package com.torvilor.android.modes.action

import com.torvilor.android.arlosmart.utils.ArloSmartUtils
import com.torvilor.android.devices.ArloSmartDevice

enum class RuleRecordAvailability {

    AVAILABLE, UNAVAILABLE, LOCAL_ONLY;

    companion object {

        @JvmStatic
        fun calculate(device: ArloSmartDevice): RuleRecordAvailability {
            return when {
                // Example: a VMC5040 with local recording but no cloud recording gives LOCAL_ONLY.
                // Any other model gives AVAILABLE.
                device.modelId == "VMC5040" && !ArloSmartUtils.isCloudRecordingAvailable(device) -> {
                    when {
                        ArloSmartUtils.isLocalRecordingAvailable(device) -> LOCAL_ONLY
                        else -> UNAVAILABLE
                    }
                }

                else -> AVAILABLE
            }
        }
    }
}
