/*
 * Shows a dialog listing three geofence radius choices, marks the one that matches a starting
 * radius, and reports the tapped choice as a GEOFENCE_RADIUS value. newInstance stores the
 * starting radius in the arguments, and onCreate reads it back and keeps the activity.
 * onCreateDialog maps the radius to a row index for the adapter, and onItemClick maps the tapped
 * row back to SMALL, MEDIUM or LARGE.
 */
package com.torvilor.android.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.geo.view.GeoRadiusAdapter;

public class GeoNewRadiusFragment extends DialogFragment implements AdapterView.OnItemClickListener {


    public interface OnRadiusEnteredListener {
        void onRadiusEntered(GeoLocation.GEOFENCE_RADIUS distance);
    }

    public static final String TAG = GeoNewRadiusFragment.class.getName();

    private Activity mActivity;
    private OnRadiusEnteredListener mListener;
    /**
     * Starting radius taken from the arguments. It stays 0 when no arguments were set, which
     * selects the first row.
     */
    private double mInitRadius;
    private boolean isImperial = false;
    private int selectedIndex = -1;

    public static GeoNewRadiusFragment newInstance(double radius) {
        Bundle args = new Bundle(1);
        args.putDouble("com.torvilor.android.RADIUS", radius);
        GeoNewRadiusFragment fragment = new GeoNewRadiusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnRadiusEnteredListener(OnRadiusEnteredListener mListener) {
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.geo_new_radius_fragment, null, false);

        // mActivity is assigned in onCreate, which the framework calls before onCreateDialog. The
        // thresholds are inclusive integer resources. A radius equal to geo_radius_small selects
        // row 0. One above it but not above geo_radius_medium selects row 1, and anything larger
        // selects row 2.
        if (mInitRadius <= mActivity.getResources().getInteger(R.integer.geo_radius_small)) {
            selectedIndex = 0;
        } else if (mInitRadius <= mActivity.getResources().getInteger(R.integer.geo_radius_medium)) {
            selectedIndex = 1;
        } else {
            selectedIndex = 2;
        }
        ListView listView = v.findViewById(R.id.listViewRadius);
        // Row labels come from the geofencing_radius array. Their order has to match the index
        // mapping above and the one in onItemClick.
        GeoRadiusAdapter adapter = new GeoRadiusAdapter(mActivity, 0, mActivity.getResources().getStringArray(R.array.geofencing_radius), selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            mInitRadius = arguments.getDouble("com.torvilor.android.RADIUS");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // SMALL is the result for any position outside 0 to 2.
        GeoLocation.GEOFENCE_RADIUS radius = GeoLocation.GEOFENCE_RADIUS.SMALL;
        switch (position) {
            case 0:
                radius = GeoLocation.GEOFENCE_RADIUS.SMALL;
                break;
            case 1:
                radius = GeoLocation.GEOFENCE_RADIUS.MEDIUM;
                break;
            case 2:
                radius = GeoLocation.GEOFENCE_RADIUS.LARGE;
                break;
        }
        // With no listener set, the tap is ignored and the dialog stays open.
        if (mListener != null) {
            mListener.onRadiusEntered(radius);
            dismiss();
        }

    }
}
