/*
 * Lists GeoSmartDevice items by name. Each row is marked enabled or not depending on whether the
 * device's UUID appears in a list of ids given to the constructor.
 */
package com.torvilor.android.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;

import java.util.ArrayList;
import java.util.List;

public class GeoPushDevicesAdapter extends ArrayAdapter<GeoSmartDevice> {

    /**
     * Ids are compared against GeoSmartDevice.getUUID(). The list reference is kept as passed, so
     * later changes to it show up on the next redraw.
     */
    private List<String> mEnabledDevicesIds;

    public GeoPushDevicesAdapter(Context context, int resource, List<String> enabledDevicesIds, ArrayList<GeoSmartDevice> objects) {
        super(context, resource, objects);
        mEnabledDevicesIds = enabledDevicesIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are. Both child views are bound again below, so nothing
        // from the previous item remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.geo_push_device_item_layout, null);
        }

        GeoSmartDevice device = getItem(position);

        ImageView imageEnabled = convertView.findViewById(R.id.imageEnabled);
        TextView textName = convertView.findViewById(R.id.textName);

        // A UUID found in the list shows the check icon, otherwise the white circle. contains
        // scans the list for each row drawn.
        imageEnabled.setImageResource(mEnabledDevicesIds.contains(device.getUUID()) ? R.drawable.ic_geo_check : R.drawable.circle_white_background);
        textName.setText(device.getName());

        return convertView;
    }
}
