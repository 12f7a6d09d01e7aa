/*
 * Collects a name for the geo location being edited, as one screen of a setup flow. onCreate finds
 * the owning location from either a base station id or a location id in the arguments, and fetches
 * the editing geo location from the manager. onCreateView fills in the name field and keeps the
 * header's right button enabled only while the trimmed text is non-empty. The right button reads
 * Next in wizard mode and Done otherwise, and onTextCmdClick branches on that label. Next writes
 * the name and opens GeoSelectModeFragment with the same location key, while Done writes the name
 * and goes back.
 */
package com.torvilor.android.geo;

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
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;

public class GeoNameLocationFragment extends SetupBaseFragment {

    public static final String TAG = GeoNameLocationFragment.class.getName();

    /**
     * True when the screen is opened inside the setup wizard. It decides whether the header shows
     * Next or Done, and so which branch of onTextCmdClick runs.
     */
    private boolean isWizard = false;

    private EditText mEditName;

    private GeoLocation mGeoLocation;
    private BaseLocation mBaseLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The base station key is checked first, so if both keys are present the base station
            // wins. If neither is present, mBaseLocation stays null.
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }
            isWizard = arguments.getBoolean("com.torvilor.android.GEO_WIZARD", false);
            mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        } else {
            activityMain.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mEditName = v.findViewById(R.id.editLocationName);
        // A null name means nothing has been entered yet, so the right button starts disabled. A
        // name already set leaves the button as the header set it up.
        if (mGeoLocation.getName() != null) {
            mEditName.setText(mGeoLocation.getName());
        } else {
            bar.setRightEnabled(false);
        }

        // The watcher is attached after setText, so the filled-in name does not pass through it.
        // From here on, every edit checks the button again.
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty: "  " disables the button while " a "
                // enables it. The name itself is stored untrimmed, as typed.
                if (s.toString().trim().isEmpty()) {
                    bar.setRightEnabled(false);
                } else {
                    bar.setRightEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_name_location_fragment, null
                ,
                new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        final View view = v.findViewById(R.id.geo_test_bar);
        // onTextCmdClick compares the third label by value, so the label chosen here decides which
        // branch a tap takes.
        if (view != null)
            bar.setup(view, new String[]{
                            getBackString(), getString(R.string.geo_setup_name_location_pg_title), isWizard ? getNextString() : getDoneString()},
                    null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        // The keyboard is hidden before any branch runs, including Back.
        AppSingleton.getInstance().hideSoftKeyboard(activityMain);
        if (getBackString().equals(text)) {
            activityMain.onBackPressed();
        } else if (getNextString().equals(text)) {
            mGeoLocation.setName(mEditName.getText().toString());
            //go to the next fragment of the wizard
            Bundle args = new Bundle(3);

            // The next screen gets the same kind of key this one was opened with. That is a base
            // station's gateway device id, or otherwise the location id of an ArloLocation.
            if (mBaseLocation instanceof BaseStation) {
                args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            } else {
                args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
            }
            // GEO_WIZARD keeps the next screen in wizard mode, and GEO_HOME is passed as false.
            args.putBoolean("com.torvilor.android.GEO_WIZARD", true);
            args.putBoolean("com.torvilor.android.GEO_HOME", false);
            SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoSelectModeFragment.class);
            activityMain.nextFragment(skb);
        } else if (getDoneString().equals(text)) {
            // Done only writes the name into the editing location object; no request is sent from
            // this screen.
            mGeoLocation.setName(mEditName.getText().toString());
            activityMain.onBackPressed();
        }
    }
}
