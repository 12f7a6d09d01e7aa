/*
 * Builds an EmergencyLocation from one geocoding result's "address_components" JSON array. Each
 * array entry is wrapped in an AddressComponent, which keeps its two names and only those type
 * strings that match AddressComponentType. parse then copies each component's short name into the
 * field for its first matching type. Street number and route are held until every entry has been
 * read and are joined only when both exist. A JSONException while reading the array or one of its
 * entries makes parse return null.
 */
package com.torvilor.android.e911.setup;

import com.torvilor.android.e911.EmergencyLocation;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingEmergencyLocationParser {

    private class AddressComponent {
        String longName;
        String shortName;
        Set<AddressComponentType> types;

        /**
         * Fields are filled in order, and a missing key stops filling at that point without
         * rethrowing. For example, with no "types" key the set is already created but stays empty,
         * so ofType returns false for every type.
         */
        AddressComponent(JSONObject jsonObject) {
            try {
                longName = jsonObject.getString("long_name");
                shortName = jsonObject.getString("short_name");
                types = new HashSet<>();
                JSONArray typesArray = jsonObject.getJSONArray("types");
                for (int i=0; i < typesArray.length(); i++) {
                    try {
                        // valueOf needs the exact lowercase string, such as "locality"; any other
                        // type string, for example "political", throws IllegalArgumentException
                        // and is dropped.
                        AddressComponentType type = AddressComponentType.valueOf(typesArray.getString(i));
                        types.add(type);
                    } catch(IllegalArgumentException iae) {
                        // unrecognized type, ignore
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean ofType(AddressComponentType type) {
            return types.contains(type);
        }

    }

    /**
     * Constant names must equal the geocoding type strings character for character, because
     * valueOf maps the JSON values onto them.
     */
    private enum AddressComponentType {
        street_number,
        route,
        locality,
        administrative_area_level_1,
        country,
        postal_code
    }


    public EmergencyLocation parse(JSONObject addressWrapper) {
        EmergencyLocation result = new EmergencyLocation();
        try {
            JSONArray addressComponents = addressWrapper.getJSONArray("address_components");
            String buildingNumber = null;
            String street = null;

            for (int i=0; i < addressComponents.length(); i++) {
                JSONObject addressComponent = addressComponents.getJSONObject(i);
                AddressComponent component = new AddressComponent(addressComponent);
                // A component that has several known types is used only for the first type in this
                // chain. A later component of the same type overwrites an earlier one.
                if (component.ofType(AddressComponentType.street_number)) {
                    buildingNumber = component.shortName;
                } else if (component.ofType(AddressComponentType.route)) {
                    street = component.shortName;
                } else if (component.ofType(AddressComponentType.postal_code)) {
                    result.setPostalCode(component.shortName);
                } else if (component.ofType(AddressComponentType.administrative_area_level_1)) {
                    result.setState(component.shortName);
                } else if (component.ofType(AddressComponentType.locality)) {
                    result.setCity(component.shortName);
                } else if (component.ofType(AddressComponentType.country)) {
                    result.setCountry(component.shortName);
                }
            }

            // For example, "1600" and "Main St" give "1600 Main St" as both address line and name;
            // if either part is missing, both fields stay unset.
            if (buildingNumber != null && street != null) {
                String name = buildingNumber + " " + street;
                result.setAddress1(name);
                result.setName(name);
            }

            // May return a partly filled location, which SetupEmergencyLocationValidator then
            // rejects.
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
