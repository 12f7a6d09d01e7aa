/*
 * Lets the user name the geo location being edited. The location is read from the arguments, and
 * the editing geo location is taken from the manager and used to prefill the name field. A text
 * watcher keeps the right header button enabled only while the trimmed name is non-empty. In
 * wizard mode the right button is Next: it stores the name and opens GeoSelectModeFragment for the
 * same location. Otherwise it is Done, which stores the name and goes back.
 */
package com.torvilor.android.geo.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.KeyboardUtils;

public class GeoNameLocationFragment extends CommonFlowBaseFragment {

	public final static String TAG=GeoNameLocationFragment.class.getName();

	private BaseLocation mBaseLocation;
	private GeoLocation mGeoLocation;
	private EditText mEditName;
	private boolean isWizard=false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle=getArguments();
		if (bundle != null) {
			if(getArguments().getString("com.torvilor.android.BASESTATION")!= null) {
				mBaseLocation=DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
			} else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION")!= null) {
				mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
			}
			// A missing GEO_WIZARD flag means false, so the header shows Done instead of Next.
			isWizard=bundle.getBoolean("com.torvilor.android.GEO_WIZARD", false);
			// This is the shared object held by the manager, so setName here changes the geo
			// location that later steps read.
			mGeoLocation=AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
		} else {
			onBack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v =  super.onCreateView(inflater,container,savedInstanceState);

		mEditName = (EditText) v.findViewById(R.id.editLocationName);

		// With no stored name the right button starts disabled. A prefilled name does not pass
		// through the watcher, because the watcher is added after this.
		if (mGeoLocation.getName() != null) {
			mEditName.setText(mGeoLocation.getName());
		} else {
			bar.setRightEnabled(false);
		}

		mEditName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The name is trimmed only for this check. Whitespace alone disables the button,
				// but any accepted name is saved untrimmed.
				if(s.toString().trim().isEmpty()){
					bar.setRightEnabled(false);
				} else {
					bar.setRightEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		return v;
	}

	@Override
	public SetupScreen getSetupScreen() {
		return new SetupScreen(null, null, null,
				null, R.layout.geo_name_location_fragment,
				null, new SetupField[] {});
	}

	public void setupHeader(View v) {

		View lbar = v.findViewById(R.id.geo_test_bar);
		if (lbar == null) {
			return;
		}
		// The right label depends on isWizard. onTextCmdClick matches the same strings to pick
		// Next or Done.
		bar.setup(lbar, new String[]{getBackString(), getString(R.string.geo_setup_name_location_pg_title), isWizard ? getNextString() : getDoneString()}, null, this);
	}

	@Override
	public void onTextCmdClick(String cmd){

		// The keyboard is hidden before any command, including Back.
		KeyboardUtils.hideSoftKeyboard(getActivity());

        if (getBackString().equals(cmd)) {
            onBack();
        } else if (getNextString().equals(cmd)) {
			mGeoLocation.setName(mEditName.getText().toString());
			// The capacity of 3 matches the three entries put below.
			Bundle bundle=new Bundle(3);
			// A BaseStation is passed by its gateway device id, and any other location is cast to
			// ArloLocation and passed by location id. These are the same two keys that onCreate
			// reads.
			if(mBaseLocation instanceof BaseStation) {
				bundle.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
			} else {
				bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
			}
			bundle.putBoolean("com.torvilor.android.GEO_WIZARD", true);
			bundle.putBoolean("com.torvilor.android.GEO_HOME", false);
			startNextFragment(new SupportFragmentKlassBundle(bundle, GeoSelectModeFragment.class));
		}else if (getDoneString().equals(cmd)) {
			mGeoLocation.setName(mEditName.getText().toString());
			onBack();
		}
	}

}
