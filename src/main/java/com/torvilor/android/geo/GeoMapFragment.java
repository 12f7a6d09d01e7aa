/*
 * Runs the geofence map step of a setup wizard, where the user picks a center, radius and address
 * for one base station or location. onCreateView resolves that location from the arguments and, if
 * the manager holds a geolocation being edited, seeds the map and the working values from it. Map
 * widget callbacks update the working center and radius. A center change starts reverse geocoding,
 * and the address text is swapped for a spinner until a result arrives, while a hint chosen from
 * the address dialog sets address and center directly. Next writes the working values into the
 * editing geolocation and moves to a naming or optional-address step. Location updates run only
 * between onResume and onPause.
 */
package com.torvilor.android.geo;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.educational.EducationalLayerItem;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.OnGeolocationCenterChanged;
import com.torvilor.android.geo.map.OnRadiusChangedListener;
import com.torvilor.android.geo.map.SimpleLocationListener;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;

public class GeoMapFragment extends SetupBaseFragment implements View.OnClickListener, GeoAddressHintFragment.OnGeoHintSelectedListener,
        OnRadiusChangedListener, OnGeolocationCenterChanged, GeoMapWidget.OnRadiusButtonClickListener, LocationUpdateListener,
        GeoMapWidget.OnCurrentLocationButtonClickListener {

    final static public String TAG = GeoMapFragment.class.getName();
    private boolean isImperial = false;

    /**
     * The base station or location the geofence belongs to; on Next, a BaseStation is passed on by
     * gateway device id and anything else is cast to ArloLocation and passed on by location id.
     */
    private BaseLocation mBaseLocation;

    private GeoMapWidget mGeoMapWidget;
    private SimpleLocationListener mLocationListener;

    /**
     * Geolocation being edited, taken from the manager; when null, Next creates a new one instead
     * of updating this object.
     */
    private GeoLocation mGeoLocation;
    /**
     * Working copies edited on this screen and written back only on Next; setupHeader disables
     * Next while address or center is null.
     */
    private String mAddress = null;
    private GeoLocation.GEOFENCE_RADIUS mRadius = GeoLocation.GEOFENCE_RADIUS.SMALL;
    private Location mCenter = null;

    private ProgressBar mProgressBarAddress;
    private TextView mAddressText;
    private View mAddressContainer;

    private EducationalLayerFragment mEducationalLayerFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = super.onCreateView(inflater, container, savedInstanceState);

        isImperial = AppSingleton.getInstance().isImperial();

        // A base station id argument takes precedence over a location id when both are present.
        if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
            mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
            mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        }

        if (mBaseLocation == null) {
            activityMain.onBackPressed();
        }

        //init listener for current location and get location data
        mLocationListener = new SimpleLocationListener(getActivity());
        // Registers this fragment so onCurrentLocationUpdate receives fixes once the listener is
        // started in onResume.
        mLocationListener.addLocationUpdateListener(this);
        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();

        mGeoMapWidget = (GeoMapWidget) v.findViewById(R.id.geo_map_widget);
        mGeoMapWidget.setRadiusChangedListener(this);
        mGeoMapWidget.setGeolocationCenterChangedListener(this);
        mGeoMapWidget.setOnRadiusButtonClickListener(this);
        mGeoMapWidget.setOnCurrentLocationButtonClickListener(this);
        // The current-location and radius buttons appear only once a last known location exists;
        // onCurrentLocationUpdate re-evaluates both on every fix.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setRadiusButtonVisible(mLocationListener.getLastKnownLocation() != null);

        mProgressBarAddress = (ProgressBar) v.findViewById(R.id.progressBarAddress);
        mProgressBarAddress.getIndeterminateDrawable().setColorFilter(0xFF06A94E, PorterDuff.Mode.MULTIPLY);

        mAddressText = (TextView) v.findViewById(R.id.textAddress);
        Appsee.markViewAsSensitive(mAddressText);

        mAddressContainer = v.findViewById(R.id.addressContainer);
        mAddressContainer.setOnClickListener(this);

        // Editing an existing geofence seeds the working values and the map from it; otherwise
        // mCenter stays null until the first location fix or a hint selection supplies one.
        if (mGeoLocation != null) {
            mCenter = mGeoLocation.getLocation();
            mRadius = mGeoLocation.getRadiusEnum();
            mAddress = mGeoLocation.getAddress();

            mGeoMapWidget.setGeolocationParameters(mCenter, mRadius);
            mAddressText.setText(mAddress);
        }

        return v;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_map_fragment, null, new SetupField[0]);
    }

    @Override
    public void setupHeader(View v) {
        View header = v.findViewById(R.id.geo_test_bar);
        if (header != null) {
            // Labels are back, title and next, and onTextCmdClick identifies clicks by comparing
            // against these same back and next strings.
            String[] map = new String[]{getBackString(), getResources().getString(
                    R.string.geo_label_geofencing), getNextString()};
            bar.setup(header, map, null, this);
            if (mAddress == null || mCenter == null) {
                bar.setRightEnabled(false);
            }
        }
    }

    @Override
    public void onTextCmdClick(String id) {
        if (getBackString().equals(id)) {
            // Back discards the editing geolocation and ends the whole wizard rather than
            // returning to an earlier step.
            AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
            activityMain.onGeoModeWizardFinished();
        } else if (getNextString().equals(id)) {
            // Both branches store the center as WGS84 latitude and longitude; an existing
            // geolocation is mutated in place rather than replaced.
            if (mGeoLocation == null) {
                AppSingleton.getInstance().getGeoLocationManager().createEditingGeoLocation(mBaseLocation,
                        mCenter.getLocationWGS84().getLatitude(), mCenter.getLocationWGS84().getLongitude(), mRadius, mAddress);
            } else {
                mGeoLocation.setRadiusEnum(mRadius);
                mGeoLocation.setLatitude(mCenter.getLocationWGS84().getLatitude());
                mGeoLocation.setLongitude(mCenter.getLocationWGS84().getLongitude());
                mGeoLocation.setAddress(mAddress);
            }

            Bundle b = new Bundle(2);
            if (mBaseLocation instanceof BaseStation) {
                b.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            } else {
                b.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) mBaseLocation).getLocationInfo().getLocationId());
            }
            // The next step receives the same location key this fragment read, plus the wizard
            // flag set to true.
            b.putBoolean("com.torvilor.android.GEO_WIZARD", true);

            SettingsFragmentKlassBundle skb;
            // Reverse geocoding stores "" when it finds nothing, so a blank address routes to the
            // optional-address step instead of the naming step.
            if (mAddress.trim().isEmpty()) {
                skb = new SettingsFragmentKlassBundle(b, GeoOptionalAddressLocationFragment.class);
            } else {
                skb = new SettingsFragmentKlassBundle(b, GeoNameLocationFragment.class);
            }
            activityMain.nextFragment(skb);

        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onResume();
        }

        // toggle location update
        mLocationListener.start();


        if (isVisible()) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        android.util.Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addressContainer:
                String address = null;
                // While the label still shows the enter-your-address placeholder, the dialog opens
                // with no prefill; otherwise the current address is passed in.
                if (!mAddressText.getText().equals(getString(R.string.geo_setup_geofencing_pg_label_enter_your_address))) {
                    address = mAddressText.getText().toString();
                }
                GeoAddressHintFragment hintFragment = GeoAddressHintFragment.newInstance(address);
                hintFragment.setOnGeoHintSelectedListener(this);
                hintFragment.show(getFragmentManager(), "HINT");
                break;

            default:
                break;
        }
    }

    @Override
    public void onGeoHintSelected(GeocodingLocation hintLocation) {
        AppSingleton.getInstance().hideSoftKeyboard(activityMain);
        // A hint sets center and address together, so no reverse lookup is started; clearing the
        // loading state re-enables Next. Any lookup still pending for an older center is dropped
        // by the identity check in fetchLocationsForLatLng, because mCenter now refers to a
        // different object.
        setAddressLoading(false);
        mAddress = hintLocation.getAddress();
        mAddressText.setText(mAddress);
        mCenter = hintLocation.getLocation();
        mGeoMapWidget.setGeolocationParameters(mCenter, mRadius);
    }

    private void setAddressLoading(boolean loading) {
        // Disables Next while loading, so the user cannot proceed with an address that belongs to
        // a previous center.
        bar.setRightEnabled(!loading);
        mAddressText.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBarAddress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void fetchLocationsForLatLng(final Location location) {
        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(List<GeocodingLocation> geocodingLocations) {
                // Compares references, so results for a superseded center are discarded. For
                // example, the center moves to A and then to B: A's result arrives with A !=
                // mCenter and is ignored, and the spinner stays until B's result arrives.
                if (location != mCenter) {
                    return;
                }
                if (!geocodingLocations.isEmpty()) {
                    // Only the first geocoding result is used.
                    mAddress = geocodingLocations.get(0).getAddress();
                } else {
                    mAddress = "";
                }
                mAddressText.setText(mAddress);
                setAddressLoading(false);
            }
        });
    }

    private void showEducationalLayer() {
        // The dialog is shown at most once per fragment class, as recorded in VuezoneModel. The
        // displayed flag is set before the dontShowAgain check, so a suppressed dialog still
        // counts as shown. Any exception is logged and swallowed.
        View view = null;
    	try {
        	//Show Educational Layer dialog
            mEducationalLayerFragment = EducationalLayerFragment.newInstance(EducationalLayerItem.educationalLayerItemBuilder(getActivity(), EducationalLayerItem.EducationalLayerItemType.GeofencingLocationInfo), view, true, null, false, this );

            if (!VuezoneModel.educationalLayerScreenDisplayed(getClass().getName())) {
	            VuezoneModel.setEducationalLayerScreenDisplayed(getClass().getName());
        		
        		if (!mEducationalLayerFragment.getEducationalLayerItem().dontShowAgain()) {
        			mEducationalLayerFragment.show(getActivity().getFragmentManager(), "EducationalLayer");
        		}
        	}
    	} catch(Exception ex) {
    		android.util.Log.d(TAG, "APD - Educational Layer Exception: "+ex.getMessage());
    	}
    }

    @Override
    public void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS radius) {
        // Only the working radius changes; it reaches the geolocation on Next.
        mRadius = radius;
    }

    @Override
    public void onGeolocationCenterChanged(Location location) {
        Log.d(TAG, "onGeolocationCenterChanged: " + location.toString());
        // Called by the map widget and by onCurrentLocationUpdate; each call replaces the center,
        // puts the address into loading state and starts a new reverse lookup.
        mCenter = location;

        setAddressLoading(true);

        fetchLocationsForLatLng(location);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onPause();
        }

        mLocationListener.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Map widget lifecycle calls are forwarded only when the widget exists.
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onLowMemory();
        }
    }

    @Override
    public void onRadiusButtonClick(double currentRadius) {
        GeoNewRadiusFragment radiusFragment = GeoNewRadiusFragment.newInstance(currentRadius);
        // The entered radius goes straight to the map widget, not to this fragment.
        radiusFragment.setOnRadiusEnteredListener(mGeoMapWidget);
        radiusFragment.show(getFragmentManager(), "RADIUS");
    }

    @Override
    public void onCurrentLocationUpdate(Location currentLocation) {
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setRadiusButtonVisible(mLocationListener.getLastKnownLocation() != null);
        // Only the first fix seeds the center when none exists yet, which starts geocoding and
        // moves the map there; later fixes just move the my-location marker.
        if (mCenter == null) {
            onGeolocationCenterChanged(currentLocation);
            mGeoMapWidget.setGeolocationParameters(currentLocation, mRadius);
        }
        mGeoMapWidget.setMyLocation(currentLocation);
    }

    @Override
    public void onCurrentLocationButtonClick() {
        // Does nothing until a fix has been received.
        if (mLocationListener.getLastKnownLocation() != null) {
            mGeoMapWidget.showLocation(mLocationListener.getLastKnownLocation());
        }
    }


}
