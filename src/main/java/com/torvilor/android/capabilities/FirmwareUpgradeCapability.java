/*
 * Parses a firmware upgrade capability JSON object into a set of allowed upgrade options, a
 * default option and a forced flag. The JSON constructor and later calls to
 * parseFirmwareUpdateJson write the same fields, so a key absent from a later object keeps its
 * earlier value.
 */
package com.torvilor.android.capabilities;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpgradeCapability {
    public final static String TAG = FirmwareUpgradeCapability.class.getSimpleName();

    public enum Option {
        manual,
        automatic,
    }

    /**
     * getAvailableOptions hands out this set itself, so callers see, and can change, the live
     * contents that hasOption checks.
     */
    private Set<Option> mOptions = new HashSet<>();
    private Option defaultOption;
    private boolean forced = false;

    public FirmwareUpgradeCapability() {
    }

    public FirmwareUpgradeCapability(JSONObject json) {
        parseFirmwareUpdateJson(json);
    }

    public void parseFirmwareUpdateJson(JSONObject json) {
        if (json == null) {
            return;
        }
        if (json.has("options")) {
            // An "options" key replaces the whole set; if its value isn't an array, the set stays
            // empty.
            mOptions.clear();
            JSONArray optionsJsonArr = json.optJSONArray("options");
            for (int i = 0; optionsJsonArr != null && i < optionsJsonArr.length(); i++) {
                try {
                    // valueOf matches enum names exactly, so a value like "Manual" is logged and
                    // skipped while valid entries are kept.
                    mOptions.add(Option.valueOf(optionsJsonArr.getString(i)));
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "parseFirmwareUpdateJson: error during parse option value", e);
                }
            }
        }
        if (json.has("default")) {
            try {
                defaultOption = Option.valueOf(json.getString("default"));
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "parseFirmwareUpdateJson: error during parse default option value", e);
            }
        }
        if (json.has("forced")) {
            // A "forced" value that can't be read as a boolean keeps the current flag.
            forced = json.optBoolean("forced", forced);
        }
    }

    public Set<Option> getAvailableOptions() {
        return mOptions;
    }

    public Option getDefaultOption() {
        return defaultOption;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean hasOption(Option option) {
        return mOptions.contains(option);
    }
}
