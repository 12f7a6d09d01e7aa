/*
 * Holds one keyed value of an automation item, plus optional child properties inherited from
 * ArloPropertyHolder and a per-device action map. The value can be a string, boolean, integer,
 * double, JSON object or JSON array. parseIntoDataStructure walks the propertyDataTypes table and
 * reads each table key found in a JSONObject, using the type the table assigns. It recurses into
 * startActions, endActions and multi, so nested objects become nested properties. It copies
 * fixedTime's duration into a child, and splits deviceActions per known device through
 * ArloRule.parseActions. The typed getters return null when the stored value has another type, and
 * matches compares either the raw value or the children.
 */
package com.torvilor.android.automation;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Properties that belong to an ArloItem according to automation API
 */
public class ArloProperty extends ArloPropertyHolder {
    /**
     * Determines how the value of a property is parsed
     */
    enum PropertyDataType {
        ArloString,
        ArloBoolean,
        ArloInteger,
        ArloJSONObject,
        ArloJSONArray
    }

    enum StopCondition {
        fixedTime,
        motionStop
    }

    /**
     * Constant names double as JSON keys through name(), in parsing and in
     * ArloPropertyHolder.getJSONObject, so renaming a constant changes the key read and written.
     * motionStop and white have no propertyDataTypes entry, so parseIntoDataStructure never reads
     * them.
     */
    public enum Property {
        id,
        sensitivity,
        name,
        enabled,

        //need for parsing simplicity in class
        deviceId,

        stopCondition,
        motionStop,
        fixedTime,
        sirenState,
        duration,
        pattern,
        volume,
        recipients,
        type,
        startTime,
        days,
        startActions,
        endActions,
        enableModes,
        disableModes,
        enableScenes,
        disableScenes,
        deviceActions,
        colorMode,
        white, //NOT USED within creation of ArloProperty
        multi,
        single,
        color1,
        color2,
        color3,
        cycle,
        flash,
        brightness,
        lampState,
        sirenAlert,
        sendEmail,
        recordSnapshot,
        recordVideo,
        lightOn,

        //push
        pushNotification,

        trackId,
        playbackDuration,
    }

    /**
     * This determines how to parse the property held within the ArloProperty - for when the ArloProperty is encountered,
     * to treat it as an ArloPropertyHolder
     */
    public static final HashMap<Property, PropertyDataType> propertyDataTypes;
    static {
        // The table is both the type lookup and the full list of keys that parseIntoDataStructure
        // looks for in its input. As a HashMap it is iterated in hash order, not declaration
        // order. Each key is handled on its own, so the order does not change the result.
        propertyDataTypes = new HashMap<>();
        propertyDataTypes.put(Property.id, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.sensitivity, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.name, PropertyDataType.ArloString);

        propertyDataTypes.put(Property.enabled, PropertyDataType.ArloBoolean);

        //Needed for parsing simplicity
        propertyDataTypes.put(Property.deviceId, PropertyDataType.ArloString);

        propertyDataTypes.put(Property.stopCondition, PropertyDataType.ArloString);
        // fixedTime is stored as a whole object. Its inner duration is also copied into a child
        // property during parsing, and ArloPropertyHolder rebuilds the object from that child.
        propertyDataTypes.put(Property.fixedTime, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.sirenState, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.duration, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.pattern, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.volume, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.recipients, PropertyDataType.ArloJSONArray);
        propertyDataTypes.put(Property.type, PropertyDataType.ArloString);

        propertyDataTypes.put(Property.startTime, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.days, PropertyDataType.ArloJSONArray);
        // startActions and endActions are parsed recursively against this same table, so their
        // inner keys must also appear here to be kept.
        propertyDataTypes.put(Property.startActions, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.endActions, PropertyDataType.ArloJSONObject);

        propertyDataTypes.put(Property.enableModes, PropertyDataType.ArloJSONArray);
        propertyDataTypes.put(Property.disableModes, PropertyDataType.ArloJSONArray);
        propertyDataTypes.put(Property.enableScenes, PropertyDataType.ArloJSONArray);
        propertyDataTypes.put(Property.disableScenes, PropertyDataType.ArloJSONArray);

        propertyDataTypes.put(Property.deviceActions, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.colorMode, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.multi, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.single, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.color1, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.color2, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.color3, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.cycle, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.flash, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.brightness, PropertyDataType.ArloInteger);
        propertyDataTypes.put(Property.lampState, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.sirenAlert, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.sendEmail, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.recordSnapshot, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.recordVideo, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.lightOn, PropertyDataType.ArloJSONObject);
        propertyDataTypes.put(Property.pushNotification, PropertyDataType.ArloJSONObject);

        propertyDataTypes.put(Property.trackId, PropertyDataType.ArloString);
        propertyDataTypes.put(Property.playbackDuration, PropertyDataType.ArloInteger);
    }

    /**
     * The key under which ArloPropertyHolder.setProperty files this property.
     */
    private Property propertyKey;
    /**
     * A single slot shared by all typed setters. Each setter replaces whatever type was held
     * before, and the value stays null until one is called.
     */
    private Object propertyValue = null;

    // List of actions for each device (by ArloSmartDevice.deviceId) in the rule
    private HashMap<String, HashMap<ArloAction.ActionType, ArloAction>> deviceActions = new HashMap<>();

    /**
     * Starts with a null value, no children and no device actions, so isEmpty is true until
     * something is set.
     */
    public ArloProperty(Property key) {
        this.propertyKey = key;
    }

    public Property getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(Property propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * Returns the field itself, not a copy. Entries added through it, as parseIntoDataStructure
     * does, become part of this property and are later read by ArloPropertyHolder.getJSONObject.
     */
    public HashMap<String, HashMap<ArloAction.ActionType, ArloAction>> getDeviceActions() {
        return this.deviceActions;
    }

    /**
     * Returns null for a device id that has no entry.
     */
    public HashMap<ArloAction.ActionType, ArloAction> getDeviceActionsByDeviceId(String deviceId) {
        return deviceActions.get(deviceId);
    }

    /**
     * An existing entry for the same device id is replaced, not merged.
     */
    public void addDeviceActionsForDeviceId(String deviceId, HashMap<ArloAction.ActionType, ArloAction> actions) {
        deviceActions.put(deviceId, actions);
    }

    public void setDeviceActions(HashMap<String, HashMap<ArloAction.ActionType, ArloAction>> deviceActions) {
        this.deviceActions = deviceActions;
    }

    public void setValue(int value) {
        setInteger(value);
    }

    public void setValue(String value) {
        setString(value);
    }

    public void setValue(Boolean value) {
        setBoolean(value);
    }

    public void setValue(JSONObject value) {
        setObject(value);
    }

    public void setString(String value) {
        propertyValue = value;
    }

    /**
     * Boxing to Integer is what makes getInteger's instanceof test pass. After setInteger(5),
     * getDouble returns null because the stored type is Integer.
     */
    public void setInteger(int value) {
        try {
            propertyValue = new Integer(value);
        } catch (Exception ex) {

            android.util.Log.d("APD", ex.getMessage());
        }
    }

    /**
     * A null argument stores null, which empties the value as far as isEmpty and the typed getters
     * are concerned.
     */
    public void setObject(JSONObject jsonObject) {
        try {
            propertyValue = jsonObject;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
    }

    public void setArray(JSONArray jsonArray) {
        try {
            propertyValue = jsonArray;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
    }

    /**
     * A Double is kept apart from Integer: after setDouble(5.0), getInteger returns null and
     * matches against an Integer 5 fails.
     */
    public void setDouble(double value) {
        try {
            propertyValue = new Double(value);
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
    }

    public void setBoolean(boolean value) {
        try {
            propertyValue = Boolean.valueOf(value);
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
    }

    /**
     * No conversion is done between types. The result is null both when nothing is set and when
     * another type is stored; for example, after setInteger(3) this returns null.
     */
    public String getString() {
        try {
            if (propertyValue instanceof String)
                return (String) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    public Boolean getBoolean() {
        try {
            if (propertyValue instanceof Boolean)
                return (Boolean) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    public Integer getInteger() {
        try {
            if (propertyValue instanceof Integer)
                return (Integer) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    public Double getDouble() {
        try {
            if (propertyValue instanceof Double)
                return (Double) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    /**
     * Returns null unless the slot holds a JSONObject, including after setArray.
     */
    public JSONObject getObject() {
        try {
            if (propertyValue instanceof  JSONObject)
                return (JSONObject) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    public JSONArray getArray() {
        try {
            if (propertyValue instanceof JSONArray)
                return (JSONArray) propertyValue;
        } catch (Exception ex) {
            android.util.Log.d("APD", ex.getMessage());
        }
        return null;
    }

    /**
     * Builds a map from Property to ArloProperty out of a JSON object. Keys absent from the input
     * are skipped, and input keys without a table entry are ignored. Each key is read inside its
     * own try, so one bad value only drops that key's value. The ArloProperty is put into the
     * result before its value is read, so a read that throws leaves an entry whose value is null.
     * A null argument makes every has call throw, and the result is an empty map.
     */
    public static HashMap<Property, ArloProperty> parseIntoDataStructure(JSONObject properties) {
        HashMap<Property, ArloProperty> retModel = new HashMap<Property, ArloProperty>();

        for (Property propertyEnumValue : propertyDataTypes.keySet()) {
            try {
                if (properties.has(propertyEnumValue.name()))
                {
                    PropertyDataType dataType = propertyDataTypes.get(propertyEnumValue);
                    JSONObject json;
                    JSONArray arr;
                    boolean motionStop;
                    ArloProperty subPropertyValue = null;

                    if (retModel.containsKey(propertyEnumValue))
                        subPropertyValue = retModel.get(propertyEnumValue);
                    else
                    {
                        subPropertyValue = new ArloProperty(propertyEnumValue);
                        retModel.put(propertyEnumValue,subPropertyValue);
                    }

                    switch (dataType) {
                        case ArloBoolean:
                            // optBoolean yields false when the key's value cannot be read as a
                            // boolean, instead of throwing.
                            motionStop = properties.optBoolean(propertyEnumValue.name());
                            subPropertyValue.setBoolean(motionStop);
                            break;
                        case ArloString:
                            subPropertyValue.setString(properties.getString(propertyEnumValue.name()));
                            break;
                        case ArloInteger:
                            // optInt yields 0 for a value that cannot be read as a number, so a
                            // malformed integer is stored as 0 rather than being dropped.
                            subPropertyValue.setInteger(properties.optInt(propertyEnumValue.name()));
                            break;
                        case ArloJSONArray:
                            // getJSONArray throws when the value is not an array; the outer catch
                            // logs it and leaves this entry's value null.
                            arr = properties.getJSONArray(propertyEnumValue.name());
                            subPropertyValue.setArray(arr);
                            break;
                        case ArloJSONObject:
                            json = properties.getJSONObject(propertyEnumValue.name());
                            subPropertyValue.setObject(json);

                            //recursively parse properties within
                            if (propertyEnumValue == ArloProperty.Property.fixedTime) //special case, defining duration for it
                            {
                                JSONObject durationObject = properties.getJSONObject(propertyEnumValue.name());
                                if (durationObject.has(Property.duration.name())) {
                                    ArloProperty durationProperty = new ArloProperty(Property.duration);
                                    durationProperty.setInteger(durationObject.getInt(Property.duration.name()));
                                    subPropertyValue.getProperties().put(Property.duration,durationProperty);
                                }
                            }
                            else if (propertyEnumValue == Property.startActions ||
                                    propertyEnumValue == Property.endActions ||
                                    propertyEnumValue == Property.multi)
                            {
                                // The nested object is stored as the raw value and also parsed
                                // into children. For example, startActions {"enableModes":[...]}
                                // gets a child enableModes holding that array. This break leaves
                                // the switch early; the other branches reach the shared break
                                // below.
                                subPropertyValue.setProperties(parseIntoDataStructure(properties.getJSONObject(propertyEnumValue.name())));
                                break;
                            }
                            else if (propertyEnumValue == Property.deviceActions)
                            {
                                JSONObject deviceActionsJSON = properties.getJSONObject(propertyEnumValue.name());

                                // Only keys equal to the id of a device that DeviceUtils currently
                                // lists are read. Any other key inside deviceActions is dropped,
                                // and the result is keyed by device id.
                                for (ArloSmartDevice deviceInRule : DeviceUtils.getInstance().getDevices()) {
                                    if (deviceActionsJSON.has(deviceInRule.getDeviceId())) {
                                        HashMap<ArloAction.ActionType, ArloAction> actionsForDevice = ArloRule.parseActions(deviceActionsJSON.getJSONObject(deviceInRule.getDeviceId()));
                                        //put them into the matrix
                                        subPropertyValue.getDeviceActions().put(deviceInRule.getDeviceId(), actionsForDevice);
                                    }
                                }
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG_LOG, "APD exception while parsing property set for Arlo Automation: " + e.getMessage());
            }
        }

        return retModel;
    }

    private static String TAG_LOG = "ArloProperty";

    /**
     * When neither side has children, this compares the raw values with equals: two nulls match,
     * and Integer 5 does not match Double 5.0. Otherwise the children are compared through
     * ArloPropertyHolder.matches, and the raw values and device actions are not compared at all.
     * If only one side has children, the size check there returns false.
     */
    public boolean matches(ArloProperty p)
    {
        if (getProperties().isEmpty() && p.getProperties().isEmpty())
        {
            if (propertyValue != null && p.propertyValue != null)
                return propertyValue.equals(p.propertyValue);
            else
                return propertyValue == null && p.propertyValue == null;
        }
        return super.matches(p);
    }

    /**
     * Empty only when no value is set and there are no children; device actions are not
     * considered.
     */
    public boolean isEmpty()
    {
        return propertyValue == null && super.isEmpty();
    }

    public void parseJSON(JSONObject item) {


    }

    public String getJSON() {

        return "";
    }


}
