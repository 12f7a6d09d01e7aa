/*
 * Dialog for picking one of three geofence radius sizes. The initial radius from the arguments is
 * bucketed against the small and medium resource thresholds to preselect a row. A tapped row is
 * mapped to SMALL, MEDIUM or LARGE and handed to the listener, which then dismisses the dialog.
 */
package com.torvilor.android.geo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.geo.GeoLocation;

public class GeoNewRadiusFragment extends DialogFragment  implements  AdapterView.OnItemClickListener {

    public final static String TAG=GeoNewRadiusFragment.class.getName();

    private Activity    mActivity;
    private boolean     isImperial=false;
    private double      mInitRadius;
    private int         selectedIndex=-1;

    private OnRadiusEnteredListener mListener;

    /**
     * The radius goes into the arguments rather than a field, so onCreate reads it back even after
     * the fragment is recreated.
     */
    public static GeoNewRadiusFragment newInstance(double radius) {

        Bundle args=new Bundle(1);
        args.putDouble("com.torvilor.android.RADIUS", radius);
        GeoNewRadiusFragment frag= new GeoNewRadiusFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setOnRadiusEnteredListener(OnRadiusEnteredListener listener){
        mListener =listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view=inflater.inflate( R.layout.geo_new_radius_fragment, null, false);


        // The thresholds are inclusive. A radius equal to the small threshold selects row 0, and
        // anything above the medium threshold selects row 2. mActivity is set in onCreate, which
        // runs before onCreateDialog.
        if(mInitRadius<=mActivity.getResources().getInteger(R.integer.geo_radius_small)) selectedIndex =0;
        else if(mInitRadius<=mActivity.getResources().getInteger(R.integer.geo_radius_medium)) selectedIndex =1;
        else selectedIndex =2;

        ListView list=(ListView)view.findViewById(R.id.listViewRadius);
        // The row labels come from the geofencing_radius array. Their order must match the indices
        // used here and in onItemClick.
        GeoRadiusAdapter adapter=new GeoRadiusAdapter(mActivity, 0, mActivity.getResources().getStringArray(R.array.geofencing_radius), selectedIndex);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity=getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getDouble returns 0.0 when the key is missing.
            mInitRadius = bundle.getDouble("com.torvilor.android.RADIUS");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        GeoLocation.GEOFENCE_RADIUS radius = GeoLocation.GEOFENCE_RADIUS.SMALL;

        // A position outside 0 to 2 keeps the SMALL default.
        switch (i) {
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

        // Without a listener, a tap neither reports a radius nor dismisses the dialog.
        if (mListener != null) {
            mListener.onRadiusEntered(radius);
            this.dismiss();
        }

    }

    public interface OnRadiusEnteredListener {
        void onRadiusEntered(GeoLocation.GEOFENCE_RADIUS radius);

    }
}
