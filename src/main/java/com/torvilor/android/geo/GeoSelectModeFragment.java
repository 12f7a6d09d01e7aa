/*
 * Screen for choosing which mode a geofenced location switches to at home or away, used both on
 * its own and as a step of a setup wizard. onCreate resolves the base location, reads the wizard
 * and home flags, and takes the geo location currently being edited from the manager. onCreateView
 * lists the base location's modes and preselects the stored home or away mode. Done saves the
 * choice and goes back. Next, shown only in the wizard, saves the choice and moves on. The away
 * step opens this screen again for home, and the home step opens the smart device screen when more
 * than one smart device exists, otherwise the summary.
 */
package com.torvilor.android.geo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

public class GeoSelectModeFragment extends SetupBaseFragment {

    public static final String TAG = GeoSelectModeFragment.class.getName();
    
    private BaseLocation mBaseLocation;

    private GeoLocation mGeoLocation;

    private GeoModesAdapter mAdapter;

    private ListView mListView;

    /**
     * Chooses the right header command: Next in the wizard, Done otherwise.
     */
    private boolean isWizard = false;

    /**
     * Which of the two modes this screen edits. The initial true is overwritten in onCreate
     * whenever arguments exist.
     */
    private boolean isHome = true;

    /**
     * Set by showEducationalLayer.
     */
    private EducationalLayerFragment mEducationalLayerFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A base station ID takes priority over a location ID; if neither matches,
            // mBaseLocation stays null.
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation =  ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            isWizard = arguments.getBoolean("com.torvilor.android.GEO_WIZARD", false);
            // Bundle.getBoolean defaults to false, so a missing flag means the away mode is
            // edited.
            isHome = arguments.getBoolean("com.torvilor.android.GEO_HOME");


            // No fallback to the stored geo location is made, so the label and preselection in
            // onCreateView need an edit to be open already.
            mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();

        } else {
            // Without arguments the fragment backs out at once.
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) v.findViewById(R.id.listView);
        mAdapter = new GeoModesAdapter(activityMain, 0, mBaseLocation);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows hold mode IDs. The tapped one becomes the selection, and the list redraws
                // to show it.
                String modeID = mAdapter.getItem(position);
                mAdapter.setSelectedIndex(modeID);
                mAdapter.notifyDataSetChanged();
                
            }
        });
        
        TextView label = (TextView) v.findViewById(R.id.text_geo_select_mode_label);
        // The label is HTML with the location name filled in, and its wording is chosen by the
        // home flag.
        SpannableString text = new SpannableString(Html.fromHtml(isHome ? getString(R.string.geo_setup_home_mode_pg_label_set_mode_for, mGeoLocation.getName()) : getString(R.string.geo_setup_away_mode_pg_label_set_mode_for, mGeoLocation.getName())));
        label.setText(text);
        // Preselects the mode already stored for the side this screen edits.
        mAdapter.setSelectedIndex(isHome ? mGeoLocation.getHomeMode() : mGeoLocation.getAwayMode());

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null,null,null,null, R.layout.geo_select_modes_fragment,null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.geo_test_bar);
        if(view != null) {
            String[] text = { 
                    getBackString(), 
                    isHome ? getString(R.string.geo_setup_home_mode_pg_title) : getString(R.string.geo_setup_away_mode_pg_title), 
                    isWizard ? getNextString() : getDoneString() };
            bar.setup(view, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        if(getBackString().equals(text)) {
            activityMain.onBackPressed();
        } else if(getNextString().equals(text)) {
            String modeId = mAdapter.getSelectedId();
            if(isHome) {
                mGeoLocation.setHomeMode(modeId);

                Bundle args = new Bundle();
                // The next screen gets the same kind of location key this one was opened with: a
                // gateway device ID for a BaseStation, otherwise a location ID. Any other base
                // location is cast to ArloLocation.
                if(mBaseLocation instanceof BaseStation) {
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                } else {
                    args.putString("com.torvilor.android.ARLO_LOCATION",((ArloLocation) mBaseLocation).getLocationInfo().getLocationId());
                }
                // Only more than one smart device leads to the device screen; otherwise the wizard
                // goes straight to the summary. Both paths keep the wizard flag.
                if(AppSingleton.getInstance().getSmartDevicesManager().getCount() > 1) {
                    args.putBoolean("com.torvilor.android.GEO_WIZARD",true);
                    SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSmartDevicesFragment.class);
                    activityMain.nextFragment(skb);
                } else {
                    args.putBoolean("com.torvilor.android.GEO_WIZARD",true);
                    SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoModeSummaryFragment.class);
                    activityMain.nextFragment(skb);
                }
                
            } else {
                // The away step comes first. After saving it, the wizard opens this screen again
                // with the home flag set.
                mGeoLocation.setAwayMode(modeId);

                Bundle args = new Bundle(3);
                if(mBaseLocation instanceof BaseStation) {
                    args.putString("com.torvilor.android.BASESTATION",mBaseLocation.getLocationGatewayDeviceId());
                } else {
                    args.putString("com.torvilor.android.ARLO_LOCATION",((ArloLocation) mBaseLocation).getLocationInfo().getLocationId());
                }
                args.putBoolean("com.torvilor.android.GEO_WIZARD",true);
                args.putBoolean("com.torvilor.android.GEO_HOME", true);

                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSelectModeFragment.class);
                activityMain.nextFragment(skb);

            }
        } else if(getDoneString().equals(text)) {
            // Outside the wizard, the choice is saved to the matching side and the screen closes.
            String modeId = mAdapter.getSelectedId();

            if(isHome) {
                mGeoLocation.setHomeMode(modeId);
            } else {
                mGeoLocation.setAwayMode(modeId);    
            }
            
            activityMain.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isVisible()) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }
    
    private void showEducationalLayer() {
        // No anchor view is passed to the educational layer.
        final View v = null;
        try {
            mEducationalLayerFragment = EducationalLayerFragment
                    .newInstance(
                            EducationalLayerItem
                                    .educationalLayerItemBuilder(
                                            getActivity(),
                                            EducationalLayerItem.EducationalLayerItemType.GeofencingCameraStatesInfo),
                            v, true, null, false, this);

            // The layer is marked as displayed, keyed by class name, before the dont-show-again
            // check. It therefore counts as shown even when that setting suppresses it.
            if (!VuezoneModel.educationalLayerScreenDisplayed(getClass()
                    .getName())) {
                // Only shown once time
                VuezoneModel.setEducationalLayerScreenDisplayed(getClass()
                        .getName());
                // check if dont show again is selected
                if (!mEducationalLayerFragment.getEducationalLayerItem()
                        .dontShowAgain()) {
                    mEducationalLayerFragment.show(getActivity()
                            .getFragmentManager(), "EducationalLayer");
                }
            }
        } catch (Exception ex) {
            // Any failure in building or showing the layer is logged and swallowed.
            Log.d(TAG, "APD - Educational Layer Exception: " + ex.getMessage());
        }
    }

}
