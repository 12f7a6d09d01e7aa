/*
 * Feeds a mode picker list whose items are mode id strings. The backing data is its own copy of
 * the location's modes rather than ArrayAdapter's storage, so getCount and getItem are overridden
 * to add one schedule row. getView turns each position into either the schedule row or the mode
 * looked up by id. It greys every row whose id differs from the selected id.
 */
package com.torvilor.android.geo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a location's modes with a "schedule" row inserted at RESERVED_SCHEDULE_POSITION, or last
 * with fewer modes. Selection is tracked by mode id.
 */
public class GeoModesAdapter extends ArrayAdapter<String> {

    /**
     * Copied once in the constructor in the map's values() order; modes added to the location
     * later do not appear.
     */
    private List<BaseMode> modes = new ArrayList<>();
    private BaseLocation mBaseLocation;

    private String mSelectedID = "";
    /**
     * Preferred index of the schedule row; getItem clamps it to the mode count.
     */
    private int RESERVED_SCHEDULE_POSITION = 2;

    public GeoModesAdapter(Context context, int resource, BaseLocation baseLocation) {
        super(context, resource);
        mBaseLocation = baseLocation;
        modes.addAll(baseLocation.getModes().values());
    }

    public void setSelectedIndex(String id) {
        mSelectedID = id;
    }

    public String getSelectedId() {
        return mSelectedID;
    }

    public void setSelection(BaseMode.ModeType selection) {
        // CUSTOM leaves the selection unchanged. For other types the last matching mode in list
        // order wins, and no match leaves the selection as it was.
        if (modes != null && !modes.isEmpty() && selection != BaseMode.ModeType.CUSTOM) {
            for (BaseMode mode : modes) {
                if (mode.getModeType() == selection) {
                    mSelectedID = mode.getModeId();
                }
            }
        }
    }

    @Override
    public int getCount() {
        // One extra row for the schedule entry.
        return (modes.size() + 1);
    }

    @Override
    public String getItem(int position) {
        // With 5 modes the schedule is at 2: positions 0 and 1 map to modes 0 and 1, and positions
        // 3 to 5 map to modes 2 to 4. With 1 mode the schedule is at 1. With none, it is the only
        // row.
        int schedulePosition = Math.min(RESERVED_SCHEDULE_POSITION, modes.size());
        return position == schedulePosition ? "schedule" : (position > schedulePosition ? modes.get(position - 1).getModeId() : modes.get(position).getModeId());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.geo_mode_item_layout, null);
        }
        TextView title = (TextView) view.findViewById(R.id.textTitle);
        TextView subtitle = (TextView) view.findViewById(R.id.textSubtitle);
        ImageView symbol = (ImageView) view.findViewById(R.id.imageIcon);
        String modeID = getItem(position);
        // Selection is matched by id, so the schedule row shows as selected if "schedule" was
        // stored as the selected id.
        boolean isSelected = modeID.equals(mSelectedID);

        if (modeID.equals("schedule")) {
            title.setText(getContext().getString(R.string.base_station_schedule_label_title));
            subtitle.setText(getContext().getString(R.string.mode_schedule_description));
            symbol.setImageResource(R.drawable.ic_mode_schedule);
        } else {
            // The mode is fetched from the location by id, not from the copied list.
            BaseMode mode = mBaseLocation.getMode(getItem(position));
            title.setText(mode.getModeName());
            String description = "";
            switch (mode.getModeType()) {
                case ARMED:
                    // Arloq base stations get one description; every other location uses the g3
                    // variant.
                    if (mBaseLocation instanceof BaseStation && ((BaseStation) mBaseLocation).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq) {
                        description = getContext().getString(R.string.mode_armed_description);
                    } else {
                        description = getContext().getString(R.string.mode_armed_description_g3);
                    }
                    symbol.setImageResource(R.drawable.ic_mode_armed);
                    break;
                case DISARMED:
                    if (mBaseLocation instanceof BaseStation && ((BaseStation) mBaseLocation).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq) {
                        description = getContext().getString(R.string.mode_disarmed_description);
                    } else {
                        description = getContext().getString(R.string.mode_disarmed_description_g3);
                    }
                    symbol.setImageResource(R.drawable.ic_mode_disarmed);
                    break;
                case CUSTOM:
                    description = getContext().getString(R.string.mode_custom_description);
                    symbol.setImageResource(R.drawable.ic_mode_custom);
                    break;
            }
            subtitle.setText(description);
        }
        if (isSelected) {
            // Both branches set tint and tag because recycled views keep the previous row's state;
            // the tag mirrors the tint color, or null when untinted.
            symbol.setColorFilter(null);
            symbol.setTag(null);
        } else {
            symbol.setColorFilter(0xffe8e8e8, PorterDuff.Mode.SRC_IN);
            symbol.setTag(0xffe8e8e8);
        }
        return view;

    }
}
