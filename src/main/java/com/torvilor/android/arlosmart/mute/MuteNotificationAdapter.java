/*
 * Adapter that shows each MuteNotificationItem's title in an options_menu_list_item row.
 */
package com.torvilor.android.arlosmart.mute;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvilor.android.R;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public class MuteNotificationAdapter extends ArrayAdapter<MuteNotificationItem> {

  public MuteNotificationAdapter(Context context, List<MuteNotificationItem> items) {
    // Resource id 0 is passed because getView inflates its own layout and does not use
    // ArrayAdapter's default view.
    super(context, 0, items);
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

    // Recycled rows are reused as they are and only new rows are inflated; every row has its title
    // rewritten so a reused view does not keep an old label.
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.options_menu_list_item, null);
    }

    MuteNotificationItem item = getItem(position);

    ArloTextView title = convertView.findViewById(R.id.options_menu_title);

    title.setText(item.getTitle());

    return convertView;
  }
}
