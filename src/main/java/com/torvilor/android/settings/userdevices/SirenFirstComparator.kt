package com.torvilor.android.settings.userdevices

import com.torvilor.android.camera.SirenInfo
import com.torvilor.android.devices.ArloSmartDevice

/**
 * A siren sorts before a non-siren device. Otherwise the devices' natural order applies.
 */
internal object SirenFirstComparator : Comparator<ArloSmartDevice> {
    override fun compare(lhs: ArloSmartDevice, rhs: ArloSmartDevice): Int {
        if ((lhs is SirenInfo) != (rhs is SirenInfo)) {
            return if (lhs is SirenInfo) -1 else 1
        }
        return lhs.compareTo(rhs)
    }
}
