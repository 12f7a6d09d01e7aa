/*
 * Describes the siren volume and duration options a device offers. They are read from JSON arrays
 * in which plain numbers are the options and an object may carry the default. The JSONArray
 * setters replace the option array and, when a "default" object is present, the default. The int[]
 * setters store the given array and leave the defaults untouched. The static label helpers compare
 * a single value against integers kept in app resources, not against the option arrays.
 */
package com.torvilor.android.camera;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class SirenCapabilities {


    private int[] volume;
    /**
     * Stays 0 until a "default" object is parsed, and keeps its value across later parses that
     * lack one; defaultDuration follows the same rule.
     */
    private int defaultVolume;
    private int[] duration;
    private int defaultDuration;

    public int getDefaultVolume() {
        return defaultVolume;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int[] getVolume() {
        return volume;
    }

    public void setVolume(int[] volume) {
        this.volume = volume;
    }

    public int[] getDuration() {
        return duration;
    }

    public void setDuration(int[] duration) {
        this.duration = duration;
    }

    /**
     * The array mixes numbers with an object holding "default". Only the numbers are kept, in their
     * JSON order.
     */
    public void setVolume(JSONArray volumeJson) {
        // Sized for every entry and trimmed after the loop, because object entries take no slot.
        volume = new int[volumeJson.length()];
        int count = 0;
        for (int i = 0; i < volumeJson.length(); i++) {
            try {
                // A non-number entry gives -1. A literal -1 also gives -1 and takes this branch;
                // there getJSONObject throws, and the catch drops that entry.
                int item = volumeJson.optInt(i, -1);
                if (item == -1) {
                    JSONObject jsonObject = volumeJson.getJSONObject(i);
                    if (jsonObject.has("default")) {
                        defaultVolume = jsonObject.getInt("default");
                    }
                } else {
                    // Example: [1, 2, {"default": 2}, 3] gives volume {1, 2, 3} and defaultVolume
                    // 2.
                    volume[count++] = item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cuts the array to the count of numbers actually kept.
        volume = Arrays.copyOf(volume, count);
    }

    /**
     * Follows the same parsing rules as setVolume(JSONArray); getDurationString reads these values
     * as seconds.
     */
    public void setDuration(JSONArray durationJson) {
        duration = new int[durationJson.length()];
        int count = 0;
        for (int i = 0; i < durationJson.length(); i++) {
            try {
                int item = durationJson.optInt(i, -1);
                if (item == -1) {
                    JSONObject jsonObject = durationJson.getJSONObject(i);
                    if (jsonObject.has("default")) {
                        defaultDuration = jsonObject.getInt("default");
                    }
                } else {
                    duration[count++] = item;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        duration = Arrays.copyOf(duration, count);
    }

    public static String getDurationString(int currentDuration) {
        // The non-stop option is a sentinel integer from resources and is checked before any
        // minutes are computed.
        if (currentDuration == AppSingleton.getInstance().getResources().getInteger(R.integer.siren_duration_non_stop)) {
            return AppSingleton.getInstance().getString(R.string.mode_siren_duration_label_non_stop);
        } else {
            // Whole minutes by int division. Example: 300 gives 5, and 90 gives 1.
            return AppSingleton.getInstance().getString(R.string.mode_siren_duration_label_minutes,
                    currentDuration / 60);
        }
    }

    public static String getVolumeString(int volume) {
        if (volume == AppSingleton.getInstance().getResources().getInteger(R.integer.siren_volume_faint)) {
            return AppSingleton.getInstance().getString(R.string.mode_rule_label_siren_volume_faint);
        } else if (volume == AppSingleton.getInstance().getResources().getInteger(R.integer.siren_volume_normal)) {
            return AppSingleton.getInstance().getString(R.string.mode_rule_label_siren_volume_normal);
        } else if (volume == AppSingleton.getInstance().getResources().getInteger(R.integer.siren_volume_loud)) {
            return AppSingleton.getInstance().getString(R.string.mode_rule_label_siren_volume_loud);
        }
        // A volume matching none of the three resource values is shown as its plain number.
        return String.valueOf(volume);
    }
}
