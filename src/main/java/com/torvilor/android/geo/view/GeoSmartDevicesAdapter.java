/*
 * Renders each smart device as a row showing whether the device itself is geo-enabled, whether it
 * is checked for the geo location, its name and, optionally, its in-zone status there. The checked
 * set is the list passed in by the caller; it is read on every bind but never changed here. A row
 * tap only reports the wanted toggle to the listener, which must update that list and refresh the
 * adapter.
 */
package com.torvilor.android.geo.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoSmartDevice;
import com.torvilor.android.geo.OnSmartDeviceActionListener;
import com.torvilor.android.utils.AppSingleton;

import java.util.List;

public class GeoSmartDevicesAdapter extends ArrayAdapter<GeoSmartDevice> {

    /**
     * Receives row taps; while it is null, taps do nothing.
     */
    private OnSmartDeviceActionListener listener;
    /**
     * Ids checked for the geo location; this is the same list object the caller mutates, so
     * notifyDataSetChanged is enough to show its changes.
     */
    private List<String> mEnabledDeviceIds;
    private GeoLocation mGeoLocation;
    private boolean isStatusDisplayed = true;

    public GeoSmartDevicesAdapter(Context context, int layoutResourceId, GeoLocation geoLocation, List<String> enabledDeviceIds, List<GeoSmartDevice> items) {
        super(context, layoutResourceId, items);
        this.mEnabledDeviceIds = enabledDeviceIds;
        this.mGeoLocation = geoLocation;
    }

    public void setOnSmartDeviceActionListener(OnSmartDeviceActionListener listener){
        this.listener = listener;
    }

    /**
     * Shows or hides the smart device status in the current location.
     */
    public void setStatusDisplayed(boolean display){
        this.isStatusDisplayed = display;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Recycled rows skip inflation; a new row is inflated without a parent.
            convertView = inflater.inflate(R.layout.geo_enabled_device_item_layout, null);
        }

        final GeoSmartDevice device = getItem(position);

        ImageView imageEnabled = convertView.findViewById(R.id.imageEnabled);
        ImageView imageEnabledForLocation = convertView.findViewById(R.id.imageEnabledForLocation);

        TextView textName = convertView.findViewById(R.id.textName);
        TextView textStatus = convertView.findViewById(R.id.textStatus);

        imageEnabled.setImageResource(device.isEnabled() ? R.drawable.ic_smart_device_enabled : R.drawable.ic_smart_device_disabled);
        // Shows the check icon when the device id is in the checked list, and a plain circle
        // otherwise.
        imageEnabledForLocation.setImageResource(mEnabledDeviceIds.contains(device.getUUID()) ? R.drawable.ic_geo_check : R.drawable.circle_white_background);

        // The stored geo location with the same base station id as the one being edited; it is
        // null for a location that has not been saved.
        GeoLocation geo = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mGeoLocation.getBSUID());

        // All four conditions must hold: status display on, device checked, stored geo location
        // found, and the device already held by it. A device that is checked but not yet saved
        // therefore shows no status.
        if(isStatusDisplayed && mEnabledDeviceIds.contains(device.getUUID()) && geo != null && geo.hasSmartDevice(device.getUUID())){
            textStatus.setVisibility(View.VISIBLE);
            // isHome returns a Boolean; null is tested first so the unboxing in the next branch
            // never sees it. A null value or a disabled device shows the gray unavailable text.
            if(device.isHome(mGeoLocation.getId()) == null || !device.isEnabled()){
                textStatus.setText(getContext().getString(R.string.system_settings_sd_storage_label_card_status_unavailable));
                textStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_gray));
            }else if(device.isHome(mGeoLocation.getId())){
                textStatus.setText(getContext().getString(R.string.geo_setup_enabled_devices_pg_label_in_zone));
                textStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_green));
            }else {
                textStatus.setText(getContext().getString(R.string.geo_setup_enabled_devices_pg_label_out_of_zone));
                textStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_alert_red));
            }
        } else {
            textStatus.setVisibility(View.GONE);
        }

        textName.setText(device.getName());

        //Handle clicks when adding a smart device to the geo location
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener != null){
                    // Requests the opposite of current membership: an unchecked device asks for
                    // true and a checked one for false.
                    listener.onSmartDeviceEnable(device.getUUID(), !mEnabledDeviceIds.contains(device.getUUID()));
                }
            }
        });

        return convertView;
    }
}
