/*
 * Collects an optional street address for the geo location being edited, as one step of a flow
 * built from a SetupScreen layout. onCreate resolves the base location (a base station or an
 * automation location) from the arguments and reads the wizard and finish flags. onCreateView
 * picks up the shared editing GeoLocation and treats it as new when it has no id. The header's
 * right-hand label depends on the flags, and onTextCmdClick picks its branch by comparing the
 * clicked text with those same label strings: Next goes to the name step, Done creates or updates
 * the location, and Save updates it. Server replies arrive on the two response processors, which
 * store the reply and move to the mode-ready step or report an error.
 */
package com.torvilor.android.geo.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoOptionalAddressLocationFragment extends CommonFlowBaseFragment {
    // Logging TAG
    public static final String TAG = GeoOptionalAddressLocationFragment.class.getName();


    /**
     * The location object shared through the geo location manager. Every branch that moves on or
     * sends a request first copies the text field into its address.
     */
    private GeoLocation mGeoLocation;
    /**
     * Set in onCreate. Its concrete type decides which argument key is forwarded: the gateway
     * device id for a BaseStation, otherwise the location id of an ArloLocation.
     */
    private BaseLocation mBaseLocation;
    private EditText mEditAddress;

    /**
     * isWizard and isFinish come from the arguments and only choose the header label. isNew is set
     * in onCreateView.
     */
    private boolean isWizard = false;
    private boolean isFinish = false;
    private boolean isNew = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments at all, the fragment backs out straight away.
        if (args!=null){
            // The base station key is checked first, so it wins when both keys are present.
            if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
                mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
            } else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null){
                mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
            }

            isWizard = args.getBoolean("com.torvilor.android.GEO_WIZARD", false);
            isFinish = args.getBoolean("com.torvilor.android.GEO_FINISH", false);
        }else {
            onBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        // A null id means the server has not created this location yet, so Done sends an add
        // instead of an update.
        isNew = mGeoLocation.getId() == null;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mEditAddress = (EditText) v.findViewById(R.id.editLocationAddress);
        AppseeUtils.markViewAsSensitive(mEditAddress);
        return v;
    }


    @Override
    public SetupScreen getSetupScreen() {
        // The screen only supplies the layout and has no setup fields, so the address is read
        // straight from the EditText.
        return new SetupScreen(null, null, null, null, R.layout.geo_optional_address_fragment, null, new SetupField[]{ });
    }

    @Override
    public void setupHeader(View v) {
        v = v.findViewById(R.id.geo_test_bar);
        if (v == null) return;
        String left = getBackString();
        String center = getString(R.string.geo_location_address);
        // Wizard and finish gives Done, wizard without finish gives Next, and outside the wizard
        // gives Save. Because onTextCmdClick compares against these strings, the label chosen here
        // decides which branch runs.
        String right = isWizard?(isFinish?getDoneString():getNextString()):getSaveString();
        bar.setup(v, new String[]{left, center, right}, null, this);
    }

    @Override
    public void onTextCmdClick(String cmd) {
        // The keyboard is hidden for every command before dispatch.
        KeyboardUtils.hideSoftKeyboard(getActivity());
        if(getBackString().equals(cmd)){
            onBack();

        } else if(getNextString().equals(cmd)){


            // The address is written onto the shared object, so the name step sees it without it
            // being passed in the extras.
            mGeoLocation.setAddress(mEditAddress.getText().toString());
            Bundle extras = new Bundle(2);
            // Any base location that is not a BaseStation is cast to ArloLocation, matching the
            // two sources used in onCreate.
            if (mBaseLocation instanceof BaseStation){
                extras.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            }else {
                extras.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
            }

            // The name step is always opened in wizard mode, whatever this fragment's own flags
            // were.
            extras.putBoolean("com.torvilor.android.GEO_WIZARD", true);

            startNextFragment(new SupportFragmentKlassBundle(extras, GeoNameLocationFragment.class));

        } else if(getDoneString().equals(cmd)){

            mGeoLocation.setAddress(mEditAddress.getText().toString());

            // The wait dialog started here is stopped by whichever callback of the add processor
            // runs.
            if (isNew){
                AppSingleton.getInstance().startWaitDialog(getActivity());
                HttpApi.getInstance().addGeoLocation(mGeoLocation, addLocationResponseProcessor);
            }else {
                JSONObject changedData = mGeoLocation.getChangedJSON();
                // getChangedJSON returning null means nothing changed. In that case no request is
                // sent and the flow goes straight to the mode-ready step.
                if (changedData!=null) {
                    // SEND UPDATE!
                    AppSingleton.getInstance().startWaitDialog(getActivity());
                    HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), changedData, updateLocationResponseProcessor);
                }else {
                    Bundle extras = new Bundle(1);
                    if (mBaseLocation instanceof BaseStation){
                        extras.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                    }else {
                        extras.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                    }
                    startNextFragment(new SupportFragmentKlassBundle(extras, GeoModeReadyFragment.class));
                }
            }

        } else if(getSaveString().equals(cmd)){

            mGeoLocation.setAddress(mEditAddress.getText().toString());

            // Save appears only outside the wizard and always sends an update with the changed
            // fields.
            JSONObject changedData = mGeoLocation.getChangedJSON();
            AppSingleton.getInstance().startWaitDialog(getActivity());
            HttpApi.getInstance().updateGeoLocation(mGeoLocation.getId(), changedData, updateLocationResponseProcessor);

        }

    }

    /**
     * Shared by the Done branch for existing locations and by Save. It first closes the wait
     * dialog opened before the request.
     */
    IAsyncResponseProcessor updateLocationResponseProcessor = new IAsyncResponseProcessor() {
        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseString) {
            AppSingleton.getInstance().stopWaitDialog();
            if (success){
                // The server reply is stored as the editing location before navigating on.
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(responseString);

                    // In the wizard the flow continues to the mode-ready step. Otherwise the host
                    // is told the geo wizard finished, but only if it is a MainScreenActivity.
                    if (isWizard){
                        Bundle extras = new Bundle(1);
                        if (mBaseLocation instanceof BaseStation){
                            extras.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                        }else {
                            extras.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                        }
                        startNextFragment(new SupportFragmentKlassBundle(extras, GeoModeReadyFragment.class));
                    }else if (getActivity() instanceof MainScreenActivity) {
                        ((MainScreenActivity)getActivity()).onGeoModeWizardFinished();
                    }

            }else {
                String msg = getString(R.string.geo_setup_location_address_pg_error_updating_location);

                // Message precedence: no connectivity comes first, then the server's response
                // text, then the default update error.
                if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()){
                    msg = getString(R.string.error_no_internet_connection);
                }else  if (responseString != null){
                    msg = responseString;
                }

                VuezoneModel.reportUIError(null, msg);
            }
        }
    };

    /**
     * Both parse methods are empty, so only the failed and finished callbacks act.
     */
    IAsyncSSEResponseProcessor addLocationResponseProcessor = new IAsyncSSEResponseProcessor() {
        @Override
        public void parseJsonResponseArray(JSONArray data) {

        }

        @Override
        public void parseJsonResponseObject(JSONObject data) {

        }

        @Override
        public void onHttpSSEFailed(boolean success, int responseCode, String responseString, String error) {
            AppSingleton.getInstance().stopWaitDialog();
            // On a stream failure the server's response text is shown when present, otherwise the
            // default add error. Unlike the update path, there is no connectivity check.
            String msg = getString(R.string.geo_setup_location_address_pg_error_adding_location);

            if (responseString != null){
                msg = responseString;
            }

            VuezoneModel.reportUIError(null, msg);
        }

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseString) {
            AppSingleton.getInstance().stopWaitDialog();
            if (success){
                AppSingleton.getInstance().getGeoLocationManager().saveEditingGeoLocation(responseString);
                Bundle extras = new Bundle(1);
                if (mBaseLocation instanceof BaseStation){
                    extras.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
                }else {
                    extras.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)mBaseLocation).getLocationInfo().getLocationId());
                }
                // A successful add always goes to the mode-ready step, whether or not the flow is
                // a wizard.
                startNextFragment(new SupportFragmentKlassBundle(extras, GeoModeReadyFragment.class));

            }else {
                String msg = getString(R.string.geo_setup_location_address_pg_error_adding_location);

                if (responseString != null){
                    msg = responseString;
                }

                VuezoneModel.reportUIError(null, msg);
            }
        }
    };

}
