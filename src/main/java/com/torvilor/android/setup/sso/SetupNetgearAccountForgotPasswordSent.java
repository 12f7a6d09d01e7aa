/*
 * Confirmation screen shown after a reset request is accepted; its single button leads back to
 * SetupNetgearAccountSignin.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;

public class SetupNetgearAccountForgotPasswordSent extends SetupBase
{
	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(
				null, null,
				null,
				null,
				R.layout.setup_netgear_account_forgot_password_sent,
				null,
				new SetupField[]{
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View backButton = findViewById(R.id.setup_netgear_account_back_to_signin);
		backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(SetupNetgearAccountForgotPasswordSent.this, SetupNetgearAccountSignin.class);
					// With CLEAR_TOP, if a SetupNetgearAccountSignin instance is already in the
					// task, the screens above it, this one included, are closed instead of
					// stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
	}
}
