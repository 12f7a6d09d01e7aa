/*
 * Shows a chime as a tile. On each refresh it copies the name, connection state and update state
 * from a ChimeInfo into the name label, the alert icon, the progress bar and the status panel.
 * refresh reads mChimeInfo directly, so setChimeInfo must be called first; setChimeInfo also
 * builds a fresh DeviceStatusPanelController for the panel. Taps on the alert icon go to the alert
 * listener, and taps on the rest of the tile go to the base class's settings listener.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.chime.ChimeInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.device.status.DeviceStatusPanelController;
import com.torvilor.android.widget.device.status.DeviceWidgetStatusPanel;

public class ChimeWidget extends BaseDeviceWidget  {
	
	private static final String TAG = "ChimeWidget";

    private DeviceWidgetStatusPanel statusPanel;
    private DeviceStatusPanelController statusPanelController;

	private OnChimeAlertClickListener mAlertListener;

	private ArloTextView mNameTextView;

	private ProgressBar mProgressBar;

	private ImageView mAlertView;
	
	private ChimeInfo mChimeInfo;
	

	public interface OnChimeAlertClickListener {
		public void onChimeAlertClicked(ChimeWidget chimeWidget);
	}


	public ChimeWidget(Context context) {
		super(context);
		setup();
	}

	public ChimeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public ChimeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public void setOnChimeAlertClickListener(OnChimeAlertClickListener alertListener) {
		mAlertListener = alertListener;
	}

	private void setup() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attach set to true, inflate returns the root, so view here is this widget itself.
		View view = inflater.inflate(R.layout.chime_widget, this, true);

		mNameTextView = (ArloTextView) findViewById(R.id.chime_name_tv);
		mNameTextView.setTypeface(AppTypeface.BOLD);

		mAlertView = (ImageView) findViewById(R.id.chime_alert_icon);
		// The lambda calls mAlertListener without a check, so setOnChimeAlertClickListener has to
		// be called before the icon is tapped.
		mAlertView.setOnClickListener(v -> mAlertListener.onChimeAlertClicked(ChimeWidget.this));

		mProgressBar = (ProgressBar) findViewById(R.id.chime_progress_bar);

		Drawable progressBarIndeterminate = mProgressBar.getIndeterminateDrawable();
		// Tints the spinner by multiplying its drawable with a fixed color.
		progressBarIndeterminate.setColorFilter(-16340658, PorterDuff.Mode.MULTIPLY);

		statusPanel = (DeviceWidgetStatusPanel) findViewById(R.id.chime_status_panel);
		// Taps that no child consumes reach this listener and are forwarded to the settings
		// listener.
		view.setOnClickListener((view1) -> ChimeWidget.this.notifySettingsButtonClick());
	}

	@Override
	public void refresh() {

		// Set device name
		mNameTextView.setText(mChimeInfo.getDeviceName());

		// The alert icon shows while the chime is unavailable or while an update is in progress.
		boolean isLoading = (mChimeInfo.getConnectionState() == ConnectionState.unavailable) || (mChimeInfo.isUpdateInProgress());

		if( isLoading)
			mAlertView.setVisibility(VISIBLE);
		else
			mAlertView.setVisibility(GONE);

		// A null connection state means it is not known yet; only then does the spinner show.
		if (mChimeInfo.getConnectionState() == null) {
			mProgressBar.setVisibility(VISIBLE);
		} else {
			mProgressBar.setVisibility(GONE);
		}


        // The panel shows only when the chime is available and its parent is a
        // GatewayArloSmartDevice that reports itself online.
        statusPanel.setVisibility( isOnline() ? View.VISIBLE : View.GONE);
        if(statusPanelController != null) {
            statusPanelController.refresh();
        }

		// A removed device hides the whole tile; any other state shows it again, overriding
		// earlier visibility changes.
		if(mChimeInfo.getState() == ArloSmartDevice.DEVICE_STATE.removed)
			setVisibility(GONE);
		else
			setVisibility(VISIBLE);
	}

	private boolean isOnline(){
        ArloSmartDevice basestation = mChimeInfo.getParent();
        return (mChimeInfo.getConnectionState() == ConnectionState.available && basestation instanceof GatewayArloSmartDevice && ((GatewayArloSmartDevice) basestation).isOnline());
    }

	public void setChimeInfo(ChimeInfo chimeInfo) {

		mChimeInfo = chimeInfo;
        // A new controller is created on each call, so the panel follows the latest info object.
        statusPanelController = new DeviceStatusPanelController(statusPanel, mChimeInfo);

		refresh();

	}
	
	public ChimeInfo getChimeInfo() {
		return mChimeInfo;
	}

	/**
	 * Returning UNDEFINED gives the tile no fixed ratio, so onResize uses its fallback sizes.
	 */
	@Override
	protected int getHeightForWidth(int width) {
		return UNDEFINED;
	}

	@Override
	protected int getWidthForHeight(int height) {
		return UNDEFINED;
	}

}
