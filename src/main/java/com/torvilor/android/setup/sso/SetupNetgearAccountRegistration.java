/*
 * Collects name, email, password and terms consent for a new account during device setup, then
 * registers the account and moves on to the next setup page chosen by the current setup type. Each
 * field's text watchers keep inline errors current and call updateButtonAvailability. That method
 * enables Next only when every field is filled and matching, the terms box is checked, and a
 * debounced server check in checkEmailUsed has reported the email free. The shared bEmailWasUsed
 * flag links these parts: editing the email clears it, the delayed check sets it, and the button
 * logic reads it. Next posts either a tracker registration built by formJSONObjectForTracker or a
 * general registration built by formJSONObject. The general path may then chain a device fetch, a
 * bridge zone post and claimTracker, a login, or a direct page change.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupInformational;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.tracker.PetTrackerInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;
import com.torvilor.android.widget.PasswordValidationView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupNetgearAccountRegistration extends SetupBase {
    EditTextHintMaterial mEditEmail;
    EditTextHintMaterial mEditPassword;
    View mNextButton;
    private EditTextHintMaterial mEditFirstName;
    private EditTextHintMaterial mEditLastName;
    private EditTextHintMaterial mEditReenterEmail;
    private EditTextHintMaterial mEditReenterPassword;
    private ArloCheckBox mCheckBoxToc;
    private View mTOCLink;
    private ArloTextView mPPLink;
    private PasswordValidationView mPasswordValidationView;
    /**
     * Three-state email status read by updateButtonAvailability. Null means the current text has
     * not been checked yet, and true means the address is taken or a check is still in flight.
     * False means the server reported it free. Only false lets Next enable.
     */
    private Boolean bEmailWasUsed = null;
    private View mProgressBarEmail;
    /**
     * Single worker thread that runs the delayed email-usage check, so at most one check runs at a
     * time. onDestroy shuts it down.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Handle to the pending delayed email check. Each email edit cancels it and replaces it, which
     * turns the check into a debounce.
     */
    private ScheduledFuture mScheduledTask;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View scrollView = findViewById(R.id.scroll_view);

        // Detects a single tap on the scroll view and hides the soft keyboard in response. The
        // other callbacks do nothing useful here, because the touch listener below ignores the
        // detector's result.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                hideSoftKeyboard(SetupNetgearAccountRegistration.this);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });

        // Feeds every touch to the gesture detector but returns false, so the scroll view still
        // receives the event and keeps scrolling normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // mNextButton is looked up again further down with the same id, so both assignments yield
        // the same view.
        mNextButton = findViewById(R.id.setup_netgear_account_btn_next);
        mProgressBarEmail = findViewById(R.id.progressbar_email_usage);
        mTOCLink = findViewById(R.id.setup_toc_label);
        mTOCLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetupNetgearAccountTCDialog dialog = new SetupNetgearAccountTCDialog();
                dialog.show(SetupNetgearAccountRegistration.this.getFragmentManager(), "TOS");
            }
        });

        mPPLink = (ArloTextView) findViewById(R.id.setup_pp_label);
        mPPLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetupNetgearAccountPPDialog dialog = new SetupNetgearAccountPPDialog();
                dialog.show(SetupNetgearAccountRegistration.this.getFragmentManager(), "PP");
            }
        });

        mNextButton = findViewById(R.id.setup_netgear_account_btn_next);
        // Next starts disabled and stays that way until updateButtonAvailability finds every
        // condition met.
        mNextButton.setEnabled(false);
        mNextButton.setFocusable(true);

        mPasswordValidationView = (PasswordValidationView) findViewById(R.id.setup_netgear_account_password_validator);
        // Primes the password rule indicator with empty text and hides it. It appears only while
        // the password field has focus.
        mPasswordValidationView.update("");
        mPasswordValidationView.setVisibility(View.GONE);

        mEditEmail = (EditTextHintMaterial) findViewById(R.id.setup_3_email);
        mEditEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Clearing the flag on every keystroke ensures a result for older text cannot keep
            // Next enabled. This watcher was added before textWatcherUpdate, so its onTextChanged
            // runs before that watcher's afterTextChanged. The flag is therefore already null when
            // the button state is recomputed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bEmailWasUsed = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: any earlier pending check is cancelled, so only text that stays
                // unchanged for 2 seconds is checked. For example, typing five characters quickly
                // schedules five tasks, but only the last one survives to run 2 seconds after the
                // final keystroke.
                if (mScheduledTask != null) {
                    mScheduledTask.cancel(true);
                    mScheduledTask = null;
                }
                if (mEditEmail.isInputValid()) {
                    mProgressBarEmail.setVisibility(View.VISIBLE);
                    // The task runs on the scheduler's worker thread and passes a snapshot of the
                    // text to checkEmailUsed. The spinner stays visible until a matching result
                    // arrives.
                    mScheduledTask = mScheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            checkEmailUsed(s.toString());
                        }
                    }, 2, TimeUnit.SECONDS);
                } else {
                    // Invalid input schedules no check and hides the spinner, so bEmailWasUsed
                    // stays null and Next stays disabled.
                    mProgressBarEmail.setVisibility(View.GONE);
                }
            }
        });

        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the email field, it shows or clears its format error and compares it
                // with the re-entered email, ignoring case. A mismatch error appears only if the
                // re-entry field already has text, so an untouched re-entry field is not flagged.
                if (!hasFocus) {
                    if (!mEditEmail.isInputValid())
                        mEditEmail.displayError(getString(R.string.setup_netgear_sso_error_email_address_incorrect));
                    else
                        mEditEmail.displayError(null);
                    if (!mEditReenterEmail.isEmpty()
                            && !mEditReenterEmail.getText().toLowerCase().contentEquals(mEditEmail.getText().toLowerCase()))
                        mEditReenterEmail.displayError(getString(R.string.setup_netgear_sso_error_email_addresses_not_match));
                    else
                        mEditReenterEmail.displayError(null);
                } else {
                    // Focusing the email field again clears the re-entry mismatch error until the
                    // user leaves the field.
                    mEditReenterEmail.displayError(null);
                }
            }
        });

        mEditReenterEmail = (EditTextHintMaterial) findViewById(R.id.setup_3_reenteremail);
        mEditReenterEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!mEditReenterEmail.getText().toLowerCase().contentEquals(mEditEmail.getText().toLowerCase()))
                        mEditReenterEmail.displayError(getString(R.string.setup_netgear_sso_error_email_addresses_not_match));
                    else
                        mEditReenterEmail.displayError(null);
                } else
                    mEditReenterEmail.displayError(null);

            }
        });


        // An email passed in the intent is filled in and locked. Setting the text fires the email
        // watcher above, so the 2-second usage check still runs for the prefilled address.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL") != null) {
                mEditEmail.setText(getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
                mEditEmail.setEnabled(false);
            }
        }

        mEditPassword = (EditTextHintMaterial) findViewById(R.id.setup_3_password);
        mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mPasswordValidationView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        mEditPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each password change refreshes the rule indicator and re-checks the confirmation
                // field. The comparison is exact and case-sensitive, and it is skipped while the
                // confirmation is empty.
                mPasswordValidationView.update(s.toString());
                if (!mEditReenterPassword.isEmpty()
                        && !mEditReenterPassword.getText().equals(mEditPassword.getText())) {
                    mEditReenterPassword.displayError(getString(R.string.setup_netgear_sso_error_passwords_not_match));
                } else {
                    mEditReenterPassword.displayError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditReenterPassword = (EditTextHintMaterial) findViewById(R.id.setup_3_password_reenter);
        mEditReenterPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Compares the confirmation with the password on every edit, using an exact match
                // and a different error string than the password watcher.
                if (!mEditReenterPassword.getText().equals(mEditPassword.getText())) {
                    mEditReenterPassword.displayError(getString(R.string.error_validation_password_mismatch));
                } else {
                    mEditReenterPassword.displayError(null);
                }
            }
        });

        mEditFirstName = (EditTextHintMaterial) findViewById(R.id.setup_3_firstName);
        mEditLastName = (EditTextHintMaterial) findViewById(R.id.setup_3_lastName);

        mCheckBoxToc = (ArloCheckBox) findViewById(R.id.setup_checkbox_toc);
        mCheckBoxToc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateButtonAvailability();
            }
        });

        // One shared watcher recalculates Next's state after any edit to the six text fields. The
        // checkbox listener above does the same for the terms box.
        TextWatcher textWatcherUpdate = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateButtonAvailability();
            }
        };

        mEditFirstName.addTextChangedListener(textWatcherUpdate);
        mEditLastName.addTextChangedListener(textWatcherUpdate);
        mEditEmail.addTextChangedListener(textWatcherUpdate);
        mEditReenterEmail.addTextChangedListener(textWatcherUpdate);
        mEditPassword.addTextChangedListener(textWatcherUpdate);
        mEditReenterPassword.addTextChangedListener(textWatcherUpdate);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tracker-only setup posts a tracker registration and returns early, so the
                // general registration below never runs for it. Next is not disabled on this path;
                // only the wait dialog covers the request.
                if (SetupInformational.currentPageType == SetupInformational.SetupType.arloTracker) {
                    AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountRegistration.this);
                    HttpApi.getInstance().postRegisterTracker(SetupNetgearAccountRegistration.this, trackerDiscovered,
                            formJSONObjectForTracker(), new IAsyncResponseProcessor() {
                                @Override
                                public void onHttpFinished(boolean success, int id, String errMessage) {

                                    AppSingleton.getInstance().stopWaitDialog();
                                    Log.d("NetgearAccountReg", "APD BLE - postRegisterTracker finished with result: " + success + " errMessage: " + errMessage);

                                    // On success the flow moves to the tracker
                                    // connection-in-progress page. On failure the server message
                                    // is reported and the user stays on this screen.
                                    if (success) {

                                        VuezoneModel.setWasInSetup(true);
                                        Intent i = new Intent(SetupNetgearAccountRegistration.this, SetupInformational.class);
                                        i.putExtra("currentPageType", SetupInformational.currentPageType);
                                        i.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
                                        SetupNetgearAccountRegistration.this.startActivity(i);
                                    } else {
                                        VuezoneModel.reportUIError("", errMessage);
                                    }

                                }
                            });
                    return;
                }

                AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountRegistration.this);
                // Disabling Next while the request is in flight stops a second tap from sending a
                // duplicate registration. The button is re-enabled when the request completes,
                // whether it succeeded or failed.
                mNextButton.setEnabled(false);
                HttpApi.getInstance().register(useRegisterOrClaimV2(), bsDiscovered, false,
                        formJSONObject(), new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String errMessage) {

                                AppSingleton.getInstance().stopWaitDialog();
                                mNextButton.setEnabled(true);
                                if (success) {

                                    VuezoneModel.setWasInSetup(true);
                                    // The mobile-camera check is made first, so it takes priority
                                    // over every setup-type branch below. Those devices go to the
                                    // service page with the new-mobile payment flow.
                                    if (isArloMobileCamera(bsDiscovered)) {
                                        VuezoneModel.setWasInSetup(true);
                                        Intent i = new Intent(SetupNetgearAccountRegistration.this, Setup4Service.class);
                                        i.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE",
                                                Setup4Service.PAYMENT_FLOW_TYPE.newMobileFlow);

                                        SetupNetgearAccountRegistration.this.startActivity(i);
                                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndTracker) {
                                        // After registering, the flow fetches devices to find the
                                        // discovered bridge by its device id. If the bridge is
                                        // found, its low-power zone info is posted and the tracker
                                        // is then claimed whatever the reply. If the fetch fails
                                        // or the bridge is missing, the tracker is claimed
                                        // directly. Every outcome ends in exactly one claimTracker
                                        // call.
                                        HttpApi.getInstance().getDevices(SetupNetgearAccountRegistration.this, false, (boolean devicesSuccess, int devicesId, String devicesErrMessage) -> {
                                            Log.d("NetgearAccountReg", "APD BLE - getDevices to get Bridge uniqueId with result: " + devicesSuccess + " errMessage: " + devicesErrMessage);
                                            if(devicesSuccess){
                                                BaseStation bs = DeviceUtils.getInstance().getBaseStation(bsDiscovered.getDeviceId());
                                                if(bs == null)
                                                {
                                                    claimTracker();
                                                    Log.d("NetgearAccountReg", "APD - Aborting call to postBridgeLowPowerZoneInfo.  Bridge not found in get devices.");
                                                }else {
                                                    HttpApi.getInstance().postBridgeLowPowerZoneInfo(SetupNetgearAccountRegistration.this, bs, new IAsyncResponseProcessor() {
                                                        @Override
                                                        public void onHttpFinished(boolean replySuccess, int id, String replyErrMessage) {
                                                            Log.d("NetgearAccountReg", "APD BLE - postBridgeLowPowerZoneInfo with result: " + replySuccess + " errMessage: " + replyErrMessage);
                                                            claimTracker();
                                                        }
                                                    });
                                                }
                                            }else{
                                                claimTracker();
                                            }
                                        });
                                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridgeAndLights) {
                                        // login
                                        HttpApi.getInstance().login(
                                                mEditEmail.getText().toLowerCase(java.util.Locale.ROOT),
                                                mEditPassword.getText(),
                                                new IAsyncResponseProcessor() {
                                                    @Override
                                                    public void onHttpFinished(boolean isSuccess,
                                                                               int id, String errMsg) {
                                                        // A failed login after a successful registration
                                                        // reports the server message.
                                                        if (isSuccess) {

                                                            VuezoneModel.setLoggedIn(true);
                                                            VuezoneModel.setWasInSetup(true);

                                                            Intent i = new Intent(SetupNetgearAccountRegistration.this, SetupInformational.class);
                                                            i.putExtra("currentPageType", SetupInformational.currentPageType);
                                                            i.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);

                                                            SetupNetgearAccountRegistration.this.startActivity(i);
                                                        } else {
                                                            VuezoneModel.reportUIError("", errMsg);
                                                        }
                                                    }
                                                });
                                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloBridge) {

                                        // Bridge-only setup goes straight to the bridge update
                                        // check page without logging in.
                                        Intent i = new Intent(SetupNetgearAccountRegistration.this, SetupInformational.class);
                                        i.putExtra("currentPageType", SetupInformational.currentPageType);
                                        i.putExtra("currentPage", SetupInformational.SetupPages.arloBridge_updateCheck);
                                        SetupNetgearAccountRegistration.this.startActivity(i);
                                    } else {

                                        // Any other setup type continues to the service page
                                        // without a payment-flow extra.
                                        VuezoneModel.setWasInSetup(true);
                                        Intent i = new Intent(SetupNetgearAccountRegistration.this, Setup4Service.class);
                                        SetupNetgearAccountRegistration.this.startActivity(i);
                                    }
                                } else {

                                    VuezoneModel.reportUIError("", errMessage);
                                }
                            }
                        });
            }
        });

    }

    @Override
    public SetupScreen getSetupScreen() {
        // Passes this screen's layout, title string and Next button id to SetupScreen, with
        // Setup4Service as the target class. The nulls fill its remaining arguments.
        return new SetupScreen(Setup4Service.class, R.id.setup_netgear_account_btn_next, null, R.string.system_setup_title_account_registration, R.layout.setup_netgear_account_registration, null, null);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow cancels a pending email check, so it cannot fire after the activity is
        // destroyed.
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Claims the discovered tracker for the newly registered account. On success it opens the
     * tracker connection-in-progress page; on failure it reports the server message.
     */
    final void claimTracker() {
        HttpApi.getInstance().postClaimTracker(SetupNetgearAccountRegistration.this, trackerDiscovered, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean claimSuccess, int claimId, String claimErrMessage) {
                Log.d("NetgearAccountReg", "APD BLE - postClaimTracker finished with result: " + claimSuccess + " errMessage: " + claimErrMessage);

                if (claimSuccess) {

                    VuezoneModel.setWasInSetup(true);
                    Intent i = new Intent(SetupNetgearAccountRegistration.this, SetupInformational.class);
                    i.putExtra("currentPageType", SetupInformational.currentPageType);
                    i.putExtra("currentPage", SetupInformational.SetupPages.arloTracker_connectionInProgress);
                    SetupNetgearAccountRegistration.this.startActivity(i);
                } else {
                    VuezoneModel.reportUIError("", claimErrMessage);
                }
            }
        });
    }

    /**
     * Sets the flag to true before the request, so Next stays disabled while the server call is
     * pending.
     */
    private void checkEmailUsed(String email) {
        bEmailWasUsed = true;
        HttpApi.getInstance().checkEmailUsage(email, this, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int isArlo, String errMessage) {
                // A reply for an address that no longer matches the field is dropped without
                // touching the spinner or the flag. The newer edit has already reset the flag and
                // scheduled its own check.
                if (!email.equals(mEditEmail.getText())) {
                    return;
                }
                mProgressBarEmail.setVisibility(View.GONE);

                if (success) {
                    bEmailWasUsed = false;
                } else {
                    // A failed check marks the address as taken and shows an inline error. The id
                    // argument then picks between two dialogs: a value of 1 shows one dialog, and
                    // any other value shows the other.
                    bEmailWasUsed = true;
                    mEditEmail.displayError(getString(R.string.edit_friend_error_email_has_been_used));
                    if (isArlo == 1) {
                        SetupNetgearAccountSSOArloExistsDialog dialog = new SetupNetgearAccountSSOArloExistsDialog();
                        dialog.show(SetupNetgearAccountRegistration.this.getFragmentManager(), "SSO_LOG_IN");
                    } else {
                        SetupNetgearAccountSSOEmailExistsDialog dialog = new SetupNetgearAccountSSOEmailExistsDialog();
                        dialog.show(SetupNetgearAccountRegistration.this.getFragmentManager(), "SSO_LOG_IN");
                    }
                }
                updateButtonAvailability();
            }
        });
    }

    /**
     * Builds the general registration body from the form and the discovered base station. The
     * email is lowercased with Locale.ROOT, so the device's locale cannot change the case mapping.
     * The consent flags are always true, because Next can only be tapped after the terms box is
     * checked.
     */
    final JSONObject formJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", mEditEmail.getText().toLowerCase(java.util.Locale.ROOT));
            obj.put("password", mEditPassword.getText());
            obj.put("firstName", mEditFirstName.getText());
            obj.put("lastName", mEditLastName.getText());
            obj.put("agreeTos", true);
            obj.put("agreePrivacyPolicy", true);

            // The time zone is read from the discovered base station, so this method expects
            // bsDiscovered to be set.
            BaseStation claimingBS = bsDiscovered;

            JSONObject time = new JSONObject();
            time.put("location", claimingBS.getNetgearTimeZone().getLocation());
            time.put("id", claimingBS.getNetgearTimeZone().getId());

            obj.put("timeZone", time);
            // Location and wifi blocks are added only when present. Without them the body carries
            // just the account, time zone and device name keys.
            if (setupLocation != null)
                obj.put("location", setupLocation.getSetupJSONObj());

            BaseStation.WifiData wifiData = claimingBS.getWifiData();
            if (wifiData != null) {
                JSONObject wifi = new JSONObject();
                wifi.put("ssId", wifiData.getSsId());
                wifi.put("password", wifiData.getPassword());
                obj.put("wifi", wifi);
            }

            // The device name comes from the name chosen during setup. If none was chosen it falls
            // back to the discovered device's id, and if that is also missing the key is left out.
            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String deviceName = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", deviceName);
            } else {
                if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                    obj.put("deviceName", bsDiscovered.getDeviceId());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds the tracker registration body with the same account fields as formJSONObject. It also
     * carries the discovered tracker's time zone, name, model id, device id and SIM key. The SIM
     * key is lowercased using the device's default locale.
     */
    final JSONObject formJSONObjectForTracker() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", mEditEmail.getText().toLowerCase(java.util.Locale.ROOT));
            obj.put("password", mEditPassword.getText());
            obj.put("firstName", mEditFirstName.getText());
            obj.put("lastName", mEditLastName.getText());
            obj.put("agreeTos", true);
            obj.put("agreePrivacyPolicy", true);

            PetTrackerInfo claimingTracker = trackerDiscovered;

            JSONObject time = new JSONObject();
            time.put("location", claimingTracker.getNetgearTimeZone().getLocation());
            time.put("id", claimingTracker.getNetgearTimeZone().getId());

            obj.put("timeZone", time);
            obj.put("deviceName", claimingTracker.getDeviceName());
            obj.put("modelId", claimingTracker.getModelId());
            obj.put("deviceId", claimingTracker.getDeviceId());
            obj.put("simKey", claimingTracker.getSimInfo().toLowerCase());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private void updateButtonAvailability() {
        // The button is enabled only when all of these hold: the email is confirmed free, both
        // names are non-empty, and the email is valid and matches its re-entry ignoring case. The
        // password must also be valid and match its re-entry exactly, and the terms box must be
        // checked. For example, if the only difference is "Pass1" against "pass1", the button
        // stays disabled.
        boolean enableNext = bEmailWasUsed != null && !bEmailWasUsed
                && mEditFirstName != null && !mEditFirstName.isEmpty()
                && mEditLastName != null && !mEditLastName.isEmpty()
                && mEditEmail != null && !mEditEmail.isEmpty() && mEditReenterEmail != null && !mEditReenterEmail.isEmpty()
                && mEditEmail.isInputValid() && mEditEmail.getText().equalsIgnoreCase(mEditReenterEmail.getText())
                && mEditPassword != null && !mEditPassword.isEmpty()
                && mEditReenterPassword != null && !mEditReenterPassword.isEmpty()
                && mEditPassword.isInputValid() && mEditPassword.getText().equals(mEditReenterPassword.getText())
                && mCheckBoxToc != null && mCheckBoxToc.isChecked();

        mNextButton.setEnabled(enableNext);
    }
}
