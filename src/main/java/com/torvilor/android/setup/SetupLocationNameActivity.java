/*
 * Setup screen where the user names a location. The continue button is enabled only for valid,
 * non-empty input, and the text field is capped at 400 dp after layout. Fine location permission
 * is requested when the screen is created. onContinue writes the name into the shared
 * setupLocation, creating it if needed, and opens SetupLocationZoneActivity.
 */
package com.torvilor.android.setup;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.RequestPermissionsActivity;

public class SetupLocationNameActivity extends SetupBase
{
	public final static String TAG = SetupNameDeviceActivity.class.getName();

	private Button mButtonContinue;
	private EditTextVerified mEditTextName;

	@Override
	public SetupScreen getSetupScreen()
	{
		return new SetupScreen(null, null, null, R.string.system_setup_location_screen_title, R.layout.activity_setup_location_name, null, new SetupField[0]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();
		setActionBarTitleCentered(bar, getString(R.string.system_setup_location_screen_title));

		mButtonContinue = (Button) findViewById(R.id.setup_name_device_btn_continue);
		mButtonContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onContinue();
			}
		});

		mEditTextName = (EditTextVerified) findViewById(R.id.setup_name_device_edittext);
		mEditTextName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				final String name = s.toString();
				boolean isNameValid = false;

				// The name counts as valid only when it is non-empty and the field's own check
				// passes; any other case disables continue.
				if (!name.isEmpty() && mEditTextName.isInputValid())
				{
					isNameValid = true;
				}
				if (isNameValid)
				{
					mButtonContinue.setEnabled(true);
				}
				else
				{
					mButtonContinue.setEnabled(false);
				}
			}
		});
		// Posted so it runs after layout, when getWidth reflects the measured width; the params
		// cast requires a RelativeLayout parent.
		mEditTextName.post(new Runnable()
		{
			@Override
			public void run()
			{
				final int dpWidth = 400;

				int maxWidth = AppSingleton.getInstance().getPixelsForDp(dpWidth);

				if(mEditTextName.getWidth() > maxWidth)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditTextName.getLayoutParams();

					params.width = maxWidth;
					mEditTextName.setLayoutParams(params);
				}
			}
		});

		// Requests fine location permission as the screen opens. Both the granted and denied
		// callbacks are empty, so naming goes on the same way whatever the answer.
		checkPermissionsAndRun(getString(R.string.arlo_app_location_permission),
				new Runnable()
				{
					@Override
					public void run()
					{
					}
				},
				new RequestPermissionsActivity.OnPermissionDeniedListener()
				{
					@Override
					public void onPermissionDenied()
					{
					}
				}, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private void onContinue()
	{
		// A null field or a false result from the check helper ends here, before setupLocation is
		// touched.
		if (mEditTextName == null || !AppSingleton.getInstance().CheckFieldForNullAndDisplayError(this, mEditTextName, null))
		{
			return;
		}

		// An existing setupLocation is reused, so values set earlier in the flow are kept; a new
		// LocationInfo is made only when none exists yet.
		if (setupLocation == null)
		{
			setupLocation = new LocationInfo();
		}
		setupLocation.setLocationName(mEditTextName.getText().toString());

		// No extras are passed; the entered name reaches later screens only through setupLocation.
		Intent intent = new Intent(this, SetupLocationZoneActivity.class);
		startActivity(intent);
	}

}
