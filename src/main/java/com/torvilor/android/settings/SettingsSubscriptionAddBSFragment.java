/*
 * Claims a chosen base station for the account with a selected time zone, then restarts the main
 * screen. onCreateView fills one spinner with the available base stations. For time zones, it
 * either uses the list VuezoneModel already holds or fetches it asynchronously, keeping the add
 * button disabled until the callback arrives. Pressing add builds a JSON body with the station's
 * xCloudId, its deviceId and a nested timeZone object, then calls claimDevice. On success it
 * chains openCameraScreen before launching MainScreenActivity as a new, cleared task. Two task
 * fields track the requests in flight so onPause can cancel them and dismiss the wait dialog.
 */
package com.torvilor.android.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.setup.BSSpinnerAdapter;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.setup.TimeZoneSpinnerAdapter;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.TimeZoneUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSubscriptionAddBSFragment extends SetupBaseFragment implements
		View.OnClickListener, NetgearTimeZone.OnNetgearTimeZonesParsed {

	public static final String TAG = SettingsSubscriptionAddBSFragment.class
			.getName();

	Button btnAddBaseStation;
	Spinner bStationVgnSpinner;
	Spinner timezoneSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		setupHeader(v);

		bStationVgnSpinner = (Spinner) v
				.findViewById(R.id.spinner_bs_vgn_settings_subscription_addbs);

		// The spinner items are BaseStation objects, which onClick reads back with
		// getSelectedItem.
		bStationVgnSpinner
				.setAdapter(new BSSpinnerAdapter(activity,
						android.R.layout.simple_spinner_item,
						AppSingleton
								.getInstance()
								.getBaseStationInfo()
								.getAvailableBasestations()));
		Log.d("AddBasestation fragment",
				"available bs size - "
						+ AppSingleton.getInstance().getBaseStationInfo()
						.getAvailableBasestations().length);

		timezoneSpinner = (Spinner) v.findViewById(R.id.spinner_timezone_settings_subscription_addbs);

		/* Button add base station */
		btnAddBaseStation = (Button) v
				.findViewById(R.id.btn_addbs_settings_subscription);
		btnAddBaseStation.setOnClickListener(this);
		// A null list means the time zones are not loaded yet. The button stays disabled so
		// onClick cannot run before the time zone spinner has an adapter; onNetgearTimeZonesParsed
		// enables it later.
		if(VuezoneModel.getTimeZones() == null){
			btnAddBaseStation.setEnabled(false);
			AppSingleton.getInstance().startWaitDialog(activity);
			NetgearTimeZone.asyncGetNetgearTimeZones(this);
		}else {
			btnAddBaseStation.setEnabled(true);
			initTimeZoneSpinner();
		}
		return v;
	}

	/**
	 * Each is set while its request runs and cleared in its callback, so onPause cancels only
	 * requests still in flight.
	 */
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> taskOpenCameraScreen = null;
	AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> taskClaimDevice = null;

	@Override
	public void onPause() {
		super.onPause();
		// The wait dialog is stopped here for each cancelled task, as well as in the request
		// callbacks.
		if (taskOpenCameraScreen != null) {
			taskOpenCameraScreen.cancel(true);
			taskOpenCameraScreen = null;
			AppSingleton.getInstance().stopWaitDialog();
		}
		if (taskClaimDevice != null) {
			taskClaimDevice.cancel(true);
			taskClaimDevice = null;
			AppSingleton.getInstance().stopWaitDialog();
		}
	}

	@Override
	public void onTextCmdClick(String text) {
		// Only the left cancel label is handled; the right slot of the header has no text.
		if (getCancelString().equals(text)) {
			activity.onBackPressed();
		}
	}

	@Override
	public SetupScreen getSetupScreen() {
		return SetupScreens.screens[29];
	}

	@Override
	public void setupHeader(View v) {
		View view = v
				.findViewById(R.id.settings_bar_fragment_subscription_addbs);
		if (view != null) {

			String[] text = {
					getCancelString(),
					getResourceString(R.string.add_base_station_activity_add_base_station),
					null };

			bar.setup(view, text, null, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			/* Add a new BaseStation to the account */
			case R.id.btn_addbs_settings_subscription:
				JSONObject obj = new JSONObject();

				BaseStation bs = (BaseStation) bStationVgnSpinner
						.getSelectedItem();
				// An empty base station spinner yields a null selection, which gets an alert
				// instead of a request.
				if (bs == null)
					new Alert(activity, Alert.ALERT_TYPE.ERROR)
							.show("Error", "You should select base station");
				else {
					try {
						obj.put("xCloudId", bs.getxCloudId());
						obj.put("deviceId", bs.getDeviceId());

						// The button is enabled only after initTimeZoneSpinner has run, so the
						// time zone spinner holds time zone entries by the time this runs.
						NetgearTimeZone zone = (NetgearTimeZone) timezoneSpinner.getSelectedItem();
						String location = zone.getLocation();
						String id = zone.getId();
						JSONObject jsonObject = new JSONObject();
						obj.put("timeZone",jsonObject);
						jsonObject.put("location", location);
						jsonObject.put("id", id);

						Log.d("Adding bs", "xCloudId - " + bs.getxCloudId()
								+ " Device ID:" + bs.getDeviceId() + " Timezone location:" + location + " id:" + id);

						// The dialog is stopped in the failure branch or at the end of the
						// openCameraScreen callback, so on success it stays up across both
						// requests.
						AppSingleton.getInstance().startWaitDialog(activity);
						taskClaimDevice = HttpApi.getInstance().claimDevice(
								bs, activity, obj,
								new IAsyncResponseProcessor() {

									@Override
									public void onHttpFinished(
											boolean success, int id,
											String errMessage) {
										// Cleared first so onPause no longer tries to cancel a
										// request that has already finished.
										taskClaimDevice = null;
										if (success) {
											// If the fragment has detached while the request ran,
											// the success path stops here and openCameraScreen is
											// not started.
											if (getActivity() != null) {
												Toast.makeText(
														getActivity(),
														SetupBaseFragment
																.getResourceString(R.string.status_base_station_added),
														Toast.LENGTH_SHORT)
														.show();

												taskOpenCameraScreen = HttpApi
														.getInstance()
														.openCameraScreen(
																getActivity(),
																new IAsyncResponseProcessor() {

																	@Override
																	public void onHttpFinished(
																			boolean success,
																			int id,
																			String errMessage) {
																		taskOpenCameraScreen = null;
																		AppSingleton
																				.getInstance()
																				.stopWaitDialog();
																		// A failure to load devices is only logged; the main
																		// screen is launched either way.
																		if (!success) {
																			Log.e(TAG_LOG,
																					"Error getting devices");
																			if (errMessage != null) {
																				Log.e(TAG_LOG, errMessage);
																			}

																		}
																		if (getActivity() != null) {
																			Intent intent = new Intent(
																					getActivity(),
																					MainScreenActivity.class);
																			// NEW_TASK together with CLEAR_TASK discards the
																			// existing activity stack, so the main screen starts
																			// fresh.
																			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																			startActivity(intent);
																			finish();

																		}
																	}
																});

											}
										} else {
											AppSingleton.getInstance()
													.stopWaitDialog();
											if (getActivity() != null) {
												Toast.makeText(
														getActivity(),
														"Basestation was not added",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	public void onNetgearTimeZonesParsed(List<NetgearTimeZone> netgearTimeZones) {
		// Runs when the asynchronous fetch started in onCreateView succeeds; it fills the spinner,
		// enables the button and closes the dialog opened there.
		initTimeZoneSpinner();
		btnAddBaseStation.setEnabled(true);
		AppSingleton.getInstance().stopWaitDialog();
	}

	@Override
	public void onNetgearTimeZonesParseFailed() {
		// If the time zone list cannot be loaded, the claim cannot be made, so the screen reports
		// an error and goes back.
		AppSingleton.getInstance().stopWaitDialog();
		VuezoneModel.reportUIError(getResourceString(R.string.error_internal_title),
				getResourceString(R.string.error_unexpected));
		activity.onBackPressed();
	}

	private void initTimeZoneSpinner() {

		final TimeZoneSpinnerAdapter adapter = new TimeZoneSpinnerAdapter(activity, R.layout.custom_spinner_item, VuezoneModel.getTimeZones());
		adapter.setDropDownViewResource(R.layout.custom_spinner_item);
		timezoneSpinner.setAdapter(adapter);
		timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the adapter's selected index in step with the spinner's choice.
				adapter.setSelectedIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Match the device time zone by city name first, then by GMT offset
		String sCity = TimeZone.getDefault().getID().toString();
		// For "America/Chicago", iVal is 7 and the search text is "Chicago". An ID with no slash
		// gives -1, so substring(0) searches with the whole ID.
		int iVal = sCity.indexOf('/');
        int iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContains(sCity.substring(iVal + 1));
		if (iCPos == -1) {
            // Falls back to the first entry matching the device's current GMT offset in minutes.
            iCPos = TimeZoneUtils.findNetgearTimeZoneIndexContainsByOffsetInMinutes(TimeZoneUtils.getDefaultTimeZoneGMTOffsetInMinutes());
		}

        // Only a positive index moves the selection; -1 and 0 both leave the spinner on its first
        // entry.
        if (iCPos > 0) {
            timezoneSpinner.setSelection(iCPos);
        }
	}

}
