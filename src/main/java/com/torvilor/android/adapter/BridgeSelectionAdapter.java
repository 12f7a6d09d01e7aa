/*
 * Lists bridges by device name with one highlighted choice. Like the generic selection adapter, it
 * shows a check and green name for the row at mSelectedIndex and black text elsewhere, starting
 * from -1 for no selection. It also drives a subtitle line in the selection_subtitle_item layout.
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
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class BridgeSelectionAdapter extends ArrayAdapter<BridgeInfo> {

    private int mSelectedIndex;

    public BridgeSelectionAdapter(@NonNull Context context, int resource, @NonNull List<BridgeInfo> objects) {
        super(context, resource, objects);
        mSelectedIndex = -1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.selection_subtitle_item, null);
        }
        View itemCheck = convertView.findViewById(R.id.selection_item_check);
        ArloTextView itemName = convertView.findViewById(R.id.selection_item_name);
        ArloTextView itemSubTitle = convertView.findViewById(R.id.selection_item_subtitle);

        // Every branch resets both check and colour, since a reused row may still show a previous
        // bridge's selection.
        if (position == mSelectedIndex) {
            itemCheck.setVisibility(View.VISIBLE);
            itemName.setTextColor(getContext().getResources().getColor(R.color.arlo_green));
        } else {
            itemCheck.setVisibility(View.GONE);
            itemName.setTextColor(getContext().getResources().getColor(R.color.arlo_black));
        }


        BridgeInfo bridgeInfo = getItem(position);

        itemName.setText(bridgeInfo.getDeviceName());

        // The important-update subtitle appears only when an update is flagged, its info exists
        // and that info is urgent. An update that is not urgent hides the line.
        if (bridgeInfo.isUpdateAvailable() && bridgeInfo.getAvailableUpdateInfo() != null && bridgeInfo.getAvailableUpdateInfo().isUrgent()) {
            itemSubTitle.setVisibility(View.VISIBLE);
            itemSubTitle.setText(R.string.fw_action_message_text_important_firmware_update);

        } else {
            // Hiding it explicitly clears a subtitle left on a recycled row.
            itemSubTitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    // Select New Index
    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
    }

    public BridgeInfo getSelectedObject() {
        // Reads the stored index directly, so while it is -1 the list lookup fails rather than
        // returning null.
        return getItem(mSelectedIndex);
    }



}
