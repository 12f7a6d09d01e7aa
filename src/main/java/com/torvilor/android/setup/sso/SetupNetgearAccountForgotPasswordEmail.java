/*
 * Collects an email address and asks the server for a password reset for it. The send button
 * starts disabled and follows the field's validation on each edit. On tap, checkEmailUsage runs
 * first; only when that call reports failure is requestPasswordReset sent, and its success opens
 * SetupNetgearAccountForgotPasswordSent. A successful usage check is shown as an unknown-account
 * error on the field.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.EditTextHintMaterial;

public class SetupNetgearAccountForgotPasswordEmail extends SetupBase
{
	private EditTextHintMaterial mEditEmail;
	private View mSendButton;

	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(
				null, null,
				null,
				null,
				R.layout.setup_netgear_account_forgot_password_email,
				null,
				new SetupField[]{
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mEditEmail = findViewById(R.id.system_setup_netgear_account_edit_email);

		mSendButton = findViewById(R.id.setup_netgear_account_submit);
		// Starts disabled so an empty field cannot be submitted; the text watcher enables it once
		// the input is valid.
		mSendButton.setEnabled(false);

		mEditEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Button state is recomputed on every edit, so clearing or breaking the address
				// disables sending again.
				mSendButton.setEnabled(mEditEmail.isInputValid());
				mEditEmail.displayError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// First check the usage of the e-mail
				AppSingleton.getInstance().startWaitDialog(SetupNetgearAccountForgotPasswordEmail.this);
				HttpApi.getInstance().checkEmailUsage(
						mEditEmail.getText(),
						SetupNetgearAccountForgotPasswordEmail.this,
						new IAsyncResponseProcessor()
						{
							@Override
							public void onHttpFinished(boolean success, int id, String errMessage)
							{
								// The usage check's outcome is read inverted: failure is taken to
								// mean the address has an account, so the reset is requested for
								// it.
								if(!success){
									// Reset the password
									HttpApi.getInstance().requestPasswordReset(SetupNetgearAccountForgotPasswordEmail.this, mEditEmail.getText(), new IAsyncResponseProcessor() {
										@Override
										public void onHttpFinished(boolean success, int id, String errMessage) {
											AppSingleton.getInstance().stopWaitDialog();
											if (success) {
												startActivity(new Intent(SetupNetgearAccountForgotPasswordEmail.this, SetupNetgearAccountForgotPasswordSent.class));
											} else {
												VuezoneModel.reportUIError("", errMessage);
											}
										}
									});
								}else{ // User does not exist
									AppSingleton.getInstance().stopWaitDialog();
									// Shown on the field; the next edit clears it through the text
									// watcher.
									mEditEmail.displayError(getString(R.string.password_help_error_username_not_found));
								}

							}
						});
			}
		});

		// A passed email prefills the field but, unlike the sign-in screen, leaves it editable.
		if(getIntent()!=null&&getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL")!=null){
			mEditEmail.setText(getIntent().getStringExtra("com.torvilor.android.ACCOUNT_EMAIL"));
		}
	}
}
