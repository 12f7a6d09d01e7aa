/*
 * Lists time zones as single-select rows, each showing the zone's display text. The row at the
 * stored index gets a visible check and a green title; the others get a hidden check and a black
 * title. The index starts at -1, which marks no row.
 */
package com.torvilor.android.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvilor.android.R;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

/**
 * Adapter for the time zones
 */
public class TimeZoneAdapter extends ArrayAdapter<NetgearTimeZone> {

    private int mSelectedIndex = -1;

    public TimeZoneAdapter(@NonNull Context context, int resource, @NonNull List<NetgearTimeZone> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        // Reuses a recycled row when one is given; both selection branches below reset any check
        // or color the row had before.
        if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.settings_timezone_item, null);

        View checkView = view.findViewById(R.id.time_zone_item_check);

        ArloTextView titleText = view.findViewById(R.id.time_zone_item_title);

        if (position == mSelectedIndex) {
            checkView.setVisibility(View.VISIBLE);
            titleText.setTextColor(getContext().getResources().getColor(R.color.arlo_green));
        } else {
            checkView.setVisibility(View.GONE);
            titleText.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
        }

        titleText.setText(getItem(position).getUi());
        return view;
    }

    public void setSelectedIndex(int mSelectedIndex) {
        // Does not refresh the list; rows change their marking only when getView runs again.
        this.mSelectedIndex = mSelectedIndex;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * At the initial index -1, ArrayAdapter.getItem throws IndexOutOfBoundsException, so call this
     * only once an index is set.
     */
    public NetgearTimeZone getSelectedTimeZone() {
        return getItem(mSelectedIndex);
    }
}
