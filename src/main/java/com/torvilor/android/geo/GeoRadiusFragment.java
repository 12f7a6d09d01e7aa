/*
 * Dialog that asks for a geofence radius and reports it in meters. onCreate reads the starting
 * radius, the unit preference and the allowed bounds in that unit. onCreateDialog, which the
 * dialog fragment lifecycle runs after onCreate, shows the radius in the chosen unit and wires up
 * the field and the OK button. A text watcher enables OK only while the field holds a whole number
 * within the bounds. OK converts feet back to meters before calling the listener and dismissing.
 */
package com.torvilor.android.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

public class GeoRadiusFragment  extends DialogFragment {

    public static final String TAG = GeoRadiusFragment.class.getName();
    
    /**
     * Receives the radius in meters, converted from feet when the imperial setting is on.
     */
    public interface OnRadiusEnteredListener {
        void onRadiusEntered(double radius);
    }
    
    private EditText mRadiusEdit;
    
    /**
     * Starting radius in meters, taken from the arguments; it stays 0 when there are none.
     */
    private double mInitRadius;
    
    private OnRadiusEnteredListener mListener;
    
    private View mButtonOk;

    private Activity mActivity;

    /**
     * Inclusive bounds in the displayed unit, feet or meters, loaded in onCreate.
     */
    private int minRadius;
    private int maxRadius;
    private boolean isImperial = false;

    /**
     * Stores the radius in the fragment arguments so it survives re-creation of the fragment.
     */
    public static GeoRadiusFragment newInstance(double radius) {
        Bundle b = new Bundle(1);
        b.putDouble("com.torvilor.android.RADIUS", radius);
        
        GeoRadiusFragment f = new GeoRadiusFragment();
        f.setArguments(b);
        
        return f;
    }
    
    public void setOnRadiusEnteredListener(OnRadiusEnteredListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.geo_radius_fragment, null, false);

        TextView descriptionText = (TextView)v.findViewById(R.id.textRadiusDescription);
        descriptionText.setText(getString((isImperial ? R.string.geo_setup_geofencing_pg_button_label_enter_radius_feet : R.string.geo_setup_geofencing_pg_button_label_enter_radius_meter)));

        mRadiusEdit = (EditText) v.findViewById(R.id.editRadius);
        // Shows the radius truncated to a whole number in the display unit, e.g. 99.9 becomes 99.
        mRadiusEdit.setText(String.valueOf(String.valueOf((int)(isImperial ? AppSingleton.getInstance().convertMetersToFeet(mInitRadius) : mInitRadius))));
        
        mButtonOk = v.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               try {
                   // Decimals are accepted here. An empty or non-numeric field throws and is only
                   // logged. If no listener is set or the value is outside the bounds, nothing
                   // happens and the dialog stays open.
                   double radius = Double.valueOf(mRadiusEdit.getText().toString());

                   if (mListener != null
                           && radius >= minRadius
                           && radius <= maxRadius) {
                       if(isImperial) {
                           radius = AppSingleton.getInstance().convertFeetToMeters(radius);
                       }
                       mListener.onRadiusEntered(radius);
                       dismiss();
                   }
               } catch (NumberFormatException e) {
                   Log.d(TAG, "Radius field is empty");
               }
           } 
        });
        
        // The watcher is added after the initial text is set, so that first value does not pass
        // through it and OK starts in the layout's own state.
        mRadiusEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    // Parses whole numbers only, so input like 12.5 or an empty field disables OK.
                    // The nested checks amount to this: in bounds enables OK, and out of bounds
                    // disables it. With bounds of 10 to 100, typing 5 disables OK and 50 enables
                    // it.
                    int radius = Integer.valueOf(s.toString());
                    if ((radius >= minRadius && radius <= maxRadius) || !mButtonOk.isEnabled()) {
                        if (radius >= minRadius
                                && radius <= maxRadius
                                && !mButtonOk.isEnabled()) {
                            mButtonOk.setEnabled(true);
                        }
                    } else {
                        mButtonOk.setEnabled(false);
                    }
                } catch(NumberFormatException e){
                    mButtonOk.setEnabled(false);
                    Log.d(TAG, "Radius field is empty");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });

        builder.setView(v);
        
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The unit and bounds are set here, before onCreateDialog reads them.
        mActivity = getActivity();

        Bundle args = getArguments();
        if(args != null) {
            mInitRadius = args.getDouble("com.torvilor.android.RADIUS");
        }
        isImperial  = AppSingleton.getInstance().isImperial();

        if(isImperial) {
            minRadius = (int) (mActivity.getResources().getInteger(R.integer.geo_min_radius_foot));
            maxRadius = (int) (mActivity.getResources().getInteger(R.integer.geo_max_radius_foot));

        } else {
            minRadius = mActivity.getResources().getInteger(R.integer.geo_min_radius_meter);
            maxRadius = mActivity.getResources().getInteger(R.integer.geo_max_radius_meter);
        }
    }
}
