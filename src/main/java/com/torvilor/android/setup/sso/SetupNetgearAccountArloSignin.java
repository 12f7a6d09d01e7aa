/*
 * Signs the user in during device setup and then finishes setup for the discovered device. The
 * sign-in button checks both fields locally, shows a wait dialog, disables itself and calls
 * HttpApi.login, whose result arrives in mLoginResponseProcessor. On success that processor reads
 * the static SetupInformational.currentPageType and the static discovered devices in SetupBase
 * (bsDiscovered, trackerDiscovered) to either claim a tracker alone or claim the base station and
 * then route to the next screen for that setup type. Failures of login, claim and tracker claim
 * are shown through VuezoneModel.reportUIError.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setup.Setup6SyncInstructions;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupPasswordReset;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.EditTextHintMaterial;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupNetgearAccountArloSignin extends SetupBase
{
	/**
	 * Email field; its text is sent to login as the user name and may be handed on to the password
	 * reset screen.
	 */
	private EditTextHintMaterial mEditUserName;
	private EditTextHintMaterial mEditPassword;
	/**
	 * Besides opening the reset screen, its measured width sets the password field's right
	 * padding.
	 */
	private View mForgotButton;
	/**
	 * Package-private; disabled while a login request is in flight, and mLoginResponseProcessor
	 * turns it back on.
	 */
	View mSignInButton;

	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(
				null, null,
				null,
				R.string.system_setup_title_account_signin,
				R.layout.setup_netgear_account_arlo_signin,
				null,
				new SetupField[]{
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mEditUserName = findViewById(R.id.system_setup_netgear_account_edit_email);
		mEditUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit clears the error left by a previous sign-in attempt.
				mEditUserName.displayError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mEditPassword = findViewById(R.id.system_setup_netgear_account_edit_password);
		mEditPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mEditPassword.displayError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mForgotButton = findViewById(R.id.system_setup_netgear_account_forgot);
		mForgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetupNetgearAccountArloSignin.this, SetupPasswordReset.class);
				// The email is forwarded only when it is non-empty and passes the field's
				// validation, so the reset screen never receives partial or invalid text.
				if (!mEditUserName.isEmpty() && mEditUserName.isInputValid()) {
					intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEditUserName.getText());
				}
				startActivity(intent);
			}
		});
		// Posted so it runs after layout, when getWidth returns the measured width rather than 0;
		// a button 120 wide gives a right padding of 130.
		mForgotButton.post(new Runnable() {
			@Override
			public void run() {
				mEditPassword.setPaddingRight(mForgotButton.getWidth() + 10);
			}
		});

		mSignInButton = findViewById(R.id.setup_netgear_account_sign_in);
		mSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both fields are always checked, even when the first fails, so each can show its
				// own error in one pass; login is sent only if neither check failed.
				boolean ready = true;

				if (mEditUserName.isEmpty()) {
					mEditUserName.displayError(getString(R.string.error_generic_field_cannot_be_blank));
					ready = false;
				} else if (!mEditUserName.isInputValid()) {
					mEditUserName.displayError(getString(R.string.error_validation_username));
					ready = false;
				}
				if (mEditPassword.isEmpty()) {
					mEditPassword.displayError(getString(R.string.error_generic_field_cannot_be_blank));
					ready = false;
				} else if (!mEditPassword.isInputValid()) {
					mEditPassword.displayError(getString(R.string.error_validation_password));
					ready = false;
				}

				if (ready) {
					AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountArloSignin.this);
					// Disabled so a second tap cannot send a duplicate login before the response
					// arrives.
					mSignInButton.setEnabled(false);
					HttpApi.getInstance().login(mEditUserName.getText(), mEditPassword.getText(), mLoginResponseProcessor);
				}
			}
		});

		// When the caller passes an email, it is filled in and the field is locked, so sign-in is
		// limited to that account.
		if(getIntent()!=null&&getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL")!=null){
			mEditUserName.setText(getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
			mEditUserName.setEnabled(false);
		}

	}

	/**
	 * Receives the login result; success selects between the post-login work and an error report,
	 * and id is not read at this level.
	 */
	private IAsyncResponseProcessor mLoginResponseProcessor = new IAsyncResponseProcessor() {
		@Override
		public void onHttpFinished(boolean success, int id, String errMessage) {
			// Re-enabled first, on success and failure alike, so the user can retry after an
			// error.
			mSignInButton.setEnabled(true);
			if (success) {
				// Tracker-only setup claims trackerDiscovered directly and skips the base-station
				// claim below.
				if (SetupInformational.currentPageType == SetupInformational.SetupType.arloTracker) {
					AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountArloSignin.this);
					HttpApi.getInstance().postClaimTracker(
							SetupNetgearAccountArloSignin.this,
							SetupBase.trackerDiscovered,
							new IAsyncResponseProcessor() {
								@Override
								public void onHttpFinished(boolean success, int id, String errMessage) {

									// Stopped before branching, so the dialog closes whatever the
									// result.
									AppSingleton.getInstance().stopWaitDialog();

									Log.d("NetgearAccountReg", "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
									if (success) { // We're logged in, complete setup.

										// On success the app is marked as coming from setup and
										// moves to the tracker connection-progress page, carrying
										// the current setup type.
										VuezoneModel.setWasInSetup(true);

										Intent intent = new Intent(SetupNetgearAccountArloSignin.this, SetupInformational.class);
										intent.putExtra("currentPageType", SetupInformational.currentPageType);
										intent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
										startActivity(intent);
									} else {
										VuezoneModel.reportUIError("", errMessage);
									}
								}
							}
					);
				}
				else {
					// First claim the discovered device
					JSONObject obj = new JSONObject();
					// Builds the claim body from bsDiscovered: its xCloudId and deviceId, a nested
					// timeZone object holding location and id, a location taken from setupLocation
					// only when that is set, and a deviceName.
					try
					{
						obj.put("xCloudId", SetupBase.bsDiscovered.getxCloudId());
						obj.put("deviceId", SetupBase.bsDiscovered.getDeviceId());

						JSONObject time = new JSONObject();
						time.put("location", SetupBase.bsDiscovered.getNetgearTimeZone().getLocation());
						time.put("id", SetupBase.bsDiscovered.getNetgearTimeZone().getId());
						obj.put("timeZone", time);

						if (setupLocation != null)
						{
							obj.put("location", setupLocation.getSetupJSONObj());
						}

						// The name entered during setup wins; without one the device id is used,
						// so no entered name and device id X gives deviceName X, and with neither
						// the key is left out.
						if (VuezoneModel.getDeviceNameDuringSetup() != null)
						{
							String sSet = VuezoneModel.getDeviceNameDuringSetup();
							obj.put("deviceName", sSet);
						}
						else if( SetupBase.bsDiscovered != null && SetupBase.bsDiscovered.getDeviceId() != null ){
							obj.put("deviceName", SetupBase.bsDiscovered.getDeviceId());
						}

						AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountArloSignin.this);
                        // The result of useRegisterOrClaimV2 is passed as the first argument; the
                        // claim result drives all the routing below.
                        HttpApi.getInstance().claimDevice(useRegisterOrClaimV2(), SetupBase.bsDiscovered, SetupNetgearAccountArloSignin.this, obj,
								new IAsyncResponseProcessor() {
									@Override
									public void onHttpFinished(boolean success, int id, String errMessage) {

										if (success)
										{
											// The dialog is closed before routing, so branches
											// that start further requests run with no dialog
											// shown.
											AppSingleton.getInstance().stopWaitDialog();
											// Route to the next screen for the setup type
											if(SetupInformational.currentPageType == SetupInformational.SetupType.routerM1)
											{
												// Router setup ends here: exitSetup leaves the setup
												// flow instead of opening another screen.
												VuezoneModel.setWasInSetup(true);
												exitSetup(SetupNetgearAccountArloSignin.this, true);

											}
											else if ((DeviceSupport.getInstance().getDeviceByDeviceType(SetupInformational.currentPageType.name()) != null) &&
													!DeviceSupport.getInstance().getDeviceByDeviceType(SetupInformational.currentPageType.name()).getSyncUrls().isEmpty())
											{
												// Chosen when DeviceSupport knows the current setup
												// type by its enum name and lists sync URLs for it;
												// this test comes before the bridge branches, so
												// such a type always takes this path.
												Intent intent = new Intent(SetupNetgearAccountArloSignin.this, Setup6SyncInstructions.class);
												intent.putExtra("SHOULD_GO_TO_SUBSCRIPTION", true);
												// The static page index is reset so the instructions
												// open at their first page.
												Setup6SyncInstructions.iSynchPage = 0;
												startActivity(intent);
											}

                                            // Claim the Arlo Tracker too.
                                            else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker) {

                                                // Refresh the devices to find the bridge, then post its low power zone info
												HttpApi.getInstance().getDevices(SetupNetgearAccountArloSignin.this, false, (devicesSuccess, devicesId, devicesErrMessage) -> {
                                                    Log.d("NetgearAccountReg", "APD BLE - getDevices to get Bridge uniqueId with result: " + devicesSuccess + " errMessage: " + devicesErrMessage);

                                                    if (devicesSuccess) {
                                                        // The refreshed device list is searched by the
                                                        // discovered device id, and the bridge posted below
                                                        // is that refreshed BaseStation, not bsDiscovered
                                                        // itself.
                                                        BaseStation bs = DeviceUtils.getInstance().getBaseStation(bsDiscovered.getDeviceId());
                                                        if (bs == null) {
                                                            // If the bridge is missing from the list, the low
                                                            // power zone post is skipped and the case is only
                                                            // logged.
                                                            Log.d("SetupNetgearAccountArloSignin", "APD - Aborting call to postBridgeLowPowerZoneInfo.  Bridge not found in get devices.");
                                                        }
                                                        else {
                                                            HttpApi.getInstance().postBridgeLowPowerZoneInfo(SetupNetgearAccountArloSignin.this, bs, new IAsyncResponseProcessor() {
                                                                @Override
                                                                public void onHttpFinished(boolean success, int id, String errMessage) {
                                                                    // The result is only logged and does not affect
                                                                    // navigation.
                                                                    Log.d("NetgearAccountReg", "APD BLE - postBridgeLowPowerZoneInfo with result: " + success + " errMessage: " + errMessage);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });


                                                // Issued right after getDevices without waiting for
                                                // it, so the two requests run independently; only
                                                // this tracker claim decides which screen follows.
                                                HttpApi.getInstance().postClaimTracker(
                                                        SetupNetgearAccountArloSignin.this,
                                                        SetupBase.trackerDiscovered,
                                                        new IAsyncResponseProcessor() {
                                                            @Override
                                                            public void onHttpFinished(boolean success, int id, String errMessage) {
                                                                Log.d("NetgearAccountReg", "APD BLE - postClaimTracker finished with result: " + success + " errMessage: " + errMessage);
                                                                if (success) { // We're logged in, complete setup.

                                                                    VuezoneModel.setWasInSetup(true);

                                                                    Intent intent = new Intent(SetupNetgearAccountArloSignin.this, SetupInformational.class);
                                                                    intent.putExtra("currentPageType", SetupInformational.currentPageType);
                                                                    intent.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
                                                                    startActivity(intent);
                                                                } else {
                                                                    VuezoneModel.reportUIError("", errMessage);
                                                                }
                                                            }
                                                        }
                                                );

                                            }

											// Arlo Bridge setup flows
											else if ((SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndLights )
											|| ((SetupInformational.currentPageType == SetupInformational.SetupType.arloBridge))){
												// Bridge flows set the logged-in flag rather than
												// the was-in-setup flag and continue at the bridge
												// update-check page.
												VuezoneModel.setLoggedIn(true);
												Intent intent = new Intent(SetupNetgearAccountArloSignin.this, SetupInformational.class);
												intent.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);
												intent.putExtra("currentPageType", SetupInformational.currentPageType);
												startActivity(intent);

											}
											// Continue to the service plan screen
											else
											{
												// Fallback for any other setup type: the service
												// plan screen, with the payment flow chosen by
												// whether bsDiscovered is a mobile camera.
												VuezoneModel.setWasInSetup(true);
												Intent intent = new Intent(SetupNetgearAccountArloSignin.this, Setup4Service.class);
												if (isArloMobileCamera(SetupBase.bsDiscovered))
												{
													intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.addMobileFlow);
												}
												else
												{
													intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.addNonAMFlow);
												}
												startActivity(intent);
											}
										}
										else
										{
											// Claim failure: close the dialog and show the
											// server's message.
											AppSingleton.getInstance().stopWaitDialog();
											VuezoneModel.reportUIError("", errMessage);
										}
									}
								});
					}
					catch (JSONException e)
					{
						// A JSON error means the claim was never sent, so a generic
						// operation-failed message is shown instead of a server message.
						AppSingleton.getInstance().stopWaitDialog();
						VuezoneModel.reportUIError("", getString(R.string.error_operation_failed));
						e.printStackTrace();
					}
				}
			} else {
				// Login failure: close the dialog started on tap and show the server's message.
				AppSingleton.getInstance().stopWaitDialog();
				VuezoneModel.reportUIError("", errMessage);
			}
		}
	};
}
