/*
 * Shows the gateways held by the current setup flow as a list and passes a tapped gateway back to
 * the flow. The list is refreshed when a server-sent notification or a data-model base-station
 * change concerns one of the listed gateways. Both listeners are registered in onStart and removed
 * in onStop, so refreshes only happen while the fragment is started. Each refresh goes through
 * runOnUiThread, so the adapter is touched on the UI thread whatever thread delivers the event.
 */
package com.torvilor.android.setupnew.fragments

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvilor.android.R
import com.torvilor.android.camera.GatewayArloSmartDevice
import com.torvilor.android.communication.IBSNotification
import com.torvilor.android.communication.INotificationListener
import com.torvilor.android.communication.SseUtils
import com.torvilor.android.setupnew.adapters.GatewaySelectionAdapter
import com.torvilor.android.setupnew.flow.BaseSelectionSetupFlow
import com.torvilor.android.setupnew.flow.IDeviceSelectionFlow
import com.torvilor.android.utils.DataModelEventClass
import com.torvilor.android.utils.DataModelEventClassListener
import com.torvilor.android.utils.VuezoneModel
import java.util.EventObject

class SetupGatewaySelectionFragment : SetupSimpleFragment(), GatewaySelectionAdapter.OnGatewayClickListener, INotificationListener, DataModelEventClassListener {

    private lateinit var adapter: GatewaySelectionAdapter
    /**
     * Stays empty if the flow is not a BaseSelectionSetupFlow, so the list shows nothing and no
     * event ever matches.
     */
    private var gateways: List<GatewayArloSmartDevice> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val mainContentView = inflater.inflate(R.layout.setup_devices_found_fragment, null)

        val recyclerView = mainContentView.findViewById<RecyclerView>(R.id.setup_devices_found_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // The flow's gatewayDevices is read once, here; later events only redraw this same list
        // and never fetch it again.
        with(setupFlow) {
            if (this is BaseSelectionSetupFlow) {
                gateways = gatewayDevices
            }
        }

        // context!! throws if the fragment is not attached when the view is built.
        adapter = GatewaySelectionAdapter(context!!, gateways)
        adapter.gatewayClickListener = this
        recyclerView.adapter = adapter

        setMainContentView(mainContentView)
        // The next button is hidden because choosing a row is what moves the flow on.
        setNextButtonVisible(false)

        return view
    }

    /**
     * The tap is dropped if the flow does not implement IDeviceSelectionFlow.
     */
    override fun onGatewayClick(device: GatewayArloSmartDevice) {
        with(setupFlow) {
            if (this is IDeviceSelectionFlow) {
                onDeviceSelected(device)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        SseUtils.addSSEListener(this)
        VuezoneModel.addDataModelListener(this)
    }

    override fun onStop() {
        super.onStop()
        SseUtils.removeSSEListener(this)
        VuezoneModel.removeDataModelListener(this)
    }

    override fun onNotification(notification: IBSNotification?) {
        // A null notification or smartDevice never matches, because the list holds only non-null
        // devices; a match uses equals on the device.
        if (gateways.contains(notification?.smartDevice)) {
            activity?.runOnUiThread {
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun handleDataModelChange(e: EventObject?) {
        if (e !is DataModelEventClass) return
        if (e.eventType == DataModelEventClass.ChangeType.BASESTATION_CHANGE) {
            // Matches on deviceId rather than object equality, unlike onNotification.
            if (gateways.any { it.deviceId == e.deviceID }) {
                activity?.runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
