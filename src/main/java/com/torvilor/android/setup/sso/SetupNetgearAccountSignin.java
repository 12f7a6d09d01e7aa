/*
 * Sign-in screen that checks an email and password with HttpApi.checkEmailPassword. Both fields
 * are validated locally first. A wait dialog and a disabled button cover the request, and the
 * callback releases them. The result is either an error report or, for one server message, a move
 * to the terms screen with the credentials. An email passed in through the intent is prefilled and
 * locked. formJSONObject assembles a claim payload from the credentials and the discovered base
 * station.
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
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.EditTextHintMaterial;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupNetgearAccountSignin extends SetupBase {
    private EditTextHintMaterial mEditUserName;
    private EditTextHintMaterial mEditPassword;
    private View mForgotButton;
    private View mSignInButton;

    /**
     * Checks the listed ids first, before errMessage, so those three ids always show the username
     * validation error whatever message came with them.
     */
    private IAsyncResponseProcessor mCredentialsResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            mSignInButton.setEnabled(true);

            if (id == 2103 || id == 2036 || id == 2005) {
                VuezoneModel.reportUIError("", getString(R.string.login_error_validation_username));

            } else {
                // A null message with an unlisted id is reported as an unexpected error.
                if (errMessage == null) {
                    // unexpected
                    VuezoneModel.reportUIError("", getString(R.string.error_unexpected));

                } else if (errMessage.equalsIgnoreCase("com.torvilor.android.LOGIN_SSO_NO_ARLO_ACCOUNT")) {
                    Intent intent = new Intent(SetupNetgearAccountSignin.this, SetupNetgearAccountTC.class);
                    intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEditUserName.getText().toLowerCase(java.util.Locale.ROOT));
                    intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", mEditPassword.getText());
                    startActivity(intent);

                } else {
                    VuezoneModel.reportUIError("", errMessage);
                }
            }
        }
    };

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, R.string.system_setup_title_account_signin,
                R.layout.setup_netgear_account_signin, null, new SetupField[]{});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEditUserName = (EditTextHintMaterial) findViewById(R.id.system_setup_netgear_account_edit_email);

        mEditUserName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any shown error as soon as the user edits this field; the password
                // watcher below does the same.
                mEditUserName.displayError(null);
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mEditPassword = (EditTextHintMaterial) findViewById(R.id.system_setup_netgear_account_edit_password);
        mEditPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditPassword.displayError(null);
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mForgotButton = findViewById(R.id.system_setup_netgear_account_forgot);
        mForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupNetgearAccountSignin.this, SetupNetgearAccountForgotPasswordEmail.class);
                // The email is forwarded only if it is non-empty and valid; otherwise the
                // forgot-password screen opens without an email extra.
                if (!mEditUserName.isEmpty() && mEditUserName.isInputValid())
                    intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEditUserName.getText());
                startActivity(intent);
            }
        });
        // Posted so it runs after layout, when getWidth returns the measured width. Called
        // directly in onCreate it would see 0. For example, a 120 px button gives 130 px of right
        // padding.
        mForgotButton.post(new Runnable() {
            @Override
            public void run() {
                // Add some space on the right side of the password edit view, so the text never goes under the Forgot Password button
                mEditPassword.setPaddingRight(mForgotButton.getWidth() + 10);
            }
        });

        mSignInButton = findViewById(R.id.setup_netgear_account_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username and password are checked separately, so both blank errors can show
                // after one tap.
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
                    // Reported through VuezoneModel rather than on the field, and returns at once.
                    // This skips the request even if the username passed its checks.
                    VuezoneModel.reportUIError("", getString(R.string.setup_netgear_sso_error_password_incorrect));
                    return;

                }

                if (ready) {
                    AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountSignin.this);
                    // Disabled until the callback re-enables it, so repeated taps during the
                    // request send no second check.
                    mSignInButton.setEnabled(false);

                    HttpApi.getInstance().checkEmailPassword(mEditUserName.getText(), mEditPassword.getText(), mCredentialsResponseProcessor);
                }
            }
        });

        // When an email is supplied by an earlier screen, the field is filled and locked so the
        // address can't be changed here.
        if (getIntent() != null && getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL") != null) {
            mEditUserName.setText(getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
            mEditUserName.setEnabled(false);
        }
    }

    /**
     * Form the JSON object with the account, time zone, wifi and device name data
     */
    private JSONObject formJSONObject() {
        JSONObject obj = new JSONObject();
        try {

            // Locale.ROOT keeps the lowercasing independent of the device locale; in a Turkish
            // locale, for example, "I" would otherwise lowercase to a dotless i.
            obj.put("email", mEditUserName.getText().toLowerCase(java.util.Locale.ROOT));
            obj.put("password", mEditPassword.getText());
            obj.put("agreeTos", true);

            // Reads bsDiscovered from the base class; the time zone location and id are taken from
            // the station's NetgearTimeZone.
            BaseStation claimingBS = bsDiscovered;

            JSONObject time = new JSONObject();
            time.put("location", claimingBS.getNetgearTimeZone().getLocation());
            time.put("id", claimingBS.getNetgearTimeZone().getId());
            obj.put("timeZone", time);

            BaseStation.WifiData wifiData = claimingBS.getWifiData();
            // The wifi object is added only when the station has wifi data.
            if (wifiData != null) {
                JSONObject wifi = new JSONObject();
                wifi.put("ssId", wifiData.getSsId());
                wifi.put("password", wifiData.getPassword());
                obj.put("wifi", wifi);
            }

            // A device name set during setup takes priority; otherwise the discovered station's
            // device id is used, and if both are null the key is left out.
            if (VuezoneModel.getDeviceNameDuringSetup() != null) {
                String sSet = VuezoneModel.getDeviceNameDuringSetup();
                obj.put("deviceName", sSet);
            } else if (bsDiscovered != null && bsDiscovered.getDeviceId() != null) {
                obj.put("deviceName", bsDiscovered.getDeviceId());
            }


        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and whatever keys were added before
            // the failure are still returned.
            e.printStackTrace();
        }

        return obj;
    }
}
