/*
 * Binds each gateway item to a list row showing its location name, icon, status label, controller
 * icon and active mode name. getView reuses recycled rows through a ViewHolder kept in the view
 * tag. It then sets each widget's content and visibility from the item's GatewayState subtype,
 * using the private helpers.
 */
package com.torvilor.android.modes.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torvilor.android.R
import com.torvilor.android.modes.model.GatewayItem
import com.torvilor.android.modes.model.GatewayState
import com.torvilor.android.modes.model.GatewayStateActiveMode
import com.torvilor.android.modes.model.GatewayStateGeofencing
import com.torvilor.android.modes.model.GatewayStateGettingStatus
import com.torvilor.android.modes.model.GatewayStateOffline
import com.torvilor.android.modes.model.GatewayStateSchedule

class ModeViewGatewayAdapter(context: Context, resource: Int,
                             objects: List<GatewayItem>) : ArrayAdapter<GatewayItem>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val gateway = getItem(position)
        val view: View
        val holder: ViewHolder
        // A new row is inflated and its child views looked up once, then cached in the tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            holder = ViewHolder()
            // Inflating with a null root means the layout parameters on the row's XML root are not
            // applied.
            view = LayoutInflater.from(context).inflate(R.layout.mode_view_basestation_item_layout, null)
            holder.textStatus = view.findViewById(R.id.mode_bs_text_status)
            holder.imageIcon = view.findViewById(R.id.mode_bs_image_icon)
            holder.textName = view.findViewById(R.id.mode_bs_text_name)
            holder.imageController = view.findViewById(R.id.mode_bs_image_controller)
            holder.textActive = view.findViewById(R.id.mode_bs_text_active_mode)
            holder.infoContainer = view.findViewById(R.id.mode_bs_info_container)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val gatewayState = gateway?.gatewayState
        // If the item or its state is null, nothing is rebound, so a recycled row keeps what it
        // last showed.
        if (gatewayState != null && gateway != null) {
            holder.textName.text = gateway.baseLocation.name
            val status = getTextStatus(gateway.gatewayState)
            holder.textStatus.text = status
            // Each widget is hidden with GONE when its helper returns null or 0, so the row
            // collapses instead of leaving blank space.
            holder.textStatus.visibility = if (status != null) View.VISIBLE else View.GONE
            val drawable = getImageControllerResource(gateway.gatewayState)
            holder.imageController.setImageResource(drawable)
            holder.imageController.visibility = if (drawable != 0) View.VISIBLE else View.GONE
            val textActiveState = getTextActiveState(gateway)
            holder.textActive.text = textActiveState
            holder.textActive.visibility = if (textActiveState != null) View.VISIBLE else View.GONE
            holder.infoContainer.visibility = getInfoContainerState(gateway.gatewayState)
            val iconId = gateway.baseLocation.locationDrawableId
            // 0 means the location has no icon, and the image is cleared.
            if (iconId != 0)
                holder.imageIcon.setImageResource(iconId)
            else
                holder.imageIcon.setImageDrawable(null)
        }

        return view
    }

    /**
     * Returns a label only for offline or getting-status states; every other state gives null.
     */
    private fun getTextStatus(gatewayState: GatewayState?): String? {
        var status: String? = null
        when (gatewayState) {
            is GatewayStateOffline -> status = context.getString(R.string.status_label_offline)
            is GatewayStateGettingStatus -> status = context.getString(R.string.status_label_getting_status)
        }
        return status
    }

    /**
     * 0 means no controller icon; only geofencing and schedule states give a drawable.
     */
    private fun getImageControllerResource(gatewayState: GatewayState?): Int {
        var drawable = 0
        when (gatewayState) {
            is GatewayStateGeofencing -> drawable = R.drawable.ic_mode_geofencing
            is GatewayStateSchedule -> drawable = R.drawable.ic_mode_schedule
        }
        return drawable
    }

    /**
     * Geofencing, schedule and active-mode states show the active mode's name, which is still null
     * if the location has no active mode.
     */
    private fun getTextActiveState(gatewayItem: GatewayItem): String? {
        var text: String? = null
        when (gatewayItem.gatewayState) {
            is GatewayStateGeofencing, is GatewayStateSchedule, is GatewayStateActiveMode -> text = gatewayItem.baseLocation.activeMode?.modeName
        }
        return text
    }

    /**
     * Matches getTextStatus: the info container is hidden exactly when a status label is shown.
     */
    private fun getInfoContainerState(gatewayState: GatewayState?): Int {
        return when (gatewayState) {
            is GatewayStateOffline, is GatewayStateGettingStatus -> View.GONE
            else -> View.VISIBLE
        }
    }
}
