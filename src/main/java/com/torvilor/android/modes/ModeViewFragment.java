/*
 * Shows the modes of one location as a list of radio rows, plus optional schedule and geofencing
 * rows, and lets the user switch between them or open their settings screens. The location comes
 * from the fragment arguments in onCreate, which must run before onCreateView builds the views and
 * calls refresh for the first time. Tapping a row goes through setActiveAutomation. That method
 * chains HTTP calls in order: it turns geofencing off before a mode or schedule is applied, and
 * turns a base station schedule off after geofencing is turned on. refresh rebuilds the shared
 * item list after each reply, data-model event or event-stream notification. Base station mode
 * changes are answered on the event stream, and ModesBSResponseProcessor or the fragment itself,
 * acting as a response processor, handles those replies.
 */
package com.torvilor.android.modes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloSchedule;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.ArloSmartPermissions;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.educational.EducationalLayerFragment;
import com.torvilor.android.geo.GeoLocation;
import com.torvilor.android.geo.GeoLocationManager;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.view.GeoLocationDisabledFragment;
import com.torvilor.android.geo.view.GeoMapFragment;
import com.torvilor.android.geo.view.GeoModeSummaryFragment;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.OnSettingEditClickListener;
import com.torvilor.android.settings.SettingsModesSettingFragment;
import com.torvilor.android.settings.SettingsScheduleFragment;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.IActionClick;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloButton;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance acts as header-bar click target, data-model listener, event-stream notification
 * listener, list row click and edit listener, and response processor for base station replies, so
 * all of these callbacks end up in refresh or setActiveAutomation on the same state.
 */
public class ModeViewFragment extends ArloFragment implements INotificationListener,
        IActionClick, IAsyncSSEResponseProcessor, DataModelEventClassListener,
        AdapterView.OnItemClickListener, OnSettingEditClickListener, IRadioClickedListener {

    /**
     * Tag used for log output; TAG below is also used as a log tag in a few places.
     */
    private static final String TAG_LOG = ModeViewFragment.class.getCanonicalName();
    public static final String TAG = ModeViewFragment.class.getName();

    /**
     * Either a BaseStation or another location type with automation; several casts below assume
     * that a location without automation is a BaseStation. It stays null if neither argument key
     * resolves to a location.
     */
    private BaseLocation location;

    /**
     * Created in onCreateView over mItems. refresh relies on it being non-null when it calls
     * notifyDataSetChanged.
     */
    private EntryAdapter adapter = null;
    private ListView mListView;
    /**
     * The adapter holds this same list instance. refresh clears and refills it in place, so it
     * must never be reassigned.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Static, so every instance of this fragment shares the flag. Queued refreshes check it so
     * that no list rebuild runs while the screen is paused.
     */
    private static boolean bWasPaused = false;
    private ArloButton mButtonAddMode;

    private ProgressBar mProgressBar;
    private View mCustomSettingsNotification, mModesContainer;

    /**
     * Both radio rows are recreated on every refresh. The click handlers identify them with equals
     * against these fields, so they always refer to the rows currently in the list.
     */
    private EntryItemRadio scheduleItem;
    private EntryItemRadio geofencingItem;

    // reserved list positions for the schedule and geofencing items
    private int RESERVED_SCHEDULE_POSITION = 2;
    private int RESERVED_GEOFENCING_POSITION = 3;
    private LinearLayout mBridgeTipLayout;

    private View educationalLayoutPencil;
    private EducationalLayerFragment mEducationalLayerFragment = null;
    public View vMain = null;
    /**
     * Header bar set up by setupHeader; its text clicks come back through onTextCmdClick.
     */
    protected ThreeActionsBar bar = new ThreeActionsBar();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate so a new instance does not inherit the paused state left by
        // an earlier one through the static flag.
        bWasPaused = false;
        super.onCreate(savedInstanceState);
        // The arguments bundle must be present. A location id takes precedence over a base station
        // id, and if both are absent location stays null and refresh shows only the progress bar.
        if (this.getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null) {
            location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        } else if (this.getArguments().getString("com.torvilor.android.BASESTATION") != null) {
            location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));

        }
    }


    /**
     * Fills the header bar with a back label and the location name. It does nothing when the
     * layout has no bar view or no location was resolved.
     */
    public void setupHeader(final View v) {
        final View titleLayout = v.findViewById(R.id.bar_fragment_modes);

        if (titleLayout != null && location != null) {

            // The third entry is null, so the bar shows only the back command and the title.
            String[] texts = {getString(R.string.activity_back),
                    location.getName(), null};
            bar.setup(titleLayout, texts, null, this);

        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG_LOG, "onViewCreated");
        // The view returned by the superclass is replaced by the inflated tab layout on the next
        // line, and only that layout is used from here on.
        vMain = super.onCreateView(inflater, container, savedInstanceState);
        vMain = inflater.inflate(R.layout.tab_mode_with_menu, container, false);


        mListView = (ListView) vMain.findViewById(R.id.modes_listview);
        // Row taps go to onItemClick. Radio and edit-icon taps reach onRadioClick and
        // onSettingEditClicked through the adapter listeners set below.
        mListView.setOnItemClickListener(this);

        mButtonAddMode = (ArloButton) vMain.findViewById(R.id.mode_view_fragment_add_mode_button);

        mProgressBar = (ProgressBar) vMain.findViewById(R.id.mode_view_tab_progress_bar);
        mCustomSettingsNotification = vMain.findViewById(R.id.modes_custom_settings_notification);
        mModesContainer = vMain.findViewById(R.id.modes_container);

        mButtonAddMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Starting add mode flow
                AppSingleton.getInstance().sendEventGA("Modes", "Add", null);
                Bundle args = new Bundle();
                // The wizard gets the same argument key that onCreate reads, so it can resolve the
                // same location: the location id for an automation location, or the gateway device
                // id for a base station.
                if (location instanceof ArloLocation) {
                    args.putString("com.torvilor.android.ARLO_LOCATION",
                            ((ArloLocation) location).getLocationInfo().getLocationId());
                } else {
                    args.putString("com.torvilor.android.BASESTATION", location.getLocationGatewayDeviceId());
                }
                // The transaction id returned by nextFragment is handed to the activity, which can
                // use it to find this back stack entry later.
                int id = nextFragment(new SupportFragmentKlassBundle(args, ModeWizardModeNameFragment.class));
                ((MainScreenActivity) getActivity()).setIdAddModeTransaction(id);
            }
        });

        mBridgeTipLayout = (LinearLayout) vMain.findViewById(R.id.mode_view_bridge_tip_layout);
        // The bridge tip and its learn-more link appear only when a BridgeInfo device is
        // registered under this location's id; otherwise the layout keeps its inflated visibility.
        if (location instanceof ArloLocation) {
            BridgeInfo bi = DeviceUtils.getInstance().getDeviceByUniqueId(((ArloLocation) location).getLocationInfo().getLocationId(), BridgeInfo.class);
            if (bi != null) {
                mBridgeTipLayout.setVisibility(View.VISIBLE);
                View learnMore = vMain.findViewById(R.id.mode_view_learn_more);
                learnMore.setClickable(true);
                learnMore.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), WebFrameActivity.class);
                        i.putExtra("URL", getString(R.string.cross_trigger_learn_more_url));
                        startActivity(i);
                    }
                });
            }
        }


        // setup custom header
        setupHeader(vMain);

        setupUI(vMain, getActivity());

        //init mode list
        adapter = new EntryAdapter(getActivity(), mItems);
        adapter.setOnEditClickListener(this);
        adapter.setOnRadioClickedListener(this);

        mListView.setAdapter(adapter);

        refresh();
        return vMain;
    }


    @Override
    public void onPause() {
        // Set before the listener is removed, so any refresh already posted to the UI thread sees
        // the flag and skips the rebuild.
        bWasPaused = true;
        VuezoneModel.removeDataModelListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the data model fails its integrity check, resume stops here. bWasPaused stays true
        // and neither listener is registered again, so no automatic refresh runs until a later
        // resume passes the check.
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }

        bWasPaused = false;
        // Rebuilds the list from the current model, since changes that arrived while paused were
        // ignored.
        refresh();

        VuezoneModel.addDataModelListener(this);
        // The data-model listener is added here and removed in onPause. The event-stream listener
        // is removed only in onStop, so notifications can still arrive between pause and stop;
        // those refreshes are gated by bWasPaused.
        SseUtils.addSSEListener(this);

        if (this.isVisible()) {
            mButtonAddMode.getVisibility();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SseUtils.removeSSEListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG_LOG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        Log.d(TAG_LOG, "APD - ModeViewFragment screen orientation change " + mEducationalLayerFragment + " " + (mEducationalLayerFragment != null ? mEducationalLayerFragment.shown : " mEducationalLayerFragment is NULL"));
        // Only while the educational overlay is shown: the list is rebuilt and the pencil view is
        // laid out again, so the overlay lines up with the rows in the new orientation.
        if (mEducationalLayerFragment != null && mEducationalLayerFragment.shown) {
            Log.d(TAG_LOG, "APD - ModeViewFragment screen calling positionEducationalLayer");
            refresh();
            if (educationalLayoutPencil != null) {
                educationalLayoutPencil.requestLayout();
            }
        }
    }

    @Override
    public void handleDataModelChange(EventObject dmce) {
        DataModelEventClass event = (DataModelEventClass) dmce;
        // The check groups as (no device id or this gateway's id) and BASESTATION_CHANGE, or else
        // MODE_CHANGE. A MODE_CHANGE therefore refreshes for any device, while a base station
        // change refreshes only for this gateway or when the event names no device.
        if ((event.getDeviceID() == null || event.getDeviceID().equals(location.getLocationGatewayDeviceId()))
                && event.getEventType() == DataModelEventClass.ChangeType.BASESTATION_CHANGE
                || event.getEventType() == DataModelEventClass.ChangeType.MODE_CHANGE) { //if changes notified are those of the basestation displaying at the moment, refresh activity

            if (!bWasPaused) {
                Activity a = getActivity();
                if (a != null) {

                    // Data-model events can arrive off the main thread, and refresh touches views,
                    // so it is posted to the UI thread. When the fragment is detached getActivity
                    // is null and the event is dropped.
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter rows are EntryItem instances, so the cast holds for every position this list
        // can return.
        EntryItem item = (EntryItem) parent.getItemAtPosition(pos);
        setActiveAutomation(item);
    }

    public void setActiveAutomation(EntryItem item) {
        // The schedule row is matched by identity with the row built in the latest refresh. A row
        // from an older list is not equal and falls through to the mode branch.
        if (item.equals(scheduleItem)) {

            AppSingleton.getInstance().sendEventGA("Modes", "SetSchedule", null);

            final ModeViewFragment fragment = this;

            // Shared completion for this flow. It closes the wait dialog, reports any error and
            // rebuilds the list on the UI thread (a base station answers on the event stream's).
            final IAsyncResponseProcessor processor = (success, errorCode, errorMessage) -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (!success) {
                    VuezoneModel.reportUIError(null, errorMessage == null ?
                            fragment.getString(R.string.error_operation_failed) : errorMessage);
                }
                fragment.getActivity().runOnUiThread(fragment::refresh);
            };


            AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(this.getActivity(), null,
                    this.getString(R.string.status_apply_schedule_on));

            // Geofencing and schedule are exclusive. If geofencing is on, it is turned off first,
            // and the schedule is activated only after that call succeeds; a failure goes straight
            // to the shared completion without touching the schedule.
            if (AppSingleton.getInstance().getGeoLocationManager().isGeoLocationEnabledForLocation(location)) {

                final GeoLocation gl = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(location);

                // disable geolocation before enabling schedule
                setGeolocationEnabled(gl, false, (success, errorCode, errorMessage) -> {
                    if (success) {
                        setScheduleActive(true, fragment.location, processor);
                    } else {
                        processor.onHttpFinished(false, errorCode, errorMessage);
                    }
                });
            } else {
                setScheduleActive(true, fragment.location, processor);
            }
        } else if (item.equals(geofencingItem)) {

            // Tapping geofencing again while it is already on only restores the list.
            if (AppSingleton.getInstance().getGeoLocationManager().isGeoLocationEnabledForLocation(location)) {
                refresh();
                return;
            }

            AppSingleton.getInstance().sendEventGA("Modes", "SetGeofencing", null);

            final ModeViewFragment fragment = this;
            ((RequestPermissionsCompatActivity) getActivity()).checkPermissionsAndRun(getString(R.string.geo_label_permission_location_message), () -> {
                final GeoLocation gl = AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(fragment.location);

                // The condition groups as (a geolocation exists that does not list this device) or
                // the app's location mode is not DISABLED. When neither holds, the user is asked
                // to turn on device location.
                if (gl != null && !gl.hasSmartDevice(DeviceIdentifierUtils.getDeviceIdentifier()) ||
                        AppSingleton.getInstance().getCurrentLocationMode() != LocationMode.DISABLED) {

                    // If a geolocation record exists it is enabled on the server; if not, the map
                    // screen is opened so one can be created.
                    if (gl != null) {
                        // enable geolocation, then disable an active schedule
                        AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(fragment.getActivity(), null,
                                fragment.getString(R.string.geo_status_enabling_geofencing));

                        // Same completion as in the schedule flow, except that it also checks for
                        // a detached fragment before posting the refresh.
                        final IAsyncResponseProcessor processor = (success, errorCode, errorMessage) -> {
                            AppSingleton.getInstance().stopWaitDialog();
                            if (!success) {
                                VuezoneModel.reportUIError(null, errorMessage == null ?
                                        fragment.getString(R.string.error_operation_failed) : errorMessage);
                            }
                            Activity a = fragment.getActivity();
                            if (a != null) {
                                a.runOnUiThread(fragment::refresh);
                            }
                        };

                        fragment.setGeolocationEnabled(gl, true, (success, errorCode, errorMessage) -> {
                            if (success) {
                                // Only a base station whose schedule is currently active needs the
                                // extra call that turns the schedule off. In every other case the
                                // completion is called at once with the enable result.
                                if (fragment.location instanceof BaseStation
                                        && ((BaseStation) fragment.location).getScheduleForBasestation() != null
                                        && ((BaseStation) fragment.location).getScheduleForBasestation().isActive()) {
                                    // disable schedule after enabling geofencing
                                    fragment.setScheduleActive(false, fragment.location, processor);
                                } else {
                                    // in other case only refresh
                                    processor.onHttpFinished(true, errorCode, errorMessage);
                                }
                            } else {
                                processor.onHttpFinished(false, errorCode, errorMessage);
                            }
                        });
                    } else {
                        // A leftover editing geolocation is dropped before the map flow starts, so
                        // the map begins from an empty record rather than a stale one; the log
                        // records that it was still present.
                        if (AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation() != null) {
                            AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
                            Log.e(TAG, "Editing location was not cleared for BS: "
                                    + fragment.location.getLocationGatewayUniqueId());
                        }

                        Bundle args = new Bundle();
                        if (fragment.location instanceof BaseStation) {
                            args.putString("com.torvilor.android.BASESTATION",
                                    fragment.location.getLocationGatewayDeviceId());
                        } else {
                            args.putString("com.torvilor.android.ARLO_LOCATION",
                                    ((ArloLocation) fragment.location).getLocationInfo().getLocationId());
                        }

                        int id = fragment.nextFragment(new SupportFragmentKlassBundle(args, GeoMapFragment.class));
                        ((MainScreenActivity) fragment.getActivity()).setIdGeoModeTransaction(id);
                    }
                } else {
                    fragment.showEnableLocationPopup();
                }
            }, () -> {
                //Denied permission listener
                fragment.nextFragment(new SupportFragmentKlassBundle(null, GeoLocationDisabledFragment.class));
            }, Manifest.permission.ACCESS_FINE_LOCATION);

        } else if(!location.isFriendRole() && item.getItemObject() != null) {
            AppSingleton inst = AppSingleton.getInstance();
            inst.sendEventGA("Modes", "Set", ((BaseMode) item.getItemObject()).getModeId());

            inst.startWaitDialogWithTitleAndMessage(this.getActivity(), null,
                    this.getString(R.string.status_apply_mode));


            // As with the schedule, geofencing is turned off before a mode is applied. If that
            // fails, the wait dialog is closed and the error is reported, and the mode is not
            // changed.
            if (AppSingleton.getInstance().getGeoLocationManager().isGeoLocationEnabledForLocation(location)) {
                final ModeViewFragment fragment = this;
                setGeolocationEnabled(AppSingleton.getInstance().getGeoLocationManager().getGeoLocation(location),
                        false, (success, errorCode, errorMessage) -> {
                    if (success) {
                        fragment.setActiveMode((BaseMode) item.getItemObject());
                    } else {
                        AppSingleton.getInstance().stopWaitDialog();
                        VuezoneModel.reportUIError(null, errorMessage == null ?
                                AppSingleton.getInstance().getString(R.string.error_operation_failed) : errorMessage);
                    }
                });
            } else {
                setActiveMode((BaseMode) item.getItemObject());
            }
        }
    }


    /**
     * Two paths. A location with automation sets its active mode through one HTTP call and updates
     * its local state when the callback arrives. A base station is sent a set action whose result
     * arrives later through ModesBSResponseProcessor.
     */
    private void setActiveMode(BaseMode mode) {
        // set active mode
        if (location.hasAutomation()) {
            // The mode is added to the location's own collection before the request, so the
            // location holds the mode it is about to mark active.
            location.addMode(mode);
            final ModeViewFragment fragment = this;
            HttpApi.getInstance().setActiveArloAutomations(location.getLocationGatewayDeviceId(),
                    mode, null, (success, errorCode, errorMessage) -> {

                        // If the fragment has been detached, the callback does nothing, because
                        // getString and refresh both need an attached fragment.
                        if (!isAdded()) {
                            return;
                        }

                        AppSingleton.getInstance().stopWaitDialog();

                        if (success) {
                            // On success, the local state matches what was sent: exactly one
                            // active mode, this one, and no active schedules. Example: choosing a
                            // mode with id m2 gives active modes [m2] and active schedules [].
                            ArrayList<String> activeModes = new ArrayList<>();
                            activeModes.add(mode.getModeId());

                            ((ArloLocation) fragment.location).setActiveModes(activeModes);
                            ((ArloLocation) fragment.location).setActiveSchedules(new ArrayList<String>());

                        } else {
                            if (getActivity() != null && isAdded()) {
                                String defaultError = fragment.getString(R.string.error_operation_failed);
                                VuezoneModel.reportUIError(null, errorMessage != null ? errorMessage : defaultError);
                            }
                        }

                        fragment.refresh();
                    });

        } else {
            // The final argument passed as true and the null after it are handed to manageMode
            // unchanged; the reply to the set action is parsed by the processor passed here.
            HttpApi.getInstance().manageMode((BaseStation) location, mode,
                    HttpApi.BS_ACTION.set, new ModesBSResponseProcessor((BaseStation) location), true, null);
        }
    }

    /**
     * gl must not be null because its id is read at once. The local geolocation manager is updated
     * only when the server call succeeds, and the result is always forwarded to the optional
     * processor, whether or not it succeeded.
     */
    private void setGeolocationEnabled(GeoLocation gl, boolean enabled, @Nullable IAsyncResponseProcessor processor) {
        final ModeViewFragment fragment = this;
        HttpApi.getInstance().setGeoLocationEnabled(gl.getId(), enabled, (success, errorCode, errorMessage) -> {
            if (success) {
                if (enabled) {
                    AppSingleton.getInstance().getGeoLocationManager().enableGeoLocation(fragment.location);
                } else {
                    AppSingleton.getInstance().getGeoLocationManager().disableGeoLocation(fragment.location);
                }
            }

            if (processor != null) {
                processor.onHttpFinished(success, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onRadioClick(EntryItemRadio item) {
        // The radio is flipped before dispatch so the tap shows at once; whichever call follows
        // ends in refresh, which sets every row from the model again.
        item.setSelected(!item.isSelected());
        setActiveAutomation(item);
    }

    @Override
    public void onSettingEditClicked(EntryItem item) {
        // Edit taps open settings screens rather than changing state. The schedule row opens the
        // schedule editor with the same argument key scheme onCreate uses.
        if (item.equals(scheduleItem)) {

            AppSingleton.getInstance().sendEventGA("Modes", "EditSchedule", null);

            Bundle args = new Bundle();
            if (location instanceof BaseStation) {
                args.putString("com.torvilor.android.BASESTATION",
                        location.getLocationGatewayDeviceId());
            } else {
                args.putString("com.torvilor.android.ARLO_LOCATION",
                        ((ArloLocation) location).getLocationInfo().getLocationId());
            }

            nextFragment(new SupportFragmentKlassBundle(args, SettingsScheduleFragment.class));

        } else if (item.equals(geofencingItem)) {

            AppSingleton.getInstance().sendEventGA("Modes", "EditGeofencing", null);

            ((IPermissionChecker)this.getActivity()).checkPermissionsAndRun(getString(R.string.geo_label_permission_location_message),
                    new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            if (location instanceof BaseStation) {
                                args.putString("com.torvilor.android.BASESTATION",
                                        location.getLocationGatewayDeviceId());
                            } else {
                                args.putString("com.torvilor.android.ARLO_LOCATION",
                                        ((ArloLocation) location).getLocationInfo().getLocationId());
                            }

                            // With device location on, the next screen depends on whether a
                            // geolocation already exists. Without one, the map is opened after any
                            // stale editing record is cleared. With one, an editing copy is
                            // created first and the summary screen is opened.
                            if (AppSingleton.getInstance().getCurrentLocationMode() != LocationMode.DISABLED) {
                                if (!AppSingleton.getInstance().getGeoLocationManager().existGeoLocationForLocation(location)) {
                                    if (AppSingleton.getInstance().getGeoLocationManager().getEditingGeoLocation() != null) {
                                        AppSingleton.getInstance().getGeoLocationManager().removeEditingGeoLocation();
                                        Log.e(TAG, "Editing location was not cleared for BS: "
                                                + location.getLocationGatewayUniqueId());
                                    }
                                    int id = nextFragment(new SupportFragmentKlassBundle(args, GeoMapFragment.class));
                                    ((MainScreenActivity) getActivity()).setIdGeoModeTransaction(id);
                                } else {
                                    AppSingleton.getInstance().getGeoLocationManager().createEditingGeoLocation(location);

                                    int id = nextFragment(new SupportFragmentKlassBundle(args, GeoModeSummaryFragment.class));
                                    ((MainScreenActivity) getActivity()).setIdGeoModeTransaction(id);
                                }
                            } else {
                                showEnableLocationPopup();
                            }
                        }
                    }, new RequestPermissionsCompatActivity.OnPermissionDeniedListener() {
                        @Override
                        public void onPermissionDenied() {
                            //Denied permission listener
                            nextFragment(new SupportFragmentKlassBundle(null, GeoLocationDisabledFragment.class));
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION);

        } else if(location.isOwnerRole() && item.getItemObject() != null
                && ((BaseMode)item.getItemObject()).getModeType() != BaseMode.ModeType.DISARMED) {

            BaseMode mode = (BaseMode) item.getItemObject();
            AppSingleton.getInstance().sendEventGA("Modes", "Edit", mode.getModeId());

            Bundle args = new Bundle();
            // The mode id travels with the location key so the settings screen can find this mode
            // within this location.
            args.putString("com.torvilor.android.MODE_ID", mode.getModeId());
            if (location instanceof BaseStation) {
                args.putString("com.torvilor.android.BASESTATION",
                        location.getLocationGatewayDeviceId());
            } else {
                args.putString("com.torvilor.android.ARLO_LOCATION",
                        ((ArloLocation) location).getLocationInfo().getLocationId());
            }

            nextFragment(new SupportFragmentKlassBundle(args, SettingsModesSettingFragment.class));
        }
    }

    /**
     * Rebuilds every row from the location model and picks which views are shown. It does nothing
     * when the fragment is not attached.
     */
    private void refresh() {
        if (!isAdded()) {
            return;
        }

        // The list is shown only when the location has at least one mode and either uses
        // automation or is a base station with a schedule object. Otherwise the progress bar stays
        // up. For a location without automation, the second half casts it to BaseStation.
        if (location != null && location.getModes().size() > 0 && (location.hasAutomation()
                || ((BaseStation) location).getScheduleForBasestation() != null)) {

            mModesContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            // The add button is shown only to owners, and the custom-settings note only for a base
            // station whose mode is overridden.
            mButtonAddMode.setVisibility(location.isOwnerRole() ? View.VISIBLE : View.GONE);
            mCustomSettingsNotification.setVisibility(((location instanceof BaseStation)
                    && ((BaseStation) (location)).isModeOverridden()) ? View.VISIBLE : View.GONE);

        } else {
            // handle show/hide logic
            mModesContainer.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        if (location == null) {
            return;
        }

        mItems.clear();

        // Copying into a HashSet means modes come out in no set order. The preferred indexes below
        // fix the first rows so the final order does not depend on that.
        Set<BaseMode> baseModes = new HashSet<>(location.getModes().values());

        boolean armedFound = false;
        boolean disarmedFound = false;

        boolean isArloQ = false;

        if (location instanceof BaseStation) {
            BaseStation bs = (BaseStation) location;
            // True when the base station type is either of the two device types tested here; this
            // chooses between the two description strings for the armed and disarmed rows.
            isArloQ = ((bs.getDeviceType() != null && bs.getDeviceType()== ArloSmartDevice.DEVICE_TYPE.arloq)
                    || (bs.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs));
        }

        boolean isSharedArloLocation = !location.isOwnerRole();
        // Geofencing counts as active only if it is enabled for this location and its row will be
        // shown, so a selected state is never given to a row that is hidden.
        boolean geofencingActive = (AppSingleton.getInstance().getGeoLocationManager().isGeoLocationEnabledForLocation(location)
                && shouldDisplayGeofencingOption());
        boolean scheduleActiveSelected = false;

        // Any exception here, such as a base station with no schedule object, is printed, and
        // scheduleActiveSelected keeps its false value.
        try {
            boolean isScheduleActive = false;
            if (location instanceof ArloLocation) {
                ArloLocation loc = (ArloLocation) location;
                // For an automation location, the schedule is active when the first active
                // schedule id equals the location's schedule id. An empty active list means not
                // active.
                isScheduleActive = loc.getSchedule() != null
                        && ((ArloLocation) location).getActiveSchedules().size() > 0
                        && loc.getSchedule().getScheduleId().equals(((ArloLocation) location).getActiveSchedules().get(0));
            } else {
                isScheduleActive = ((BaseStation) location).getScheduleForBasestation().isActive();
            }
            // Geofencing wins over the schedule, so the schedule row is selected only when
            // geofencing is not active.
            scheduleActiveSelected = isScheduleActive && !geofencingActive;
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (BaseMode mode : baseModes){

            EntryItemRadio item;
            String description;
            int icon;
            int preferredIndex = -1;

            switch (mode.getModeType()) {
                case ARMED:
                    description = getString(isArloQ ? R.string.mode_armed_description : R.string.mode_armed_description_g3);
                    icon = R.drawable.ic_mode_armed;
                    preferredIndex = 0;
                    armedFound = true;
                    break;
                case DISARMED:
                    description = getString(isArloQ ? R.string.mode_disarmed_description : R.string.mode_disarmed_description_g3);
                    icon = R.drawable.ic_mode_disarmed;
                    // Armed goes to index 0 and disarmed goes right after armed if armed has
                    // already been placed. Example order custom C, disarmed D, armed A: [C], then
                    // D at min(1,0)=0 gives [D,C], then A at 0 gives [A,D,C]. Order A, C, D: [A],
                    // [A,C], then D at min(2,1)=1 gives [A,D,C].
                    preferredIndex = armedFound ? 1 : 0;
                    disarmedFound = true;
                    break;
                default:
                    icon = R.drawable.ic_mode_custom;
                    description = getString(R.string.mode_custom_description);
            }

            item = new EntryItemRadio(mode.getModeName(), description);
            item.setItemObject(mode);
            item.setClickable(true);
            // Rows of a shared location, and the DISARMED row, get no edit icon;
            // onSettingEditClicked applies the same rules.
            item.setEditable(!isSharedArloLocation && mode.getModeType() != BaseMode.ModeType.DISARMED);
            item.setCustomLayout(true);
            item.setTitleTypeface(AppTypeface.BOLD);
            item.setDrawableId(icon);
            item.setTextColorIdOnSelected(null);
            item.setSubtitleTextColorId(R.color.arlo_gray_section_name);
            item.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            item.setColorFilterForDeselectedState(new PorterDuffColorFilter(0xffe8e8e8, PorterDuff.Mode.SRC_IN));
            // A mode row is selected only when it is the active mode, a base station has not
            // overridden its mode, and neither the schedule nor geofencing is selected. This keeps
            // at most one kind of automation selected.
            if (mode.equals(location.getActiveMode()) &&
                    (location instanceof ArloLocation || !((BaseStation) location).isModeOverridden())
                    && !scheduleActiveSelected && !geofencingActive) {
                item.setSelected(true);
            }

            if (preferredIndex > -1) {
                // Math.min keeps the insert index within the list size. Without it, inserting at
                // index 1 into an empty list would throw.
                int index = Math.min(mItems.size(), preferredIndex);
                mItems.add(index, item);
            } else {
                mItems.add(item);
            }
        }

        // The schedule row appears for every base station, and for an automation location only
        // when it has schedules.
        if (!location.hasAutomation() || location.hasSchedules()) {
            // add schedule item
            scheduleItem = new EntryItemRadio(getString(R.string.base_station_schedule_label_title),
                    getString(R.string.mode_schedule_description));
            scheduleItem.setClickable(true);
            // Editing needs a permissions object that allows schedule editing; with no permissions
            // object the row cannot be edited.
            scheduleItem.setEditable(location.getPermissions() != null && location.getPermissions().canScheduleEdit());
            scheduleItem.setCustomLayout(true);
            scheduleItem.setTitleTypeface(AppTypeface.BOLD);
            scheduleItem.setDrawableId(R.drawable.ic_mode_schedule);
            scheduleItem.setTextColorIdOnSelected(null);
            scheduleItem.setSubtitleTextColorId(R.color.arlo_gray_section_name);
            scheduleItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            scheduleItem.setColorFilterForDeselectedState(new PorterDuffColorFilter(0xffe8e8e8, PorterDuff.Mode.SRC_IN));
            scheduleItem.setSelected(scheduleActiveSelected);

            if (armedFound && disarmedFound) {
                // With armed and disarmed both present, the schedule goes right after them.
                // Example: [A,D,C] becomes [A,D,S,C]. If either is missing, the schedule goes
                // first: [D,C] becomes [S,D,C].
                int posInList = Math.min(mItems.size(), RESERVED_SCHEDULE_POSITION);
                mItems.add(posInList, scheduleItem);
            } else {
                mItems.add(0, scheduleItem);
            }
        }

        if (shouldDisplayGeofencingOption()) {
            // add geofencing item
            geofencingItem = new EntryItemRadio(getString(R.string.geo_label_geofencing), null);
            geofencingItem.setSubtitle(getString(R.string.mode_geofencing_description));
            geofencingItem.setSubtitleTextColorId(R.color.arlo_gray_section_name);
            geofencingItem.setClickable(true);
            geofencingItem.setEditable(!isSharedArloLocation);
            geofencingItem.setCustomLayout(true);
            geofencingItem.setTitleTypeface(AppTypeface.BOLD);
            geofencingItem.setDrawableId(R.drawable.ic_mode_geofencing);
            geofencingItem.setTextColorIdOnSelected(null);
            geofencingItem.setCustomLayoutResource(R.layout.list_item_entry_left_check_edit);
            geofencingItem.setColorFilterForDeselectedState(new PorterDuffColorFilter(0xffe8e8e8, PorterDuff.Mode.SRC_IN));
            geofencingItem.setSelected(geofencingActive);

            if (armedFound && disarmedFound) {
                // The geofencing row follows the schedule in the same way. Example: [A,D,S,C]
                // becomes [A,D,S,G,C]. Without both armed and disarmed it goes at index 1, so
                // [S,D,C] becomes [S,G,D,C].
                int posInList = Math.min(mItems.size(), RESERVED_GEOFENCING_POSITION);
                mItems.add(posInList, geofencingItem);
            } else {
                mItems.add(Math.min(mItems.size(), 1), geofencingItem);
            }
        }

        // Must come last; the adapter shows mItems directly and redraws only after this
        // notification.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotification(IBSNotification notify) {
        // Refreshes on notifications whose resource names modes, schedule, active automations, the
        // states resource or anything ending in "states", or whose resource type is modes or
        // schedule. Other notifications are ignored.
        if (notify != null && (notify.getResource() != null &&
                (notify.getResource().contentEquals(HttpApi.BS_RESOURCE.modes.toString())
                        || notify.getResource().contentEquals(HttpApi.BS_RESOURCE.schedule.toString())
                        || notify.getResource().contentEquals(HttpApi.BS_RESOURCE.activeAutomations.toString())
                        || notify.getResource().contentEquals("com.torvilor.android.RESOURCE_STATES")
                        || notify.getResource().endsWith("states")) || (
                        notify.getResourceType() == HttpApi.BS_RESOURCE.modes
                                || notify.getResourceType() == HttpApi.BS_RESOURCE.schedule))) {
            Activity a = getActivity();
            final ModeViewFragment fragment = this;
            // The paused flag is read when the runnable runs rather than when it is posted, so a
            // pause that happens in between still stops the rebuild.
            a.runOnUiThread(() -> {
                if (!bWasPaused) {
                    fragment.refresh();
                }
            });
        }
    }

    /**
     * Pops one back stack entry if there is one and hides the keyboard. It returns true whenever a
     * fragment manager exists, even with an empty stack, and false when there is none or anything
     * throws.
     */
    public boolean onBackPressed() {
        try {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate();
                }

                ArloFragment.hideSoftKeyboard(this.getActivity());

                return true;
            }

            return false;

        } catch (Throwable t) {
            Log.e(TAG_LOG, "Throwable caught in ModeViewFragment onBackPressed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Instantiates the given class, which must be a CommonFlowBaseFragment with a no-argument
     * constructor, and puts it in the mode tab frame. The return value is the commit id, or -1 if
     * the class is null, cannot be created, or the commit throws.
     */
    public int nextFragment(SupportFragmentKlassBundle fb) {
        int transactionID = -1;
        Class fragmentClass = fb.getFragmentKlass();
        if (fragmentClass == null) {
            return -1;
        }

        Bundle args = fb.getArgs();
        String fragmentClassName = fragmentClass.getName();
        CommonFlowBaseFragment fragment = null;
        try {
            fragment = (CommonFlowBaseFragment) fragmentClass.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }

        if (args != null) {
            fragment.setArguments(args);
        }

        try {
            // replace removes whatever was in the frame, and addToBackStack under the class name
            // lets onBackPressed bring the previous content back.
            transactionID = getFragmentManager().beginTransaction()
                    .replace(R.id.mode_tab_frame_layout, fragment)
                    .addToBackStack(fragmentClassName)
                    .commit();

            return transactionID;
        } catch (Throwable t) {
            Log.e("fragment error", "Error committing fragment");
            t.printStackTrace();
        }

        return transactionID;
    }

    @Override
    public void onTextCmdClick(String text) {
        // The header bar reports clicks by text, so the back command is recognised by matching the
        // localized back label.
        if (text.contentEquals(getString(R.string.activity_back))) {
            //back button
            onBackPressed();
        }

    }


    @Override
    public void onHttpFinished(boolean success, int errorCode, String errorMessage) {

        if (success) {
            Log.d(TAG, "==== BS setMode request accepted by hmsweb.Waiting for basestation response .... ======");
        } else {
            Log.e(TAG, "Basestation setMode request failed on hmsweb. Error ID:" + errorCode + " Error message:" + errorMessage);
            AppSingleton.getInstance().stopWaitDialog();
        }
    }

    @Override
    public void parseJsonResponseObject(JSONObject msg) {
        HttpApi.BS_ACTION action;
        String sAction;
        try {
            sAction = msg.getString("action");
            // "new" is a Java keyword and cannot be an enum constant name, so that action is
            // mapped to NEW by hand. Any other name goes through valueOf, which throws for unknown
            // names and falls into the alert below.
            if (sAction.equals("new")) {
                action = HttpApi.BS_ACTION.NEW;
            } else {
                action = HttpApi.BS_ACTION.valueOf(msg.getString("action"));
            }


            if (action == HttpApi.BS_ACTION.deleted) {

                String resource = msg.getString("resource");
                // The mode id is whatever follows the first slash of the resource. Example:
                // "modes/m3" gives "m3". With no slash, indexOf returns -1 and the whole resource
                // string is used.
                String modeID = resource.substring(resource.indexOf("/") + 1);
                ((BaseStation) location).removeMode(modeID);
                refresh();
            }
            AppSingleton.getInstance().stopWaitDialog();
        } catch (Throwable t) {
            try {
                Log.e(TAG, "Mode parsing failed", t);
                // On any parse failure the raw reply, indented by two spaces, is shown under the
                // generic error text. If showing the alert fails too, the nested catch still
                // closes the wait dialog.
                Alert a = new Alert(getActivity(), Alert.ALERT_TYPE.ERROR);

                a.show(this.getString(android.R.string.dialog_alert_title),
                        this.getString(R.string.error_operation_failed) + "\n" + msg.toString(2));
                AppSingleton.getInstance().stopWaitDialog();
            } catch (Throwable t1) {
                t1.printStackTrace();
                AppSingleton.getInstance().stopWaitDialog();
            }
        }
    }


    @Override
    public void parseJsonResponseArray(JSONArray msg) {
        Log.d("", "parseJsonResponseArray called");
    }

    @Override
    public void onHttpSSEFailed(boolean isTimeout, int errorCode, String errorDesc, String transId) {
        // A timeout gets the base station no-response text, and any other failure shows the
        // description it came with.
        AppSingleton.getInstance().stopWaitDialog();
        VuezoneModel.reportUIError("",
                isTimeout ? this.getResources().getString(R.string.error_base_station_timeout_no_response) :
                        errorDesc);
    }

    /**
     * Handles the reply to a base station mode set. The base station parses the modes itself, the
     * list is rebuilt on the UI thread, and a modes notification is sent so other listeners
     * update.
     */
    private class ModesBSResponseProcessor implements IAsyncSSEResponseProcessor {
        private BaseStation bs;

        public ModesBSResponseProcessor(BaseStation bs) {
            this.bs = bs;
        }

        @Override
        public void onHttpFinished(boolean success, int errorCode, String errorMessage) {
            // As with the fragment's own handler, success here only means the request was
            // accepted; the dialog closes when parseJsonResponseObject runs.
            if (!success) {
                AppSingleton.getInstance().stopWaitDialog();

                VuezoneModel.reportUIError(null, errorMessage == null ?
                        AppSingleton.getInstance().getString(R.string.error_operation_failed) : errorMessage);
            }
        }

        @Override
        public synchronized void parseJsonResponseObject(JSONObject msg) {
            if (bs != null) {
                bs.parseJsonResponseObjectModes(msg);
            }

            // The model update above happens even if the fragment is detached; only the dialog
            // close and refresh are skipped when there is no activity.
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppSingleton.getInstance().stopWaitDialog();
                        refresh();
                    }
                });
            }

            // Sent after the model update above, so listeners reacting to the modes notification
            // read the new state.
            SseUtils.sendTransactionSseNotification(HttpApi.BS_RESOURCE.modes, IBSNotification.ACTION.IS);
        }

        @Override
        public void parseJsonResponseArray(JSONArray msg) {
            AppSingleton.getInstance().stopWaitDialog();
        }

        @Override
        public void onHttpSSEFailed(boolean isTimeout, int errorCode, String errorDesc, String transId) {
            // Failures show a dialog with a fixed title and an OK button. A timeout gets its own
            // message, and other errors put the description, or an empty string, into the
            // mode-error text.
            if (getActivity() != null) {
                ((AppSingleton) getActivity().getApplication()).stopWaitDialog();
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(ModeViewFragment.this.getResources().getString(R.string.status_label_error));
                if (isTimeout) {
                    builder.setMessage(ModeViewFragment.this.getResources().getString(R.string.error_base_station_timeout_getting_modes));
                } else {
                    builder.setMessage(ModeViewFragment.this.getResources().getString(R.string.error_apply_mode, errorDesc == null ? "" : errorDesc));
                }
                builder.setPositiveButton(ModeViewFragment.this.getResources().getString(R.string.activity_ok), null);
                VuezoneModel.setArloTheme(builder.show());
            }
        }
    }

    /**
     * The location parameter hides the field of the same name, so everything below acts on the
     * argument. The processor is called exactly once on every path, unless a base station never
     * answers and its request call reports success.
     */
    public void setScheduleActive(final boolean active, final BaseLocation location,
                                     final IAsyncResponseProcessor processor) {
        try {

            if (location != null) {

                // A base station is skipped if it has no schedule or its schedule is already in
                // the requested state. Other location types always go ahead. A skipped call still
                // reports success, which lets callers chain it without checking first.
                if (!(location instanceof BaseStation) ||
                        (((BaseStation) location).getScheduleForBasestation() != null &&
                                active != ((BaseStation) location).getScheduleForBasestation().isActive())) {

                    if (location.hasAutomation()) {

                        // An empty list turns the schedule off; a one-element list with the
                        // location's schedule turns it on. The schedule is marked enabled in both
                        // cases before the request.
                        final ArrayList<ArloSchedule> activeSchedules = new ArrayList<>();
                        if (active) {
                            activeSchedules.add(((ArloLocation) location).getSchedule());
                        }
                        ((ArloLocation) location).getSchedule().setEnabled(true);



                        HttpApi.getInstance().setActiveArloAutomations(location.getLocationGatewayDeviceId(),
                                null, activeSchedules, (success, errorCode, errorMessage) -> {
                                    if (success) {
                                        // After success the location stores the ids that were sent
                                        // and clears its active modes, the reverse of what
                                        // setActiveMode does.
                                        ArrayList<String> activeSchedulesIds = new ArrayList<>();
                                        for (ArloSchedule schedule : activeSchedules) {
                                            activeSchedulesIds.add(schedule.getScheduleId());
                                        }

                                        ArloLocation loc = (ArloLocation) location;
                                        loc.setActiveSchedules(activeSchedulesIds);
                                        loc.setActiveModes(new ArrayList<>());
                                    }

                                    if (processor != null) {
                                        processor.onHttpFinished(success, errorCode, errorMessage);
                                    }
                                });
                    } else {
                        // the schedule state is updated once the base station responds
                        HttpApi.getInstance().setScheduleActive((BaseStation) location, active, new IAsyncSSEResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int errorCode, String errorMessage) {
                                // For a base station the request result alone reports only
                                // failure. Success is reported after the event-stream reply, which
                                // is also when the local schedule state changes.
                                if (!success && processor != null) {
                                    processor.onHttpFinished(false, errorCode, errorMessage);
                                }
                            }

                            @Override
                            public void parseJsonResponseObject(JSONObject msg) {
                                ((BaseStation) location).getScheduleForBasestation().setActive(active);
                                if (processor != null) {
                                    processor.onHttpFinished(true, 0, null);
                                }
                            }

                            @Override
                            public void parseJsonResponseArray(JSONArray msg) {
                            }

                            @Override
                            public void onHttpSSEFailed(boolean isTimeout, int errorCode,
                                                        String errorDesc, String transId) {
                                if (processor != null) {
                                    processor.onHttpFinished(false, errorCode, errorDesc);
                                }
                            }
                        });
                    }
                } else {
                    if (processor != null) {
                        processor.onHttpFinished(true, 0, null);
                    }
                }
            } else {
                if (processor != null) {
                    processor.onHttpFinished(true, 0, null);
                }
            }
        } catch (Throwable t) {
            // Any throwable, such as a failed cast, is logged and reported as a failure with code
            // 0, so callers waiting on the processor still close their wait dialogs.
            Log.e(TAG_LOG, "onHttpSSEFailed Error");
            if (t.getMessage() != null) {
                Log.e(TAG_LOG, t.getMessage());
            }

            if (processor != null) {
                processor.onHttpFinished(false, 0, null);
            }
        }
    }

    /**
     * The positive button opens the system location settings. The negative button pushes the
     * geolocation-disabled screen, the same screen shown when the location permission is denied.
     */
    private void showEnableLocationPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.geo_setup_geofencing_pg_popup_dialog_title_arlo_would_like)
                .setPositiveButton(R.string.geo_setup_location_address_dialog_label_open_settngs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.geo_setup_geofencing_pg_popup_dialog_button_dont_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nextFragment(new SupportFragmentKlassBundle(null, GeoLocationDisabledFragment.class));
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The geofencing row needs a permissions object, the geolocation manager reporting that it is
     * working, and either edit rights or use rights with a geolocation already set up for this
     * location.
     */
    private boolean shouldDisplayGeofencingOption() {
        GeoLocationManager geoManager = AppSingleton.getInstance().getGeoLocationManager();
        ArloSmartPermissions perm = location.getPermissions();
        return perm != null && (perm.canEditGeofencing() || (perm.canUseGeofencing()
            && geoManager.existGeoLocationForLocation(location))) && geoManager.isWorking();
    }
}
