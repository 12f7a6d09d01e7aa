/*
 * Shows the user's devices in settings and opens a settings screen for the type of device that is
 * tapped. On bind, fillDevices reads every device from DeviceUtils and keeps those the subclass's
 * shouldDisplayDevice accepts. It sorts them, stores them in devices and sends DeviceItem rows to
 * the view. While the view is visible, the presenter is registered as an SSE listener, and a
 * notification about a device it would display rebuilds the list. Each DeviceItem holds a callback
 * to onDeviceClick, which picks the target fragment.
 */
package com.torvilor.android.settings.userdevices

import android.os.Bundle
import android.support.annotation.CallSuper

import com.torvilor.android.camera.GatewayArloSmartDevice
import com.torvilor.android.camera.SirenInfo
import com.torvilor.android.communication.IBSNotification
import com.torvilor.android.communication.INotificationListener
import com.torvilor.android.communication.SseUtils
import com.torvilor.android.devices.ArloSmartDevice
import com.torvilor.android.devices.DeviceUtils
import com.torvilor.android.devices.chime.ChimeInfo
import com.torvilor.android.devices.doorbell.DoorbellInfo
import com.torvilor.android.R
import com.torvilor.android.settings.SettingsSirenFragment
import com.torvilor.android.settings.base.presenter.SettingsPresenter
import com.torvilor.android.settings.chime.SettingsChimeFragment
import com.torvilor.android.settings.device.view.SettingsDeviceCapabilitiesFragment
import com.torvilor.android.settings.doorbell.SettingsDoorbellDeviceSettingsFragment
import com.torvilor.android.settings.model.SupportFragmentKlassBundle

abstract class SettingsUserDevicesPresenter : SettingsPresenter<SettingsUserDevicesView>(),
    INotificationListener {

    /**
     * Set only by fillDevices; because it is lateinit, reading it before bind has run throws.
     */
    protected lateinit var devices: List<ArloSmartDevice>

    @CallSuper
    override fun onViewVisible() {
        super.onViewVisible()
        // Paired with the removal in onViewInvisible, so notifications reach this presenter only
        // between those two calls.
        SseUtils.addSSEListener(this)
    }

    @CallSuper
    override fun onViewInvisible() {
        super.onViewInvisible()
        SseUtils.removeSSEListener(this)
    }

    override fun bind(view: SettingsUserDevicesView?) {
        super.bind(view)
        fillDevices()
    }

    protected fun fillDevices() {
        // The list is sorted by the devices' natural order; an empty stream gives the view an
        // empty item list.
        devices = DeviceUtils.getInstance().deviceStream
            .filter { shouldDisplayDevice(it) }
            .sorted()
            .toList()

        // When no view is bound, the view is not updated, but devices is still replaced.
        view?.setItems(devices.map { DeviceItem.forDevice(it, this::onDeviceClick) })
    }

    override fun onNotification(notification: IBSNotification?) {
        view?.let { v ->
            notification?.smartDevice?.let { notificationDevice ->
                if (shouldDisplayDevice(notificationDevice)) {
                    // The rebuild is queued through v.post instead of run inline. A notification
                    // about any device the subclass would display rebuilds the whole list.
                    v.post { fillDevices() }
                }
            }
        }
    }

    fun onDeviceClick(device: ArloSmartDevice) {
        // Branches are tried in order, so a device matching more than one type goes to the first
        // matching screen. Sirens and chimes are passed by deviceId and doorbells by uniqueId.
        // view!! throws if no view is bound.
        when {
            device is SirenInfo -> {
                val bundle = Bundle()
                bundle.putString("com.torvilor.android.SIREN", device.deviceId)
                view!!.navigator.startFragment(
                    SupportFragmentKlassBundle(
                        bundle,
                        SettingsSirenFragment::class.java
                    )
                )
            }
            device is ChimeInfo -> {
                val bundle = Bundle()
                bundle.putString("com.torvilor.android.CHIME", device.deviceId)
                view!!.navigator.startFragment(
                    SupportFragmentKlassBundle(
                        bundle,
                        SettingsChimeFragment::class.java
                    )
                )
            }
            device is DoorbellInfo -> {
                val bundle = Bundle()
                bundle.putString("com.torvilor.android.UNIQUE_ID", device.uniqueId)
                view!!.navigator.startFragment(
                    SupportFragmentKlassBundle(
                        bundle,
                        SettingsDoorbellDeviceSettingsFragment::class.java
                    )
                )
            }
            else -> {
                view!!.navigator.startFragment(
                    SettingsDeviceCapabilitiesFragment.bundleForDevice(device)
                )
            }
        }
    }

    abstract fun shouldDisplayDevice(device: ArloSmartDevice): Boolean

    open class DeviceItem constructor(
        private val device: ArloSmartDevice,
        private val clickListener: ((ArloSmartDevice) -> Unit)?
    ) {
        /**
         * Subclasses may replace these; sideDrawableId stays 0 unless a subclass sets it.
         */
        var drawableId: Int = device.drawableId
            protected set

        var sideDrawableId: Int = 0
            protected set

        var name: String? = device.deviceName
            private set

        var showAlert: Boolean = false
            private set

        init {
            // The alert is set only when a manual update is allowed, one is available, and the
            // user may update the device.
            if (device.isManualUpdateAllowed && device.isUpdateAvailable &&
                    device.permissions.canUpdateDevice()) {
                showAlert = true
            }
        }

        fun onClick() {
            clickListener?.invoke(device)
        }

        companion object {
            fun forDevice(device: ArloSmartDevice, onClick: ((ArloSmartDevice) -> Unit)?)
                    : DeviceItem = when {
                // Checked before the gateway case. The row uses the camera record looked up by the
                // same deviceId, and the cast throws if that lookup returns null.
                device.isCameraBuiltInBasestation -> {
                    DeviceItem(DeviceUtils.getInstance().getCamera(device.deviceId) as ArloSmartDevice, onClick)
                }
                device is GatewayArloSmartDevice -> GroupDeviceItem(device, onClick)
                device is SirenInfo -> SirenItem(device, onClick)
                else -> DeviceItem(device, onClick)
            }
        }
    }

    class GroupDeviceItem constructor(
        device: GatewayArloSmartDevice,
        onClick: ((ArloSmartDevice) -> Unit)?
    ) : DeviceItem(device, onClick) {
        var items = ArrayList<DeviceItem>()

        init {
            // Children are found by the gateway's uniqueId and kept only if provisioned or synced.
            // Sirens of camera type are dropped, and the rest are sorted sirens first. Each is
            // wrapped by forDevice, so a child gateway becomes a nested group.
            items.addAll(DeviceUtils.getInstance().getDevicesByParentUniqueId(
                device.uniqueId,
                ArloSmartDevice::class.java
            )
                .filter { it.state == ArloSmartDevice.DEVICE_STATE.provisioned || it.state == ArloSmartDevice.DEVICE_STATE.synced }
                .filter { !(it is SirenInfo && it.deviceType == ArloSmartDevice.DEVICE_TYPE.camera) }
                .sortedWith(SirenFirstComparator)
                .map { DeviceItem.forDevice(it, onClick) })
        }
    }

    class SirenItem constructor(device: ArloSmartDevice, onClick: ((ArloSmartDevice) -> Unit)?) :
        DeviceItem(device, onClick) {

        init {
            if (device is SirenInfo) {
                // The siren takes its parent base station's icon only when that icon is not 0;
                // otherwise the device's own drawableId is kept.
                if (device.parentBasestation != null) {
                    val basestation = device.parentBasestation!!
                    if (basestation.drawableId != 0) {
                        drawableId = device.parentBasestation!!.drawableId
                    }
                }
                sideDrawableId = R.drawable.ic_siren
            }
        }
    }
}
