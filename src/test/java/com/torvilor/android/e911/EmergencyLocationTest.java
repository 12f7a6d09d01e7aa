/*
 * Traces one emergency address through parsing, validation, serialisation and the server's reply.
 * A geocoding-style object with address_components is parsed into an EmergencyLocation, validated,
 * and turned into the request body. The location is then updated from a reply holding only
 * emergencyId and userId, and the fields that reply leaves out must survive. Changing just the
 * country to CA makes validation fail.
 */
package com.torvilor.android.e911;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torvilor.android.e911.setup.GeocodingEmergencyLocationParser;
import com.torvilor.android.e911.setup.SetupEmergencyLocationValidator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An emergency address picked from a geocoding result is checked, sent as the body of the
 * emergency-locations call, and takes the id the server answers with, keeping what the answer
 * leaves out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmergencyLocationTest {

    /**
     * Builds one geocoding address component whose long and short names are the same, tagged with
     * a single type such as locality or postal_code.
     */
    private static JSONObject component(String name, String type) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new org.json.JSONArray().put(type));
    }

    @Test
    public void geocodedAddressIsSentAndTakesTheServersId() throws Exception {
        JSONObject geocoded = new JSONObject().put("address_components", new org.json.JSONArray()
                .put(component("12", "street_number"))
                .put(component("Main St", "route"))
                .put(component("Springfield", "locality"))
                .put(component("IL", "administrative_area_level_1"))
                .put(component("62701", "postal_code"))
                .put(component("US", "country")));

        EmergencyLocation location = new GeocodingEmergencyLocationParser().parse(geocoded);
        assertTrue(new SetupEmergencyLocationValidator().validate(location));
        // The parts join as number and route, then city, then state with postal code, then
        // country: "12 Main St, Springfield, IL 62701, US".
        assertEquals("12 Main St, Springfield, IL 62701, US", location.getFullAddress());

        location.setPhoneNumber("5550100");
        JSONObject body = location.getJSONObject();
        // A location not yet saved has no server id, so the body carries no emergencyId key at
        // all.
        assertFalse(body.has("emergencyId"));
        assertEquals("12 Main St", body.getString("address1"));
        assertEquals("5550100", body.getString("phoneNumber"));

        // The reply holds only emergencyId and userId; the city check below shows parseJSONObject
        // keeps fields the reply omits.
        location.parseJSONObject(new JSONObject().put("emergencyId", "E7").put("userId", "U1"));
        assertEquals("E7", location.getId());
        assertEquals("U1", location.getUserId());
        assertEquals("Springfield", location.getCity());

        // Only the country changes here, so the failed validation is caused by "CA" alone.
        location.setCountry("CA");
        assertFalse(new SetupEmergencyLocationValidator().validate(location));
    }
}
