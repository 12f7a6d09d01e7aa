package com.torvilor.android.automation;

import com.torvilor.android.logger.Log;

import org.json.JSONObject;

/**
 * Entity class for holding properties and logic of a trigger.
 */

public class ArloTrigger extends ArloPropertyHolder {
    private static String TAG_LOG = "ArloTrigger";
    private TriggerType triggerType;

    /**
     * The type is not read from JSON; it comes only from here or setTriggerType.
     */
    public ArloTrigger(TriggerType triggerType) {
        super();
        this.triggerType = triggerType;
    }

    enum TriggerType {
        motionStart,
        audioStart,
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public void parseJSON(JSONObject triggerJson){

        try {
            // Properties are replaced only after parsing returns, so a failed parse is logged and
            // leaves the previous properties in place.
            setProperties(ArloProperty.parseIntoDataStructure(triggerJson));
        } catch (Exception e) {
            Log.d(TAG_LOG, "APD exception while parsing trigger id for Arlo Automation: " + e.getMessage());
        }
    }

    /**
     * Get string containing trigger info in json format.
     *
     * @return always an empty string
     */
    public String getJSON(){
        return "";
    }
}
