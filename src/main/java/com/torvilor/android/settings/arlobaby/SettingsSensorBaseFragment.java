/*
 * Shared base for the sensor settings fragments. It holds the camera, wraps one sensor's settings
 * under that sensor's type key, and sends them to the device while a wait dialog is shown. The
 * response processor closes the dialog and passes the reply to the camera's sensor parser. On
 * success it reruns the subclass's refresh on the UI thread; failures are reported as UI errors.
 * refresh also runs on every resume.
 */
package com.torvilor.android.settings.arlobaby;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.SensorConfig.SENSOR_TYPE;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.fragments.SettingsBaseFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SettingsSensorBaseFragment class.
 * <p>
 * Base class for all Arlo Baby sensor settings classes.
 */
public abstract class SettingsSensorBaseFragment extends SettingsBaseFragment {
	public final static String TAG = SettingsSensorBaseFragment.class.getName();
	/**
	 * Set by the subclasses in onCreate from the camera id argument, and read by the response
	 * processor and by setSettings.
	 */
	protected CameraInfo camera;

	// Sse response processor for base station
	IAsyncSSEResponseProcessor bsResponseProcessor = new IAsyncSSEResponseProcessor() {

		@Override
		public void parseJsonResponseArray(JSONArray jsonArray) {
			// not used
		}

		@Override
		public void parseJsonResponseObject(JSONObject jsonObject) {
			AppSingleton.getInstance().stopWaitDialog();
			// A reply the camera cannot parse is reported as an internal error, and the list is
			// not refreshed.
			if (!camera.parseSensorsJSON(jsonObject)) {
				VuezoneModel.reportUIError(null, getResourceString(R.string.error_internal_title));
			} else {
				// The callback is not assumed to run on the UI thread, and refresh touches views,
				// so it is posted to the activity, but only while the fragment is still attached.
				if (isAdded() && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refresh();
						}
					});
				}
			}
		}

		@Override
		public void onHttpSSEFailed(boolean isTimeout, int errorCode, String errorMessage, String responseURL) {
			AppSingleton.getInstance().stopWaitDialog();

			// A server message is shown as given. Otherwise the message is chosen by whether the
			// request timed out.
			if (errorMessage != null) {
				VuezoneModel.reportUIError(null, errorMessage);
			} else {
				int resMessage = isTimeout ? R.string.error_base_station_timeout_no_response : R.string.error_unexpected;
				VuezoneModel.reportUIError(null, getResourceString(resMessage));
			}
		}

		@Override
		public void onHttpFinished(boolean result, int errorCode, String errorMessage) {
			// A successful result does nothing here; the dialog is closed when the response object
			// arrives.
			if (!result) {
				AppSingleton.getInstance().stopWaitDialog();
				VuezoneModel.reportUIError(null, getResourceString(R.string.error_unexpected));
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	protected abstract void refresh();

	/**
	 * For example, airQuality with {"alertsEnabled":true} gives
	 * {"airQuality":{"alertsEnabled":true}}. A type not listed yields an empty object.
	 */
	protected JSONObject formJSONObject(SENSOR_TYPE type, JSONObject inJSONObject) {
		JSONObject json = new JSONObject();
		try {
			if (type == SENSOR_TYPE.temperature) {
				json.put("temperature", inJSONObject);
			} else if (type == SENSOR_TYPE.humidity) {
				json.put("humidity", inJSONObject);
			} else if (type == SENSOR_TYPE.airQuality) {
				json.put("airQuality", inJSONObject);
			}
		} catch (Exception e) {
			Log.e(TAG, "JSON was not formed right.");
			e.printStackTrace();
		}

		return json;
	}

	protected void setSettings(JSONObject json) {
		// Start fragment load dialog while requesting sensors settings
		AppSingleton.getInstance().startWaitDialog(getActivity());
		HttpApi.getInstance().setAmbientSensorsConfig(camera, json, bsResponseProcessor);
	}
}
