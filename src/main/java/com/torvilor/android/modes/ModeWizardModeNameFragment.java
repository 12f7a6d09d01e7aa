/*
 * First step of the mode wizard: it collects the name for a new mode. onCreate resolves the
 * location from either a base station id or an automation location id, creates an empty mode and
 * rule of the matching kind, and stores them as the location's creating mode and rule; any
 * exception there sends the user back. The name field is checked by a regular expression and
 * length limit, and Next stays enabled only while the input is valid. On Next the name must be
 * non-empty, unused in the location and not forbidden. The name is then stored and the trigger
 * screen opens: directly with the camera as trigger and action device when the gateway has camera
 * capability, otherwise through trigger device selection.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloMode;
import com.torvilor.android.automation.ArloRule;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Mode;
import com.torvilor.android.camera.RuleSimple;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

/**
 * Support fragment handling the user mode name screen.
 *
 */
public class ModeWizardModeNameFragment extends CommonFlowBaseFragment
{
	/** location object */
	private BaseLocation location;
	/** The mode name */
	private EditTextVerified mEditName;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			// The base station key takes priority; without it the automation location key is used.
			// A failed lookup or missing arguments ends in the catch below, which leaves the
			// screen.
			if(getArguments().containsKey("com.torvilor.android.BASESTATION")){
				location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
			}
			else{
				location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
			}


			location.getGatewayDevice().getDeviceCapabilities();
			BaseMode mode;
			// Automation locations get an ArloMode and ArloRule; others get a plain Mode and the
			// default simple rule, whose cast to BaseStation throws, and is caught, for any other
			// location type.
			if(location.hasAutomation()) {
				mode = new ArloMode();
			}
			else
			{
		    	mode = new Mode();
			}
			mode.setParentDeviceId(location.getLocationGatewayDeviceId());
	    	location.setCreatingMode(mode);

		    BaseRule rule;
			if(location.hasAutomation()) {
				rule = new ArloRule(null);
			}
			else{
				rule = RuleSimple.getDefaultRule((BaseStation) location);
			}
	    	
	    	location.setCreatingRule(rule);
	    	// Seeds the rule's temporary email list from its own emails.
	    	rule.setTempEmails(rule.getEmails());
		}catch (Exception e)
		{
			e.printStackTrace();
			onBack();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		
		//mode name edit text
		mEditName = mainView.findViewById(R.id.mode_wizard_mode_name_edittext);
		// The pattern and maximum length come from resources and feed isInputValid in the watcher
		// below.
		mEditName.setRegExp(getString(R.string.regexpr_mode_name));
		mEditName.setMaxLength(getResourceInteger(R.integer.max_rule_mode_name_length));
		
		// mode name change handling
		mEditName.addTextChangedListener(new TextWatcher() 
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				// sync button with input validity
				boolean isValid = mEditName.isInputValid();
				// Every edit re-enables or disables the right command to match the current input
				// validity.
				bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, isValid);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// disable NEXT/DONE button
		bar.enableCmd(ThreeActionsBar.COMMAND.RIGHT, false);

		return mainView;
	}
	
	/**
	 * Three checks in order: non-empty, which shows its own error, then unused in the location and
	 * not forbidden, which share one error and put focus back on the field.
	 */
	private boolean isModeNameValid() 
	{
		// check not empty
		if(!AppSingleton.getInstance().CheckFieldForNullAndDisplayError(getActivity(), mEditName, getResourceString(R.string.add_mode_placeholder_mode_name))) 
		{
			return false;
		}

		// check mode to be unique in location
		boolean isFree = location.isModeNameFree(mEditName.getText().toString(), null);
		if(!isFree || !isModeAllowed(mEditName.getText().toString()))
		{
			VuezoneModel.reportUIError(getResourceString(R.string.status_label_error), getResourceString(R.string.error_mode_name_exists));
			mEditName.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Compares ignoring letter case, so a name that differs from a forbidden one only in case is
	 * also rejected.
	 */
	private boolean isModeAllowed(String newMode)
	{
		for(String item: BaseMode.getForbiddenModeNames(getContext())) {
			if(item.equalsIgnoreCase(newMode))
			{
				Log.d(TAG_LOG, "Forbidden mode name:" + item);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onTextCmdClick(String cmd)
	{
		// The keyboard is hidden before any command is handled, whichever one was clicked.
		hideSoftKeyboard(getActivity());
		
		if( getBackString().equals(cmd))
		{
			onBack();
		}
		else if( getNextString().equals(cmd))
		{
			// check everything is ok
			if( isModeNameValid())
			{
				// save mode name in creating mode
				location.getCreatingMode().setModeName(mEditName.getText().toString());

                // switch to add trigger screen
				Bundle b = new Bundle();
				// Uses the same two argument keys that onCreate reads, chosen by whether the
				// location is a base station.
				if (location instanceof BaseStation){
					b.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
				}
				else{
					b.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)location).getLocationInfo().getLocationId());
				}
				// Marks the following screens as part of the wizard.
				b.putBoolean("com.torvilor.android.MODE_WIZARD", true);
				DeviceCapabilities deviceCapabilities = location.getGatewayDevice().getDeviceCapabilities();
				// A gateway with camera capability skips trigger device selection and uses the
				// camera matching the gateway id as trigger and action device, if one is found.
				if(deviceCapabilities!=null && deviceCapabilities.hasResourceType(DeviceCapabilities.ResourceType.Camera)) {
						CameraInfo camera = DeviceUtils.getInstance().getCamera(location.getLocationGatewayDeviceId());
						if (camera != null){
							location.getCreatingRule().setTriggerDeviceId(camera.getDeviceId(), true);
							location.getCreatingRule().setActionDeviceId(camera.getDeviceId());
						}
						startNextFragment(new SupportFragmentKlassBundle(b, ModeWizardTriggerFragment.class));
					}
				else{
					startNextFragment(new SupportFragmentKlassBundle(b, ModeWizardTriggerDeviceFragment.class));
				}

			}
		}
	}
	
	@Override
	public SetupScreen getSetupScreen()
	{
		// Only the layout is given; the screen has no setup fields.
		return new SetupScreen(null, null, null, null, R.layout.mode_wizard_mode_name, null, new SetupField[]{});
	}

	@Override
	public void setupHeader(View mainView)
	{
		// get the header view
		View headerView = mainView.findViewById(R.id.mode_wizard_mode_name_bar);
		if(headerView == null)
		{
			return;
		}

		// and setup its content
		String[] cmds = new String[]{getBackString(), getResourceString(R.string.add_mode_label_title_new), getNextString()};
		bar.setup(headerView, cmds, null, this);
	}
}
