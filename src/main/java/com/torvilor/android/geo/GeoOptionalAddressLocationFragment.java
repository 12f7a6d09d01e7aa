/*
 * Collects an optional street address for the geo location being edited. Depending on how the
 * screen was opened, it then moves on through the setup wizard or saves to the server. onCreate
 * finds the owning base station or location from the arguments and reads the wizard and finish
 * flags, and onCreateView fetches the editing geo location and notes whether it has an id yet. The
 * header's right label is Next, Done or Save, and onTextCmdClick branches on it: Next opens
 * GeoNameLocationFragment, Done adds a new location or updates changed fields, and Save sends an
 * update. Server replies arrive in the two response processors, which close the wait dialog, store
 * the returned id, and either move on or report an error.
 */
package com.torvilor.android.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoOptionalAddressLocationFragment extends SetupBaseFragment {

    public static final String TAG = GeoOptionalAddressLocationFragment.class.getName();

    private EditText mEditAddress;
    /**
     * Set from GEO_WIZARD. Together with isFinish, it picks the header's right label.
     */
    private boolean isWizard = false;
    /**
     * Set from GEO_FINISH, and only consulted when isWizard is true.
     */
    private boolean isFinish = false;
    /**
     * True when the editing location has no id yet, so Done creates the location instead of
     * updating it.
     */
    private boolean isNew = false;

    private GeoLocation mGeoLocation;
    private BaseLocation mBaseLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The base station key is checked first. With neither key present, mBaseLocation stays
            // null.
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }
            isWizard = arguments.getBoolean("com.torvilor.android.GEO_WIZARD", false);
            isFinish = arguments.getBoolean("com.torvilor.android.GEO_FINISH", false);
        } else {
            activityMain.onBackPressed();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The editing location is fetched here rather than in onCreate, so isNew reflects its id
        // each time the view is built.
        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        isNew = mGeoLocation.getId() == null;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mEditAddress = v.findViewById(R.id.editLocationAddress);
        mEditAddress.setText(mGeoLocation.getAddress());
        // Flags the field to the Appsee library as sensitive, since it holds a postal address.
        Appsee.markViewAsSensitive(mEditAddress);
        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_optional_address_fragment, null
                ,
                new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        final View view = v.findViewById(R.id.geo_test_bar);
        // Label choice: wizard with finish gives Done, wizard alone gives Next, and outside the
        // wizard gives Save. For example, isWizard=true and isFinish=false shows Next and sends
        // taps to the Next branch.
        if (view != null)
            bar.setup(view, new String[]{
                            getBackString(), getString(R.string.geo_location_address), isWizard ? (isFinish ? getDoneString() : getNextString()) : getSaveString()},
                    null, this);
    }

    @Override
    public void onTextCmdClick(String text) {
        AppSingleton.getInstance().hideSoftKeyboard(activityMain);
        if (getBackString().equals(text)) {
            activityMain.onBackPressed();
        } else if (getNextString().equals(text)) {
            // Next only writes the address into the editing location; no request is made on this
            // branch.
            mGeoLocation.setAddress(mEditAddress.getText().toString());
            // Holds two entries: the location key and GEO_WIZARD.
            Bundle args = new Bundle(2);
            if (mBaseLocation instanceof BaseStation) {
                args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            } else {
                args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
            }
            args.putBoolean("com.torvilor.android.GEO_WIZARD", true);
            SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoNameLocationFragment.class);
            activityMain.nextFragment(skb);
        } else if (getDoneString().equals(text)) {
            mGeoLocation.setAddress(mEditAddress.getText().toString());
            if (isNew) {
                // A location with no id is created with addGeoLocation, and its reply comes
                // through addLocationResponseProcessor. The wait dialog opened before each request
                // is closed first thing in every callback.
                AppSingleton.getInstance().startWaitDialog(activityMain);
                HttpApi.getInstance().addGeoLocation(mGeoLocation, addLocationResponseProcessor);
            } else {
                // A null result from getChangedJSON is treated as nothing to send. The request is
                // then skipped and the flow goes straight to GeoModeReadyFragment.
                JSONObject json = mGeoLocation.getChangedJSON();

                if (json != null) {
                    AppSingleton.getInstance().startWaitDialog(activityMain);
                    HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), json, updateLocationResponseProcessor);
                } else {
                    Bundle args = new Bundle(1);

                    if (mBaseLocation instanceof BaseStation) {
                        args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                    } else {
                        args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                    }
                    SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoModeReadyFragment.class);
                    activityMain.nextFragment(skb);
                }
            }
        } else if (getSaveString().equals(text)) {
            // Save appears only outside the wizard. It always sends an update with whatever
            // getChangedJSON returns.
            mGeoLocation.setAddress(mEditAddress.getText().toString());
            JSONObject json = mGeoLocation.getChangedJSON();
            AppSingleton.getInstance().startWaitDialog(activityMain);
            HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), json, updateLocationResponseProcessor);
        }
    }

    /**
     * Handles update replies for both Done and Save. As an anonymous inner class, it reads
     * isWizard and mBaseLocation from the fragment at the time the reply arrives.
     */
    IAsyncResponseProcessor updateLocationResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int id, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            if (success) {
                //on success the message holds the location id
                String uID = errMessage;

                //save editing geo location
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(uID);

                // Inside the wizard, the flow goes on to GeoModeReadyFragment with the same
                // location key. Outside it, the activity is told the edit is finished.
                if (isWizard) {
                    Bundle args = new Bundle(1);

                    if (mBaseLocation instanceof BaseStation) {
                        args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                    } else {
                        args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                    }
                    SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoModeReadyFragment.class);
                    activityMain.nextFragment(skb);
                } else {
                    //Successfully edited and saved the location
                    activityMain.onGeoModeWizardFinished();
                }
            } else {
                String desc = getString(R.string.geo_setup_location_address_pg_error_updating_location);
                // Message order: no connectivity overrides everything, then a non-null server
                // message, and last the generic update error text.
                ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
                if (connectionStatus.isNoConnectivity()) {
                    desc = getString(R.string.error_no_internet_connection);
                } else if (errMessage != null) {
                    desc = errMessage;
                }
                VuezoneModel.reportUIError(null, desc);
            }
        }
    };

    /**
     * Handles the add request. Only the failure and finish callbacks act; the two JSON parse
     * callbacks do nothing.
     */
    IAsyncSSEResponseProcessor addLocationResponseProcessor = new IAsyncSSEResponseProcessor() {

        @Override
        public void parseJsonResponseObject(JSONObject json) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray mColorSchemesArr) {

        }

        @Override
        public void onHttpSSEFailed(boolean err, Integer amount, String errorMsg, String txt) {
            // A failure closes the wait dialog and reports errorMsg when present, otherwise the
            // generic add error text. The err, amount and txt values are not used.
            AppSingleton.getInstance().stopWaitDialog();
            String desc = getString(R.string.geo_setup_location_address_pg_error_adding_location);
            if (errorMsg != null) {
                desc = errorMsg;
            }
            VuezoneModel.reportUIError(null, desc);
        }

        @Override
        public void onHttpFinished(boolean success, int i, String errMessage) {
            AppSingleton.getInstance().stopWaitDialog();
            // On success the new id is saved, and the flow goes on to GeoModeReadyFragment
            // whatever isWizard is.
            if (success) {
                //on success the message holds the location id
                String uID = errMessage;

                //save editing geo location
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(uID);

                //go to the next page normally
                Bundle args = new Bundle(1);
                if (mBaseLocation instanceof BaseStation) {
                    args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                } else {
                    args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                SettingsFragmentKlassBundle skb = new SettingsFragmentKlassBundle(args, GeoModeReadyFragment.class);
                activityMain.nextFragment(skb);

            } else {
                // Unlike the update handler, this branch makes no connectivity check, so only
                // errMessage can replace the generic text.
                String desc = getString(R.string.geo_setup_location_address_pg_error_adding_location);
                if (errMessage != null) {
                    desc = errMessage;
                }
                VuezoneModel.reportUIError(null, desc);
            }
        }
    };

}
