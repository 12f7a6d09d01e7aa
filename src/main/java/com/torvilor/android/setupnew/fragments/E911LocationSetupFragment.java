/*
 * Collects an emergency address and phone number through a map and an address field, resolves them
 * with a geocoder, and hands the result to the E911 setup flow. Tapping the map, dragging the
 * marker or using the current-location button turns coordinates into an address. Typing two or
 * more characters geocodes the text after a two-second debounce and offers the first result as a
 * dropdown hint. Only validated results become emergencyLocation, which together with a valid
 * phone number and no pending load enables continue. Location tracking runs from onResume to
 * onPause, and two loading flags jointly drive the progress bar, location button and continue
 * button.
 */
package com.torvilor.android.setupnew.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvilor.android.R;
import com.torvilor.android.e911.EmergencyLocation;
import com.torvilor.android.e911.setup.GeocodingEmergencyLocationParser;
import com.torvilor.android.e911.setup.SetupEmergencyLocationValidator;
import com.torvilor.android.geo.geocoder.Geocoder;
import com.torvilor.android.geo.geocoder.GeocodingLocation;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.location.SimpleLocationListener;
import com.torvilor.android.geo.location.setting.LocationSettingRequest;
import com.torvilor.android.geo.map.LocationUpdateListener;
import com.torvilor.android.geo.map.MapMarker;
import com.torvilor.android.geo.map.OnMapReadyListener;
import com.torvilor.android.geo.map.SimpleMarkerDragListener;
import com.torvilor.android.geo.map.UniversalMapWidget;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.setupnew.flow.E911SetupFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Debouncer;
import com.torvilor.android.utils.SimpleTextWatcher;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.EditTextHintMaterial;
import com.torvilor.android.widget.PixelUtil;

import java.util.List;
import java.util.Locale;

/**
 * Fragments allowing users to set address for service provided for devices with E911
 */
public class E911LocationSetupFragment extends SetupSimpleFragment implements LocationUpdateListener, OnMapReadyListener {

    /**
     * Identifies the location-setting prompt so that onActivityResult can recognise its result.
     */
    private static final int REQUEST_CODE_LOCATION_SETTING = 1;
    /**
     * Multiplied by 1000 to give the 2000 ms delay passed to the Debouncer before a typed address
     * is geocoded.
     */
    private static final int GEOCODER_DEBOUNCE_SECONDS = 2;
    /**
     * Both geocoding calls request their results in English.
     */
    private static final String LANGUAGE_EN = Locale.ENGLISH.getLanguage();
    /**
     * Trimmed address text shorter than this, such as a single letter, is not geocoded.
     */
    private static final int ADDRESS_MINIMUM_LENGTH = 2;

    /**
     * Holds the latest fix from the location listener, or null until the first update arrives.
     */
    @Nullable
    private Location lastLocation;
    /**
     * The validated address chosen by the user; continue stays disabled while it is null.
     */
    @Nullable
    private EmergencyLocation emergencyLocation;
    private Debouncer debouncer;
    @Nullable
    private IPermissionChecker permissionChecker;
    /**
     * Set while a geocoding lookup is pending, separately from isCurrentLocationLoading, which is
     * set while waiting for a device fix; either flag shows the progress bar, hides the location
     * button and disables continue.
     */
    private boolean isLoading = false;
    private boolean isLocationTrackingEnabled = false;
    private boolean isCurrentLocationLoading = false;
    @Nullable
    private SimpleLocationListener locationListener;

    private UniversalMapWidget mapWidget;
    private MapMarker marker;

    private View buttonLocation;
    private View progressBar;
    private EditTextHintMaterial editTextAddress;
    private EditTextHintMaterial editTextPhone;
    private PopupWindow popupAddressHint;

    private SetupEmergencyLocationValidator locationValidator;
    private GeocodingEmergencyLocationParser locationParser;

    /**
     * Helpers are created here so they exist before onCreateView and onResume use them; if the
     * host does not implement IPermissionChecker, permissionChecker stays null and tracking can
     * never be enabled.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IPermissionChecker) {
            permissionChecker = (IPermissionChecker) context;
        }
        locationListener = new SimpleLocationListener(context);
        debouncer = new Debouncer(GEOCODER_DEBOUNCE_SECONDS * 1000L);
        locationValidator = new SetupEmergencyLocationValidator();
        locationParser = new GeocodingEmergencyLocationParser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mapWidget = (UniversalMapWidget) view.findViewById(R.id.setup_e911_map_widget);
        // A map tap and the end of a marker drag both go through onLocationPicked, which moves the
        // camera and marker and reverse-geocodes the point.
        mapWidget.addOnMapClickListener(this::onLocationPicked);
        mapWidget.addOnMarkerDragListener(new SimpleMarkerDragListener() {
            @Override
            public void onMarkerDragFinished(MapMarker marker, Location location) {
                onLocationPicked(location);
            }
        });
        mapWidget.setMyLocationEnabled(false);
        mapWidget.addOnMapReadyListener(this);

        // A single draggable marker object is created here and repositioned by moveMarker.
        marker = new MapMarker();
        marker.setDraggable(true);
        marker.setBitmapIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_e911_home));

        editTextAddress = (EditTextHintMaterial) view.findViewById(R.id.setup_e911_address_edittext);
        editTextPhone = (EditTextHintMaterial) view.findViewById(R.id.setup_e911_phone_edittext);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshContinueButtonAvailability();
            }
        };

        // Phone edits only affect whether continue is enabled, which includes the field's own
        // input validity check.
        editTextPhone.addTextChangedListener(textWatcher);
        editTextPhone.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshContinueButtonAvailability();
            }
        });
        editTextAddress.addTextChangedListener(textWatcher);
        // Any typing first cancels the wait for a current-location fix and hides an open hint, and
        // only then possibly starts geocoding.
        editTextAddress.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                setCurrentLocationLoading(false);

                popupAddressHint.dismiss();

                String enteredAddress = s.toString().trim();
                if (enteredAddress.length() >= ADDRESS_MINIMUM_LENGTH) {
                    onAddressEntered(enteredAddress);
                }
            }
        });

        buttonLocation = view.findViewById(R.id.setup_e911_location_button);
        buttonLocation.setOnClickListener(v -> onCurrentLocationClick());
        progressBar = view.findViewById(R.id.setup_e911_progress_bar);

        // The hint popup is built once from its own layout, and displayHint uses its root view as
        // the hint text.
        View popupAddressHintContentView = inflater.inflate(R.layout.popup_setup_e911_address_hint, null);
        popupAddressHint = new PopupWindow(popupAddressHintContentView);
        popupAddressHint.setOutsideTouchable(true);

        // There is no emergency location yet, so continue starts disabled.
        refreshContinueButtonAvailability();

        return view;
    }

    // Location

    private void setLocationTrackingEnabled(boolean enabled) {
        // Enabling happens only when permission and the location setting both allow it. Otherwise
        // isLocationTrackingEnabled is left unchanged, so a later call can retry.
        if (isLocationTrackingEnabled != enabled) {
            // Disabling needs no permission check, so onPause can always stop the listener.
            if (!enabled || isLocationServiceAvailable()) {
                isLocationTrackingEnabled = enabled;
                if (enabled) {
                    locationListener.addLocationUpdateListener(this);
                    locationListener.start();
                } else {
                    locationListener.removeLocationUpdateListener(this);
                    locationListener.stop();
                }
            }
        }
    }

    /**
     * Asks for fine location permission; once it is granted, tracking starts if the location
     * setting is on, otherwise the setting prompt is shown and onActivityResult continues the
     * work.
     */
    private void requestAndEnableLocationTracking() {
        if (permissionChecker != null) {
            permissionChecker.checkPermissionsAndRun(null, () -> {
                if (isLocationSettingEnabled()) {
                    setLocationTrackingEnabled(true);
                } else {
                    LocationSettingRequest.create().show(this, REQUEST_CODE_LOCATION_SETTING);
                }
            }, null, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    // Map

    private void moveCamera(Location location) {
        // Camera moves are ignored until the map is ready, and onMapReady replays lastLocation to
        // cover that gap.
        if (location != null && mapWidget.isMapReady()) {
            final float zoom = 17.0f;
            mapWidget.moveCamera(location, zoom, true);
        }
    }

    private void moveMarker(Location location) {
        marker.setLocation(location);
        mapWidget.setMarker(marker);
    }

    // UI

    private void refreshContinueButtonAvailability() {
        // For example, with a validated address and a valid non-blank phone, continue still stays
        // disabled while a geocode or a current-location fix is pending.
        final boolean isAvailable = !isLoading
                && !isCurrentLocationLoading
                && emergencyLocation != null
                && !editTextPhone.getText().trim().isEmpty()
                && editTextPhone.isInputValid();

        setNextButtonEnabled(isAvailable);
    }

    private void refreshLocationButtonAvailability() {
        buttonLocation.setVisibility(!isLoading && !isCurrentLocationLoading ? View.VISIBLE : View.GONE);
    }

    private void refreshProgressBarVisibility() {
        progressBar.setVisibility(isLoading || isCurrentLocationLoading ? View.VISIBLE : View.GONE);
    }

    // Location picking

    private void onAddressEntered(String address) {
        // Skips a lookup when the text already equals the chosen address, so the setText in
        // setEmergencyLocation does not restart geocoding.
        if (emergencyLocation == null || !address.equals(emergencyLocation.getFullAddress())) {
            // Loading is shown immediately, during the debounce delay, so continue stays disabled
            // until the lookup finishes.
            setLoading(true);
            debouncer.post(() -> geocodeAddress(address));
        }
    }

    private void onLocationPicked(Location location) {
        moveCamera(location);
        moveMarker(location);
        geocodeLocation(location);
    }

    // E911 address geocoding

    /**
     * Tries to fetch address of user specified with user-provided location (coordinates).
     *
     * @param location user picked location
     */
    private void geocodeLocation(Location location) {
        setLoading(true);

        // Only the first result is used; an empty list just clears loading and keeps the previous
        // emergency location.
        Geocoder.getInstance().fetchLocationsForLocation(location, LANGUAGE_EN, (List<GeocodingLocation> locations) -> {
            setLoading(false);

            if (!locations.isEmpty()) {
                GeocodingLocation geocodingLocation = locations.get(0);
                onLocationGeocoded(geocodingLocation);
            }
        });

    }

    /**
     * tries to fetch address of user specified with user-provided address.
     *
     * @param address user entered address
     */
    private void geocodeAddress(String address) {
        setLoading(true);

        Geocoder.getInstance().fetchLocationsForAddress(address, LANGUAGE_EN, (List<GeocodingLocation> locations) -> {
            setLoading(false);

            // A typed address is only offered as a hint; it becomes the emergency location when
            // the user taps that hint.
            if (!locations.isEmpty()) {
                GeocodingLocation geocodingLocation = locations.get(0);
                onAddressGeocoded(geocodingLocation);
            }
        });
    }

    /**
     * Try to parse and validate geocoding result for user specified with user provided address
     *
     * @param geocodingLocation result
     */
    private void onAddressGeocoded(GeocodingLocation geocodingLocation) {
        EmergencyLocation location = locationParser.parse(geocodingLocation.getJson());

        if (locationValidator.validate(location)) {
            displayHint(location, geocodingLocation.getLocation());
        }
    }

    /**
     * Tries to parse and validate geocdoing result for user specified with user provided location (coordinates)
     *
     * @param geocodingLocation result
     */
    private void onLocationGeocoded(GeocodingLocation geocodingLocation) {
        EmergencyLocation location = locationParser.parse(geocodingLocation.getJson());

        // An invalid result clears emergencyLocation and empties the address field, but the map
        // and marker still move to the picked point; the emptied text is too short to trigger
        // geocoding.
        if (locationValidator.validate(location)) {
            setEmergencyLocation(location, geocodingLocation.getLocation());
        } else {
            setEmergencyLocation(null, geocodingLocation.getLocation());
        }
    }

    /**
     * Shows dropdow containing hint about address of the location picked by the user
     *
     * @param location         emergency location containing address information
     * @param locationToCenter location of which map should be centered
     */
    private void displayHint(EmergencyLocation location, Location locationToCenter) {
        // Tapping the hint text commits this location and centers the map on it.
        ArloTextView tv = ((ArloTextView) popupAddressHint.getContentView());
        tv.setText(location.getFullAddress());
        tv.setOnClickListener(v -> setEmergencyLocation(location, locationToCenter));

        popupAddressHint.setWidth(editTextAddress.getWidth());
        popupAddressHint.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The hint is given the address field's width and is shown just below it, pulled up by 6
        // dp.
        popupAddressHint.showAsDropDown(editTextAddress, 0, -PixelUtil.dpToPx(getContext(), 6));
    }

    /**
     * Sets emergency location of which address was set by user and centers map to it
     *
     * @param location         emergency location/address
     * @param locationToCenter location of which map should be centered
     */
    private void setEmergencyLocation(@Nullable EmergencyLocation location, Location locationToCenter) {
        // Writing the address field fires the address watcher, and onAddressEntered then skips
        // geocoding because the text matches this location.
        emergencyLocation = location;

        String fullAddress = emergencyLocation != null ? emergencyLocation.getFullAddress() : "";
        editTextAddress.setText(fullAddress);

        moveCamera(locationToCenter);
        moveMarker(locationToCenter);
    }

    // Loading

    private void setLoading(boolean loading) {
        // Each loading setter refreshes all three dependent views so that they stay consistent
        // with both flags.
        isLoading = loading;
        refreshProgressBarVisibility();
        refreshLocationButtonAvailability();
        refreshContinueButtonAvailability();
    }

    private void setCurrentLocationLoading(boolean loading) {
        isCurrentLocationLoading = loading;
        refreshProgressBarVisibility();
        refreshLocationButtonAvailability();
        refreshContinueButtonAvailability();
    }

    /**
     * With tracking on, a known fix is used at once, and without one the first fix from
     * onCurrentLocationUpdate is picked; with tracking off, permission and the location setting
     * are requested first.
     */
    private void onCurrentLocationClick() {
        if (isLocationTrackingEnabled) {
            if (lastLocation != null) {
                onLocationPicked(lastLocation);
            } else {
                setCurrentLocationLoading(true);
            }
        } else {
            requestAndEnableLocationTracking();
        }
    }

    private boolean isLocationServiceAvailable() {
        // Requires a permission checker, the granted permission and a location mode other than
        // DISABLED.
        return permissionChecker != null && permissionChecker.isPermissionsGranted(Manifest.permission.ACCESS_FINE_LOCATION) && isLocationSettingEnabled();
    }

    private boolean isLocationSettingEnabled() {
        return AppSingleton.getInstance().getCurrentLocationMode() != LocationMode.DISABLED;
    }

    // Android lifecycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the setting prompt, availability is rechecked instead of reading resultCode, and
        // the loading flag makes the first fix become the picked location.
        if (requestCode == REQUEST_CODE_LOCATION_SETTING && isLocationServiceAvailable()) {
            setCurrentLocationLoading(true);
            setLocationTrackingEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapWidget.onResume();

        // location could be changed while we were hidden
        // so we should display loading progress until we get one
        if (lastLocation == null && emergencyLocation == null && isLocationServiceAvailable()) {
            setCurrentLocationLoading(true);
        }

        // Tracking is re-enabled on every resume and disabled in onPause, so the listener runs
        // only between the two.
        setLocationTrackingEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapWidget.onPause();

        // Cancels a debounced geocode that has not started yet and clears the loading flag so that
        // the progress bar does not wait on it.
        debouncer.cancel();
        setLocationTrackingEnabled(false);
        setLoading(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapWidget.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        popupAddressHint.dismiss();
        mapWidget.onDestroy();
    }

    // Location listener

    @Override
    public void onCurrentLocationUpdate(Location location) {
        // Every fix is stored, but it becomes the picked location only while a fix is awaited, and
        // only once, because the flag is cleared first.
        lastLocation = location;

        if (isCurrentLocationLoading) {
            setCurrentLocationLoading(false);
            onLocationPicked(lastLocation);
        }
    }

    // OnMapReadyListener

    @Override
    public void onMapReady() {
        // if location is already available, try to display it
        // otherwise wait for location update
        if (lastLocation != null) {
            onLocationPicked(lastLocation);
        }
    }

    /**
     * Sets the phone number on the emergency location and passes it to the E911 setup flow
     */
    @Override
    protected void onNextClick() {
        // Continue is enabled only when emergencyLocation is non-null; the flow callback drives
        // the wait dialog and reports any failure message.
        emergencyLocation.setPhoneNumber(editTextPhone.getText());

        if (getSetupFlow() instanceof E911SetupFlow) {
            E911SetupFlow setupFlow = (E911SetupFlow) getSetupFlow();
            setupFlow.onEmergencyLocationReady(emergencyLocation, new OperationCallback() {
                @Override
                public void onComplete(boolean success, String message) {
                    if (!success) {
                        VuezoneModel.reportUIError(null, message);
                    }
                }

                @Override
                public void onLoading(boolean loading) {
                    if (loading) {
                        AppSingleton.getInstance().startWaitDialog(getActivity());
                    } else {
                        AppSingleton.getInstance().stopWaitDialog();
                    }
                }
            });
        }
    }

    @Override
    protected final void setMainContentView(View v) {
        // intentionally empty, content comes from the layout resource
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_setup_e911_location;
    }
}
