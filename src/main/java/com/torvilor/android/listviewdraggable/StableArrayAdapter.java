/*
 * Shows a list of strings as rows from a layout, each with the device name looked up for its
 * string and a delete button. Ids are fixed at construction from each string's starting index, so
 * an item keeps its id as the list is reordered. Delete taps animate the button and are passed to
 * an optional listener.
 */
package com.torvilor.android.listviewdraggable;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter extends ArrayAdapter<String> {
    private static final String TAG = "StableArrayAdapter";
    OnDeleteCameraClickListener onDeleteClickListener;
    final int INVALID_ID = -1;

    /**
     * Maps each string to its index in the constructor's list; for duplicate strings the last
     * index wins, so the map can be smaller than the list.
     */
    HashMap<String, Integer> mIdMap = new HashMap<>();

    public   StableArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }

    }

    public void setOnDeleteCameraClickListener(OnDeleteCameraClickListener onDeleteCameraClickListener){
        onDeleteClickListener = onDeleteCameraClickListener;
    }

    @Override
    public boolean hasStableIds(){
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The bound is the map size, not the current item count, so positions at or past the
        // number of distinct starting strings give INVALID_ID.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        String item =getItem(position);
        // Returns the string's starting index, so an item moved from position 0 to 2 still reports
        // id 0.
        return mIdMap.get(item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {     LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // A new row is inflated on every call; convertView is not reused.
        View v = inflater.inflate(R.layout.camera_order_layout, null);

        TextView txtView = (TextView) v.findViewById(R.id.camera_order_text);
        txtView.setText(DeviceUtils.getInstance().getCamera(getItem(position)).getDeviceName());

        View deleteBtn = v.findViewById(R.id.camera_order_image_delete);
        // The listener captures this position's string when the row is built.
        deleteBtn.setOnClickListener(new OnDeleteClicked(getItem(position)));

        return v;
    }

    public class OnDeleteClicked implements View.OnClickListener{
        String cameraName;
        public OnDeleteClicked(String cameraName){
            this.cameraName = cameraName;
        }

        @Override
        public void onClick(View v) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.textview_click);
            v.startAnimation(anim);
            StableArrayAdapter.this.onDeleteClicked(cameraName);
        }
    }
    /**
     * Logs instead of failing when no listener is set.
     */
    protected void onDeleteClicked(String name){
        if(onDeleteClickListener != null){
            onDeleteClickListener.onDeleteClicked(name);
        }else {
            Log.i(TAG,"OnDeleteClick listener is not set");
        }
    }

    public interface  OnDeleteCameraClickListener{
        void onDeleteClicked(String cameraName);

    }
}
