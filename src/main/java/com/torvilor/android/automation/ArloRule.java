/*
 * Models one automation rule: up to two triggers, motion start and audio start, plus the actions
 * they fire, edited through per-setting getters and setters and serialized to and from JSON.
 * Action reads and writes go through getActionForDeviceId and putAction, which use
 * isExternalAction and the inherited triggerDeviceId to choose between the top-level actions map
 * and the external entry's per-device maps. addAction stores a new action first, and then
 * onActionAdded fills in defaults from the device's DeviceCapabilities through the same setters.
 * getJSONObject embeds the shared action map in each trigger, parseJsonResponseObject reverses
 * this, and createCopy chains the two.
 */
package com.torvilor.android.automation;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.automation.ArloAction.ActionType;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.chime.ChimeSoundRepository;
import com.torvilor.android.devices.chime.MelodyInfo;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseRule;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action storage rule: an action for the trigger device, for a null device id, or of type
 * pushNotification or sendEmail sits in the actions map under its own type. An action for any
 * other device sits in the ActionType.external entry, inside a per-device map keyed by device id
 * and then by type. So one action type can exist once for the trigger device and once more for
 * each other device.
 */
public class ArloRule extends BaseRule {

    /**
     * Tag passed to Log by every logging call in this class except the one in setName, which uses
     * TAG.
     */
    private static String TAG_LOG = "ArloRule";

    /**
     * Null until enabling the motion trigger or setting motion sensitivity creates it.
     * parseJsonResponseObject resets it to null and recreates it only when the JSON has a
     * motionStart key, and getJSONObject writes a motionStart entry only while it is non-null.
     */
    private ArloTrigger motionTrigger = null;
    /**
     * Audio counterpart of motionTrigger, created by setTriggerEnabled or setAudioSensitivity and
     * written under the audioStart key.
     */
    private ArloTrigger audioTrigger = null;
    /*
     * ActionType.external has a HashMap<ActionType,ArloAction> with keys of actionDeviceId
     */
    private Map<ArloAction.ActionType, ArloAction> actions = new ConcurrentHashMap<>();

    /**
     * Activity zones are not kept by this rule. The setter and refreshZonesList ignore their input
     * and the getter always returns null, so callers must accept null here.
     */
    @Override
    public void setItemsActivityZones(ArrayList<String> itemsActivityZones) {
    }

    @Nullable
    @Override
    public ArrayList<String> getItemsActivityZones() {
        return null;
    }

    @Override
    public void refreshZonesList() {

    }

    /**
     * Leaves the trigger device, triggers and actions empty; createCopy uses it and then fills the
     * copy through JSON parsing.
     */
    public ArloRule() {
    }

    public ArloRule(@Nullable String deviceId) {
        // Migration runs here on an empty action map, so it only sets the trigger id.
        // actionDeviceId then gets the same id, which makes the trigger device the fallback device
        // that onActionAdded reads capabilities from.
        setTriggerDeviceId(deviceId, true);
        actionDeviceId = deviceId;
    }

    /**
     * Always true for this rule type.
     */
    @Override
    public boolean hasAutomation() {
        return true;
    }

    @Override
    public void setTriggerEnabled(TriggerProxyType triggerType, boolean enable) {

        // One enabled property is built up front and used by whichever branch runs.
        ArloProperty enabledProperty = new ArloProperty(ArloProperty.Property.enabled);
        enabledProperty.setBoolean(enable);

        if (triggerType == TriggerProxyType.motion) {
            if (this.motionTrigger == null) {
                // Disabling a trigger that does not exist returns without creating it. A trigger
                // is therefore never added to getJSONObject output just because it was switched
                // off.
                if (!enable) {
                    return;
                }
                // The field is assigned before onTriggerAdded runs. onTriggerAdded calls
                // setMotionSensitivity, which writes the default sensitivity onto
                // this.motionTrigger. With the order reversed, it would create its own trigger,
                // and the assignment would then replace that trigger and drop the sensitivity.
                this.motionTrigger = new ArloTrigger(ArloTrigger.TriggerType.motionStart);
                onTriggerAdded(motionTrigger);
            }

            this.motionTrigger.setProperty(enabledProperty);
        } else {
            if (this.audioTrigger == null) {
                if (!enable) {
                    return;
                }
                this.audioTrigger = new ArloTrigger(ArloTrigger.TriggerType.audioStart);
                onTriggerAdded(audioTrigger);
            }

            this.audioTrigger.setProperty(enabledProperty);
        }
    }

    @Override
    public boolean getTriggerEnabled(TriggerProxyType triggerType) {
        // Reports enabled only when the trigger exists and carries an enabled property whose value
        // is true; a missing trigger or missing property reads as false.
        if (triggerType == TriggerProxyType.motion) {
            return this.motionTrigger != null
                    && (this.motionTrigger.getProperty(ArloProperty.Property.enabled) != null
                    && this.motionTrigger.getProperty(ArloProperty.Property.enabled).getBoolean() == Boolean.TRUE);
        }

        return this.audioTrigger != null
                && (this.audioTrigger.getProperty(ArloProperty.Property.enabled) != null
                && this.audioTrigger.getProperty(ArloProperty.Property.enabled).getBoolean() == Boolean.TRUE);
    }

    /**
     * Where an action is stored depends on whether its device is the trigger device, so moving the
     * trigger needs the actions re-filed. Example: trigger A holds recordVideo in the main map and
     * device B has lightOn under external[B]. After switching to B with migration, recordVideo
     * moves to external[A] and lightOn moves into the main map. Both devices' actions are copied
     * and removed, the id is changed, and putAction then re-files each action against the new
     * trigger.
     */
    @Override
    public void setTriggerDeviceId(String deviceId, boolean migrateActions) {
        if (migrateActions) {
            String previousTriggerDeviceId = getTriggerDeviceId();

            //Backup actions of trigger and new trigger device, and then re-add them
            List<ArloAction> triggerDeviceActions = new ArrayList<>();
            List<ArloAction> newTriggerDeviceActions = new ArrayList<>();

            if (previousTriggerDeviceId != null) {
                // toList collects the lazy stream before removeDeviceActions clears the same
                // entries; a stream read after the removal would yield nothing.
                triggerDeviceActions.addAll(getDeviceActions(previousTriggerDeviceId).toList());
                //Clear all actions of the previousTriggerId
                removeDeviceActions(previousTriggerDeviceId);
            }
            if (deviceId != null) {
                newTriggerDeviceActions.addAll(getDeviceActions(deviceId).toList());
                //Clear all actions of the new trigger device
                removeDeviceActions(deviceId);
            }

            // The id must change after the removals and before the re-puts, because
            // removeDeviceActions and putAction both compare against triggerDeviceId to choose the
            // main map or the external map.
            super.setTriggerDeviceId(deviceId, true);

            if (previousTriggerDeviceId != null) {
                Stream.of(triggerDeviceActions).forEach(action -> putAction(previousTriggerDeviceId, action));
            }

            if (deviceId != null) {
                Stream.of(newTriggerDeviceActions).forEach(action -> putAction(deviceId, action));
            }
        } else {
            // Without migration only the id changes. Actions already in the main map now count as
            // the new trigger device's, and the new device's entries under external stay where
            // they are.
            super.setTriggerDeviceId(deviceId, false);
        }
    }

    /**
     * True when at least one of this device's actions, found the same way as in getDeviceActions,
     * reports isEnabled.
     */
    @Override
    public boolean hasEnabledDeviceActions(String actionDeviceId) {
        return getDeviceActions(actionDeviceId)
                .filter(ArloAction::isEnabled)
                .count() > 0;
    }

    /**
     * Checks every id from getActionDevicesIds and stops at the first one with an enabled action.
     */
    @Override
    public boolean hasEnabledDeviceActions() {
        return Stream.of(getActionDevicesIds())
                .anyMatch(this::hasEnabledDeviceActions);
    }

    private Stream<ArloAction> getDeviceActions(String actionDeviceId) {
        // A non-null id that is not the trigger device reads the external entry's map for that id.
        // A null id or the trigger id reads the main map, limited to the types in
        // getDeviceActionTypes, so main-map entries of other types are not returned.
        if (actionDeviceId != null && !actionDeviceId.equals(triggerDeviceId)) {
            // A missing external entry, or no map for this id, gives an empty stream rather than
            // an error.
            if (actions.get(ArloAction.ActionType.external) != null
                    && actions.get(ArloAction.ActionType.external).getExternalActionsForDeviceId(actionDeviceId) != null) {
                // withoutNulls drops map entries whose action value is null.
                return Stream.of(actions.get(ArloAction.ActionType.external).getExternalActionsForDeviceId(actionDeviceId))
                        .map(Map.Entry::getValue)
                        .withoutNulls();
            } else {
                return Stream.empty();
            }
        }
        return Stream.of(ArloAction.ActionType.getDeviceActionTypes())
                .map(actions::get)
                .withoutNulls();
    }

    @Override
    public boolean hasDeviceActions(String actionDeviceId) {
        // Zero actions found by getDeviceActions means the device has none stored.
        return getDeviceActions(actionDeviceId).count() > 0;
    }

    @Override
    public boolean hasDeviceActions() {
        // True when any id from getActionDevicesIds has at least one stored action.
        return Stream.of(getActionDevicesIds())
                .anyMatch(this::hasDeviceActions);
    }

    /**
     * Get action for device. If the action is external, it is taken from the external actions
     * of the device, if not, then retrieve it from the main.
     * @param deviceId {@link ArloSmartDevice#getDeviceId()}
     * @return the action for the given device id
     */
    private ArloAction getActionForDeviceId(@Nullable String deviceId, ActionType actionType) {
        // When the external path finds no external entry, or no map for this device, the chained
        // get throws. The catch prints the trace and the method returns null, so callers see null
        // for a missing action in every case.
        ArloAction action = null;
        try {
            // pushNotification and sendEmail always come from the main map, even when another
            // device's id is given; see isExternalAction.
            if (!isExternalAction(deviceId, actionType)) {
                action = actions.get(actionType);
            } else {
                action = actions.get(ActionType.external).getExternalActionsForDeviceId(deviceId).get(actionType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return action;
    }

    /**
     * Converts the proxy type to its ActionType and delegates to the private lookup.
     */
    public ArloAction getActionForDeviceId(@Nullable String deviceId, ActionProxyType actionType) {
        return getActionForDeviceId(deviceId, getActionTypeMapping(actionType));
    }

    /**
     * Maps the seven listed proxy types to the ActionType of the same name; any other value
     * returns null.
     */
    private ActionType getActionTypeMapping(ActionProxyType actionType) {
        switch (actionType) {
            case recordVideo:
                return ActionType.recordVideo;
            case recordSnapshot:
                return ActionType.recordSnapshot;
            case sirenAlert:
                return ActionType.sirenAlert;
            case pushNotification:
                return ActionType.pushNotification;
            case sendEmail:
                return ActionType.sendEmail;
            case lightOn:
                return ActionType.lightOn;
            case playTrack:
                return ActionType.playTrack;
        }
        return null;
    }

    /**
     * Reverse of the mapping above; external and any other unlisted type give null.
     * getEnabledMainAction and getEnabledOptionalActions use it to turn getDeviceActionTypes into
     * proxy types.
     */
    private ActionProxyType getActionTypeMapping(ActionType actionType) {
        switch (actionType) {
            case recordVideo:
                return ActionProxyType.recordVideo;
            case recordSnapshot:
                return ActionProxyType.recordSnapshot;
            case sirenAlert:
                return ActionProxyType.sirenAlert;
            case pushNotification:
                return ActionProxyType.pushNotification;
            case sendEmail:
                return ActionProxyType.sendEmail;
            case lightOn:
                return ActionProxyType.lightOn;
            case playTrack:
                return ActionProxyType.playTrack;
        }
        return null;
    }

    private ArloProperty.Property getPropertyTypeMapping(ActionProxyType actionType) {
        switch (actionType) {
            case recordVideo:
                return ArloProperty.Property.recordVideo;
            case recordSnapshot:
                return ArloProperty.Property.recordSnapshot;
            case sirenAlert:
                return ArloProperty.Property.sirenAlert;
            case pushNotification:
                return ArloProperty.Property.pushNotification;
            case sendEmail:
                return ArloProperty.Property.sendEmail;
            case lightOn:
                return ArloProperty.Property.lightOn;
        }
        return null;
    }

    @Override
    public void setActionEnabled(@Nullable String deviceId, ActionProxyType actionType, boolean enable) {
        ActionType type = getActionTypeMapping(actionType);

        // The lookup uses the same main/external routing as every other accessor, so deviceId
        // decides where the action is found or created.
        ArloAction action = getActionForDeviceId(deviceId, type);
        if (action == null) {
            // Disabling a missing action does nothing, so switching an action off never creates an
            // entry.
            if (!enable) {
                return;
            } else {
                // A new action goes through addAction, so onActionAdded applies the device's
                // capability defaults before the enabled flag is set below.
                action = new ArloAction(type);
                addAction(deviceId, action);
            }
        }

        // The flag is set on found and new actions alike. On a new action it is written after the
        // defaults, so the defaults cannot replace it.
        ArloProperty enabledProperty = new ArloProperty(ArloProperty.Property.enabled);
        enabledProperty.setBoolean(enable);
        action.setProperty(enabledProperty);
    }

    /**
     * Writes directly into the external map of getActionDeviceId(), without isExternalAction
     * routing. Precondition: the external entry and a map for that device must already exist, or
     * the chained get throws. A newly created action gets only the enabled property, because
     * onActionAdded is not called.
     */
    public void setExternalActionEnabled(ActionProxyType actionType, boolean enable) {
        ActionType type = getActionTypeMapping(actionType);

        ArloAction action = actions.get(ArloAction.ActionType.external).getExternalActions()
                .get(getActionDeviceId())
                .get(type);
        if (action == null) {
            action = new ArloAction(type);
        }

        ArloProperty enabledProperty = new ArloProperty(ArloProperty.Property.enabled);
        enabledProperty.setBoolean(enable);
        action.setProperty(enabledProperty);

        // The put stores a newly created action; for an existing one it reinserts the same object.
        actions.get(ActionType.external).getExternalActions()
                .get(getActionDeviceId())
                .put(type, action);
    }

    @Override
    public boolean getActionEnabled(String externalId, ActionProxyType actionType) {
        // Returns false when the action is missing. A missing enabled property makes the chain
        // throw, which is logged and also yields false.
        boolean result = false;
        try {
            ArloAction action = getActionForDeviceId(externalId, getActionTypeMapping(actionType));
            if (action != null) {
                result = action.getProperty(ArloProperty.Property.enabled).getBoolean();
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }
        return result;
    }

    /**
     * Sets the sensitivity of motion trigger.
     *
     * @param motionSensitivity motion sensitivity
     */
    @Override
    public void setMotionSensitivity(int motionSensitivity) {
        // Creates the trigger if needed but, unlike setTriggerEnabled, gives it no enabled
        // property, so getTriggerEnabled still reports false for it.
        if (this.motionTrigger == null) {
            this.motionTrigger = new ArloTrigger(ArloTrigger.TriggerType.motionStart);
        }

        ArloProperty motionSensitivityProperty = new ArloProperty(ArloProperty.Property.sensitivity);
        motionSensitivityProperty.setInteger(motionSensitivity);
        motionTrigger.setProperty(motionSensitivityProperty);
    }

    /**
     * Gets the sensitivity of motion trigger.
     *
     * @return motion sensitivity
     */
    @Override
    public int getMotionSensitivity() {
        // 1 is returned when the trigger or its sensitivity property is missing; the
        // NullPointerException from the chain lands in the catch and leaves this value.
        int result = 1;
        try {
            result = motionTrigger.getProperty(ArloProperty.Property.sensitivity).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting motion sensitivity");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets sensitivity of audio trigger.
     *
     * @param audioSensitivity audio sensitivity
     */
    @Override
    public void setAudioSensitivity(int audioSensitivity) {
        // Same as setMotionSensitivity for the audio trigger: it creates the trigger without an
        // enabled property.
        if (audioTrigger == null)
            audioTrigger = new ArloTrigger(ArloTrigger.TriggerType.audioStart);

        ArloProperty audioSensitivityProperty = new ArloProperty(ArloProperty.Property.sensitivity);
        audioSensitivityProperty.setInteger(audioSensitivity);
        audioTrigger.setProperty(audioSensitivityProperty);
    }

    /**
     * Gets sensitivity of audio trigger.
     *
     * @return audio sensitivity
     */
    @Override
    public int getAudioSensitivity() {
        // Same fallback of 1 for a missing audio trigger or property.
        int result = 1;
        try {
            result = audioTrigger.getProperty(ArloProperty.Property.sensitivity).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting audio sensitivity");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the timeout for recording action.
     *
     * @param timeout timeout
     */
    @Override
    public void setRecordingTimeout(String externalId, int timeout) {
        try {
            ArloAction action = getActionForDeviceId(externalId, ActionType.recordVideo);
            // The duration is nested inside a fixedTime property. An existing fixedTime is reused
            // so its other sub-properties are kept; otherwise a new one is created.
            ArloProperty property = action.getProperty(ArloProperty.Property.fixedTime);
            if (property == null) {
                property = new ArloProperty(ArloProperty.Property.fixedTime);
            }
            ArloProperty durationProperty = new ArloProperty(ArloProperty.Property.duration);
            durationProperty.setInteger(timeout);
            property.setProperty(durationProperty);
            // Storing the property on the action comes last so that a newly created fixedTime gets
            // attached. When there is no recordVideo action, action is null and the catch logs
            // without storing anything.
            action.setProperty(property);
        } catch (Exception e) {
            Log.d(TAG_LOG, "Exception when setting recording timeout");
            e.printStackTrace();
        }
    }

    /**
     * Gets the timeout for recording action.
     *
     * @return timeout
     */
    @Override
    public int getRecordingTimeout(String externalId) {
        try {
            // Reads fixedTime and then its nested duration, looking the action up once for the
            // check and again for the read.
            if (getActionForDeviceId(externalId, ActionType.recordVideo).getProperty(ArloProperty.Property.fixedTime) != null)
                return getActionForDeviceId(externalId, ActionType.recordVideo).getProperty(ArloProperty.Property.fixedTime).getProperty(ArloProperty.Property.duration).getInteger();
        } catch (Exception e) {
            Log.d(TAG_LOG, "Exception when getting recording timeout");
            e.printStackTrace();
        }
        // Reached when fixedTime is missing or any step throws, for example for a missing action
        // or a missing duration. The fallback is getMinRecordingDuration for the same device.
        return getMinRecordingDuration(externalId);
    }

    /**
     * Sets the timeout for light on action.
     *
     * @param timeout timeout
     */
    @Override
    public void setLightDuration(String externalId, int timeout) {
        // Needs an existing lightOn action for the device; otherwise the call throws, the
        // exception is logged, and nothing is stored. The same holds for the other light setters
        // below.
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.duration);
            property.setInteger(timeout);
            getActionForDeviceId(externalId, ActionType.lightOn).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting recording timeout");
            e.printStackTrace();
        }
    }

    /**
     * Gets the timeout for light on action.
     *
     * @return timeout
     */
    @Override
    public int getLightDuration(String externalId) {
        // Default of 10 when the action or the property is missing.
        int result = 10;
        try {
            result = getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.duration).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting recording timeout");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the brightness for light on action.
     *
     * @param brightness brightness
     */
    @Override
    public void setLightBrightness(String externalId, int brightness) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.brightness);
            property.setInteger(brightness);
            getActionForDeviceId(externalId, ActionType.lightOn).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting recording timeout");
            e.printStackTrace();
        }
    }

    /**
     * Gets the brightness for light on action.
     *
     * @return brightness
     */
    @Override
    public int getLightBrightness(String externalId) {
        // Same default of 10 as the light duration getter.
        int result = 10;
        try {
            result = getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.brightness).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting brightness");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the pattern for light on action.
     *
     * @param pattern LightPattern
     */
    @Override
    public void setLightPattern(String externalId, LightInfo.Pattern pattern) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.pattern);
            // The pattern is stored by its exact constant name, which getLightPattern passes back
            // to valueOf. A null pattern throws here and is logged.
            property.setString(pattern.name());
            getActionForDeviceId(externalId, ActionType.lightOn).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting pattern");
            e.printStackTrace();
        }
    }

    /**
     * Gets the pattern for light on action.
     *
     * @return pattern LightPattern
     */
    @Nullable
    @Override
    public LightInfo.Pattern getLightPattern(String externalId) {
        LightInfo.Pattern result = null;
        try {
            // Yields null when the action or property is missing or when the stored string is not
            // a Pattern constant; both exceptions are caught.
            result = LightInfo.Pattern.valueOf(getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.pattern).getString());
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.d(TAG_LOG, "Exception when getting pattern");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the color mode for light on action.
     *
     * @param colorMode LightColorMode
     */
    @Override
    public void setLightColorMode(String externalId, LightInfo.ColorMode colorMode) {
        try {
            ArloAction action = getActionForDeviceId(externalId, ActionType.lightOn);
            // A property is written only when none exists or the stored mode differs from the
            // requested one. Calling again with the same mode does nothing and keeps the existing
            // colors.
            ArloProperty property = action.getProperty(ArloProperty.Property.colorMode);
            // Check if property was added or if colorMode changed
            if (property == null || LightInfo.ColorMode.valueOf(property.getString()) != colorMode) {
                if (property == null) {
                    property = new ArloProperty(ArloProperty.Property.colorMode);
                    action.setProperty(property);
                }
                // The constants are referenced elsewhere as white, single and multi, so the
                // lowercase name is the constant's own name and getLightColorMode can read it back
                // with valueOf. setColorDefaults then fills any colors still unset for the new
                // mode.
                property.setString(colorMode.name().toLowerCase());

                //Set all the defaults for color
                this.setColorDefaults(externalId);
            }
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting color mode");
            e.printStackTrace();
        }
    }

    /**
     * Gets the color mode for light on action.
     *
     * @return colorMode LightColorMode
     */
    @Nullable
    @Override
    public LightInfo.ColorMode getLightColorMode(String externalId) {
        LightInfo.ColorMode result = null;
        try {
            ArloAction action = getActionForDeviceId(externalId, ActionType.lightOn);
            // A missing color mode is filled with the device's default and written into the
            // action, so this getter can change the rule.
            if (action.getProperty(ArloProperty.Property.colorMode) == null) {
                // The device is looked up by the id as given. If the device or its light color
                // capability is missing, the chain throws and null is returned.
                DeviceCapabilities deviceCapabilities = getActionDevice(externalId).getDeviceCapabilities();

                ArloProperty property = new ArloProperty(ArloProperty.Property.colorMode);
                property.setString(deviceCapabilities.getLightOnActionColor().getDefaultColorMode());
                action.setProperty(property);
            }

            // The stored string is lowercased before valueOf, so capability defaults written in
            // another case still resolve.
            result = LightInfo.ColorMode.valueOf(action.getProperty(ArloProperty.Property.colorMode).getString().toLowerCase());
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting color mode");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the single color for light on action.
     * The alpha channel is ignored!
     *
     * @param color color represented in int. (32 bit)
     */
    @Override
    public void setSingleColor(String externalId, int color) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.single);
            // The mask drops the alpha byte, and the format gives 0x plus six uppercase hex
            // digits; for example, 0xFF336699 becomes "0x336699".
            property.setString(String.format("0x%06X", color & 0xFFFFFF));
            getActionForDeviceId(externalId, ActionType.lightOn).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting single color");
            e.printStackTrace();
        }
    }

    /**
     * Gets the single color for light on action.
     *
     * @return color represented in int. (32 bit)
     */
    @Override
    public int getSingleColor(String externalId) {
        int result = 0;
        try {
            // "0x336699" becomes "#336699", which Color.parseColor reads as opaque 0xFF336699. 0
            // is returned only when nothing is stored, and setColorDefaults uses 0 to mean unset.
            // Even stored black parses to 0xFF000000, so it is not mistaken for unset.
            result = Color.parseColor(getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.single).getString().replace("0x", "#"));
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting single color");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the color of the Multi color attribute in lightOn action.
     *
     * @param index color index (1-3)
     * @param color color represented in int (only 24 bits are used)
     */
    @Override
    public void setMultiColor(String externalId, int index, int color) {
        ArloProperty property = null;

        try {
            // An index outside 1 to 3 leaves property null, so the setString below throws, the
            // catch logs it, and nothing is stored.
            switch (index) {
                case 1:
                    property = new ArloProperty(ArloProperty.Property.color1);
                    break;
                case 2:
                    property = new ArloProperty(ArloProperty.Property.color2);
                    break;
                case 3:
                    property = new ArloProperty(ArloProperty.Property.color3);
                    break;
            }

            // Same alpha-dropping 0xRRGGBB format as setSingleColor.
            property.setString(String.format("0x%06X", color & 0xFFFFFF));
            // The multi container is created on first use; the three colors and the cycle are all
            // stored inside it.
            if (getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi) == null)
                getActionForDeviceId(externalId, ActionType.lightOn).setProperty(new ArloProperty(ArloProperty.Property.multi));

            getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting multi color with index " + index);
            e.printStackTrace();
        }
    }

    /**
     * Gets the color of the Multi color attribute in lightOn action.
     *
     * @param index color index (1-3)
     * @return color represented in int (only 24 bits are used)
     */
    @Override
    public int getMultiColor(String externalId, int index) {
        int result = 0;
        ArloProperty.Property property = null;
        try {
            switch (index) {
                case 1:
                    property = ArloProperty.Property.color1;
                    break;
                case 2:
                    property = ArloProperty.Property.color2;
                    break;
                case 3:
                    property = ArloProperty.Property.color3;
                    break;
            }
            // Returns 0 when the action, the multi container or the selected color is missing. As
            // with getSingleColor, a parsed six-digit color is opaque and never 0, so 0 marks an
            // unset color.
            result = Color.parseColor(getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi).getProperty(property).getString().replace("0x", "#"));

        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting multi color with index " + index);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the cycle of the Multi color attribute in lightOn action.
     *
     * @param cycle number of cycles
     */
    @Override
    public void setMultiColorCycle(String externalId, int cycle) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.cycle);
            property.setInteger(cycle);
            // The cycle goes into the same multi container, which is created here if it is absent.
            if (getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi) == null)
                getActionForDeviceId(externalId, ActionType.lightOn).setProperty(new ArloProperty(ArloProperty.Property.multi));

            getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting multi color cycle");
            e.printStackTrace();
        }
    }

    @Override
    public void setColorDefaults(@Nullable String externalId) {
        // The fallback to triggerDeviceId only chooses whose capabilities are read. The getters
        // and setters below still receive externalId as given, so a null id targets the main-map
        // action.
        String deviceId = (externalId != null) ? externalId : triggerDeviceId;

        ArloSmartDevice device = getActionDevice(deviceId);

        // Without a known device there are no defaults to apply, so nothing changes.
        if (null == device) {
            return;
        }

        DeviceCapabilities capabilities = device.getDeviceCapabilities();

        // Reads the mode already stored; when called from setLightColorMode, that is the newly
        // written mode. A null mode matches no branch, and nothing is filled.
        LightInfo.ColorMode colorMode = getLightColorMode(externalId);

        if (colorMode == LightInfo.ColorMode.white) {
            if (getLightPattern(externalId) == null) {
                DeviceCapabilities.LightWhiteColor white = capabilities.getLightOnActionColor().getWhite();
                // The capability default is cast to String and must be an exact Pattern constant
                // name.
                setLightPattern(externalId, LightInfo.Pattern.valueOf((String) white.getPattern().getDefault()));
            }
        } else if (colorMode == LightInfo.ColorMode.single) {
            // Only values still unset are filled: a null pattern, a single color of 0, a cycle of
            // 0, or a multi color of 0. Calling this again therefore keeps colors already chosen.
            if (getSingleColor(externalId) == 0) {
                // Capability colors use the 0x form and are converted to the # form for
                // Color.parseColor; setSingleColor then drops the alpha byte again.
                setSingleColor(externalId, Color.parseColor(capabilities.getLightOnActionColor().getSingle().getDefaultColor().replace("0x", "#")));
            }
        } else if (colorMode == LightInfo.ColorMode.multi) {
            DeviceCapabilities.LightMultiColor multiColor = capabilities.getLightOnActionColor().getMulti();

            // The capability's cycle default is cast to int before it is stored.
            if (getMultiColorCycle(externalId) == 0) {
                setMultiColorCycle(externalId, (int) multiColor.getCycle().getDefault());
            }

            if (getMultiColor(externalId, 1) == 0) {
                setMultiColor(externalId, 1, Color.parseColor(multiColor.getDefaultColor1().replace("0x", "#")));
            }

            if (getMultiColor(externalId, 2) == 0) {
                setMultiColor(externalId, 2, Color.parseColor(multiColor.getDefaultColor2().replace("0x", "#")));
            }

            if (getMultiColor(externalId, 3) == 0) {
                setMultiColor(externalId, 3, Color.parseColor(multiColor.getDefaultColor3().replace("0x", "#")));
            }
        }
    }

    /**
     * Gets the cycle of the Multi color attribute in lightOn action.
     *
     * @return cycle number of cycles
     */
    @Override
    public int getMultiColorCycle(String externalId) {
        // Returns 0 when the action, the multi container or the cycle is missing; setColorDefaults
        // treats 0 as unset.
        int result = 0;
        try {
            result = getActionForDeviceId(externalId, ActionType.lightOn).getProperty(ArloProperty.Property.multi).getProperty(ArloProperty.Property.cycle).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting mutli color cycle");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the flash for light on action.
     *
     * @param flash LightFlash
     */
    @Override
    public void setLightFlash(String externalId, LightInfo.Flash flash) {
        // Stored lowercased; getLightFlash lowercases before valueOf, so the two agree. A null
        // flash throws here and is logged.
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.flash);
            property.setString(flash.name().toLowerCase());
            getActionForDeviceId(externalId, ActionType.lightOn).setProperty(property);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting recording flash");
            e.printStackTrace();
        }
    }

    /**
     * Gets the flash for light on action.
     *
     * @return flash LightFlash
     */
    @Nullable
    @Override
    public LightInfo.Flash getLightFlash(String externalId) {
        LightInfo.Flash result = null;
        try {
            ArloAction action = getActionForDeviceId(externalId, ActionType.lightOn);

            // Like getLightColorMode, a missing flash is filled from the device's capability
            // default and written into the action before it is read.
            if (action.getProperty(ArloProperty.Property.flash) == null) {
                ArloSmartDevice device = getActionDevice(externalId);
                DeviceCapabilities deviceCapabilities = device.getDeviceCapabilities();

                ArloProperty property = new ArloProperty(ArloProperty.Property.flash);
                property.setString((String) deviceCapabilities.getLightOnActionFlash().getDefault());
                action.setProperty(property);
            }

            result = LightInfo.Flash.valueOf(action.getProperty(ArloProperty.Property.flash).getString().toLowerCase());
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting flash");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the timeout for siren.
     *
     * @param timeout timeout
     */
    @Override
    public void setSirenTimeout(String externalId, int timeout) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.duration);
            property.setInteger(timeout);


            // addAction runs onActionAdded, which can set a default siren duration. The caller's
            // timeout is written after that and so takes precedence.
            if (getActionForDeviceId(externalId, ActionType.sirenAlert) == null)
                addAction(externalId, new ArloAction(ActionType.sirenAlert));

            // The action is looked up again because addAction does not return it and may have
            // stored it under the external entry.
            getActionForDeviceId(externalId, ActionType.sirenAlert).setProperty(property);

        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting siren timeout");
            e.printStackTrace();
        }
    }

    /**
     * Gets the timeout for siren.
     *
     * @return timeout
     */
    @Override
    public int getSirenTimeout(String externalId) {
        // Default of 60 when there is no siren action or duration.
        int result = 60;
        try {
            result = getActionForDeviceId(externalId, ActionType.sirenAlert).getProperty(ArloProperty.Property.duration).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting siren timeout");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the volume of the siren.
     *
     * @param volume volume
     */
    @Override
    public void setSirenVolume(String externalId, int volume) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.volume);
            property.setInteger(volume);

            // As in setSirenTimeout, a default volume written by onActionAdded is overwritten by
            // the value written next.
            if (getActionForDeviceId(externalId, ActionType.sirenAlert) == null)
                addAction(externalId, new ArloAction(ActionType.sirenAlert));

            getActionForDeviceId(externalId, ActionType.sirenAlert).setProperty(property);

        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting siren volume");
            e.printStackTrace();
        }
    }

    /**
     * Gets the volume of the siren.
     *
     * @return volume
     */
    @Override
    public int getSirenVolume(String externalId) {
        // Default of 8 when there is no siren action or volume.
        int result = 8;
        try {
            result = getActionForDeviceId(externalId, ActionType.sirenAlert).getProperty(ArloProperty.Property.volume).getInteger();
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when getting siren volume");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the stop action for recording.
     *
     * @param recording RecordingAction
     */
    @Override
    public void setStopType(String externalId, DeviceCapabilities.RecordingAction recording) {
        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.stopCondition);
            // AutomatedStop is stored as the name of the motionStop property and any other value
            // as the name of fixedTime; getStopType maps these names back.
            property.setString((recording == DeviceCapabilities.RecordingAction.AutomatedStop) ? ArloProperty.Property.motionStop.name() : ArloProperty.Property.fixedTime.name());

            // A missing recordVideo action is created with putAction, not addAction.
            // onActionAdded, which itself calls setStopType for new recordVideo actions, therefore
            // does not run again.
            ArloAction action = getActionForDeviceId(externalId, ActionType.recordVideo);
            if (action == null) {
                action = new ArloAction(ActionType.recordVideo);
                putAction(externalId, action);
            }

            // The action is stored before this call because setRecordingTimeout looks it up. For
            // AutomatedStop, a fixedTime duration of 10 is written alongside the stop condition.
            if (recording == DeviceCapabilities.RecordingAction.AutomatedStop) {
                setRecordingTimeout(externalId, 10);
            }

            action.setProperty(property);

        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting recording timeout");
            e.printStackTrace();
        }
    }

    /**
     * Gets the stop action for recording.
     *
     * @return recording RecordingAction
     */
    @Nullable
    @Override
    public DeviceCapabilities.RecordingAction getStopType(String externalId) {
        DeviceCapabilities.RecordingAction result = null;
        try {
            String stopCondition = getActionForDeviceId(externalId, ActionType.recordVideo).getProperty(ArloProperty.Property.stopCondition).getString();
            // The explicit throw sends a null string into the same catch as a missing action or
            // property, which gives a null result.
            if (stopCondition == null) {
                throw new NullPointerException("Null stop condition string");
            }
            ArloProperty.Property property = ArloProperty.Property.valueOf(stopCondition);

            // Any other stored property name leaves the result null.
            if (property == ArloProperty.Property.motionStop) {
                result = DeviceCapabilities.RecordingAction.AutomatedStop;
            } else if (property == ArloProperty.Property.fixedTime) {
                result = DeviceCapabilities.RecordingAction.FixedTime;
            }


        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting recording timeout");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The ids are copied directly. Triggers, actions and e-mail recipients are rebuilt by parsing
     * this rule's getJSONObject output, so the copy gets new trigger and action objects. State
     * that getJSONObject does not write is not carried over.
     */
    @Override
    public BaseRule createCopy() {
        ArloRule result = new ArloRule();
        result.triggerDeviceId = this.triggerDeviceId;
        result.actionDeviceId = this.actionDeviceId;

        // trick to deep copy an object by serializing and deserializing it back
        result.parseJsonResponseObject(getJSONObject());
        return result;
    }

    /**
     * Rules of this type keep no name: setName only logs and getName returns null.
     */
    @Override
    public void setName(String name) {
        Log.d(TAG, "setName for Automation rule is not allowed");
    }

    /**
     * Rule JSON arrays are ignored; this class reads rule JSON only through
     * parseJsonResponseObject.
     */
    @Override
    public void parseJsonResponseArray(JSONArray array) {
        //TODO implement for arlo rules if needed
    }

    @Override
    public Set<String> getActionDevicesIds() {
        HashSet<String> set = new HashSet<String>();

        // Every device that has an external map counts, even if that map is empty.
        ArloAction action = actions.get(ActionType.external);
        if (action != null && action.getExternalActions() != null) {
            set.addAll(action.getExternalActions().keySet());
        }
        // The trigger device is added only when it has device actions in the main map. When
        // triggerDeviceId is null and the main map has such actions, null itself goes into the
        // set.
        if (hasDeviceActions(triggerDeviceId)) {
            set.add(triggerDeviceId);
        }
        return set;
    }

    @Override
    public void setEmails(Set<String> emails) {
        // The base class stores the set first; the recipient list is then built from getEmails().
        super.setEmails(emails);

        try {
            ArloProperty property = new ArloProperty(ArloProperty.Property.recipients);
            Set<String> recipients = getEmails();
            // The signed-in user's own address from VuezoneModel.getUserEmail is dropped; for
            // example, that address plus one other yields a one-entry list.
            recipients.remove(VuezoneModel.getUserEmail());
            // The "__OWNER_EMAIL__" entry is added when isDefaultEmailEnabled is set or when
            // nothing is left after the removal, so the stored list is never empty.
            if (isDefaultEmailEnabled || recipients.isEmpty()) {
                recipients.add("__OWNER_EMAIL__");
            }
            property.setArray(new JSONArray(recipients));
            // sendEmail is read from the main map. It is never routed to external, so
            // putAction(null, ...) stores it there too, without running onActionAdded.
            ArloAction action = actions.get(ActionType.sendEmail);
            if (action == null) {
                action = new ArloAction(ActionType.sendEmail);
            }
            action.setProperty(property);
            putAction(null, action);
        } catch (NullPointerException e) {
            Log.d(TAG_LOG, "NullPointerException when setting emails");
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map, not a copy; changes made through it change this rule.
     */
    public Map<ArloAction.ActionType, ArloAction> getActions() {
        return this.actions;
    }

    public void setActions(HashMap<ArloAction.ActionType, ArloAction> actions) {
        // Contents are replaced in place, so references obtained from getActions stay valid.
        // ConcurrentHashMap rejects null keys and values, so the given HashMap must not contain
        // any.
        this.actions.clear();
        this.actions.putAll(actions);
    }

    /**
     * Looks up the main map only; other devices' actions are reached through the
     * ActionType.external entry.
     */
    public ArloAction getAction(ArloAction.ActionType actionType) {
        return this.actions.get(actionType);
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject result = new JSONObject();

        try {
            // Both triggers receive the same actions map, so when both exist the actions are
            // written under each trigger. If serialization throws, the exception is logged and
            // whatever was already put is returned; with no triggers the result is an empty
            // object.
            if (this.motionTrigger != null) {
                result.put(ArloTrigger.TriggerType.motionStart.name(), this.motionTrigger.getJSONObject(actions));
            }

            if (this.audioTrigger != null) {
                result.put(ArloTrigger.TriggerType.audioStart.name(), this.audioTrigger.getJSONObject(actions));
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, "APD Exception in getJSONObject " + e.getMessage());
        }

        return result;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Returns null when the device has no playTrack action or the action has no trackId.
     */
    @Nullable
    @Override
    public String getChimePlayTrackId(String deviceId) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action != null) {
            ArloProperty property = action.getProperty(ArloProperty.Property.trackId);
            return property != null ? property.getString() : null;
        }
        return null;
    }

    /**
     * A missing playTrack action is created with putAction, so it gets no capability defaults; the
     * duration and volume setters below do the same.
     */
    @Override
    public void setChimePlayTrackId(String deviceId, @NonNull String trackId) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action == null) {
            action = new ArloAction(ActionType.playTrack);
            putAction(deviceId, action);
        }
        ArloProperty property = new ArloProperty(ArloProperty.Property.trackId);
        property.setValue(trackId);
        action.setProperty(property);
    }

    @Override
    public ChimePlayTrackMode getChimePlayTrackMode(String deviceId) {
        String trackId = getChimePlayTrackId(deviceId);
        if (trackId != null) {
            MelodyInfo sirenSound = ChimeSoundRepository.getInstance().getSirenSound();
            // The siren sound is checked first and then the home presence list. Any other stored
            // track id counts as MELODY, and a missing track id gives null.
            if (sirenSound != null && sirenSound.getTrackID().equals(trackId)) {
                return ChimePlayTrackMode.SIREN;
            } else {
                List<MelodyInfo> homePresenceSounds = ChimeSoundRepository.getInstance().getHomePresenceSounds();
                for (MelodyInfo homePresenceSound : homePresenceSounds) {
                    if (homePresenceSound.getTrackID().equals(trackId)) {
                        return ChimePlayTrackMode.HOME_PRESENCE;
                    }
                }
            }
            return ChimePlayTrackMode.MELODY;
        }
        return null;
    }

    @Override
    public int getChimePlayTrackDuration(String deviceId) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action != null) {
            ArloProperty property = action.getProperty(ArloProperty.Property.playbackDuration);
            // Returns 0 when the action, the property or its integer value is missing.
            return property != null && property.getInteger() != null ? property.getInteger() : 0;
        }
        return 0;
    }

    @Override
    public void setChimePlayTrackDuration(String deviceId, int duration) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action == null) {
            action = new ArloAction(ActionType.playTrack);
            putAction(deviceId, action);
        }

        ArloProperty property = new ArloProperty(ArloProperty.Property.playbackDuration);
        property.setValue(duration);
        action.setProperty(property);
    }

    /**
     * Removes only the duration property; a missing action is ignored.
     */
    @Override
    public void removeChimePlayTrackDuration(String deviceId) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action != null) {
            action.removeProperty(ArloProperty.Property.playbackDuration);
        }
    }

    /**
     * Same 0 fallback as getChimePlayTrackDuration, for the volume property.
     */
    @Override
    public int getChimePlayTrackVolume(String deviceId) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action != null) {
            ArloProperty property = action.getProperty(ArloProperty.Property.volume);
            return property != null && property.getInteger() != null ? property.getInteger() : 0;
        }
        return 0;
    }

    @Override
    public void setChimePlayTrackVolume(String deviceId, int volume) {
        ArloAction action = getActionForDeviceId(deviceId, ActionType.playTrack);
        if (action == null) {
            action = new ArloAction(ActionType.playTrack);
            putAction(deviceId, action);
        }

        ArloProperty property = new ArloProperty(ArloProperty.Property.volume);
        property.setValue(volume);
        action.setProperty(property);
    }

    // parse trigger from its json object
    private ArloTrigger parseTrigger(ArloTrigger.TriggerType triggerType, JSONObject jsonTriggerObject) {
        try {
            // The trigger object is copied through its string form so that removing the action
            // keys does not change the caller's object, which parseActions reads afterwards.
            JSONObject triggerObject = new JSONObject(jsonTriggerObject.toString());
            // Remove actions from trigger
            Stream.of(ActionType.values()).forEach(actionType -> triggerObject.remove(actionType.name()));

            // The stripped copy holds only the trigger's own keys. On a JSONException, null is
            // returned and the caller's trigger field stays null.
            ArloTrigger newTrigger = new ArloTrigger(triggerType);
            newTrigger.parseJSON(triggerObject);
            return newTrigger;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //parse actions from trigger json object
    public static HashMap<ArloAction.ActionType, ArloAction> parseActions(JSONObject triggerJSONObject) {
        // Builds a new map from the keys of the given object that equal an ActionType name; keys
        // that match no type are ignored.
        HashMap<ArloAction.ActionType, ArloAction> actions = new HashMap<>();

        // trigger has actions
        try {
            for (ActionType actionType : ActionType.values()) {
                if (triggerJSONObject.has(actionType.name())) { // If the trigger has the action
                    JSONObject actionJSONObject; // JSON object for action within trigger
                    ArloAction action = new ArloAction(actionType);
                    // The action is put into the map before its JSON is read, so if reading fails,
                    // the map keeps it without properties. The catch logs and returns the map
                    // built so far.
                    actions.put(actionType, action);
                    actionJSONObject = triggerJSONObject.getJSONObject(actionType.name());
                    // The external object holds one sub-object per device id, and each one is
                    // parsed by a recursive call into its own type map.
                    if (actionType == ActionType.external) {
                        //actionJSONObject is keyed by the ids of the action devices, each holding that device's actions
                        //Check all known devices and add their actions to the map
                        for (ArloSmartDevice device : DeviceUtils.getInstance().getDevices()) {
                            // Only devices known to DeviceUtils are looked up, so a device id in
                            // the JSON without a matching known device is dropped.
                            if (actionJSONObject.has(device.getDeviceId())) {
                                HashMap<ActionType, ArloAction> externalActions = parseActions(actionJSONObject.getJSONObject(device.getDeviceId()));
                                action.getExternalActions().put(device.getDeviceId(), externalActions);
                            }
                        }
                    } else {
                        // Other types take their properties directly from the action's JSON object
                        // through ArloProperty.parseIntoDataStructure.
                        action.setProperties(ArloProperty.parseIntoDataStructure(actionJSONObject));
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, "APD exception while parsing property set for Arlo Automation: " + e.getMessage());
        }
        return actions;
    }

    // parse rule from its json object
    @Override
    public void parseJsonResponseObject(JSONObject jsonObject) {
        // Replaces this rule's state with what the JSON holds. Example: with both motionStart and
        // audioStart present and the audio object's "action" equal to "motionStart", the actions
        // come from the motion block; otherwise the audio block's actions replace them. Any
        // exception is logged and leaves the state as parsed up to that point.
        try {
            if (actions != null) {
                actions.clear();
            }

            JSONObject triggerJSONObject; // JSON object for trigger

            // Triggers are reset so that a key absent from the JSON leaves its trigger null.
            motionTrigger = null;
            audioTrigger = null;

            // Determine the trigger type
            if (jsonObject.has(ArloTrigger.TriggerType.motionStart.name())) {
                triggerJSONObject = jsonObject.getJSONObject(ArloTrigger.TriggerType.motionStart.name());
                this.motionTrigger = parseTrigger(ArloTrigger.TriggerType.motionStart, triggerJSONObject);
                // The motion block's actions become the rule's actions; the audio block may
                // replace them below.
                actions.clear();
                actions.putAll(parseActions(triggerJSONObject));
            }

            if (jsonObject.has(ArloTrigger.TriggerType.audioStart.name())) {
                triggerJSONObject = jsonObject.getJSONObject(ArloTrigger.TriggerType.audioStart.name());
                this.audioTrigger = parseTrigger(ArloTrigger.TriggerType.audioStart, triggerJSONObject);
                // Actions should be used only from the trigger, not from the audio trigger if depends on motion
                if (!triggerJSONObject.has("action") || !ArloTrigger.TriggerType.motionStart.name().equals(triggerJSONObject.getString("action"))) {
                    // Clearing before putAll means the audio block's actions fully replace the
                    // motion block's rather than merging with them.
                    actions.clear();
                    actions.putAll(parseActions(triggerJSONObject));
                }
            }

            // Get email array if present
            if (actions.get(ActionType.sendEmail) != null) {
                // A recipients property, when present, is passed back through setEmails, which
                // stores the set in the base class and rebuilds the sendEmail recipients property
                // from it.
                ArloProperty property = actions.get(ActionType.sendEmail).getProperty(ArloProperty.Property.recipients);
                if (property != null) {
                    JSONArray jsonEmails = property.getArray();
                    if (jsonEmails != null) {
                        Set<String> emails = new HashSet<>();
                        for (int i = 0, l = jsonEmails.length(); i < l; i++) {
                            emails.add(jsonEmails.getString(i));
                        }
                        setEmails(emails);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG_LOG, "APD exception while parsing type for Arlo Automation: " + e.getMessage());
        }
    }

    public void removeDeviceActions(String deviceId) {
        // For the trigger device or a null id, every device action type is removed from the main
        // map, while types outside getDeviceActionTypes stay. For any other device, its whole
        // external map is removed.
        if (deviceId == null || deviceId.equals(triggerDeviceId)) {
            Stream.of(ActionType.getDeviceActionTypes())
                    .forEach(actions::remove);
        } else {
            ArloAction externalAction = actions.get(ActionType.external);
            if (externalAction != null) {
                externalAction.removeExternalActionsForDeviceId(deviceId);
            }
        }
    }

    /**
     * Removes every external action of the device, whatever its type; actions in the main map are
     * not touched.
     */
    public void removeDeviceSirenAction(String deviceId) {
        ArloAction externalAction = actions.get(ActionType.external);
        if (externalAction != null) {
            externalAction.removeExternalActionsForDeviceId(deviceId);
        }
    }

    /**
     * The default action is enabled before addAction, so onActionAdded adds capability defaults to
     * an already enabled action. A device without a default action only logs an error.
     */
    public void addDeviceWithDefaultAction(ArloSmartDevice actionDeviceInfo) {
        ArloAction action = getDefaultAction(actionDeviceInfo);
        if (action != null) {
            ArloProperty enabledProperty = new ArloProperty(ArloProperty.Property.enabled);
            enabledProperty.setBoolean(true);
            action.setProperty(enabledProperty);
            addAction(actionDeviceInfo.getDeviceId(), action);
        } else {
            Log.e(TAG_LOG, "No default action found for " + actionDeviceInfo.getDeviceId());
        }
    }

    public void addActionWithDefaultProperties(String deviceId, ActionProxyType actionProxyType) {
        ActionType actionType = getActionTypeMapping(actionProxyType);
        // An existing action of that type for the device is left unchanged, with its settings
        // kept.
        if (getActionForDeviceId(deviceId, actionType) != null) {
            //Already added
            return;
        }
        ArloAction action = new ArloAction(actionType);
        ArloProperty enabledProperty = new ArloProperty(ArloProperty.Property.enabled);
        enabledProperty.setBoolean(true);
        action.setProperty(enabledProperty);
        addAction(deviceId, action);
    }

    @Nullable
    public static ArloAction getDefaultAction(ArloSmartDevice actionDeviceInfo) {
        // Precedence: a SirenInfo device always gets sirenAlert. Otherwise capabilities are
        // checked in the order lightOn, recordVideo, recordSnapshot, and then playTrack for soft
        // siren, home presence or melody. Example: a device with both light and recording defaults
        // gets lightOn. Returns null without capabilities or without any match; the returned
        // action has no properties set.
        DeviceCapabilities capabilities = actionDeviceInfo.getDeviceCapabilities();
        if (capabilities == null) {
            Log.e(TAG_LOG, "Device capabilities not found for modelId: " + actionDeviceInfo.getModelId());
            return null;
        }
        ArloAction action = null;

        if (actionDeviceInfo instanceof SirenInfo) {
            action = new ArloAction(ActionType.sirenAlert);
        } else if (capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.LightOnAction)) {
            action = new ArloAction(ActionType.lightOn);
        } else if (capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.RecordingAction)) {
            action = new ArloAction(ActionType.recordVideo);
        } else if (capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.SnapshotAction)) {
            action = new ArloAction(ActionType.recordSnapshot);
        } else if (capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.SoftSirenAction) ||
                capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.HomePresenceAction) ||
                capabilities.hasAutomationActionDefault(DeviceCapabilities.AutomationAction.Melody)) {
            action = new ArloAction(ActionType.playTrack);
        }
        if (action == null) {
            Log.e(TAG_LOG, "No default action has been found.");
        }
        return action;
    }

    /**
     * Example with trigger device A: lightOn for device B is external. lightOn for A or for a null
     * id goes to the main map, and so do sendEmail and pushNotification for B.
     */
    private boolean isExternalAction(@Nullable final String deviceId, ActionType actionType) {
        return actionType != ArloAction.ActionType.pushNotification &&
                actionType != ArloAction.ActionType.sendEmail && deviceId != null && !deviceId.equals(triggerDeviceId);
    }

    /**
     * Add action that is going to be triggered on device with given id.
     *
     * @param deviceId Id of the device that action belongs to.
     * @param action   {@link ArloAction} with one of defined types.
     */
    private void putAction(@Nullable final String deviceId, ArloAction action) {
        if (!isExternalAction(deviceId, action.getActionType())) {
            actions.put(action.getActionType(), action);
        } else {
            // Reuses the external entry and this device's map, or creates them. Putting the action
            // replaces any action of the same type for this device, and both are written back so
            // that a newly created map or entry becomes part of the actions map.
            ArloAction externalActionBlob = getAction(ArloAction.ActionType.external);
            if (externalActionBlob == null) {
                externalActionBlob = new ArloAction(ArloAction.ActionType.external);
            }
            HashMap<ActionType, ArloAction> definedDeviceActions = externalActionBlob.getExternalActionsForDeviceId(deviceId);
            if (definedDeviceActions == null) {
                definedDeviceActions = new HashMap<>();
            }
            definedDeviceActions.put(action.getActionType(), action);
            externalActionBlob.addExternalActionsForDeviceId(deviceId, definedDeviceActions);
            actions.put(externalActionBlob.getActionType(), externalActionBlob);
        }
    }

    private void addAction(String deviceId, ArloAction action) {
        // The action must be stored before onActionAdded runs, because its setters look the action
        // up through getActionForDeviceId.
        putAction(deviceId, action);
        onActionAdded(deviceId, action);
    }

    private void onActionAdded(String deviceId, ArloAction action) {
        // Capabilities come from deviceId, or from actionDeviceId when deviceId is null. The
        // setters below still get deviceId unchanged, so a null id targets the main map.
        ArloSmartDevice actionDevice = getActionDevice(deviceId != null ? deviceId : actionDeviceId);
        if (actionDevice != null) {
            DeviceCapabilities deviceCapabilities = actionDevice.getDeviceCapabilities();
            if (deviceCapabilities != null) {
                // Light defaults set duration and brightness unconditionally, and set flash and
                // color mode only when the capabilities define them. setLightColorMode runs
                // setColorDefaults whenever it writes a mode, so the later setColorDefaults call
                // only fills values still unset.
                if (action.getActionType() == ActionType.lightOn) {
                    setLightDuration(deviceId, deviceCapabilities.getLightOnActionDuration().getDefault());
                    setLightBrightness(deviceId, deviceCapabilities.getLightOnActionBrightness().getDefault());
                    if (deviceCapabilities.getLightOnActionFlash() != null)
                        setLightFlash(deviceId, LightInfo.Flash.valueOf((String) deviceCapabilities.getLightOnActionFlash().getDefault()));
                    if (deviceCapabilities.getLightOnActionColor() != null)
                        setLightColorMode(deviceId, LightInfo.ColorMode.valueOf(deviceCapabilities.getLightOnActionColor().getDefaultColorMode()));
                    setColorDefaults(deviceId);
                } else if (action.getActionType() == ActionType.recordVideo) {
                    // setStopType creates the recordVideo action if needed. FixedTime then also
                    // gets the capability's default fixed-time duration, while AutomatedStop keeps
                    // the 10 that setStopType writes.
                    DeviceCapabilities.RecordingAction recordingAction = deviceCapabilities.hasRecordingActionDefault(DeviceCapabilities.RecordingAction.AutomatedStop) ?
                            DeviceCapabilities.RecordingAction.AutomatedStop : DeviceCapabilities.RecordingAction.FixedTime;
                    setStopType(deviceId, recordingAction);
                    if (recordingAction == DeviceCapabilities.RecordingAction.FixedTime) {
                        setRecordingTimeout(deviceId, deviceCapabilities.getRecordingActionFixedTime().getDefault());
                    }
                } else if (action.getActionType() == ActionType.sirenAlert) {
                    // Unlike the light defaults, siren defaults fill only properties still
                    // missing. sirenState is set to "on", and duration, pattern and volume come
                    // from the capabilities when they are defined.
                    if (action.getProperty(ArloProperty.Property.sirenState) == null) {
                        ArloProperty onProperty = new ArloProperty(ArloProperty.Property.sirenState);
                        onProperty.setString("on");
                        action.setProperty(onProperty);
                    }

                    if (action.getProperty(ArloProperty.Property.duration) == null && deviceCapabilities.getSirenDuration() != null) {
                        ArloProperty sirenDurationProperty = new ArloProperty(ArloProperty.Property.duration);
                        sirenDurationProperty.setInteger((int) deviceCapabilities.getSirenDuration().getDefault());
                        action.setProperty(sirenDurationProperty);
                    }

                    if (action.getProperty(ArloProperty.Property.pattern) == null && deviceCapabilities.getSirenPattern() != null) {
                        ArloProperty sirenPatternProperty = new ArloProperty(ArloProperty.Property.pattern);
                        sirenPatternProperty.setString((String) deviceCapabilities.getSirenPattern().getDefault());
                        action.setProperty(sirenPatternProperty);
                    }

                    if (action.getProperty(ArloProperty.Property.volume) == null && deviceCapabilities.getSirenVolume() != null) {
                        ArloProperty sirenVolumeProperty = new ArloProperty(ArloProperty.Property.volume);
                        sirenVolumeProperty.setInteger(deviceCapabilities.getSirenVolume().getDefault());
                        action.setProperty(sirenVolumeProperty);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an absent trigger or for any other trigger type.
     */
    public ArloTrigger getTrigger(TriggerProxyType triggerType) {
        switch (triggerType) {
            case motion:
                return motionTrigger;
            case audio:
                return audioTrigger;
        }

        return null;
    }

    /**
     * Compares this rule with rule JSON. Every local trigger must appear with the same enabled
     * value, where a missing "enabled" counts as false, and every action must report
     * isActionActive against that trigger's object. Triggers this rule lacks are not checked.
     * Example: a local motion trigger that is enabled against a motionStart object without
     * "enabled" gives false. Any exception also gives false.
     */
    public boolean isRuleActive(JSONObject jsonObject) {
        boolean result = false;
        try {
            // a trigger missing from the given object means the rule is not active
            if (motionTrigger != null && !jsonObject.has("motionStart")) {
                return false;
            }

            if (motionTrigger != null && jsonObject.has("motionStart")) {
                // A local trigger without an enabled property never matches.
                if (motionTrigger.getProperty(ArloProperty.Property.enabled) == null ||
                        motionTrigger.getProperty(ArloProperty.Property.enabled).getBoolean() != jsonObject.getJSONObject("motionStart").optBoolean("enabled", false)) {
                    return false;
                }

                // Every action in the main map, the external entry included, is checked against
                // the trigger's object.
                for (ArloAction.ActionType actionType : actions.keySet()) {
                    if (!actions.get(actionType).isActionActive(jsonObject.getJSONObject("motionStart"))) {
                        return false;
                    }
                }
            }

            if (audioTrigger != null && !jsonObject.has("audioStart")) {
                return false;
            }

            if (audioTrigger != null && jsonObject.has("audioStart")) {
                if (audioTrigger.getProperty(ArloProperty.Property.enabled) == null ||
                        audioTrigger.getProperty(ArloProperty.Property.enabled).getBoolean() != jsonObject.getJSONObject("audioStart").optBoolean("enabled", false)) {
                    return false;
                }

                for (ArloAction.ActionType actionType : actions.keySet()) {
                    if (!actions.get(actionType).isActionActive(jsonObject.getJSONObject("audioStart"))) {
                        return false;
                    }
                }
            }

            result = true;
        } catch (Exception e) {
            Log.d(TAG_LOG, e.getMessage());
        }

        return result;
    }

    /**
     * Sets the default sensitivity from getDefaultMotionSensitivity or getDefaultAudioSensitivity,
     * matching the new trigger's type.
     */
    private void onTriggerAdded(ArloTrigger trigger) {
        if (trigger.getTriggerType() == ArloTrigger.TriggerType.motionStart) {
            setMotionSensitivity(getDefaultMotionSensitivity());
        } else if (trigger.getTriggerType() == ArloTrigger.TriggerType.audioStart) {
            setAudioSensitivity(getDefaultAudioSensitivity());
        }
    }

    @Nullable
    @Override
    public ActionProxyType getEnabledMainAction(String deviceId) {
        // Main action: the first device action type, in getDeviceActionTypes order, that
        // isActionOptional rejects and getActionEnabled accepts; returns null if there is none.
        // When several are enabled, that order decides which one is returned.
        return Stream.of(ActionType.getDeviceActionTypes())
                .map(this::getActionTypeMapping)
                .filterNot(action -> isActionOptional(deviceId, action))
                .filter(action -> getActionEnabled(deviceId, action))
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<ActionProxyType> getEnabledOptionalActions(String deviceId) {
        // Returns the optional actions that are enabled, in the same getDeviceActionTypes order.
        return Stream.of(ActionType.getDeviceActionTypes())
                .map(this::getActionTypeMapping)
                .filter(action -> isActionOptional(deviceId, action))
                .filter(action -> getActionEnabled(deviceId, action))
                .toList();
    }

    /**
     * Checks if rule matches with the given one.
     *
     * @param other       {@link ArloRule} <br/>
     * @param withoutName Whether the name is left out of the match
     */
    public boolean matches(@NonNull ArloRule other, boolean withoutName) {
        // TextUtils.equals treats two null trigger ids as equal.
        if (!TextUtils.equals(triggerDeviceId, other.triggerDeviceId) || actions == null || other.actions == null) {
            return false;
        }
        // The names of all action types in either rule, plus id and, with withoutName, name, are
        // passed to the trigger matchers as ignored items; the actions themselves are compared
        // once by ArloRuleActionsMatcher.
        Set<String> ignoredProperties = Stream.concat(Stream.of(this.actions.keySet()), Stream.of(other.actions.keySet()))
                .distinct()
                .map(Enum::name)
                .collect(Collectors.toSet());
        ignoredProperties.add(ArloProperty.Property.id.name());
        if (withoutName) {
            ignoredProperties.add(ArloProperty.Property.name.name());
        }
        // All three matchers must agree. Each trigger pair, including a pair where one or both
        // triggers are absent, is handed to ArloRuleTriggerMatcher.
        return new ArloRuleTriggerMatcher(motionTrigger, other.motionTrigger).setIgnoredItems(ignoredProperties).matches()
                && new ArloRuleTriggerMatcher(audioTrigger, other.audioTrigger).setIgnoredItems(ignoredProperties).matches()
                && new ArloRuleActionsMatcher(actions, other.actions).matches();
    }
}
