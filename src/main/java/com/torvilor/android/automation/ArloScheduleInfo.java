/*
 * Holds one schedule item as a map from property type to property, filled from JSON by
 * ArloProperty.parseIntoDataStructure and turned back into JSON by writing each entry according to
 * its type's entry in ArloProperty.propertyDataTypes. ArloSchedule reads single properties through
 * getSchedulePropertyByType when building legacy schedules.
 */
package com.torvilor.android.automation;

import com.torvilor.android.logger.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Entity class for holding info about all properties of a schedule item.
 */

public class ArloScheduleInfo {
    private String TAG_LOG = getClass().getSimpleName();
    private HashMap<ArloProperty.Property, ArloProperty> scheduleProperties = new HashMap<>();

    public HashMap<ArloProperty.Property, ArloProperty> getScheduleProperties() {
        return scheduleProperties;
    }

    public void setScheduleProperties(HashMap<ArloProperty.Property, ArloProperty> scheduleProperties) {
        this.scheduleProperties = scheduleProperties;
    }

    /**
     * Returns null when the item has no property of that type.
     */
    public ArloProperty getSchedulePropertyByType(ArloProperty.Property propertyType) {
        return scheduleProperties.get(propertyType);
    }

    public void parseIntoDataStructure(JSONObject scheduleInfoJson) {
        // Replaces the whole map rather than merging, so properties from an earlier parse are
        // dropped.
        scheduleProperties = ArloProperty.parseIntoDataStructure(scheduleInfoJson);
    }

    public JSONObject getJSONObject() {
        JSONObject scheduleInfoJson = new JSONObject();
        try {
            for(ArloProperty.Property type : scheduleProperties.keySet()) {
                // If propertyDataTypes has no entry for a type, switching on the null result
                // throws, and the catch below ends the loop.
                switch (ArloProperty.propertyDataTypes.get(type)) {
                    case ArloBoolean:
                        scheduleInfoJson.put(type.name(),scheduleProperties.get(type).getBoolean().booleanValue());
                        break;
                    case ArloInteger:
                        scheduleInfoJson.put(type.name(),scheduleProperties.get(type).getInteger().intValue());
                        break;
                    case ArloJSONArray:
                        scheduleInfoJson.put(type.name(),scheduleProperties.get(type).getArray());
                        break;
                    case ArloJSONObject:
                        scheduleInfoJson.put(type.name(),scheduleProperties.get(type).getObject());
                        break;
                    case ArloString:
                        scheduleInfoJson.put(type.name(),scheduleProperties.get(type).getString());
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            // On any failure the returned object keeps only the keys written before it.
            Log.d(TAG_LOG, "APD Exception in getJSONObject: " + e.getMessage());
        }
        return scheduleInfoJson;
    }
}
