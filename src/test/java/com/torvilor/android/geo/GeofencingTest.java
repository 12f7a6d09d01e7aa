/*
 * Runs the geofencing flows end to end on a simulated phone with Play services: the setup wizard
 * and address search reached from the Mode tab, and the service that switches a base station's
 * mode as GPS fixes move in and out of a fence. Before each test the location permissions are
 * granted, a fix is set and the geofencing service is created and registered for binding. The
 * service is only started when a test calls startAsked, which hands it the start the program
 * requested. Screen helpers find shown views by walking the decor view, and cloud state is read
 * back through HttpApi calls that wait on one-element arrays.
 */
package com.torvilor.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.ModesTest;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.testing.PlayServicesPhone;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** Geofencing on a phone with Play services: set up from the Mode tab, then the phone's location switches the mode. */
@Config(application = PlayServicesPhone.class)
public class GeofencingTest extends CloudTestBase {

    /**
     * The base station unique id that the wizard's new location is stored under (checked at 482);
     * the unreadable location added at 539 uses it too.
     */
    private static final String HOME = "3CA7X-100-20000001_4R06BR0000001";
    /**
     * A bare device id, passed to activeModeOf for the second location's base station.
     */
    private static final String CABIN = "4R08LC0000001";
    /**
     * The only address the search dialog should list for the query "harbor portland"; it must then
     * reach the summary and the stored location.
     */
    private static final String HARBOR = "77 Harbor Rd, Portland, ME 04101, USA";

    private ServiceController<GeoLocationService> service;
    /**
     * Start ids handed to startCommand: each delivered start gets the next number, the first being
     * 1.
     */
    private int starts;

    /**
     * The user lets the program use the phone's location; the phone's GPS has a fix at the lake. The
     * phone runs the program's geofencing service (Robolectric neither creates a service nor binds to
     * it): the service is there for the program to bind to, and {@link #startAsked} delivers a start
     * the program asked for.
     */
    @Before
    public void phone() {
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Only the network provider is enabled here; location() later switches GPS and network
        // together.
        shadowOf((LocationManager) AppSingleton.getInstance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Tests start at this point, which the tracking tests use as the away position (41.2,
        // -74.3).
        fix(41.2, -74.3);
        // create() runs only onCreate; no start command reaches the service until startAsked
        // delivers one.
        service = Robolectric.buildService(GeoLocationService.class).create();
        Intent bind = new Intent(AppSingleton.getInstance(), GeoLocationService.class);
        // Registers the binder returned by onBind for this exact intent, so a bindService call
        // with an equal intent connects to this service instance.
        shadowOf(AppSingleton.getInstance()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    /** The service stops with the test (its listeners are the program's, kept across tests). */
    @After
    public void stopService() {
        service.destroy();
    }

    /** The phone starts the geofencing service that the program (or its receiver) asked to start. */
    private void startAsked() throws Exception {
        final Intent[] start = new Intent[1];
        waitFor("the geofencing service asked to start", () -> {
            // getNextStartedService takes intents off the queue of started services, so starts for
            // other services are consumed and dropped while polling; start[0] keeps the first
            // match even when later polls find nothing.
            Intent asked = shadowOf(AppSingleton.getInstance()).getNextStartedService();
            if (asked != null && asked.getComponent() != null && GeoLocationService.class.getName().equals(asked.getComponent().getClassName())) {
                start[0] = asked;
            }
            return start[0] != null;
        });
        // Delivers the captured intent with flags 0 and a fresh start id, as the system would
        // after startService.
        service.withIntent(start[0]).startCommand(0, ++starts);
    }

    /** The phone's GPS gives a fix. */
    private static void fix(double latitude, double longitude) {
        // The fix is labelled as GPS and stamped with the current wall-clock time before the
        // location manager delivers it as the phone's location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppSingleton.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Signs in and opens the location's modes on the Mode tab, once they offer geofencing. */
    private static MainScreenActivity modesOf(String location) throws Exception {
        MainScreenActivity main = signInToMainScreen();
        TabLayout tabs = main.findViewById(R.id.main_screen_tab_layout);
        // Taps every tab whose text equals the Mode label; contentEquals compares the String with
        // the tab's CharSequence text.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.navigation_label_mode).contentEquals(tabs.getTabAt(i).getText())) {
                tap(tabs.getTabAt(i).view);
            }
        }
        ModesTest.openLocation(main, location);
        // The location's list counts as loaded once a Geofencing row appears among its titles.
        waitFor("the location's modes", () -> rows(main).contains(main.getString(R.string.geo_label_geofencing)));
        return main;
    }

    /**
     * Titles of all adapter items in the modes list, including rows not laid out on screen; the
     * result is empty when the list is not in the view tree. Each item is cast to EntryItemRadio.
     */
    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView modes = screen.findViewById(R.id.modes_listview);
        for (int i = 0; modes != null && i < modes.getCount(); i++) {
            titles.add(((EntryItemRadio) modes.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The shown list's row that shows the text, once the list is scrolled to it as the user scrolls. */
    private static View row(Activity screen, int listId, String text) throws Exception {
        final View[] found = new View[1];
        waitFor("a row showing " + text, () -> {
            ListView list = (ListView) shown(screen.getWindow().getDecorView(), listId);
            // Only the children currently laid out are searched, not the whole adapter.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list != null) {
                // Selecting the last visible position moves it to the top, so the next poll sees
                // the rows below it. For example, with rows 0 to 5 laid out and the text on row 8,
                // the next poll sees roughly rows 5 to 10.
                list.setSelection(list.getLastVisiblePosition()); // scrolls on
            }
            return false;
        });
        return found[0];
    }

    private static void tapRow(Activity screen, int listId, String text) throws Exception {
        tap(row(screen, listId, text));
    }

    /**
     * Depth-first collection of every shown TextView's text in layout order. A hidden group adds
     * nothing, because isShown is false for all of its descendants too.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static View shown(View view, int id) {
        // Matches a view by id only if it is shown, that is, it and all its ancestors are visible,
        // so a hidden copy of the same id on another page is ignored.
        return findView(view, View.class, found -> found.getId() == id && found.isShown());
    }

    /** Taps the shown view once it shows and is enabled (the header bar's Next, Done: three_action_command_right). */
    private static void tap(Activity screen, int id) throws Exception {
        // The tap waits until the view is both shown and enabled, so a header button that stays
        // disabled until the input is valid is not tapped too early.
        waitFor("a shown view to tap", () -> shown(screen.getWindow().getDecorView(), id) != null
                && shown(screen.getWindow().getDecorView(), id).isEnabled());
        tap(shown(screen.getWindow().getDecorView(), id));
        waitFor("the next screen", () -> true);
    }

    private static View mapIn(View view) {
        // The loop never descends into a MapView's own children; a hidden MapView returns null, so
        // the search moves on to the next sibling.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof MapView) && i < ((ViewGroup) view).getChildCount(); i++) {
            View map = mapIn(((ViewGroup) view).getChildAt(i));
            if (map != null) {
                return map;
            }
        }
        return view instanceof MapView && view.isShown() ? view : null;
    }

    private static void type(Activity screen, int id, String text) throws Exception {
        waitFor("a field to type in", () -> shown(screen.getWindow().getDecorView(), id) != null);
        ((EditText) shown(screen.getWindow().getDecorView(), id)).setText(text);
        // Every call both fills the field and taps the header's right action, so it also moves the
        // wizard on a step.
        tap(screen, R.id.three_action_command_right);
    }

    /** The locations the stand-in holds. */
    private static JSONArray geoLocationsInTheStandIn() throws Exception {
        final JSONArray[] list = new JSONArray[1];
        HttpApi.getInstance().loadGeoLocations(new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseArray(JSONArray json) { list[0] = json; }
            @Override public void parseJsonResponseObject(JSONObject json) { }
            // A failed request stores an empty array, so the wait ends and the caller sees no
            // locations instead of waiting forever.
            @Override public void onHttpSSEFailed(boolean isError, int code, String message, String body) { list[0] = new JSONArray(); }
            @Override public void onHttpFinished(boolean success, int code, String message) { if (!success) list[0] = new JSONArray(); }
        });
        waitFor("locations", () -> list[0] != null);
        return list[0];
    }

    /** The mode the stand-in's base station has active, as the program asks it over the relay. */
    private static String activeModeOf(String baseStation) throws Exception {
        ModesTest.Reply modes = new ModesTest.Reply();
        // The reply's event carries the base station's properties; "active" holds a mode id such
        // as mode0 or mode1, which is what this returns.
        HttpApi.getInstance().manageMode(DeviceUtils.getInstance().getBaseStation(baseStation), null, HttpApi.BS_ACTION.get, modes, null, null);
        waitFor("modes", () -> modes.ok != null);
        return modes.event.getJSONObject("properties").getString("active");
    }

    /**
     * Waits until the Mode tab's row of the location shows that mode as its active one. Its modes and
     * schedule come on the ping that the event stream starts; a ping lost to an earlier stream is
     * sent again (as ModesTest does).
     */
    private static void shows(Activity main, String location, String mode) throws Exception {
        // The deadline for re-sending the ping, first 3 s after the wait starts and then every 3
        // s: restartPing runs once past 3 s, once past 6 s, and so on.
        final long[] next = {System.currentTimeMillis() + 3000};
        waitFor(location + " showing " + mode + " on the Mode tab", () -> {
            if (System.currentTimeMillis() > next[0]) {
                SseUtils.restartPing();
                next[0] += 3000;
            }
            ListView list = main.findViewById(R.id.select_basestation_listview);
            // The first row that shows the location name decides the result; if it shows a
            // different mode, the wait goes on.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = texts(list.getChildAt(i), new ArrayList<>());
                if (row.contains(location)) {
                    return row.contains(mode);
                }
            }
            return false;
        });
    }

    /** Home or away: what the stand-in last heard from this phone about the location. */
    private static String reportedMode(String geoLocation) throws Exception {
        final JSONArray[] phones = new JSONArray[1];
        HttpApi.getInstance().getGeoSmartDevicesForGeoLocation(geoLocation, new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseArray(JSONArray json) { phones[0] = json; }
            @Override public void parseJsonResponseObject(JSONObject json) { }
            @Override public void onHttpSSEFailed(boolean isError, int code, String message, String body) { phones[0] = new JSONArray(); }
            @Override public void onHttpFinished(boolean success, int code, String message) { if (!success) phones[0] = new JSONArray(); }
        });
        waitFor("the location's phones", () -> phones[0] != null);
        // This phone's entry is found by its device identifier. The result is null when the phone
        // is missing or the entry has no mode, and the callers' waits treat null as not yet
        // reported.
        for (int i = 0; i < phones[0].length(); i++) {
            if (phones[0].getJSONObject(i).getString("id").equals(DeviceIdentifierUtils.getDeviceIdentifier())) {
                return phones[0].getJSONObject(i).optString("mode", null);
            }
        }
        return null;
    }

    @Test
    public void leavingAndArrivingSwitchTheModeAndTheBootBroadcastStartsTrackingAgain() throws Exception {
        // At home, the user adds this phone to Home Base's geofencing (set up earlier on another
        // phone), saves, turns geofencing on and goes back to the locations.
        fix(40.7484, -73.9857);
        // 40.7484, -73.9857 is the home point inside Home Base's fence; 41.2, -74.3 is outside it.
        MainScreenActivity main = modesOf("Home Base");
        turnOnWithThisPhone(main);
        // Turning geofencing on makes the program ask for the service to start; this delivers that
        // start.
        startAsked();
        tap(main, R.id.three_action_commad_left); // back to the locations
        // The phone must be reported at home before the moves below, so each mode switch is caused
        // by a change of fix.
        waitFor("this phone reported at home", () -> "home".equals(reportedMode("geo1")));
        shows(main, "Home Base", main.getString(R.string.default_mode_disarmed));

        fix(41.2, -74.3); // leaving
        shows(main, "Home Base", main.getString(R.string.default_mode_armed));
        // Leaving makes mode1 (armed) active, and arriving makes mode0 (disarmed) active, as the
        // two Mode-tab checks show.
        assertEquals("mode1", activeModeOf(ModesTest.BS));
        fix(40.7484, -73.9857); // arriving
        shows(main, "Home Base", main.getString(R.string.default_mode_disarmed));
        assertEquals("mode0", activeModeOf(ModesTest.BS));

        // The phone restarts while it is taken away: its service is gone until the boot broadcast
        // starts it again, and tracking finds the phone away.
        service.destroy();
        service = Robolectric.buildService(GeoLocationService.class).create();
        // The away fix is set before the boot broadcast, so the tracking it restarts first sees
        // the phone away.
        fix(41.2, -74.3);
        AppSingleton.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        startAsked();
        shows(main, "Home Base", main.getString(R.string.default_mode_armed));
        assertEquals("mode1", activeModeOf(ModesTest.BS));

        // Location off while arriving, then on: the providers' broadcast starts tracking again.
        location(false);
        // The home fix arrives while both providers are off; only switching them back on lets
        // tracking act on it.
        fix(40.7484, -73.9857);
        location(true);
        shows(main, "Home Base", main.getString(R.string.default_mode_disarmed));
    }

    /** On the open location's modes, the user adds this phone to its geofencing, saves and turns geofencing on. */
    private static void turnOnWithThisPhone(Activity main) throws Exception {
        // The pencil inside the Geofencing row opens the location's geofencing settings; tapping
        // the row itself at 421 is what switches geofencing on.
        tap(findView(row(main, R.id.modes_listview, main.getString(R.string.geo_label_geofencing)), View.class, pencil -> pencil.getId() == R.id.mode_item_pencil_layout));
        tapRow(main, R.id.modesListView, main.getString(R.string.geo_setup_enabled_devices_pg_title));
        // This phone is ticked by its device name in the list of the account's phones.
        tapRow(main, R.id.listView, AppSingleton.getInstance().getDeviceName());
        tap(main, R.id.three_action_command_right); // done
        tap(main, R.id.three_action_command_right); // save
        tapRow(main, R.id.modes_listview, main.getString(R.string.geo_label_geofencing));
    }

    @Test
    public void aSecondLocationTurnedOnWhileTheFirstIsTrackedSwitchesItsModeToo() throws Exception {
        fix(40.7484, -73.9857); // at home, within both locations' fences
        MainScreenActivity main = modesOf("Home Base");
        turnOnWithThisPhone(main);
        startAsked();
        // The first location must be reported before moving on, so the running service is already
        // tracking it when the second is turned on.
        waitFor("this phone reported at home", () -> "home".equals(reportedMode("geo1")));
        tap(main, R.id.three_action_commad_left); // back to the locations
        ModesTest.openLocation(main, "Cabin");
        // No startAsked follows this setup, so the service already running has to pick up the
        // second location by itself.
        turnOnWithThisPhone(main);
        waitFor("this phone reported at the cabin", () -> "home".equals(reportedMode("geo2")));
        tap(main, R.id.three_action_commad_left);

        fix(41.2, -74.3); // leaving both
        shows(main, "Home Base", main.getString(R.string.default_mode_armed));
        shows(main, "Cabin", main.getString(R.string.default_mode_armed));
        assertEquals("mode1", activeModeOf(ModesTest.BS));
        assertEquals("mode1", activeModeOf(CABIN));
    }

    /** The user turns the phone's location on or off. */
    private static void location(boolean on) throws Exception {
        ShadowLocationManager phone = shadowOf((LocationManager) AppSingleton.getInstance().getSystemService(Context.LOCATION_SERVICE));
        // Both providers are switched together, which is what the tracking in the first test
        // reacts to.
        phone.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        phone.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        waitFor("the providers' broadcast", () -> true);
    }

    @Test
    public void aGeofenceIsSetUpForTheHomeLocationWithThisPhone() throws Exception {
        MainScreenActivity main = modesOf("Home");
        // For this location, tapping the Geofencing row leads into the setup wizard that the steps
        // below walk through.
        tapRow(main, R.id.modes_listview, main.getString(R.string.geo_label_geofencing));
        // The map centres on the phone's fix; the user picks the large radius and taps the map beside it.
        tap(main, R.id.radius_container);
        // Child 2 is the third listed radius; it must match entry [2] of the radius labels
        // (checked at 459) and be stored as 1500 (checked at 485).
        tap(((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewRadius)).getChildAt(2));
        waitFor("the large radius", () -> shownTexts(main).contains(main.getString(R.string.geo_setup_geofencing_pg_button_label_radius) + ": " + main.getResources().getStringArray(R.array.geofencing_radius)[2]));
        View map = mapIn(main.getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the map at (60, 60).
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 60, 0));
        tap(main, R.id.three_action_command_right);
        // The geocoder finds the address of the point tapped, so the wizard asks only for a name.
        type(main, R.id.editLocationName, "Lake house");
        // The first mode list picks the away mode (armed) and the second the home mode (disarmed);
        // they are stored as mode1 and mode0.
        tapRow(main, R.id.listView, main.getString(R.string.default_mode_armed));
        tap(main, R.id.three_action_command_right); // away
        tapRow(main, R.id.listView, main.getString(R.string.default_mode_disarmed));
        tap(main, R.id.three_action_command_right); // home
        waitFor("the account's phones", () -> shownTexts(main).contains(AppSingleton.getInstance().getDeviceName()));
        tap(main, R.id.three_action_command_right); // this phone, ticked for the new location
        waitFor("the summary", () -> shownTexts(main).contains("Lake house"));
        tap(main, R.id.three_action_command_right); // done
        waitFor("ready", () -> shownTexts(main).contains(main.getString(R.string.geo_setup_complete_pg_label_geofencing_ready, "Home")));
        tap(main, R.id.three_action_command_right); // finish
        // Geofencing counts as on once the Geofencing row's radio item is selected.
        waitFor("geofencing on", () -> rows(main).contains(main.getString(R.string.geo_label_geofencing)) && ((EntryItemRadio) ((ListView) main.findViewById(R.id.modes_listview))
                .getItemAtPosition(rows(main).indexOf(main.getString(R.string.geo_label_geofencing)))).isSelected());

        JSONArray stored = geoLocationsInTheStandIn();
        // The new location is taken to be the last one the cloud returns.
        JSONObject lake = stored.getJSONObject(stored.length() - 1);
        assertEquals(HOME, lake.getJSONArray("uniqueIds").getString(0));
        assertEquals("Lake house", lake.getString("name"));
        assertEquals("350 Fifth Avenue, New York, NY 10118, USA", lake.getString("address"));
        assertEquals(1500, lake.getInt("geoRadius"));
        assertTrue(lake.getBoolean("geoEnabled"));
        assertEquals("mode1", lake.getString("awayMode"));
        assertEquals("mode0", lake.getString("homeMode"));
        assertEquals(DeviceIdentifierUtils.getDeviceIdentifier(), lake.getJSONArray("smartDevices").getString(0));
    }

    @Test
    public void anAddressFoundByTheSearchBecomesTheFencesAddress() throws Exception {
        MainScreenActivity main = modesOf("Home Base");
        tap(findView(row(main, R.id.modes_listview, main.getString(R.string.geo_label_geofencing)), View.class, pencil -> pencil.getId() == R.id.mode_item_pencil_layout));
        tap(main, R.id.addressContainer);
        Dialog search = ShadowDialog.getLatestDialog();
        EditText address = search.findViewById(R.id.editAddress);
        // The field is cleared first so the typed query replaces the existing address instead of
        // being appended to it.
        tap(search.findViewById(R.id.imageReset));
        // A query that matches nothing must show the not-found text.
        address.setText("Lighthouse Lane");
        TextView notFound = search.findViewById(R.id.textNotFound);
        waitFor("not found", notFound::isShown);
        assertEquals(main.getString(R.string.geo_address_hint_label_address_not_found), notFound.getText().toString());
        address.setText("harbor portland");
        ListView found = search.findViewById(R.id.listViewHints);
        // The second query must give exactly one hint, the harbor address.
        waitFor("the found address", () -> found.isShown() && found.getChildCount() == 1);
        assertEquals(HARBOR, ((TextView) found.getChildAt(0)).getText().toString());
        tap(found.getChildAt(0));
        waitFor("the address on the summary", () -> shownTexts(main).contains(HARBOR));
        tap(main, R.id.three_action_command_right); // save
        waitFor("the location's modes again", () -> shown(main.getWindow().getDecorView(), R.id.modes_listview) != null);
        // Home Base's location is the first one the cloud returns, and it now holds the searched
        // address.
        assertEquals(HARBOR, geoLocationsInTheStandIn().getJSONObject(0).getString("address"));
    }

    @Test
    public void aRadiusPickedBeforeTheSearchedAddressStaysOnTheMap() throws Exception {
        MainScreenActivity main = modesOf("Home Base");
        tap(findView(row(main, R.id.modes_listview, main.getString(R.string.geo_label_geofencing)), View.class, pencil -> pencil.getId() == R.id.mode_item_pencil_layout));
        tap(main, R.id.radius_container);
        // The radius is picked before the address is changed, so the last check shows whether
        // choosing an address keeps the radius.
        tap(((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewRadius)).getChildAt(2));
        String large = main.getString(R.string.geo_setup_geofencing_pg_button_label_radius) + ": " + main.getResources().getStringArray(R.array.geofencing_radius)[2];
        waitFor("the large radius", () -> shownTexts(main).contains(large));
        tap(main, R.id.addressContainer);
        Dialog search = ShadowDialog.getLatestDialog();
        tap(search.findViewById(R.id.imageReset));
        ((EditText) search.findViewById(R.id.editAddress)).setText("harbor portland");
        ListView found = search.findViewById(R.id.listViewHints);
        waitFor("the found address", () -> found.isShown() && found.getChildCount() == 1);
        tap(found.getChildAt(0));
        waitFor("the address on the summary", () -> shownTexts(main).contains(HARBOR));
        assertTrue(shownTexts(main).contains(large));
    }

    @Test
    public void aStoredLocationThatCannotBeReadIsSkippedAndTheOthersKept() throws Exception {
        logIn();
        // No sign-in screen is opened here, so the device identifier is set up directly before the
        // cloud call.
        DeviceIdentifierUtils.init(AppSingleton.getInstance());
        // Built without a name: only coordinates, the small radius and an address are given, and
        // it is stored under HOME.
        GeoLocation unnamed = new GeoLocation(40.75, -73.98, GeoLocation.GEOFENCE_RADIUS.SMALL, "2 Lake Road");
        unnamed.setBSUID(HOME);
        final Boolean[] added = new Boolean[1];
        HttpApi.getInstance().addGeoLocation(unnamed, new IAsyncSSEResponseProcessor() {
            @Override public void parseJsonResponseArray(JSONArray json) { }
            @Override public void parseJsonResponseObject(JSONObject json) { }
            @Override public void onHttpSSEFailed(boolean isError, int code, String message, String body) { added[0] = false; }
            @Override public void onHttpFinished(boolean success, int code, String message) { added[0] = success; }
        });
        waitFor("new location", () -> added[0] != null);
        assertTrue(added[0]);

        GeoLocationManager manager = AppSingleton.getInstance().getGeoLocationManager();
        // Loading reads the stored locations; the wait ends once the manager reports it is ready.
        manager.startLoading();
        waitFor("locations", manager::isReady);
        // The unreadable location under HOME gives null, while the other base station's location,
        // geo1, still loads.
        assertEquals(null, manager.getGeoLocation(HOME));
        assertEquals("geo1", manager.getGeoLocation("3CA7X-100-20000001_4R01SB0000001").getId());
    }
}
