package com.torvilor.android.devices.chime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sound of the chime playlist (a melody or an alert), as listed by the doorbell audio
 * files request.
 */
public class MelodyInfo {

    /**
     * Constant names must match the server's "type" strings.
     */
    public enum Type {melody, alert}

    private String id;
    private String trackId;
    private String title;
    private String url;
    private Type type;
    private boolean isDefault;
    private boolean isSelected;

    public MelodyInfo(JSONObject melodyJson) throws JSONException {
        id = melodyJson.optString("id", null);
        trackId = melodyJson.getString("trackId");
        title = melodyJson.optString("title", "");
        url = melodyJson.optString("url", null);
        isDefault = melodyJson.optBoolean("isDefault", false);
        // An unknown or missing type leaves type null, so the sound is no melody.
        for (Type t : Type.values()) {
            if (t.name().equals(melodyJson.optString("type"))) {
                type = t;
            }
        }
    }

    public String getID() {
        return id;
    }

    public String getTrackID() {
        return trackId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
