/*
 * Shows NetgearTimeZone items in a spinner by putting each item's getUi() text into a
 * custom_spinner_item TextView. The closed view turns red while the empty-view flag is set. In the
 * drop-down, the row whose position matches the selected index gets a pressed background.
 */
package com.torvilor.android.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.NetgearTimeZone;

import java.util.List;

/**
 * Adapter used to populate a spinner with time zone data.
 */
public class TimeZoneSpinnerAdapter extends ArrayAdapter<NetgearTimeZone> {

    /**
     * Read on each getView call, so a change shows the next time the closed view is drawn.
     */
    private boolean showEmptyView = false;

    /**
     * A value of -1 matches no position, so no drop-down row is highlighted until setSelectedIndex
     * is called.
     */
    private int mSelectedIndex = -1;

    public TimeZoneSpinnerAdapter(Context context, int resource, List<NetgearTimeZone> objects) {
        super(context, resource, objects);
    }

    public TimeZoneSpinnerAdapter(Context context, int resource, NetgearTimeZone[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The TextView casts below assume custom_spinner_item's root view is a TextView.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner_item,null);
        }
        String value = getItem(position).getUi();
        TextView tv = (TextView) convertView;
        // Both branches restyle the view, because a recycled view may still carry styling from an
        // earlier call.
        if(showEmptyView){
            tv.setTextColor(getContext().getResources().getColor(R.color.ng_warm_red));
        }else{
            tv.setTextAppearance(getContext(),R.style.TextAppearance_Small);
        }
        tv.setText(value);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner_item,null);
        }
        // One of the two backgrounds is set every time, so a recycled row cannot keep the
        // highlight from a position it showed before.
        if(position == mSelectedIndex){
            convertView.setBackgroundResource(R.drawable.spinner_item_pressed_background);
        }else{
            convertView.setBackgroundResource(R.drawable.spinner_item_selector_background);
        }
        ((TextView)convertView).setText(getItem(position).getUi());
        return convertView;
    }

    public boolean isShowEmptyView() {
        return showEmptyView;
    }

    public void setShowEmptyView(boolean showEmptyView) {
        this.showEmptyView = showEmptyView;
    }

    /**
     * There is no bounds check. An index outside the item positions simply highlights nothing.
     */
    public void setSelectedIndex(int index){
        mSelectedIndex = index;
    }
}
