/*
 * Turns a location's modes into list rows keyed by string ids. getItem maps a position to an id,
 * and getView looks each id up again through the location to fill the title, subtitle and icon.
 * The selected id can be set directly or by mode type. In getView it decides whether a row's icon
 * is drawn untinted or tinted with a fixed color.
 */
package com.torvilor.android.geo.view;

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
 * Lists the location's modes with one extra "schedule" row at RESERVED_SCHEDULE_POSITION, or last
 * with fewer modes. Each row is keyed by mode id, or by "schedule" for the extra row.
 */
public class GeoModesAdapter  extends ArrayAdapter<String> {

    private BaseLocation mBaseLocation;
    /**
     * References are copied once in the constructor, in the order that getModes().values() yields
     * them. Later changes to the location's modes do not appear here.
     */
    private List<BaseMode> modes=new ArrayList<>();
    /**
     * Compared with each row's id in getView. It starts empty, so no row is shown selected until
     * setSelectedIndex or setSelection runs.
     */
    private String mSelectedID="";

    private int RESERVED_SCHEDULE_POSITION = 2; // position of the 'Schedule' item in the list

    public GeoModesAdapter(Context context, int resource, BaseLocation baseLocation) {
        super(context, resource);
        mBaseLocation = baseLocation;
        modes.addAll(baseLocation.getModes().values());
    }

    /**
     * Despite its name, this takes a row id and not a position. For example, "schedule" selects
     * the schedule row.
     */
    public void setSelectedIndex(String id){
        mSelectedID=id;
    }

    public String getSelectedId() {
        return mSelectedID;
    }

    public void setSelection(BaseMode.ModeType geofenceMode){
        // A CUSTOM type or an empty list leaves the current selection unchanged.
        if(modes==null || modes.isEmpty() || geofenceMode==BaseMode.ModeType.CUSTOM)return;

        // The loop does not break, so if several modes share the type, the last one in list order
        // becomes selected.
        for(BaseMode mode : modes){
            if(mode.getModeType()==geofenceMode) {
                mSelectedID=mode.getModeId();
            }
        }
    }

    @Override
    public int getCount() {
        // With no modes the count is 1, and row 0 is the schedule row.
        return modes.size() + 1; // plus one because of counting 'Schedule' item
    }

    /**
     * Positions below 2 map straight to modes. Position 2 (or the last row, with fewer modes) is
     * "schedule", and later positions shift back by one. Example: with 3 modes, getCount is 4,
     * and positions 0, 1, 2, 3 give mode 0, mode 1, schedule, mode 2.
     */
    @Override
    public String  getItem(int i){
        // With one mode, schedulePosition is 1, so position 0 gives mode 0 and position 1 gives
        // "schedule".
        int schedulePosition = Math.min(RESERVED_SCHEDULE_POSITION, modes.size());
        if (i == schedulePosition) {
            return "schedule";
        } else if (i > schedulePosition){
            return modes.get(i-1).getModeId(); // minus one because of counting 'Schedule' item
        } else {
            return modes.get(i).getModeId();
        }
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row view is reused. Only a missing one is inflated, with no parent.
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.geo_mode_item_layout,null);
        }

        TextView mTextTitle = (TextView) view.findViewById(  R.id.textTitle );
        TextView mTextSubtitle = (TextView) view.findViewById(  R.id.textSubtitle );
        ImageView mImageIcon = (ImageView) view.findViewById(  R.id.imageIcon );

        String item = getItem(i);

        // Computed before the branch, so the schedule row is shown selected when mSelectedID is
        // "schedule".
        boolean isSelected=item.equals(mSelectedID);

        if (item.equals("schedule")) {

            mTextTitle.setText(getContext().getString(R.string.base_station_schedule_label_title));
            mTextSubtitle.setText(getContext().getString(R.string.mode_schedule_description));
            mImageIcon.setImageResource(R.drawable.ic_mode_schedule);

        } else {

            // The mode is fetched from the location by id rather than from the local list, so the
            // id must still exist in the location.
            BaseMode mode = mBaseLocation.getMode(getItem(i));

            mTextTitle.setText(mode.getModeName());

            // Mode types not handled by the switch keep an empty description, and the icon is not
            // set for them.
            String description = "";
            switch (mode.getModeType()) {
                case DISARMED:
                    // Only an arloq base station gets the plain description. Every other location
                    // uses the _g3 string.
                    if (mBaseLocation instanceof BaseStation && ((BaseStation)mBaseLocation).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq) {
                        description = getContext().getString(R.string.mode_disarmed_description);
                    } else {
                        description = getContext().getString(R.string.mode_disarmed_description_g3);
                    }
                    mImageIcon.setImageResource(R.drawable.ic_mode_disarmed);
                    break;
                case ARMED:
                    if (mBaseLocation instanceof BaseStation && ((BaseStation)mBaseLocation).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq) {
                        description = getContext().getString(R.string.mode_armed_description);
                    } else {
                        description = getContext().getString(R.string.mode_armed_description_g3);
                    }
                    mImageIcon.setImageResource(R.drawable.ic_mode_armed);
                    break;
                case CUSTOM:
                    description = getContext().getString(R.string.mode_custom_description);
                    mImageIcon.setImageResource(R.drawable.ic_mode_custom);
                    break;
            }
            mTextSubtitle.setText(description);
        }

        // Both branches always set the filter and the tag, so a recycled view does not keep a
        // previous row's tint. The tag holds the applied color, or null when untinted.
        if (isSelected) {
            mImageIcon.setColorFilter(null);
            mImageIcon.setTag(null);
        } else {
            int color = 0xFFE8E8E8;
            mImageIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            mImageIcon.setTag(color);
        }

        return view;
    }

}
