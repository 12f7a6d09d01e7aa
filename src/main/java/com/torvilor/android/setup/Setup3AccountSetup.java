/*
 * Runs the account step of device setup, where the user enters an email twice, a password twice
 * and a name, and accepts two agreements before the discovered base station is registered. When
 * focus leaves the email field, the server is asked whether that email is already in use. If it
 * is, leaving the password field tries those credentials, and on success the screen switches to
 * existing-account mode. Three flags, bEmailChecked, bEmailWasUsed and bInExistingAccount, are
 * shared by the focus listeners, the checkbox listeners and onContinue. They decide whether
 * Continue re-runs the email check, asks for a password, or validates the fields and posts the
 * registration.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Setup3AccountSetup extends SetupBase {

    public static final String TAG = "Setup3AccountSetup";
    private Spinner spinnerLanguageCodes;
    private Spinner spinnerCountryCodes;

    private EditTextVerified _Email;
    private EditTextVerified _Password;
    private EditTextVerified _ReenterPassword;
    private EditTextVerified _ReenterEmail;
    private EditTextVerified _FirstName;
    private EditTextVerified _LastName;
    private EditTextVerified _phoneNumber;
    private SetupBase.SpinnerAdapter spinnerAdapter;
    private String sSavedHint = "";
    private boolean bNewAccountHidden = false;
    int _iResult = 0; // dummy number to use as a request code in WebFrameActivity

    /**
     * True once the server has answered for the current email text; it is cleared whenever the
     * email field gains focus, because the text may then change.
     */
    boolean bEmailChecked = false;
    /**
     * True when the server reported the email as taken; together with bEmailChecked it makes
     * leaving the password field run the credential check.
     */
    boolean bEmailWasUsed = false;
    /**
     * Changed only through SetInExistingAccount; it selects which fields checkAllInputData
     * requires and which payload formJSONObject builds for register.
     */
    boolean bInExistingAccount = false;
    CheckBox _IAccept;
    CheckBox _IAcceptPrivacy;
    CheckBox _IAlreadyHaveAccount;
    private RelativeLayout rlHideAlready;
    private RelativeLayout rlParent;

    Button _OnContinueButton;
    private ImageView _help_password;
    private ImageView _help_phone;
    /**
     * A new dialog is built on each PopupExistingAccount call; it is kept in a field so its button
     * listeners can dismiss it.
     */
    Dialog accountexistsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Both link listeners use only the host part of the configured service URL, adding a
        // relative path from a string resource to build an absolute https address.
        final Uri myhost = Uri.parse(AppSingleton.getInstance().getVuezoneUrl());

        AppSingleton.getInstance().sendViewGA("Setup_AccountSetup");

        final ActionBar actionBar = getActionBar();
        setActionBarTitleCentered(actionBar, getString(R.string.account_setup_label_title));


        final TextView help = (TextView) findViewById(R.id.setup_3_privacy);
        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sURL = "https://" + myhost.getHost() + Setup3AccountSetup.this.getString(R.string.setup3_privacy);
                // Links are not opened while the UI is driven by the monkey test tool, so random
                // taps do not leave the setup screen.
                if (sURL != null && !ActivityManager.isUserAMonkey()) {
                    Intent intent = new Intent(Setup3AccountSetup.this, WebFrameActivity.class);
                    intent.putExtra("URL", sURL);
                    startActivityForResult(intent,_iResult);
                }
            }

        });
        final TextView terms = (TextView) findViewById(R.id.setup_3_terms);
        terms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sURL = "https://" + myhost.getHost() + Setup3AccountSetup.this.getString(R.string.setup3_tos);
                if (sURL != null && !ActivityManager.isUserAMonkey()) {
                    Intent intent = new Intent(Setup3AccountSetup.this, WebFrameActivity.class);
                    intent.putExtra("URL", sURL);
                    startActivityForResult(intent,_iResult);
                }
            }

        });


        rlHideAlready = (RelativeLayout) findViewById(R.id.setup_3_alreadyhidefields);
        rlParent = (RelativeLayout) findViewById(R.id.setup_3_RelativeParent);

        spinnerCountryCodes = (Spinner) findViewById(R.id.setup_3_country);
        spinnerCountryCodes.setVisibility(View.GONE);

        spinnerLanguageCodes = (Spinner) findViewById(R.id.setup_3_language);
        spinnerLanguageCodes.setVisibility(View.GONE);



        _IAccept= (CheckBox) findViewById(R.id.setup_3_checkbox_accept);
        _IAcceptPrivacy = (CheckBox) findViewById(R.id.setup_3_checkbox_privacy);

        _IAcceptPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Tapping a checkbox does not necessarily take focus away from the email field, so
                // an email that has not been checked yet is validated here as if focus had left
                // it.
                if (_Email.hasFocus() && ! bEmailChecked)
                {
                    onEmailFocusChange(_Email, false,false);
                }
                // Continue is enabled only when both agreement boxes are checked; unchecking
                // either one disables it.
                if (isChecked && _IAccept.isChecked()) {
                    _OnContinueButton.setEnabled(true);
                }
                else {
                    _OnContinueButton.setEnabled(false);
                }
            }

        });

        _OnContinueButton = (Button) findViewById(R.id.setup_3_btn_continue);
        // Continue starts disabled, and the two checkbox listeners enable it only once both boxes
        // are checked, in either order.
        _OnContinueButton.setEnabled(false);
        _OnContinueButton.setFocusable(true);

        _IAccept.setFocusable(true);

        _IAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (_Email.hasFocus() && ! bEmailChecked)
                {
                    onEmailFocusChange(_Email, false,false);
                }
                // Checking this box enables Continue only if privacy is already checked; otherwise
                // the button is left as it is.
                if (isChecked){
                    if (_IAcceptPrivacy.isChecked() ) {
                        _OnContinueButton.setEnabled(true);
                    }

                }
                else {
                    _OnContinueButton.setEnabled(false);
                }
            }

        });

        _Email = (EditTextVerified) findViewById(R.id.setup_3_email);

        _ReenterEmail = (EditTextVerified) findViewById(R.id.setup_3_reenteremail);
        _ReenterEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // The two emails are compared only after the server has checked the primary email,
                // and only if focus is not moving back to the primary field, so no mismatch error
                // appears while the user is still editing.
                if (! hasFocus && bEmailChecked && _Email.hasFocus() == false) {
                        CheckEmailsMatch(false);
                }
            }

        });

        _Email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus drops any earlier result, since the text may change. Losing focus
                // with no check yet validates the format and asks the server.
                if (hasFocus)
                {
                    bEmailChecked = false;
                    bEmailWasUsed = false;
                }
                else if (! bEmailChecked)
                {
                    onEmailFocusChange(v, hasFocus, false);
                }
            }

        });


        _Password = (EditTextVerified) findViewById(R.id.setup_3_password);
        _Password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Only an email reported as taken leads to a sign-in attempt on leaving the
                // password field.
                if (hasFocus == false && bEmailChecked && bEmailWasUsed) {
                    if (_Password.getText().toString().length() == 0) {
                        // The empty-password error is posted to the view's queue so it runs after
                        // the focus change has settled. It is skipped if the user has moved to
                        // either email field.
                        _Password.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_Email.hasFocus() == false && ! _ReenterEmail.hasFocus()) {
                                    VuezoneModel.reportUIError(
                                            getString(android.R.string.dialog_alert_title),
                                            Setup3AccountSetup.this.getString(R.string.error_username_exists));
                                    _Password.requestFocus();
                                }
                            }
                        });
                        return;

                    }
                    // The wait dialog stays up until the callback runs; onPause also stops it if
                    // no callback arrives.
                    AppSingleton.getInstance().startWaitDialog(Setup3AccountSetup.this);
                    HttpApi.getInstance().checkAccountUsage(
                            _Email.getText().toString(),
                            _Password.getText().toString(),
                            Setup3AccountSetup.this,
                            new IAsyncResponseProcessor() {
                                @Override
                                public void onHttpFinished(boolean success,
                                                           int id, String errMessage) {

                                    AppSingleton.getInstance().stopWaitDialog();
                                    if (success) {
                                        // Accepted credentials switch the screen to
                                        // existing-account mode and fill the name fields from the
                                        // user data held by the model.
                                        SetInExistingAccount(true, VuezoneModel.getSecurityQuestionPresent() ? false : true);
                                        _FirstName.setText(VuezoneModel.getUserFirstName());
                                        _LastName.setText(VuezoneModel.getUserLastName());
                                    } else {
                                        // On failure, focus returns to the password field unless
                                        // the user went back to the email, existing-account mode
                                        // is left, and the server's message is shown.
                                        if (! _Email.hasFocus()) {
                                            _Password.requestFocus();
                                        }
                                        SetInExistingAccount(false, false);
                                        VuezoneModel.reportUIError(
                                                "",
                                                errMessage);
                                    }
                                    }
                                });
                    }
            }

        });

        _ReenterPassword =  (EditTextVerified) findViewById(R.id.setup_3_password_reenter);
        _FirstName =  (EditTextVerified) findViewById(R.id.setup_3_firstName);
        _LastName =  (EditTextVerified) findViewById(R.id.setup_3_lastName);
        _phoneNumber = (EditTextVerified) findViewById(R.id.setup_3_phone);
        // The phone field has no pattern and stays hidden; checkInputData also skips it.
        _phoneNumber.setRegExp(null);
        _phoneNumber.setVisibility(View.GONE);

        _Password.setTransformationMethod (PasswordTransformationMethod.getInstance());
        _ReenterPassword.setTransformationMethod (PasswordTransformationMethod.getInstance());

        _help_phone = (ImageView) findViewById(R.id.setup_3_help_phone);
        _help_phone.setVisibility(View.GONE);

        _help_password = (ImageView) findViewById(R.id.setup_3_help_password);

        _IAlreadyHaveAccount= (CheckBox) findViewById(R.id.setup_3_alreadycheckbox);

        _IAlreadyHaveAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                bNewAccountHidden = isChecked;
                // Both heights are read before the visibility change, so they are the measured
                // sizes with the block still shown.
                int iHeight = rlHideAlready.getHeight();
                int iBigHeight = rlParent.getHeight();
                rlHideAlready.setVisibility(isChecked?View.GONE:View.VISIBLE);

                RelativeLayout.LayoutParams  lps = (RelativeLayout.LayoutParams)_Email.getLayoutParams();
                // When checked, the email's top margin becomes the parent height minus the hidden
                // block's height; for example 1200 - 700 gives a margin of 500. Unchecking sets it
                // back to a fixed 20.
                lps.setMargins(lps.leftMargin, isChecked ? iBigHeight - iHeight: 20, lps.rightMargin, lps.bottomMargin);
                _Email.setLayoutParams(lps);
                // After the fields are hidden, focus goes to the first empty field, email before
                // password, and the keyboard is shown after a delay.
                if (isChecked) {
                    SetupBase.hideSoftKeyboard(Setup3AccountSetup.this);
                    if (_Email.getText().toString().length() < 1) {
                        _Email.requestFocus();
                        SetupBase.showSoftKeyboardWithDelay(Setup3AccountSetup.this);
                        }
                    else if (_Password.getText().toString().length() < 1) {
                        _Password.requestFocus();
                        SetupBase.showSoftKeyboardWithDelay(Setup3AccountSetup.this);
                    }
                }
            }

        });





    }

	@Override
	public SetupScreen getSetupScreen() {
		return SetupScreens.screens[0];
	}



    /**
     * Acts only when hasFocus is false. A badly formed email raises an error and gives focus back
     * through a post, so the request comes after the current focus change. A well-formed email
     * goes to the server. bTryingToContinue is true only from onContinue, and then a free email
     * resumes onContinue, which now passes its first gate.
     */
    public void onEmailFocusChange(View v, boolean hasFocus, final boolean bTryingToContinue) {
        if (! hasFocus) {

            if (! AppSingleton.getInstance().isValidString(_Email.getText().toString(),_Email.regExp)) {
                _Email.post(new Runnable() {
                    @Override
                    public void run() {
                        _Email.requestFocus();
                    }
                });
                VuezoneModel.reportUIError(null,
                        getString(R.string.error_validation_username));
            }
            else {
                HttpApi.getInstance().checkEmailUsage(_Email.getText().toString(), this, new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int iIsArlo, String errMessage) {
                        // The email is marked as checked before branching; the in-use case whose
                        // integer is 1 clears the mark again, so the next time focus leaves the
                        // field the server is asked again.
                        bEmailChecked = true;
                        if (success) {
                            // Success means the email is free, so existing-account mode is left.
                            // Without a pending Continue, the email is compared with the
                            // re-entered one unless the user is typing in that field.
                            bEmailWasUsed = false;
                            SetInExistingAccount(false, false);
                            if (bTryingToContinue) {
                                onContinue(_OnContinueButton);
                            } else {
                                if (! _ReenterEmail.hasFocus()) {
                                    CheckEmailsMatch(false);
                                }
                            }
                        } else {
                            // The email is taken. If the integer is 1, a popup offers to go to
                            // login; otherwise an error is shown. bEmailWasUsed stays true, so
                            // leaving the password field will try to sign in.
                            bEmailWasUsed = true;
                            if (iIsArlo == 1) {
                                bEmailChecked = false;
                                _Email.requestFocus();
                                PopupExistingAccount();
                            }
                            else {
                                VuezoneModel.reportUIError(
                                        getString(android.R.string.dialog_alert_title),
                                        getString(R.string.error_username_exists));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
	protected void onPause()
	{
		super.onPause();
		AppSingleton.getInstance().stopWaitDialog();	// in case callbacks don't happen.
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        //Get link with license note and make it as hyperlink
        ArloTextView licenseLink = (ArloTextView)findViewById(R.id.opensourcelicense);
        if (licenseLink != null) {
            licenseLink.setMovementMethod(LinkMovementMethod.getInstance());
            licenseLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Setup3AccountSetup.this, WebFrameActivity.class);
                    intent.putExtra("URL", getString(R.string.gpl_license_url));
                    startActivity(intent);
                }
            });
        }
	}

	@Override
	public void onContinue(View view) 
	{
        // Gate 1: when the email has not been checked, the server check runs only if both emails
        // match, with bTryingToContinue set so that its callback calls onContinue again. This pass
        // always returns here.
        if (! bEmailChecked) {
            if (CheckEmailsMatch(true)) {
                onEmailFocusChange(_Email,false,true);
            }
            return;
        }
        else if (bEmailWasUsed && ! bInExistingAccount) {
            if (_Password.hasFocus()) {
                // The password field is told that focus is leaving, so its focus-loss handling
                // runs while the user stays in the field.
                _Password.onFocusChanged(false, View.FOCUS_FORWARD, null);
                return;
            }
            else {
                VuezoneModel.reportUIError(
                        getString(android.R.string.dialog_alert_title),
                        getString(R.string.error_username_exists));
                _Password.requestFocus();
                return;
            }
        }

        // Gate 3: field validation; errors are shown to the user inside checkAllInputData.
        if (checkAllInputData() == false){
            return;
        }

        Integer btn = setupScreen.nextButtonId;
		final Button bContinue = (Button) findViewById(btn);
		// The button stays disabled while the request runs, which blocks a second submission; it
		// is enabled again only on failure.
		bContinue.setEnabled(false);
		AppSingleton.getInstance().startWaitDialog(this);
		final View mView = view;
		// bsDiscovered is the base station found by the base class; the existing-account flag
		// selects both the registration mode and the shape of the payload.
		HttpApi.getInstance().register(bsDiscovered, bInExistingAccount,formJSONObject(bInExistingAccount), 
				new IAsyncResponseProcessor() {
					@Override
					public void onHttpFinished(boolean success,
							int id, String errMessage) {
						AppSingleton.getInstance().stopWaitDialog();
						if (success){
                            // After a successful registration the setup flags are set in the model
                            // and the base class advances to the next screen.
                            VuezoneModel.setWasInSetup(true);
                            VuezoneModel.setShowSetupSharing(true);
							Setup3AccountSetup.super.onContinue(mView);
						}else{
							VuezoneModel.reportUIError(
									"",
									errMessage);
							bContinue.setEnabled(true);
						}
					}
				});
	}
	
	
	/**
	 * For a new account, the required fields are checked in order and the first one that fails
	 * stops the check. Then the two passwords must match exactly, and finally the base field
	 * validation runs. In existing-account mode only the email, password and the two names are
	 * required, and the result is returned from that branch.
	 */
	public boolean checkAllInputData()
	{
        if (bInExistingAccount == false) {
            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Email) == false) {
                return false;
            }

            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Password) == false) {
                return false;
            }

            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Email) == false) {
                return false;
            }

            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Password) == false) {
                return false;
            }
            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _ReenterPassword) == false) {
                return false;
            }

            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _FirstName) == false) {
                return false;
            }
            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _LastName) == false) {
                return false;
            }

            //compare passwords
            try {
                // String.equals is case-sensitive, so "Secret1" and "secret1" count as a mismatch.
                if (_Password.getText().toString().equals(_ReenterPassword.getText().toString()) == false) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(android.R.string.dialog_alert_title));
                    alert.setMessage(getString(R.string.error_validation_password_mismatch));

                    // Dismissing the alert with OK puts focus back in the password field so it can
                    // be retyped.
                    alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _Password.requestFocus();
                        }
                    });

                    AlertDialog alertDialog = alert.show();
                    // The model applies the app's dialog styling to the alert once it is shown.
                    VuezoneModel.setArloTheme(alertDialog);
                    return false;
                }
            } catch (PatternSyntaxException pe) {
                VuezoneModel.reportUIError(getString(android.R.string.dialog_alert_title), pe.getLocalizedMessage());
                return false;
            }
        }
        else {
            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Email) == false) {
                return false;
            }

            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _Password) == false) {
                return false;
            }


            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _FirstName) == false) {
                return false;
            }
            if (super.CheckFieldForNullAndDisplayError(Setup3AccountSetup.this,
                    _LastName) == false) {
                return false;
            }
            return true;
        }

        // This point is reached only in new-account mode; a non-null string from checkInputData is
        // the error text to show.
        String err = checkInputData();
        if(err != null){
            Alert alert = new Alert(Setup3AccountSetup.this, Alert.ALERT_TYPE.ERROR);
            alert.show(getString(android.R.string.dialog_alert_title), err);
            return false;
        }
        return true;
    }

	
	/**
	 * Builds the registration body. Both agreement flags are written as true, because Continue can
	 * only be pressed after both boxes are checked. If a JSONException occurs, the stack trace is
	 * printed and the object filled so far is returned.
	 */
	private JSONObject formJSONObject(boolean bExistingAccount)
	{
		JSONObject obj = new JSONObject();
        try {
			// The email is lower-cased with Locale.ROOT so the result does not depend on the
			// device language; in a Turkish locale, for example, "I" would otherwise become a
			// dotless i.
			obj.put("email", _Email.getText().toString().toLowerCase(java.util.Locale.ROOT));
			obj.put("password", _Password.getText().toString());
			obj.put("firstName", _FirstName.getText().toString());
			obj.put("lastName", _LastName.getText().toString());
			obj.put("agreeTos", true);
			obj.put("agreePrivacyPolicy", true);
            BaseStation claimingBS = bsDiscovered;

            JSONObject time = new JSONObject();
            time.put("location", claimingBS.getNetgearTimeZone().getLocation());
            time.put("id",claimingBS.getNetgearTimeZone().getId());
            obj.put("timeZone", time);

            // Wi-Fi credentials are sent only for a new account, and only when the base station
            // holds Wi-Fi data.
            if (bExistingAccount == false) {
                BaseStation.WifiData wifiData = claimingBS.getWifiData();
                if (wifiData != null) {
                    JSONObject wifi = new JSONObject();
                    wifi.put("ssId", wifiData.getSsId());
                    wifi.put("password", wifiData.getPassword());
                    obj.put("wifi", wifi);
                }
            }
            // A device name chosen earlier in setup takes priority, then the base station's device
            // id; if neither exists, deviceName is left out.
            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);
            } else if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                obj.put("deviceName",bsDiscovered.getDeviceId());
            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	@Override
	public String checkInputData()
	{
		// Runs the base validation on every verified field except the hidden phone number.
		ArrayList<EditTextVerified> skipTheseFields = new ArrayList<EditTextVerified>();
		skipTheseFields.add(_phoneNumber);	// skip phone number for validation
		return super.checkInputDataSkippingThese(skipTheseFields);
	}


	/**
	 * Sets the mode flag and hides the re-enter password field in existing-account mode, because
	 * an existing password is not confirmed twice.
	 */
	public void SetInExistingAccount(boolean bOn, boolean bShowSecurityQuestionOn) {
		bInExistingAccount = bOn;
        int i = bOn ? View.GONE : View.VISIBLE;
        _ReenterPassword.setVisibility(i);
    }

    @Override
    public void onBack(View v) {
        // Delegates to the platform's back handling.
        super.onBackPressed();
    }

    /**
     * Shows a title-less dialog offering to go to login. Cancel only closes it, leaving
     * bEmailChecked false, so the email is checked again the next time focus leaves it.
     */
    public void PopupExistingAccount()
    {
        accountexistsDialog = new Dialog(this);

        accountexistsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        accountexistsDialog.setContentView(R.layout.account_exists_dialog);

        ArloTextView textView = (ArloTextView) accountexistsDialog.findViewById(R.id.textViewTitle);
        textView.setTypeface(OpenSans.REGULAR);

        Button bGoLogin = (Button) accountexistsDialog.findViewById(R.id.dialogButtonOK);
        Button bCancel = (Button) accountexistsDialog.findViewById(R.id.dialogButtonCancel);

        bGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountexistsDialog.dismiss();
                String appPrefName = "Phoenix";
                SharedPreferences		settings;	// local preferences
                settings = getSharedPreferences(appPrefName, Context.MODE_PRIVATE);
                String loginVal = settings.getString(Constants.PREFERENCES_NAMES.email.name(), null);

                // The typed email is stored as the login email only when none is saved, so an
                // email already stored is kept. commit writes it synchronously, before the login
                // screen opens.
                if (loginVal == null){
                    // Set login Email for user convenience.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(Constants.PREFERENCES_NAMES.email.name(), _Email.getText().toString());
                    editor.commit();
                }
                AppSingleton.getInstance().goLogin(1002, "");
            }

        });
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountexistsDialog.dismiss();
            }

        });

        accountexistsDialog.show();
    }


    boolean CheckEmailsMatch(boolean bPrimary) {
        String s1 = _Email.getText().toString();
        String s2 = _ReenterEmail.getText().toString();
        if (s1.contentEquals(s2) == false) {
            if (bPrimary && s2.length() < 1) {
                AppSingleton.getInstance().ScrollIntoViewAndRequestFocusOnThread(_ReenterEmail);
            }
            else {
                if (bPrimary) {
                    AppSingleton.getInstance().ScrollIntoViewAndRequestFocusOnThread(_Email);
                }
                else {
                    AppSingleton.getInstance().ScrollIntoViewAndRequestFocusOnThread(_ReenterEmail);
                }
                VuezoneModel.reportUIError("", getString(R.string.error_validation_email_mismatch));
            }
            return false;
        }
        else return  true;
    }


}
