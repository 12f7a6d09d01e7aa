/*
 * Holds one geocoding match: a display address plus a Location tagged with its coordinate system.
 * Google results are parsed from their JSON object, which is kept so getCity can read it later.
 * Baidu results carry only the address and coordinates.
 */
package com.torvilor.android.geo.geocoder;

import com.torvilor.android.geo.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingLocation {
    private String address;
    private Location location;
    private JSONObject json;

    public String getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Needs formatted_address and geometry.location.lat/lng; any missing key throws JSONException,
     * and the coordinates are tagged WGS84.
     */
    public GeocodingLocation(JSONObject jsonObject) throws JSONException {
        json = jsonObject;
        address = json.getString("formatted_address");
        JSONObject geometry = json.getJSONObject("geometry");
        JSONObject deviceLocation = geometry.getJSONObject("location");
        double lat = deviceLocation.getDouble("lat");
        double lng = deviceLocation.getDouble("lng");
        location = new Location(lat, lng, Location.CoordinatesType.WGS84);

    }

    /**
     * Coordinates are tagged Baidu and json stays null, so getCity returns null for these.
     */
    public GeocodingLocation(final String address, final double latitude, final double longitude) {
        this.address = address;
        location = new Location(latitude, longitude, Location.CoordinatesType.Baidu);
    }


    public String getCity() {
        if (json != null) {
            try {
                JSONArray address_components = json.getJSONArray("address_components");
                // Returns the long_name of the first component whose types include
                // administrative_area_level_1, matched ignoring case; no match or malformed JSON
                // gives null.
                for (int i = 0; i < address_components.length(); i++) {
                    JSONObject address_component = address_components.getJSONObject(i);
                    JSONArray types = address_component.getJSONArray("types");
                    for (int j = 0; j < types.length(); j++) {
                        String type = types.getString(j);
                        if (type.equalsIgnoreCase("administrative_area_level_1")) {
                            return address_component.getString("long_name");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;

    }
}
