package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.torvilor.android.R;

/**
 * Device tile for a base station bridge. A tap on its layout goes to the single listener.
 */
public class BaseStationBridgeWidget extends BaseDeviceWidget {

    private static final String TAG = "BaseStationBridgeWidget";

    private OnBaseStationBridgeWidgetClickedListener mListener;

    public BaseStationBridgeWidget(Context context) {
        super(context);
        setup();
    }

    public BaseStationBridgeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BaseStationBridgeWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Sets the listener object that will receive the onClick callback.
     * @param listener Listener that will receive the callback
     */
    public void setListener(OnBaseStationBridgeWidgetClickedListener listener){
        mListener =  listener;
    }

    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view, so it must run before the findViewById calls below.
        inflater.inflate(R.layout.base_station_bridge_widget, this, true);

        findViewById(R.id.base_station_bridge_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while no listener is set.
                if(mListener != null){
                    mListener.onBaseStationBridgeWidgetClickedListener();
                }
            }
        });

        ImageView settings = (ImageView) findViewById(R.id.base_station_bridge_setting_gear);
        // Tints the gear icon black, whatever colours its drawable has.
        settings.setColorFilter(Color.BLACK);
    }

    /**
     * Refresh the widget
     */
    @Override
    public void refresh() {
        // Nothing to refresh
    }

    /**
     * Interface definition for callback to be invoked when the widget is clicked.
     */
    public interface OnBaseStationBridgeWidgetClickedListener {

        /**
         * Called when the widget is clicked
         */
        void onBaseStationBridgeWidgetClickedListener();
    }
}
