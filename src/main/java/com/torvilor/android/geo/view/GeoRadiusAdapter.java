/*
 * Lists radius option strings. The row at selectedIndex is drawn in green with its check mark
 * visible, and every other row in black with the check hidden. selectedIndex is fixed in the
 * constructor, and its default of -1 matches no position.
 */
package com.torvilor.android.geo.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvilor.android.R;

public class GeoRadiusAdapter extends ArrayAdapter<String> {
    private int selectedIndex = -1;

    public GeoRadiusAdapter(Context context, int resource, String[] objects, int selectedIndex) {
        super(context, resource, objects);
        this.selectedIndex = selectedIndex;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.geo_radius_item_layout, null);
        }

        TextView textView = (TextView)convertView.findViewById(R.id.textView);
        textView.setText(getItem(position));
        View imageView = convertView.findViewById(R.id.imageCheck);

        // Both branches set the colour and the check visibility, so a recycled row never keeps an
        // earlier highlight. For example, with selectedIndex 2, only row 2 is green.
        if (position == selectedIndex){
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_green));
            imageView.setVisibility(View.VISIBLE);
        }else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.arlo_black));
            imageView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
