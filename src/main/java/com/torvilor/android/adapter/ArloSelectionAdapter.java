/*
 * Displays SelectionObject names as a single-choice list. getView fills each row from
 * selection_item, marking the row at mSelectedIndex with a visible check and green text and every
 * other row with a hidden check and black text. The index starts at -1, meaning nothing is
 * selected.
 */
package com.torvilor.android.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvilor.android.R;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class ArloSelectionAdapter extends ArrayAdapter<SelectionObject> {

    private int mSelectedIndex;

    public ArloSelectionAdapter(@NonNull Context context, int resource, @NonNull List<SelectionObject> objects) {
        super(context, resource, objects);
        mSelectedIndex = -1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // Inflating with a null parent means the layout's own root layout parameters are not
            // applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.selection_item, null);
        }
        View itemCheck = convertView.findViewById(R.id.selection_item_check);
        ArloTextView itemName = convertView.findViewById(R.id.selection_item_name);

        // Both branches set visibility and colour because a recycled row keeps whatever state its
        // previous position left.
        if (position == mSelectedIndex) {
            itemCheck.setVisibility(View.VISIBLE);
            itemName.setTextColor(getContext().getResources().getColor(R.color.arlo_green));
        } else {
            itemCheck.setVisibility(View.GONE);
            itemName.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
        }

        itemName.setText(getItem(position).getName());

        return convertView;
    }

    // Select New Index
    public void setSelectedIndex(int selectedIndex) {
        // Only stores the index; rows change on their next getView call, for example after
        // notifyDataSetChanged.
        mSelectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public SelectionObject getSelectedObject() {
        // While the index is still -1, the underlying list lookup fails, so this depends on a
        // selection having been set.
        return getItem(mSelectedIndex);
    }



}
