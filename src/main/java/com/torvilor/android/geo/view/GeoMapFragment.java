/*
 * Drives the geofence step of a setup wizard: a map widget where the user sets a center and
 * radius, plus an address line kept in sync with that center. The owning location comes from a
 * base station id or location id in the arguments, and an existing editing geolocation from the
 * manager pre-fills center, radius and address. Moving the center starts a reverse geocode,
 * picking a hint from the address dialog sets address and center together, and the first device
 * location fix seeds the center when none exists. Next writes the values into the editing
 * geolocation, creating it if needed, and opens the naming screen, or the optional-address screen
 * when no address was found; Back discards the editing geolocation.
 */
package com.torvilor.android.geo.view;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.OnLocationsFetchedCallback;
import com.torvilor.android.geo.geocoder.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.location.SimpleLocationListener;
import com.torvilor.android.geo.map.GeoMapWidget;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.OnGeolocationCenterChanged;
import com.torvilor.android.geo.map.OnRadiusChangedListener;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.KeyboardUtils;

import java.util.List;

public class GeoMapFragment extends CommonFlowBaseFragment implements View.OnClickListener, GeoAddressHintFragment.OnGeoHintSelectedListener, OnRadiusChangedListener, OnGeolocationCenterChanged, GeoMapWidget.OnRadiusButtonClickListener, LocationUpdateListener, GeoMapWidget.OnCurrentLocationButtonClickListener {
    public static final String TAG = GeoMapFragment.class.getName();
    private View mAddressContainer;
    private BaseLocation mBaseLocation;
    private GeoLocation mGeoLocation;
    private GeoMapWidget mGeoMapWidget;
    private TextView mAddressText;
    private ProgressBar mProgressBarAddress;
    private boolean isImperial = false;
    /**
     * Null until a center is geocoded or a hint is picked; an empty string means reverse geocoding
     * found nothing.
     */
    private String mAddress = null;
    private GeoLocation.GEOFENCE_RADIUS mRadius = GeoLocation.GEOFENCE_RADIUS.SMALL;
    /**
     * Current geofence center; its object identity also marks which reverse-geocode reply is still
     * wanted.
     */
    private Location mCenter = null;
    private EducationalLayerFragment mEducationalLayerFragment = null;
    private SimpleLocationListener mLocationListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        isImperial = AppSingleton.getInstance().isImperial();
        // A base station id wins over a location id when both are present.
        if (getArguments().getString("com.torvilor.android.BASESTATION") != null) {
            mBaseLocation = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        } else if (getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
            mBaseLocation = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        }
        // Without an owning location there is nothing to attach a geofence to, so the flow backs
        // out.
        if (mBaseLocation == null) {
            onBack();
        }

        mLocationListener = new SimpleLocationListener(getActivity());
        mLocationListener.addLocationUpdateListener(this);

        mGeoLocation = AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation();
        mGeoMapWidget = (GeoMapWidget) view.findViewById(R.id.geo_map_widget);
        mGeoMapWidget.setRadiusChangedListener(this);
        mGeoMapWidget.setGeolocationCenterChangedListener(this);
        mGeoMapWidget.setOnRadiusButtonClickListener(this);
        mGeoMapWidget.setOnCurrentLocationButtonClickListener(this);
        // Both map buttons appear only once a device location is known; each later fix
        // re-evaluates them in onCurrentLocationUpdate.
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setRadiusButtonVisible(mLocationListener.getLastKnownLocation() != null);


        mProgressBarAddress = (ProgressBar) view.findViewById(R.id.progressBarAddress);
        mProgressBarAddress.getIndeterminateDrawable().setColorFilter(0xff06a94e, android.graphics.PorterDuff.Mode.MULTIPLY);

        mAddressText = (TextView) view.findViewById(R.id.textAddress);
        AppseeUtils.markViewAsSensitive(mAddressText);
        mAddressContainer = view.findViewById(R.id.addressContainer);
        mAddressContainer.setOnClickListener(this);

        // When editing an existing geofence, its stored center, radius and address become the
        // starting state.
        if (mGeoLocation != null) {
            mCenter = mGeoLocation.getLocation();
            mRadius = mGeoLocation.getRadiusEnum();
            mAddress = mGeoLocation.getAddress();
            mGeoMapWidget.setGeolocationParameters(mCenter, mRadius);
            mAddressText.setText(mAddress);
        }

        return view;
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.geo_map_fragment, null, new SetupField[]{});
    }

    @Override
    public void setupHeader(View v) {
        final View barView = v.findViewById(R.id.geo_test_bar);
        if (barView == null) return;
        final String[] titles = new String[3];
        titles[0] = getBackString();
        titles[1] = getResources().getString(R.string.geo_label_geofencing);
        titles[2] = getNextString();
        bar.setup(barView, titles, null, this);
        // Next stays disabled until both an address and a center exist; setAddressLoading(false)
        // enables it again.
        if (mAddress == null || mCenter == null) {
            bar.setRightEnabled(false);
        }
    }

    @Override
    public void onTextCmdClick(String title) {
        if (getBackString().equals(title)) {
            // Back throws away the in-progress geolocation and ends the wizard through the host
            // activity, which is cast to MainScreenActivity.
            AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
            ((MainScreenActivity) getActivity()).onGeoModeWizardFinished();

        } else if (getNextString().equals(title)) {
            // Next either creates the editing geolocation from the chosen values or overwrites the
            // fields of the one already being edited.
            if (mGeoLocation == null) {
                AppSingleton.getInstance().getGeoLocationManager().createEditingGeoLocation(mBaseLocation, mCenter.getLocationWGS84().getLatitude(), mCenter.getLocationWGS84().getLongitude(), mRadius, mAddress);
            } else {
                mGeoLocation.setRadiusEnum(mRadius);
                mGeoLocation.setLatitude(mCenter.getLocationWGS84().getLatitude());
                mGeoLocation.setLongitude(mCenter.getLocationWGS84().getLongitude());
                mGeoLocation.setAddress(mAddress);
            }

            Bundle args = new Bundle(2);
            // The id is passed on under the same key it arrived with, so the next screen resolves
            // the same owning location.
            if (mBaseLocation instanceof BaseStation) {
                args.putString("com.torvilor.android.BASESTATION", mBaseLocation.getLocationGatewayDeviceId());
            } else {
                args.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation) mBaseLocation).getLocationInfo().getLocationId());
            }
            args.putBoolean("com.torvilor.android.GEO_WIZARD", true);

            SupportFragmentKlassBundle fragmentHolder;
            // An empty address, meaning reverse geocoding found nothing, routes to the screen for
            // entering an optional address; otherwise it goes straight to naming.
            if (mAddress.trim().isEmpty()) {
                fragmentHolder = new SupportFragmentKlassBundle(args, GeoOptionalAddressLocationFragment.class);
            } else {
                fragmentHolder = new SupportFragmentKlassBundle(args, GeoNameLocationFragment.class);
            }
            startNextFragment(fragmentHolder);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onResume();
        }
        mLocationListener.start();
        isVisible();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        android.util.Log.d(TAG_LOG, "APD - onConfigurationChanged  called");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addressContainer) {
            // Tapping the address line opens the hint dialog with this fragment as listener; the
            // chosen hint comes back in onGeoHintSelected.
            GeoAddressHintFragment geoHintFragment = GeoAddressHintFragment.newInstance(!mAddressText.getText().equals(getString(R.string.geo_setup_geofencing_pg_label_enter_your_address)) ? mAddressText.getText().toString() : null);
            geoHintFragment.setOnGeoHintSelectedListener(this);
            geoHintFragment.show(getFragmentManager(), "HINT");
        }
    }

    @Override
    public void onGeoHintSelected(GeocodingLocation location) {
        KeyboardUtils.hideSoftKeyboard(getActivity());
        // A picked hint supplies both address and center, so the address spinner is cleared and
        // Next enabled; replacing mCenter also makes any reverse lookup still running for the old
        // center drop its reply.
        setAddressLoading(false);
        mAddress = location.getAddress();
        mAddressText.setText(mAddress);
        mCenter = location.getLocation();
        mGeoMapWidget.setGeolocationParameters(mCenter, mRadius);

    }

    /**
     * Swaps the address text for a spinner and disables Next while a lookup runs, so an address
     * from an older center cannot be submitted.
     */
    private void setAddressLoading(boolean loading) {
        bar.setRightEnabled(!loading);
        mAddressText.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBarAddress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void fetchLocationsForLatLng(final Location location) {
        Geocoder.getInstance().fetchLocationsForLocation(location, new OnLocationsFetchedCallback() {
            @Override
            public void onLocationsFetched(final List<GeocodingLocation> locationHints) {
                // Identity check: if the center moved again since this request, a newer lookup
                // owns the address. For example, drag to A then B: A's reply arrives with location
                // A, which is not mCenter B, and is ignored.
                if (location != mCenter) {
                    return;
                }
                // The first hint becomes the address; no hints gives an empty address, which later
                // sends Next to the optional-address screen.
                if (!locationHints.isEmpty()) {
                    GeocodingLocation hint = locationHints.get(0);
                    mAddress = hint.getAddress();
                } else {
                    mAddress = "";
                }

                mAddressText.setText(mAddress);
                setAddressLoading(false);
            }
        });
    }


    @Override
    public void onRadiusChanged(GeoLocation.GEOFENCE_RADIUS radius) {
        // Only stored here; it is written into the geolocation when Next is pressed.
        this.mRadius = radius;
    }

    @Override
    public void onGeolocationCenterChanged(Location center) {
        Log.d(TAG, "onGeolocationCenterChanged: " + center.toString());
        this.mCenter = center;
        // Every center change disables Next until the reverse lookup for that center returns.
        setAddressLoading(true);
        fetchLocationsForLatLng(mCenter);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mGeoMapWidget != null) {
            mGeoMapWidget.onPause();
        }
        // Location updates stop while paused and restart in onResume.
        mLocationListener.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
    public void onRadiusButtonClick(double maxRadius) {
        // The entered radius goes straight to the map widget, not through this fragment.
        GeoNewRadiusFragment fragment = GeoNewRadiusFragment.newInstance(maxRadius);
        fragment.setOnRadiusEnteredListener(mGeoMapWidget);
        fragment.show(getFragmentManager(), "RADIUS");
    }

    @Override
    public void onCurrentLocationUpdate(Location currentLocation) {
        mGeoMapWidget.setCurrentLocationButtonVisible(mLocationListener.getLastKnownLocation() != null);
        mGeoMapWidget.setRadiusButtonVisible(mLocationListener.getLastKnownLocation() != null);
        // The first fix seeds the center only when none is set, which also starts reverse
        // geocoding it; later fixes just move the my-location marker.
        if (mCenter == null) {
            onGeolocationCenterChanged(currentLocation);
            mGeoMapWidget.setGeolocationParameters(currentLocation, mRadius);
        }

        mGeoMapWidget.setMyLocation(currentLocation);
    }

    @Override
    public void onCurrentLocationButtonClick() {
        // Does nothing until a location is known, matching the rule that decides the button's
        // visibility.
        if (mLocationListener.getLastKnownLocation() != null) {
            mGeoMapWidget.showLocation(mLocationListener.getLastKnownLocation());
        }
    }
}
