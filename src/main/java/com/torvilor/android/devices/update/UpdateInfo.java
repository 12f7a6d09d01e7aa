package com.torvilor.android.devices.update;

import org.json.JSONObject;

/**
 * The firmware update a device reports in its "updateAvailable" property.
 */
public class UpdateInfo {

    private String version;
    private boolean isUrgent;
    /**
     * Seconds since the epoch.
     */
    private long releaseDate;

    public UpdateInfo(JSONObject updateInfoObject) {
        version = updateInfoObject.optString("version", null);
        isUrgent = updateInfoObject.optBoolean("urgent", false);
        releaseDate = updateInfoObject.optLong("releaseDate", 0);
    }

    public String getVersion() {
        return version;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public long getReleaseDate() {
        return releaseDate;
    }
}
