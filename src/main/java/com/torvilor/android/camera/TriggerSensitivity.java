package com.torvilor.android.camera;

import org.json.JSONObject;

/**
 * One entry of the capabilities' "Triggers" list: the trigger's type and its JSON description.
 */
public class TriggerSensitivity {

    /**
     * Constant names must match the trigger "type" strings of the capabilities JSON.
     */
    public enum TriggerType {ivMotionActive, audioAmplitude}

    private TriggerType type;
    private JSONObject triggerObject;

    public TriggerSensitivity(TriggerType type, JSONObject triggerObject) {
        this.type = type;
        this.triggerObject = triggerObject;
    }
}
