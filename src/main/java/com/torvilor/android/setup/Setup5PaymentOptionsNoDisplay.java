/*
 * Invisible variant of the payment options screen: asked to manage visibility, it points its own
 * intent at the visible screen and finishes with RELAUNCH_ME.
 */
package com.torvilor.android.setup;

import android.content.Intent;
import android.os.Bundle;

import com.torvilor.android.utils.VuezoneModel;

public class Setup5PaymentOptionsNoDisplay extends Setup5PaymentOptions
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void VisiblityMangement()
	{
		// Relaunch the visible payment options screen with the same intent
		Intent myIntent = getIntent();
		
		myIntent.setClass(this, Setup5PaymentOptions.class);
		// The parent reads this saved intent back when it gets RELAUNCH_ME.
		VuezoneModel.setsavedActivityIntent(myIntent);
		setResult(RELAUNCH_ME);
		finish();

	}

}
