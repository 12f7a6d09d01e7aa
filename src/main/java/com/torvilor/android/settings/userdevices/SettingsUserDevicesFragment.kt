/*
 * Shows a presenter's devices as a flat list of separators and entries and sends entry clicks back
 * to their DeviceItem. Subclasses supply the title and the presenter. The presenter pushes devices
 * through setItems, which rebuilds the shared items list. The adapter created in onCreateView
 * reads that list, so setItems must run only after onCreateView has set the adapter.
 */
package com.torvilor.android.settings.userdevices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.torvilor.android.R
import com.torvilor.android.settings.EntryAdapter
import com.torvilor.android.settings.EntryItem
import com.torvilor.android.settings.Item
import com.torvilor.android.settings.SeparatorItem
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment
import com.torvilor.android.settings.userdevices.SettingsUserDevicesPresenter.DeviceItem
import com.torvilor.android.settings.userdevices.SettingsUserDevicesPresenter.GroupDeviceItem
import com.torvilor.android.setup.SetupScreen
import com.torvilor.android.setup.SetupScreenLayout
import com.torvilor.android.utils.IActionClick
import com.torvilor.android.widget.ArloButton

abstract class SettingsUserDevicesFragment :
    BaseSettingsViewFragment(), AdapterView.OnItemClickListener, SettingsUserDevicesView {

    companion object {
        private val TAG = SettingsUserDevicesFragment::class.java.simpleName
    }
    /**
     * This list is handed to the adapter, and setItems refills it in place before it notifies the
     * adapter.
     */
    protected var items = arrayListOf<Item>()
    private lateinit var adapter: EntryAdapter

    abstract fun getTitleResourceId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout comes from getSetupScreen through the base class, and the add-device button
        // in it is always hidden here.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val addDeviceButton =
            view.findViewById<ArloButton>(R.id.settings_devices_management_add_device_button)
        addDeviceButton.visibility = View.GONE

        adapter = EntryAdapter(context, items)
        view.findViewById<ListView>(R.id.listView_device_settings).adapter = adapter
        view.findViewById<ListView>(R.id.listView_device_settings).onItemClickListener = this
        return view
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Separator rows hold no DeviceItem, so taps on them do nothing.
        if (items[position].getItemObject() is DeviceItem) {
            (items[position].getItemObject() as DeviceItem).onClick()
        }
    }

    override fun onTextCmdClick(text: String) {
        super.onTextCmdClick(text)
        // Only the back label's text triggers navigation, and other text commands stop at the base
        // handling.
        if (backString == text) {
            onBack()
        }
    }

    override fun getSetupScreen(): SetupScreen {
        return SetupScreenLayout(R.layout.settings_device_settings)
    }

    override fun setItems(items: List<DeviceItem>) {
        // Clearing first keeps repeated calls from piling up rows.
        this.items.clear()

        // For example, one plain device and a group with two children give separator, device,
        // separator, group, child, child, which is six rows.
        for (deviceItem in items) {
            addItem(deviceItem, false)
            if (deviceItem is GroupDeviceItem) {
                for (device in deviceItem.items) {
                    addItem(device, true)
                }
            }
        }
        this.adapter.notifyDataSetChanged()
    }

    /**
     * Add an item into the list.
     * @param device the item to be added
     * @param isChild whether or not the device is child (is part of a group) or not.
     */
    fun addItem(device: SettingsUserDevicesPresenter.DeviceItem, isChild: Boolean) {
        // Only top-level items get a separator in front, so a group's children stay right under
        // it.
        if (!isChild) {
            items.add(SeparatorItem())
        }
        val item = EntryItem(device.name, null)
        item.itemObject = device
        item.sideDrawableId = device.sideDrawableId
        item.drawableId = device.drawableId
        // The alert view is attached only when showAlert is set, and otherwise it is reset to
        // null.
        item.view = if (device.showAlert) alertView else null
        // Padding is enabled only for group children.
        item.setPaddingEnabled(isChild)
        items.add(item)
    }

    public override fun setupHeader(v: View?) {
        // The bar gets the back label, the subclass title and no third title.
        val titles = arrayOf<String?>(backString, resources.getString(getTitleResourceId()), null)
        bar.setup(v?.findViewById(R.id.settings_bar_device_settings), titles, null, this as IActionClick)
    }

}
