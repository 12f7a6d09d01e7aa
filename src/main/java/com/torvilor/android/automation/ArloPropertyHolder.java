/*
 * A map from Property key to ArloProperty, used as the base of ArloProperty, so properties can
 * nest into a tree. getJSONObject serializes each entry by the type that
 * ArloProperty.propertyDataTypes assigns to its key. For fixedTime, deviceActions, multi and
 * sirenAlert it first rebuilds the child's object value from nested data and stores it back on
 * that child. arePropertiesActive checks the held values against a JSON object. matches compares
 * two holders key by key, using each ArloProperty's own matches.
 */
package com.torvilor.android.automation;

import com.annimon.stream.Stream;
import com.torvilor.android.logger.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Generic holder of ArloProperty objects
 */
public class ArloPropertyHolder {
    /**
     * Uses the runtime subclass name, so entries logged from an ArloProperty carry that name.
     */
    private String TAG = this.getClass().getSimpleName();

    private HashMap<ArloProperty.Property, ArloProperty> properties = new HashMap<>();

    public ArloProperty getProperty( ArloProperty.Property property) {
        return properties.get(property);
    }

    /**
     * Filed under the key the object reports now. Changing its key afterwards leaves it stored
     * under the old one.
     */
    public void setProperty(ArloProperty propertyObject)
    {
        properties.put(propertyObject.getPropertyKey(), propertyObject);
    }

    public void removeProperty(ArloProperty.Property property) {
        properties.remove(property);
    }

    /**
     * Returns the live map; parseIntoDataStructure adds the fixedTime duration child through it.
     */
    public HashMap<ArloProperty.Property, ArloProperty> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<ArloProperty.Property, ArloProperty> properties) {
        this.properties = properties;
    }

    /**
     * Each special action is written as a top-level key named after its ActionType, replacing any
     * property written under the same name. A null map returns the plain object. A null action
     * throws, is logged, and leaves only the entries put before it.
     */
    public JSONObject getJSONObject(Map<ArloAction.ActionType, ArloAction> specialActions) {
        JSONObject rule = getJSONObject();

        if (specialActions != null) {
            try {
                for (ArloAction.ActionType key : specialActions.keySet()) {
                    rule.put(key.name(), specialActions.get(key).getJSONObject());
                }
            } catch (Exception ex) {
                Log.d(TAG, "Exception during getJSONObject for ArloPropertyHolder: " + ex.getMessage());
            }
        }
        return rule;
    }

    /**
     * Generates JSON of the held properties for web api queries
     */
    public JSONObject getJSONObject() {
        // The whole loop shares one try, so the first property that throws ends serialization and
        // a partial object is returned. For example, an integer property with no value makes
        // intValue throw, and any keys not yet visited are missing. A key with no table entry,
        // such as motionStop, fails at the switch the same way.
        JSONObject rule = new JSONObject();

        try {

            for (ArloProperty.Property enumValue : properties.keySet()) {

                switch (ArloProperty.propertyDataTypes.get(enumValue))
                {
                    case ArloString:
                        // With org.json, putting a null value removes the key, so a string
                        // property with no value is left out instead of written as null.
                        rule.put(enumValue.name(), properties.get(enumValue).getString());
                        break;
                    case ArloInteger:
                        rule.put(enumValue.name(), properties.get(enumValue).getInteger().intValue());
                        break;
                    case ArloBoolean:
                        rule.put(enumValue.name(), properties.get(enumValue).getBoolean().booleanValue());
                        break;
                    case ArloJSONArray:
                        rule.put(enumValue.name(), properties.get(enumValue).getArray());
                        break;
                    case ArloJSONObject:
                        // These branches overwrite the child's stored value with setObject, so
                        // serializing also changes the held properties. fixedTime becomes
                        // {"duration": n} from its duration child, and throws if that child is
                        // missing.
                        if (enumValue == ArloProperty.Property.fixedTime) {
                            ArloProperty fixedtime = properties.get(enumValue);
                            JSONObject obj = new JSONObject();
                            obj.put(ArloProperty.Property.duration.name(), fixedtime.getProperty(ArloProperty.Property.duration).getInteger());
                            fixedtime.setObject(obj);
                        }
                        else if (enumValue == ArloProperty.Property.deviceActions)
                        {
                            // Produces an object of the form {deviceId: {actionTypeName:
                            // actionJson}} from the per-device action map.
                            JSONObject obj = new JSONObject();
                            for (String deviceId : properties.get(enumValue).getDeviceActions().keySet()) {

                                JSONObject objForDevice = new JSONObject();
                                for (ArloAction.ActionType actionType : properties.get(enumValue).getDeviceActions().get(deviceId).keySet()) {
                                    objForDevice.put(actionType.name(), properties.get(enumValue).getDeviceActions().get(deviceId).get(actionType).getJSONObject());
                                }

                                obj.put(deviceId, objForDevice);
                            }

                            properties.get(enumValue).setObject(obj);
                        }
                        else if (enumValue == ArloProperty.Property.multi)
                        {
                            ArloProperty multi = properties.get(enumValue);
                            JSONObject obj = new JSONObject();
                            // Children cycle, color1, color2 and color3 must all be present; a
                            // missing one throws and ends serialization.
                            obj.put(ArloProperty.Property.cycle.name(), multi.getProperty(ArloProperty.Property.cycle).getInteger().intValue());
                            obj.put(ArloProperty.Property.color1.name(), multi.getProperty(ArloProperty.Property.color1).getString());
                            obj.put(ArloProperty.Property.color2.name(), multi.getProperty(ArloProperty.Property.color2).getString());
                            obj.put(ArloProperty.Property.color3.name(), multi.getProperty(ArloProperty.Property.color3).getString());
                            multi.setObject(obj);
                        }
                        else if (enumValue == ArloProperty.Property.sirenAlert) {
                            ArloProperty sirenAlert = properties.get(enumValue);

                            JSONObject obj = new JSONObject();
                            obj.put(ArloProperty.Property.volume.name(), sirenAlert.getProperty(ArloProperty.Property.volume).getInteger());
                            // Only volume and duration come from children; pattern, sirenState and
                            // enabled are always written as these fixed values.
                            obj.put(ArloProperty.Property.pattern.name(), "alarm");
                            obj.put(ArloProperty.Property.duration.name(), sirenAlert.getProperty(ArloProperty.Property.duration).getInteger());
                            obj.put(ArloProperty.Property.sirenState.name(), "on");
                            obj.put(ArloProperty.Property.enabled.name(), true);

                            sirenAlert.setObject(obj);
                        }

                        // Other object-typed keys, such as sendEmail, are written exactly as
                        // stored.
                        rule.put(enumValue.name(),properties.get(enumValue).getObject());
                        break;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Exception during getJSONObject for ArloPropertyHolder: " + ex.getMessage());
        }
        return rule;
    }

    /**
     * Returns true only if the JSON object has as many keys as this holder has properties, and
     * every held key present in the JSON matches. A held key absent from the JSON is skipped, so
     * holding {a, b} against JSON {a, c} passes when a matches. Any exception, including a null
     * argument, returns false.
     */
    public boolean arePropertiesActive(JSONObject jsonObject)
    {
        boolean retBool = false;
        try
        {
            Iterator<String> keysIterator = jsonObject.keys();
            int length = 0;

            while (keysIterator != null && keysIterator.hasNext())
            {
                length++;
                keysIterator.next();
            }
            // For example, two held properties against a three-key JSON object fail here, before
            // any value is looked at.
            if (properties.size() != length)
                return false;


            for (ArloProperty.Property property : properties.keySet())
            {
                //compare each one with the jsonObject
                ArloProperty.PropertyDataType dataType = ArloProperty.propertyDataTypes.get(property);
                ArloProperty propertyObject = properties.get(property);

                switch (dataType) {
                    case ArloString:
                        if (jsonObject.has(property.name()))
                        {
                            // Strings are compared ignoring case; a held string with no value
                            // makes equalsIgnoreCase false, so the check fails.
                            if (!jsonObject.getString(property.name()).equalsIgnoreCase(propertyObject.getString()))
                                return false;
                        }
                        break;
                    case ArloBoolean:
                        if (jsonObject.has(property.name()))
                        {
                            // A held Boolean with no value throws on booleanValue, and the catch
                            // turns that into false.
                            if (jsonObject.getBoolean(property.name()) != propertyObject.getBoolean().booleanValue())
                                return false;
                        }
                        break;
                    case ArloInteger:
                        if (jsonObject.has(property.name())) {
                            if (jsonObject.getInt(property.name()) != propertyObject.getInteger().intValue())
                                return false;
                        }
                        break;
                    case ArloJSONArray:
                        if (jsonObject.has(property.name())) {
                            // Arrays and objects are compared by their serialized text ignoring
                            // case, so the same content with keys in a different order or
                            // different number formatting does not match.
                            if (!jsonObject.getJSONArray(property.name()).toString().equalsIgnoreCase(propertyObject.getArray().toString()))
                                return false;
                        }
                        break;
                    case ArloJSONObject:
                        if (jsonObject.has(property.name())) {
                            if (!jsonObject.getJSONObject(property.name()).toString().equalsIgnoreCase(propertyObject.getObject().toString()))
                                return false;
                        }
                        break;
                }
            }

            retBool = true;

        }
        catch (Exception ex)
        {
            Log.d(TAG, ex.getMessage());
        }

        return retBool;
    }

    /**
     *  Returns true if this object matches another object p
     *
     *  @param p Object to be compared with
     *  @return True if both objects are empty or their properties match. False in all other cases.
     */
    public boolean matches(ArloPropertyHolder p) {
        // Sizes must be equal first, so after this the emptiness check means both holders are
        // empty. isEmpty is virtual: on an ArloProperty it also requires a null value.
        if (properties.size() != p.properties.size()) {
            return false;
        } else if (isEmpty()) {
            return true;
        } else {
            return Stream.of(properties.keySet()).allMatch(property -> p.properties.containsKey(property) &&
                    properties.get(property).matches(p.properties.get(property)));
        }
    }

    /**
     *  Returns true if properties are empty
     */
    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
