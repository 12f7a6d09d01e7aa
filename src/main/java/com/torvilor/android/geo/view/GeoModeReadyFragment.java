/*
 * Final step of the geofencing setup flow. It resolves the location from the fragment arguments,
 * shows a ready message with the location's name, and on Finish asks the server to enable
 * geofencing for that location's geo record. The response callback then updates the local manager
 * on success, closes the wait dialog and tells MainScreenActivity the wizard has ended. Back
 * creates a new editing geo location for the location before leaving.
 */
package com.torvilor.android.geo.view;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class GeoModeReadyFragment extends CommonFlowBaseFragment {

	public final static String TAG = GeoModeReadyFragment.class.getName();

	private BaseLocation    mBaseLocation;
	private GeoLocation     mGeoLocation;

	/**
	 * call back implementation for enabling the geo location
	 */
	IAsyncResponseProcessor enableGeoLocationResponse = new IAsyncResponseProcessor() {

		// Runs when the setGeoLocationEnabled request from onTextCmdClick completes. The local
		// manager is updated only on HTTP success, so local state follows the server. The wait
		// dialog is stopped and the wizard end is signalled in both outcomes.
		public void onHttpFinished(boolean httpSuccess, int status, String result) {

			if (httpSuccess)
                AppSingleton.getInstance().getGeoLocationManager().enableGeoLocation(mBaseLocation);
            AppSingleton.getInstance().stopWaitDialog();

            if (getActivity() instanceof MainScreenActivity)
                ((MainScreenActivity)getActivity()).onGeoModeWizardFinished();

			// An error is reported only when the request failed and returned a body to show.
			if (!httpSuccess && result != null)
				VuezoneModel.reportUIError(null, result);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The BASESTATION argument wins over ARLO_LOCATION when both are present. The geo location
		// is then looked up for whichever location was resolved.
		if (getArguments() != null) {
			if(getArguments().getString("com.torvilor.android.BASESTATION")!= null) {
				mBaseLocation=DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
			} else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION")!= null) {
				mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
			}
			mGeoLocation=AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mBaseLocation);
		} else {
			// With no arguments there is no location to work on, so the fragment leaves the flow
			// at once.
			onBack();
		}

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Html.fromHtml renders markup in the formatted string after the location name has been
        // inserted into it.
        SpannableString text = new SpannableString(Html.fromHtml(getString(R.string.geo_setup_complete_pg_label_geofencing_ready, mBaseLocation.getName())));
        ((TextView)v.findViewById(R.id.text_geo_mode_ready_label)).setText(text);

        return v;
    }

    @Override
	public SetupScreen getSetupScreen() {
		// Only the layout is supplied, with no setup fields, because this screen collects no
		// input.
		return new SetupScreen(null, null, null,
				null, R.layout.geo_mode_ready_fragment,
				null, new SetupField[] {});
	}

    public void setupHeader(View v) {

        // The layout may lack the header bar, in which case no header is set up. Otherwise the
        // labels are Back, the title and Finish.
        View lbar = v.findViewById(R.id.geo_test_bar);
        if (lbar == null) {
            return;
        }
        bar.setup(lbar, new String[]{getBackString(), getResources().getString(R.string.mobile_setup_complete_title), getResources().getString(R.string.geo_setup_complete_pg_button_text_finish) }, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd){

        // Commands arrive as the label strings passed to bar.setup in setupHeader, so they are
        // matched by text.
        if (getBackString().equals(cmd)) {

            // The new editing geo location is what GeoNameLocationFragment reads through
            // getEditingGeoLocation.
            AppSingleton.getInstance().getGeoLocationManager().createEditingGeoLocation(mBaseLocation);
            onBack();
        } else if (cmd.equals(getResources().getString(R.string.geo_setup_complete_pg_button_text_finish))) {

            // The dialog stays open until enableGeoLocationResponse stops it.
            AppSingleton.getInstance().startWaitDialog(getContext());
            HttpApi.getInstance().setGeoLocationEnabled(mGeoLocation.getId(), true, enableGeoLocationResponse);
        }
    }
}
