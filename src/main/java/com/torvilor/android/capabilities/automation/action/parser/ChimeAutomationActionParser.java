/*
 * Reads an action's JSON configuration into a ChimeAutomationAction and declares which capability
 * actions use this format. Each optional key is parsed on its own, so a malformed value affects
 * only that field and parsing of the others continues.
 */
package com.torvilor.android.capabilities.automation.action.parser;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.automation.action.ChimeAutomationAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChimeAutomationActionParser implements AutomationActionParser<ChimeAutomationAction> {

    @Override
    public ChimeAutomationAction parse(JSONObject config) {
        // optString gives an empty string rather than null when "track" is missing.
        String track = config.optString("track");

        DeviceCapabilities.RangeHolder duration = null;
        if (config.has("duration")) {
            try {
                duration = new DeviceCapabilities.RangeHolder(config.getJSONObject("duration"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DeviceCapabilities.RangeHolder volume = null;
        if (config.has("volume")) {
            try {
                volume = new DeviceCapabilities.RangeHolder(config.getJSONObject("volume"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        List<String> audioCodecs = null;
        if (config.has("audioCodec")) {
            try {
                // The list is created before the array is read. An "audioCodec" value that isn't
                // an array therefore gives an empty list, and a failure partway keeps the codecs
                // read so far.
                audioCodecs = new ArrayList<>();
                JSONArray jsonArray = config.getJSONArray("audioCodec");
                for (int i = 0; i < jsonArray.length(); i++) {
                    audioCodecs.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return new ChimeAutomationAction(track, duration, volume, audioCodecs);
    }

    /**
     * Three different capability actions, SoftSirenAction, HomePresenceAction and Melody, share
     * this configuration format and parser.
     */
    public static boolean supports(DeviceCapabilities.AutomationAction action) {
        return (action == DeviceCapabilities.AutomationAction.SoftSirenAction
                || action == DeviceCapabilities.AutomationAction.HomePresenceAction
                || action == DeviceCapabilities.AutomationAction.Melody);
    }
}
