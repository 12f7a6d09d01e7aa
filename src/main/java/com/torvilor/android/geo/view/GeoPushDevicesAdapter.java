/*
 * Shows one row per smart device, with a check icon when the device's UUID is in the enabled id
 * list and a plain circle otherwise. The list reference is kept as given, so changes its owner
 * makes appear once notifyDataSetChanged is called.
 */
package com.torvilor.android.geo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.geo.GeoSmartDevice;

import java.util.ArrayList;
import java.util.List;

public class GeoPushDevicesAdapter extends ArrayAdapter<GeoSmartDevice> {
    private List<String> mEnabledDevicesIds;

    public GeoPushDevicesAdapter(Context context, int resource, List<String> enabledIds, ArrayList<GeoSmartDevice> objects) {
        super(context, resource, objects);
        mEnabledDevicesIds = enabledIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and a new one is inflated only when none is given. The icon and
        // name are set on every call, so a recycled row never keeps another device's state.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.geo_push_device_item_layout, null);
        }
        GeoSmartDevice device = getItem(position);
        ImageView imageEnabled = (ImageView) convertView.findViewById(R.id.imageEnabled);
        TextView textName = (TextView) convertView.findViewById(R.id.textName);
        // The enabled list is checked by UUID through List.contains.
        imageEnabled.setImageResource(mEnabledDevicesIds.contains(device.getUUID())? R.drawable.ic_geo_check:R.drawable.circle_white_background);
        textName.setText(device.getName());
        return convertView;
    }
}
