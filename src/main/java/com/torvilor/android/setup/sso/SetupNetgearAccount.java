/*
 * Entry screen of the account step of setup: it hides the action bar and wires two buttons, one
 * opening SetupNetgearAccountSignin and one opening SetupNetgearAccountRegistration, neither
 * passing any extras. The button lookups run only after super.onCreate, so the views from the
 * layout named in getSetupScreen must exist by then.
 */
package com.torvilor.android.setup.sso;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;

/**
 * This activity it's showing option to sign in or create new account
 */

public class SetupNetgearAccount extends SetupBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide the action bar
		if (getActionBar() != null)
		{
			getActionBar().hide();
		}

		final Button btnSignIn = findViewById(R.id.setup_netgear_account_sign_in);
		btnSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SetupNetgearAccount.this, SetupNetgearAccountSignin.class);
				startActivity(intent);
			}
		});

		final Button btnCreate = findViewById(R.id.setup_netgear_account_create);
		btnCreate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SetupNetgearAccount.this, SetupNetgearAccountRegistration.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public SetupScreen getSetupScreen()
	{
		// Only the layout argument is set; the empty SetupField array means this screen declares
		// no input fields of its own.
		return new SetupScreen(
				null, null,
				null,
				null,
				R.layout.setup_netgear_account,
				null,
				new SetupField[]{
				});
	}
}
