package com.torvilor.android.settings.userdevices

import com.torvilor.android.camera.SirenInfo
import com.torvilor.android.devices.ArloSmartDevice

/**
 * A siren on the left sorts first. Otherwise the devices' natural order applies.
 */
internal object SirenFirstComparator : Comparator<ArloSmartDevice> {
    override fun compare(lhs: ArloSmartDevice, rhs: ArloSmartDevice): Int {
        if (lhs is SirenInfo) {
            return -1
        }
        return lhs.compareTo(rhs)
    }
}
