/*
 * Declares how locations are added, parsed from a JSON object or array, and looked up by
 * identifier.
 */
package com.torvilor.android.automation;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ArloLocationManager {
    void addLocation(ArloLocation location);
    void parseLocationsJSON(JSONArray locations);
    void parseLocationJSON(JSONObject location);
    ArloLocation getLocation(String id);
}
