/*
 * Shows a fixed list of gateway devices in a RecyclerView, inflating one row per entry and filling
 * in its image, name and connectivity state when the row is bound. The connectivity status drives
 * three row parts together: a progress bar while the status is unknown, a status label when it is
 * offline or unknown, and a next arrow only when it is online. Each click on a row is passed to
 * the optional gatewayClickListener along with that row's device.
 */
package com.torvilor.android.setupnew.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torvilor.android.R
import com.torvilor.android.camera.GatewayArloSmartDevice
import kotlinx.android.synthetic.main.setup_gateway_selection_item.view.*

class GatewaySelectionAdapter(private val context: Context, private val gateways: List<GatewayArloSmartDevice>) :
        RecyclerView.Adapter<GatewaySelectionAdapter.ViewHolder>() {

    // When this is null, row clicks do nothing. It is read at click time, so a listener set after
    // binding still works.
    var gatewayClickListener: OnGatewayClickListener? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.setup_gateway_selection_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return gateways.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = gateways[position]
        holder.itemView.setup_base_selection_image.setImageResource(device.drawableId)
        holder.itemView.setup_base_selection_name.text = device.deviceName
        // The status is read once per bind, and the adapter never refreshes itself, so a row only
        // shows a new status after it is bound again.
        val connectivityStatus = device.connectivityStatus
        holder.itemView.setup_base_selection_progress_bar.visibility =
                if (isStatusLoadingVisible(connectivityStatus)) View.VISIBLE else View.GONE
        holder.itemView.setup_base_selection_status_textview.text = getStatusText(connectivityStatus)
        holder.itemView.setup_base_selection_image_next.visibility =
                if (isArrowVisible(connectivityStatus)) View.VISIBLE else View.GONE

        // The lambda keeps the device bound to this row, so a click reports that device even if
        // the list position is reused later.
        holder.itemView.setOnClickListener { gatewayClickListener?.onGatewayClick(device) }
    }

    private fun isStatusLoadingVisible(status: GatewayArloSmartDevice.ConnectivityStatus): Boolean {
        return status == GatewayArloSmartDevice.ConnectivityStatus.unknown
    }

    private fun getStatusText(status: GatewayArloSmartDevice.ConnectivityStatus): String {
        // This when covers all three statuses. Online shows no text, which leaves the arrow as the
        // only cue.
        return when (status) {
            GatewayArloSmartDevice.ConnectivityStatus.online -> ""
            GatewayArloSmartDevice.ConnectivityStatus.offline -> context.getString(R.string.status_label_offline)
            GatewayArloSmartDevice.ConnectivityStatus.unknown -> context.getString(R.string.status_label_getting_status_short)
        }
    }

    private fun isArrowVisible(status: GatewayArloSmartDevice.ConnectivityStatus): Boolean {
        return status == GatewayArloSmartDevice.ConnectivityStatus.online
    }

    interface OnGatewayClickListener {
        fun onGatewayClick(device: GatewayArloSmartDevice)
    }
}
