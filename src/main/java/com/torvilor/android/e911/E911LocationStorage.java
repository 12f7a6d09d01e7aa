/*
 * Keeps the emergency locations in memory, keyed by id, in one shared instance.
 * parseJsonArrayLocations replaces the whole set from a JSON array, setEmergencyLocation adds or
 * replaces one, and both, like setLoading, raise a SUBSCRIPTION_CHANGE model event. Lookups favour
 * the location owned by the current user id, and the call screen uses getActiveEmergencyLocation
 * when it is given no id.
 */
package com.torvilor.android.e911;

import com.annimon.stream.Stream;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class E911LocationStorage {

    private static final E911LocationStorage instance = new E911LocationStorage();

    /**
     * A concurrent map, so readers can iterate while another thread changes entries.
     */
    private Map<String, EmergencyLocation> mapEmergencyLocations = new ConcurrentHashMap<>();

    /**
     * Set by callers around a load; setLoading announces the change, reset clears it without an
     * event.
     */
    private boolean isLoading = false;

    public static E911LocationStorage getInstance() {
        return instance;
    }

    public EmergencyLocation getEmergencyLocation(String emergencyId) {
        return mapEmergencyLocations.get(emergencyId);
    }

    public ArrayList<EmergencyLocation> getEmergencyLocations() {
        // A copy, so changing the returned list leaves the map untouched.
        return new ArrayList<>(mapEmergencyLocations.values());
    }

    public void removeEmergencyLocation(String emergencyId) {
        if(emergencyId == null) {
            Log.e(E911LocationStorage.class.getSimpleName(), "Can't remove location with null locationId");
            return;
        }
        mapEmergencyLocations.remove(emergencyId);
    }

    public void setEmergencyLocation(EmergencyLocation location) {
        // A location with the same id replaces the old one; the id must not be null, as
        // ConcurrentHashMap rejects null keys.
        mapEmergencyLocations.put(location.getId(), location);
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
    }

    public EmergencyLocation getActiveEmergencyLocation() {
        if(mapEmergencyLocations.isEmpty()) {
            return null;
        }
        String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
        // Prefers a location whose user id equals the current one; with no match, or no user id,
        // it falls back to the first value in map iteration order. For example, with locations of
        // users A and B and current user B, B's location is returned; with current user C, either
        // may be.
        return Stream.of(mapEmergencyLocations.values()).filter(emergencyLocation -> userId != null && userId.equals(emergencyLocation.getUserId())
        ).findFirst().orElse(mapEmergencyLocations.values().iterator().hasNext() ? mapEmergencyLocations.values().iterator().next() : null);
    }


    public List<EmergencyLocation> getOwnedEmergencyLocations() {
        String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
        // An unknown user id yields an empty list rather than matching locations with no owner.
        return Stream.of(mapEmergencyLocations.values()).filter(emergencyLocation -> userId != null && userId.equals(emergencyLocation.getUserId())).toList();
    }

    public void removeOwnedEmergencyLocations() {
        // The owned list is built first, so the map is changed only while walking that separate
        // list.
        Stream.of(getOwnedEmergencyLocations())
                .map(EmergencyLocation::getId)
                .forEach(mapEmergencyLocations::remove);
    }

    public void parseJsonArrayLocations(JSONArray emergencyLocations) {
        // Cleared first, so the array replaces every stored location; entries that fail to parse
        // or have no id are skipped, and a repeated id keeps the later entry.
        mapEmergencyLocations.clear();
        int locationsSize = emergencyLocations.length();

        for (int i = 0; i < locationsSize; i++) {
            try {
                EmergencyLocation location = new EmergencyLocation(emergencyLocations.getJSONObject(i));
                if (location.getId() != null) {
                    mapEmergencyLocations.put(location.getId(), location);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
    }


    public void reset() {
        // Unlike setLoading, raises no model event.
        isLoading = false;
        mapEmergencyLocations.clear();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.SUBSCRIPTION_CHANGE);
    }

    /**
     * True when any stored location has a null or empty first address line; every entry is checked
     * without stopping early.
     */
    public boolean hasOneLocationWithNoAddress() {
        if (mapEmergencyLocations == null || mapEmergencyLocations.isEmpty())
            return false;

        boolean result = false;
        Iterator<String> it = mapEmergencyLocations.keySet().iterator();
        EmergencyLocation emergencyLocation;

        while (it.hasNext()) {
            // A key removed by another thread between iteration and get yields null, which is
            // skipped.
            emergencyLocation = mapEmergencyLocations.get(it.next());
            if (emergencyLocation != null && (emergencyLocation.getAddress1() == null || emergencyLocation.getAddress1().isEmpty())) {
                result = true;
            }
        }

        return result;
    }
}
