/*
 * Shows a blocking status screen while the cameras' networking mode is switched to match the app
 * mode passed in the intent. About 100 ms after creation it asks AppModeManager to change camera
 * networking. The transient flag is on for every mode except TRAVEL. On success it applies the new
 * app mode through setAppMode, and on failure it reports an internal error and finishes. Back
 * presses are ignored, so the user cannot leave while the switch is running.
 */
package com.torvilor.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class AppModeChangeActivity extends Activity {

	AppModeManager.AppMode newAppMode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_mode_change);

		// If the extra is missing, this is null. The text below then shows the cloud message and
		// the transient flag becomes true, because null is not TRAVEL.
		newAppMode = (AppModeManager.AppMode) getIntent().getSerializableExtra("com.torvilor.android.APP_MODE");
		TextView infoText = (TextView) findViewById(R.id.activity_app_mode_change_text);
		infoText.setText(newAppMode == AppModeManager.AppMode.TRAVEL ? getString(R.string.status_connecting_camera_and_tablet)
				: getString(R.string.status_connecting_camera_and_tablet_cloud));

		// The switch is posted 100 ms later on the main looper, so the status text above can be
		// shown first.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				changeCamerasNetworkingMode();

			}
		},100);
	}

	/**
	 * Left empty so back cannot interrupt a mode change that is in progress.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}

	private void changeCamerasNetworkingMode(){
		boolean shouldSwitchToTransientEnabled = newAppMode != AppModeManager.AppMode.TRAVEL;
		AppModeManager.getInstance().changeCamerasNetworkingMode(shouldSwitchToTransientEnabled, new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean success, int requestId, String errorMessageString) {
				// On success the activity does not finish itself here. It passes itself to
				// setAppMode and returns.
				if(success) {
					AppModeManager.getInstance().setAppMode(AppModeChangeActivity.this, newAppMode, true, true);
					return;
				}
				VuezoneModel.reportUIError(null, AppSingleton.getInstance().getString(R.string.error_internal_title));
				finish();

			}
		});
	}
}
