/*
 * Shows the last geofencing wizard screen for a base station or location and enables geofencing on
 * Finish. onCreate resolves the location from the arguments and looks up its geolocation in the
 * manager. Finish shows a wait dialog and sends an enable request through HttpApi, and
 * enableGeoLocationResponse handles the reply. Back recreates an editing geolocation and returns
 * to the previous step.
 */
package com.torvilor.android.geo;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class GeoModeReadyFragment extends SetupBaseFragment {

    final static public String TAG = GeoModeReadyFragment.class.getName();
    
    private BaseLocation mBaseLocation;

    private GeoLocation mGeoLocation;
    
    /**
     * The wait dialog is always dismissed and the wizard always closed; the local enable happens
     * only on success, and an error is reported only on failure with a message.
     */
    IAsyncResponseProcessor enableGeoLocationResponse = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int version, String errorMsg) {
            if (success) {
                AppSingleton.getInstance().getGeoLocationManager().enableGeoLocation(mBaseLocation);
            }
            AppSingleton.getInstance().stopWaitDialog();
            activityMain.onGeoModeWizardFinished();
            if (!success && errorMsg != null) {
                VuezoneModel.reportUIError(null, errorMsg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments nothing is resolved, and the fragment navigates back.
        if (args != null) {
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }
            // Looked up by the resolved location; its id is the target of the enable request.
            mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(mBaseLocation);
        } else {
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        TextView text = (TextView) v.findViewById(R.id.text_geo_mode_ready_label);
        // The location name is formatted into an HTML string resource, and Html.fromHtml turns the
        // markup into styled text.
        SpannableString spanString = new SpannableString(Html.fromHtml(getString(R.string.geo_setup_complete_pg_label_geofencing_ready,mBaseLocation.getName())));

        text.setText(spanString);
        
        return v;
    }
    
    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_mode_ready_fragment, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.geo_test_bar);
        if (header != null) {
            String[] map = new String[]{getBackString(), getResources().getString(R.string.mobile_setup_complete_title), 
                    getResources().getString(R.string.geo_setup_complete_pg_button_text_finish)};
            bar.setup(header, map, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String id) {
       if (getBackString().equals(id)) {
           // Gives the previous step a geolocation being edited for this location before popping
           // back to it.
           AppSingleton.getInstance().getGeoLocationManager().createEditingGeoLocation(mBaseLocation);
           activityMain.onBackPressed();
       } else if (id.equals(getResources().getString(R.string.geo_setup_complete_pg_button_text_finish))) {
           AppSingleton.getInstance().startWaitDialog(activityMain);
           HttpApi.getInstance().setGeoLocationEnabled(mGeoLocation.getId(), true, enableGeoLocationResponse);
       }
    }
}
