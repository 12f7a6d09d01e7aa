/*
 * Shows a doorbell as a tile, in the same pattern as the other device widgets. On each refresh it
 * copies the name, connection state and update state from a DoorbellInfo into the name label, the
 * alert icon, the spinner and the status panel, and hides the tile once the device is removed.
 * setDoorbellInfo stores the info, builds a new DeviceStatusPanelController and refreshes; refresh
 * reads mDoorbellInfo directly, so setDoorbellInfo must come first. Alert icon taps go to the
 * alert listener, and other taps go to the settings listener in the base class.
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
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.devices.enums.ConnectionState;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.device.status.DeviceStatusPanelController;
import com.torvilor.android.widget.device.status.DeviceWidgetStatusPanel;

public class DoorbellWidget extends BaseDeviceWidget  {
	
	private static final String TAG = "DoorbellWidget";

    private DeviceWidgetStatusPanel statusPanel;
    private DeviceStatusPanelController statusPanelController;

	private ArloTextView mNameTextView;

	private ProgressBar mProgressBar;

	private ImageView mAlertView;

	private OnDoorbellAlertClickListener mAlertListener;
	
	private DoorbellInfo mDoorbellInfo;

	public interface OnDoorbellAlertClickListener {
		public void onDoorbellAlertClicked(DoorbellWidget doorbellWidget);
	}


	public DoorbellWidget(Context context) {
		super(context);
		setup();
	}

	public DoorbellWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public DoorbellWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public void setOnDoorbellAlertClickListener(OnDoorbellAlertClickListener alertListener) {
		mAlertListener = alertListener;
	}

	private void setup() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Because attach is true, the returned view is this widget, and the click listener below
		// covers the whole tile.
		View view = inflater.inflate(R.layout.doorbell_widget, this, true);

		mNameTextView = (ArloTextView) findViewById(R.id.doorbell_name_tv);
		mNameTextView.setTypeface(AppTypeface.BOLD);

		mProgressBar = (ProgressBar) findViewById(R.id.doorbell_progress_bar);

		Drawable progressBarIndeterminate = mProgressBar.getIndeterminateDrawable();
		// Tints the spinner by multiplying its drawable with a fixed color.
		progressBarIndeterminate.setColorFilter(-16340658, PorterDuff.Mode.MULTIPLY);

		mAlertView = (ImageView) findViewById(R.id.doorbell_alert_icon);
		// mAlertListener is called without a check, so setOnDoorbellAlertClickListener has to be
		// called before the icon is tapped.
		mAlertView.setOnClickListener(v -> mAlertListener.onDoorbellAlertClicked(DoorbellWidget.this));

		// Taps not consumed by a child view go through the base class to the settings listener.
		view.setOnClickListener((view1) -> DoorbellWidget.this.notifySettingsButtonClick());

        // refresh sets this panel's visibility, so it must be found here in setup.
        statusPanel = (DeviceWidgetStatusPanel) findViewById(R.id.doorbell_status_panel);
	}

	@Override
	public void refresh() {

		// Set device name
		mNameTextView.setText(mDoorbellInfo.getDeviceName());

		// The alert icon shows while the doorbell is unavailable or while an update is running;
		// otherwise it is removed from layout.
		boolean isLoading = (mDoorbellInfo.getConnectionState() == ConnectionState.unavailable) || (mDoorbellInfo.isUpdateInProgress());

		if(isLoading)
			mAlertView.setVisibility(VISIBLE);
		else
			mAlertView.setVisibility(GONE);

		// The spinner shows only while the connection state is still null, meaning unknown.
		if (mDoorbellInfo.getConnectionState() == null) {
			mProgressBar.setVisibility(VISIBLE);
		} else {
			mProgressBar.setVisibility(GONE);
		}


        // The panel needs the doorbell to be available and its parent to be an online
        // GatewayArloSmartDevice; either failing hides it.
        statusPanel.setVisibility( isOnline() ? View.VISIBLE : View.GONE);
        if(statusPanelController != null) {
            statusPanelController.refresh();
        }


		// A removed device hides the tile; any other state makes it visible, which overrides any
		// earlier setVisibility call.
		if(mDoorbellInfo.getState() == ArloSmartDevice.DEVICE_STATE.removed)
			setVisibility(GONE);
		else
			setVisibility(VISIBLE);

	}

	private boolean isOnline(){
        ArloSmartDevice basestation = mDoorbellInfo.getParent();
        return (mDoorbellInfo.getConnectionState() == ConnectionState.available && basestation instanceof GatewayArloSmartDevice && ((GatewayArloSmartDevice) basestation).isOnline());
    }

	public void setDoorbellInfo(DoorbellInfo doorbellInfo) {

		mDoorbellInfo = doorbellInfo;
        // Each call replaces the controller, so the panel is bound to the newest info object.
        statusPanelController = new DeviceStatusPanelController(statusPanel, mDoorbellInfo);

		refresh();

	}
	
	public DoorbellInfo getDoorbellInfo() {
		return mDoorbellInfo;
	}

	/**
	 * Returning UNDEFINED means no ratio, so onResize falls back to WRAP_CONTENT or a known size.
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
