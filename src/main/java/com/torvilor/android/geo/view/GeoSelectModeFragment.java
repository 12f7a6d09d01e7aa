/*
 * Lets the user pick the mode a geo location switches to on arrival (home) or on departure (away),
 * for either a base station or an automation location named in the arguments. onCreate resolves
 * that location and the shared editing geo location. onCreateView fills the mode list and
 * preselects the stored mode, and onTextCmdClick writes the choice back to the editing geo
 * location. In the wizard the away screen runs first and pushes a second copy of this fragment for
 * home, which then moves on to the smart-device or summary screen; outside the wizard, Done saves
 * and goes back.
 */
package com.torvilor.android.geo.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;

public class GeoSelectModeFragment extends CommonFlowBaseFragment {
    public static final String TAG = GeoSelectModeFragment.class.getName();

    private ListView mListView;

    private GeoModesAdapter mAdapter;

    /**
     * Only changes the right header button between Next and Done, which in turn picks the branch
     * taken in onTextCmdClick.
     */
    private boolean isWizard = false;
    /**
     * Selects which of the two modes this screen edits: true for home, false for away.
     */
    private boolean isHome = true;

    private BaseLocation mBaseLocation;
    private GeoLocation mGeoLocation;

    //Educational layer
    private EducationalLayerFragment mEducationalLayerFragment = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null){
            // The base station key is checked first, so if both keys are present the automation
            // location id is ignored.
            if(getArguments().getString("com.torvilor.android.BASESTATION") != null){
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            }else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION")!= null ){
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }
            isWizard = bundle.getBoolean("com.torvilor.android.GEO_WIZARD", false);
            // No default is given, so a bundle without this key yields false, overriding the
            // field's true and opening the away screen.
            isHome = bundle.getBoolean("com.torvilor.android.GEO_HOME");
            // The editing geo location comes from a shared manager, so modes set here are seen by
            // later wizard screens and by the previous screen after onBack.
            mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        }else {
            onBack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mListView = rootView.findViewById(R.id.listView);

        // The adapter is given the resolved location to build its list of modes from.
        mAdapter = new GeoModesAdapter(getContext(), 0 ,mBaseLocation);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String mode = mAdapter.getItem(position);
                // Selection is keyed by the mode string, not by the row position.
                mAdapter.setSelectedIndex(mode);
                //Notify adapter as three view can be invalidated... the previous one, the currently selected one and the one that is clicked.
                //So it's easier to just notify so the correct icons would be set.
                mAdapter.notifyDataSetChanged();
            }
        });

        TextView label = rootView.findViewById(R.id.text_geo_select_mode_label);

        SpannableString text;
        if(isHome) {
            // Html.fromHtml turns markup in the localized string into styled spans, with the geo
            // location name substituted in; the SpannableString keeps those spans for the label.
            text = new SpannableString(Html.fromHtml(getString(R.string.geo_setup_home_mode_pg_label_set_mode_for, mGeoLocation.getName())));
        }else {
            text = new SpannableString(Html.fromHtml(getString(R.string.geo_setup_away_mode_pg_label_set_mode_for, mGeoLocation.getName())));
        }

        label.setText(text);

        // Preselects the mode already stored on the geo location, so reopening the away screen
        // shows the current away mode as selected.
        mAdapter.setSelectedIndex(isHome ? mGeoLocation.getHomeMode(): mGeoLocation.getAwayMode());

        return rootView;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null,
                R.layout.geo_select_modes_fragment,
                null,
                new SetupField[]{
                });
    }

    @Override
    public void setupHeader(View rootView) {
        final View headerView = rootView.findViewById(R.id.geo_test_bar);
        if (headerView == null) return;

        // Back on the left, the home or away title in the centre, and Next in the wizard or Done
        // otherwise on the right.
        final String[] texts = new String[]{
                getBackString(),
                this.getString(isHome ? R.string.geo_setup_home_mode_pg_title : R.string.geo_setup_away_mode_pg_title),
                isWizard ? getNextString() : getDoneString()};
        bar.setup(headerView, texts, null, this);
    }

    @Override
    public void onTextCmdClick(String btnName) {
        if (getBackString().equals(btnName)) {
            onBack();
        } else if (getNextString().equals(btnName)) {

            // Reads whatever the adapter marks as selected, which starts as the stored mode set in
            // onCreateView.
            String mode = mAdapter.getSelectedId();

            if(isHome){
                mGeoLocation.setHomeMode(mode);

                Bundle bundle = new Bundle();

                // The next screen resolves its location from the same keys as onCreate; any
                // location that is not a BaseStation must be an ArloLocation for the cast below.
                if(mBaseLocation instanceof  BaseStation){
                    bundle.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                }else {
                    bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }

                // With more than one smart device (for example 2) the wizard shows the smart
                // device picker; with 0 or 1 it goes straight to the summary.
                if(AppSingleton.getInstance().getSmartDevicesManager().getCount() > 1){
                    bundle.putBoolean("com.torvilor.android.GEO_WIZARD", true);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, GeoSmartDevicesFragment.class));
                } else {
                    bundle.putBoolean("com.torvilor.android.GEO_WIZARD", true);
                    startNextFragment(new SupportFragmentKlassBundle(bundle, GeoModeSummaryFragment.class));
                }
            }
            else {
                mGeoLocation.setAwayMode(mode);

                // Sized for the three entries put below: the location id, the wizard flag and the
                // home flag.
                Bundle bundle = new Bundle(3);
                if(mBaseLocation instanceof BaseStation){
                    bundle.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                }else {
                    bundle.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                bundle.putBoolean("com.torvilor.android.GEO_WIZARD", true);
                // Makes the next instance the home screen, so the wizard order is away first, then
                // home.
                bundle.putBoolean("com.torvilor.android.GEO_HOME", true);

                //Continue the wizard by setting the home mode
                startNextFragment(new SupportFragmentKlassBundle(bundle, GeoSelectModeFragment.class));
            }
        }else if (getDoneString().equals(btnName)) {
            //Update mode

            String mode = mAdapter.getSelectedId();

            // Done only saves the picked mode and returns to the previous screen without starting
            // another one.
            if(isHome){
                mGeoLocation.setHomeMode(mode);
            }else {
                mGeoLocation.setAwayMode(mode);
            }

            onBack();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }
}
