/*
 * Final setup screen for a tracker: pressing Continue either claims the hardware on the account
 * right away or sends the user to sign in first. With a saved token, claimTracker posts a claim
 * for the tracker alone. claimDevice first claims the bridge held in bsDiscovered and, once that
 * succeeds, claims trackerDiscovered and separately asks for the bridge's low-power zone info.
 * Both paths share btnContinue and the app-wide wait dialog, which the click handler locks before
 * the request and the callbacks release. A successful tracker claim opens the
 * connection-in-progress page of SetupInformational.
 */
package com.torvilor.android.setup.tracker;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.bridgezone.SetupBridgeSummaryActivity;
import com.torvilor.android.setup.sso.SetupNetgearAccountGetStarted;
import com.torvilor.android.setup.sso.SetupNetgearAccountTC;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.NetgearTimeZone;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupTrackerConfiguredActivity extends SetupBase {
	public static final String TAG = SetupTrackerConfiguredActivity.class.getName();

	Button btnContinue;

	private EditText etTrackerName;
	private ArloTextView tvSerialNumber;
	private ArloCheckBox cbPairToBridge;

	@Override
	public SetupScreen getSetupScreen() {
		// The screen has no input fields; only the title and layout define it.
		return new SetupScreen(null, null, null,
				R.string.system_setup_tracker_title, R.layout.activity_setup_tracker_configured, null, new SetupField[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();

		setActionBarTitleCentered(actionBar, getString(R.string.system_setup_tracker_title));

		AppSingleton.getInstance().sendViewGA("Setup_TRACKER_CONFIGURED");

		btnContinue = findViewById(R.id.setup_tracker_configured_btn_continue);
		btnContinue.setEnabled(true);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;


				// When a bridge is set up along with the tracker, the tracker takes the bridge's
				// time zone, and the bridge's name and model id are stored in VuezoneModel for the
				// claim that follows.
				if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker) {
					trackerDiscovered.setNetgearTimeZone(bsDiscovered.getNetgearTimeZone());
					VuezoneModel.setDeviceNameDuringSetup(bsDiscovered.getDeviceName());
					VuezoneModel.setDistributorModelId(bsDiscovered.getModelId());
				}

				// if the user is already signed in, claim right away
				if (VuezoneModel.getToken() != null) {
					Log.d(TAG, "User is logged in, so performing Claim");

					// The wait dialog and the disabled button stop a second claim from a double
					// tap. Only the claim's callback stops the dialog and enables the button
					// again.
					AppSingleton.getInstance().startWaitDialog(SetupTrackerConfiguredActivity.this);
					btnContinue.setEnabled(false);

					// The page type picks the claim: bridge plus tracker goes through claimDevice,
					// a tracker alone through claimTracker.
					if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker) {
						claimDevice();
					}
					else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloTracker) {
						claimTracker();
					}
				}
				// if not signed in, but SSO credentials are cached, go to the SSO_TC screen
				else if (VuezoneModel.getCachedSSOUsername() != null && VuezoneModel.getCachedSSOPassword() != null) {
					intent = new Intent(SetupTrackerConfiguredActivity.this, SetupNetgearAccountTC.class);
					// The email is lowercased with Locale.ROOT so the result does not depend on
					// the phone's language, such as the Turkish dotted and dotless i.
					intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", VuezoneModel.getCachedSSOUsername().toLowerCase(java.util.Locale.ROOT));
					intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", VuezoneModel.getCachedSSOPassword());
					startActivity(intent);
				}
				// if not signed in and no cached credentials, go to sso_getstarted screen
				else {
					intent = new Intent(SetupTrackerConfiguredActivity.this, SetupNetgearAccountGetStarted.class);
					// If a get-started screen is already on the back stack, CLEAR_TOP brings it
					// forward and closes the screens above it instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}

	private void claimTracker() {
		// Claims trackerDiscovered on its own. The callback releases the button and dialog
		// whatever the outcome, then on success marks the app as having been in setup and opens
		// the connection-in-progress page with the current page type.
		HttpApi.getInstance().postClaimTracker(this, trackerDiscovered, new IAsyncResponseProcessor() {
			@Override
			public void onHttpFinished(boolean success, int id, String errMessage) {
				Log.d(TAG, "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
				AppSingleton.getInstance().stopWaitDialog();
				btnContinue.setEnabled(true);
				if (success) {
					VuezoneModel.setWasInSetup(true);

					Intent intent = new Intent(SetupTrackerConfiguredActivity.this, SetupInformational.class);
					intent.putExtra("currentPageType", SetupInformational.currentPageType);
					intent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
					startActivity(intent);
				} else {
					// Failures are shown through reportUIError with an empty title and the
					// server's message.
					VuezoneModel.reportUIError("", errMessage);
				}
			}
		});

	}

	private void claimDevice() {
		// Builds the bridge claim body: xCloudId, deviceId, a nested timeZone object with location
		// and id, and deviceName, which is the name entered during setup or, if there is none, the
		// device id.
		JSONObject obj = new JSONObject();
		try {
			obj.put("xCloudId", bsDiscovered.getxCloudId());
			obj.put("deviceId", bsDiscovered.getDeviceId());

			NetgearTimeZone tz = bsDiscovered.getNetgearTimeZone();
			String location = tz.getLocation();
			String id = tz.getId();
			JSONObject jsonObject = new JSONObject();
			obj.put("timeZone", jsonObject);
			jsonObject.put("location", location);
			jsonObject.put("id", id);

			if (VuezoneModel.getDeviceNameDuringSetup() != null) {
				String sSet = VuezoneModel.getDeviceNameDuringSetup();
				obj.put("deviceName", sSet);
			} else if (bsDiscovered != null && bsDiscovered.getDeviceId() != null)
				obj.put("deviceName", bsDiscovered.getDeviceId());

			// useRegisterOrClaimV2() picks the claim variant. The button and dialog are released
			// as soon as the bridge claim answers, before the tracker claim below is sent.
			HttpApi.getInstance().claimDevice(useRegisterOrClaimV2(), bsDiscovered, this, obj, new IAsyncResponseProcessor() {
				@Override
				public void onHttpFinished(boolean success, int id, String errMessage) {
					AppSingleton.getInstance().stopWaitDialog();
					btnContinue.setEnabled(true);
					if (success) {
						if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker) {
							// The device list is fetched again so DeviceUtils can find the newly
							// claimed bridge by its device id; only then can
							// postBridgeLowPowerZoneInfo be sent for it.
							HttpApi.getInstance().getDevices(SetupTrackerConfiguredActivity.this, false, (success1, id1, errMessage1) -> {
								Log.d(TAG, "APD BLE - getDevices to get Bridge uniqueId with result: " + success1 + " errMessage: " + errMessage1);
								if (success1) {
									BaseStation bs = DeviceUtils.getInstance().getBaseStation(bsDiscovered.getDeviceId());
									if (null == bs)
										Log.d(TAG, "APD - Aborting call to postBridgeLowPowerZoneInfo.  Bridge not found in get devices.");
									else {
										HttpApi.getInstance().postBridgeLowPowerZoneInfo(SetupTrackerConfiguredActivity.this, bs, new IAsyncResponseProcessor() {
											@Override
											public void onHttpFinished(boolean success, int id, String errMessage) {
												Log.d(TAG, "APD BLE - postBridgeLowPowerZoneInfo with result: " + success + " errMessage: " + errMessage);

												// the result is only logged
											}
										});
									}
								}
							});

							// The tracker claim is sent right away, without waiting for the device
							// list request above, so the two run side by side and only this one
							// decides the next screen.
							HttpApi.getInstance().postClaimTracker(SetupTrackerConfiguredActivity.this, trackerDiscovered, new IAsyncResponseProcessor() {
								@Override
								public void onHttpFinished(boolean success, int id, String errMessage) {
									Log.d(TAG, "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
									if (success) {
										VuezoneModel.setWasInSetup(true);

										Intent intent = new Intent(SetupTrackerConfiguredActivity.this, SetupInformational.class);
										intent.putExtra("currentPageType", SetupInformational.currentPageType);
										intent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
										startActivity(intent);
									} else {
										VuezoneModel.reportUIError("", errMessage);
									}
								}
							});
						}
					} else {
						VuezoneModel.reportUIError("", errMessage);
					}
				}
			});
		} catch (JSONException e) {
			// A JSON error only prints a stack trace, and no request is sent.
			e.printStackTrace();
		}
	}
}
