/*
 * List adapter that shows every smart device with its enabled state, plus a check mark when its
 * UUID is in the given ID list for a geo location. It can also show whether the device is in or
 * out of that location's zone. A tap on a row goes to the listener with the device's UUID and the
 * opposite of its current membership. The adapter never changes the ID list itself, so the caller
 * updates it and calls notifyDataSetChanged.
 */
package com.torvilor.android.geo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;

import java.util.List;

public class GeoSmartDevicesAdapter extends ArrayAdapter<GeoSmartDevice> {

    private OnSmartDeviceActionListener listener;
    private boolean isStatusDisplayed = true;
    /**
     * Held by reference, so the caller's changes show on the next redraw.
     */
    private List<String> mEnabledDeviceIds;
    private GeoLocation mGeoLocation;

    public GeoSmartDevicesAdapter(Context context, int resource, GeoLocation geoLocation, List<String> enabledDeviceIds, List<GeoSmartDevice> allDevices) {
        super(context, resource, allDevices);
        this.mEnabledDeviceIds = enabledDeviceIds;
        this.mGeoLocation = geoLocation;
    }

    public void setOnSmartDeviceActionListener(OnSmartDeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the zone status line off for all rows; the change takes effect on the next redraw.
     */
    public void setStatusDisplayed(boolean isDisplayed) {
        this.isStatusDisplayed = isDisplayed;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Rows are recycled, so every view below is reset on each call, not only when it is first
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.geo_enabled_device_item_layout, null);
        }

        final GeoSmartDevice device = getItem(position);

        ImageView imageEnabled = (ImageView) convertView.findViewById(R.id.imageEnabled);
        ImageView imageEnabledForLocation = (ImageView) convertView.findViewById(R.id.imageEnabledForLocation);
        TextView textName = (TextView) convertView.findViewById(R.id.textName);
        TextView textStatus = (TextView) convertView.findViewById(R.id.textStatus);

        imageEnabled.setImageResource((device.isEnabled() ? R.drawable.ic_smart_device_enabled : R.drawable.ic_smart_device_disabled));
        imageEnabledForLocation.setImageResource(( mEnabledDeviceIds.contains(device.getUUID()) ? R.drawable.ic_geo_check : R.drawable.circle_white_background));

        // Status comes from the stored geo location looked up by base station ID, not from the one
        // being edited. A device checked here but not yet saved to that location shows no status.
        GeoLocation geoLocation = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mGeoLocation.getBSUID());
        if(isStatusDisplayed && mEnabledDeviceIds.contains(device.getUUID()) && geoLocation != null && geoLocation.hasSmartDevice(device.getUUID())) {
            textStatus.setVisibility(View.VISIBLE);
            // isHome returns a nullable Boolean. Null, or a disabled device, shows the unavailable
            // label in gray; true shows in zone in green; false shows out of zone in red.
            if(device.isHome(mGeoLocation.getId()) != null && device.isEnabled()) {
                if(device.isHome(mGeoLocation.getId())) {
                    textStatus.setText(getContext().getString(R.string.geo_setup_enabled_devices_pg_label_in_zone));
                    textStatus.setTextColor(ContextCompat.getColor(getContext() ,R.color.arlo_green));
                } else {
                    textStatus.setText(getContext().getString(R.string.geo_setup_enabled_devices_pg_label_out_of_zone));
                    textStatus.setTextColor(ContextCompat.getColor(getContext() ,R.color.arlo_alert_red));
                }
            } else {
                textStatus.setText(getContext().getString(R.string.system_settings_sd_storage_label_card_status_unavailable));
                textStatus.setTextColor(ContextCompat.getColor(getContext() ,R.color.arlo_gray));             
            }
        } else {
            textStatus.setVisibility(View.GONE);
        }
        
        textName.setText(device.getName());

        // A new listener on each call binds the click to this row's current device, since a
        // recycled view may have shown another device before. A checked device asks to be disabled
        // (false), and an unchecked one asks to be enabled (true).
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    GeoSmartDevicesAdapter.this.listener.onSmartDeviceEnable(device.getUUID(), !mEnabledDeviceIds.contains(device.getUUID()));
                }
            }
        });

        return convertView;
    }

}
