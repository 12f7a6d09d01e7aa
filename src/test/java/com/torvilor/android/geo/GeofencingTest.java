package com.torvilor.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Geofencing: a location is set up around a base station, and the phone leaving it switches the base station's mode. */
public class GeofencingTest extends CloudTestBase {

    private static final String BASE_STATION = "3CA7X-100-20000001_4R01SB0000001";
    private static final String BRIDGE = "3CA7X-100-20000001_4R06BR0000001";

    private void logInOnThisPhone() throws Exception {
        logIn();
        // As the program does once the session has started and the devices are shown (PhonePermissionManager).
        DeviceIdentifierUtils.init(AppSingleton.getInstance());
    }

    private static abstract class Processor implements IAsyncSSEResponseProcessor {
        @Override public void parseJsonResponseObject(JSONObject json) { }
        @Override public void parseJsonResponseArray(JSONArray json) { }
        @Override public void onHttpSSEFailed(boolean isError, int code, String msg, String ip) { }
    }

    @Test
    public void aLocationWithItsRadiusAndThisPhoneIsAddedAndReadBack() throws Exception {
        logInOnThisPhone();
        String phone = DeviceIdentifierUtils.getDeviceIdentifier();
        assertNotNull(phone);
        GeoLocation location = new GeoLocation(40.75, -73.98, GeoLocation.GEOFENCE_RADIUS.LARGE, "1 Lake Road");
        location.setName("Cabin");
        location.setBSUID(BRIDGE);
        location.setHomeMode("mode0");
        location.setAwayMode("mode1");
        location.addSmartDevice(phone);
        double radius = location.getRadius();

        final String[] id = new String[1];
        HttpApi.getInstance().addGeoLocation(location, new Processor() {
            @Override public void onHttpFinished(boolean success, int code, String message) {
                id[0] = success ? message : "failed";
            }
        });
        waitFor("new location", () -> id[0] != null);
        assertTrue(id[0].startsWith("geo"));

        GeoLocationManager manager = AppSingleton.getInstance().getGeoLocationManager();
        manager.startLoading();
        waitFor("locations", () -> manager.getGeoLocation(BRIDGE) != null);
        GeoLocation back = manager.getGeoLocation(BRIDGE);
        assertEquals(id[0], back.getId());
        assertEquals(radius, back.getRadius(), 0.01);
        assertTrue(back.hasSmartDevice(phone));
        assertEquals("mode1", back.getAwayMode());
        assertEquals("geo1", manager.getGeoLocation(BASE_STATION).getId());
    }

    @Test
    public void leavingTheLocationSwitchesTheBaseStationToTheAwayMode() throws Exception {
        logInOnThisPhone();
        final Boolean[] enabled = new Boolean[1];
        HttpApi.getInstance().setGeoLocationEnabled("geo1", true, new IAsyncResponseProcessor() {
            @Override public void onHttpFinished(boolean success, int code, String message) { enabled[0] = success; }
        });
        waitFor("geofencing on", () -> enabled[0] != null);
        assertTrue(enabled[0]);

        SseUtils.stopSse();
        waitFor("no event stream left over", () -> !SseUtils.isSseStarted());
        final List<JSONObject> events = new CopyOnWriteArrayList<>();
        HttpApi.getInstance().subscribeSseEvents((success, connection, event, subject) -> {
            if (success && event != null && event.getData() != null) {
                events.add(event.getData());
            }
        });
        waitFor("event stream", () -> !events.isEmpty());

        final int[] code = new int[1];
        HttpApi.getInstance().reportGeoDeviceState("geo1", false, (locationId, enter, status) -> code[0] = status);
        waitFor("report", () -> code[0] != 0);
        assertEquals(200, code[0]);
        waitFor("mode event", () -> {
            for (JSONObject e : events) {
                if ("modes".equals(e.optString("resource"))) {
                    return true;
                }
            }
            return false;
        });
        for (JSONObject e : events) {
            if ("modes".equals(e.optString("resource"))) {
                assertEquals("mode1", e.getJSONObject("properties").getString("active"));
            }
        }
        // The location's phones list this one as away.
        final JSONArray[] phones = new JSONArray[1];
        HttpApi.getInstance().getGeoSmartDevicesForGeoLocation("geo1", new Processor() {
            @Override public void parseJsonResponseArray(JSONArray json) { phones[0] = json; }
            @Override public void onHttpFinished(boolean success, int code, String message) { if (!success) phones[0] = new JSONArray(); }
        });
        waitFor("phones of the location", () -> phones[0] != null);
        String away = null;
        for (int i = 0; i < phones[0].length(); i++) {
            if (DeviceIdentifierUtils.getDeviceIdentifier().equals(phones[0].getJSONObject(i).getString("id"))) {
                away = phones[0].getJSONObject(i).getString("mode");
            }
        }
        assertEquals("away", away);
    }

    @Test
    public void aStoredLocationThatCannotBeReadIsSkippedAndTheOthersKept() throws Exception {
        logInOnThisPhone();
        GeoLocation unnamed = new GeoLocation(40.75, -73.98, GeoLocation.GEOFENCE_RADIUS.SMALL, "2 Lake Road");
        unnamed.setBSUID(BRIDGE);
        final Boolean[] added = new Boolean[1];
        HttpApi.getInstance().addGeoLocation(unnamed, new Processor() {
            @Override public void onHttpFinished(boolean success, int code, String message) { added[0] = success; }
        });
        waitFor("new location", () -> added[0] != null);
        assertTrue(added[0]);

        GeoLocationManager manager = AppSingleton.getInstance().getGeoLocationManager();
        manager.startLoading();
        waitFor("locations", manager::isReady);
        assertEquals(null, manager.getGeoLocation(BRIDGE));
        assertEquals("geo1", manager.getGeoLocation(BASE_STATION).getId());
    }
}
