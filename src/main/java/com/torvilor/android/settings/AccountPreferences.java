package com.torvilor.android.settings;

import android.util.Log;

import com.torvilor.android.communication.ISErverRequestResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which stores account preferences.
 */

public class AccountPreferences implements ISErverRequestResponse {
    boolean storage;
    boolean autoDelete;
    boolean storageAlert;
    boolean lowBatteryAlert;
    boolean pushNotificationAlert;

    public static final String TAG_LOG = AccountPreferences.class.getName();


    /**
     * Returns true or false depending if storage is set in the backend
     *
     * @return boolean storage
     */
    public boolean isStorage() {
        return storage;
    }

    /**
     * Sets storage
     *
     * @param storage - boolean determining if storage is set
     */
    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    /**
     * Gets storageAlert
     *
     * @return true if storageAlert is set in the backend
     */
    public boolean isStorageAlert() {
        return storageAlert;
    }

    /**
     * Sets storageAlert
     *
     * @param storageAlert - boolean storageAlert
     */
    public void setStorageAlert(boolean storageAlert) {
        this.storageAlert = storageAlert;
    }

    /**
     * Returns true if lowBatteryAlert is set in the backend
     *
     * @return boolean
     */
    public boolean isLowBatteryAlert() {
        return lowBatteryAlert;
    }

    /**
     * Sets lowBatteryAlert
     *
     * @param lowBatteryAlert boolean lowBatteryAlert
     */
    public void setLowBatteryAlert(boolean lowBatteryAlert) {
        this.lowBatteryAlert = lowBatteryAlert;
    }

    /**
     * Returns true or false depending if autoDelete is set in the backend
     *
     * @return boolean autoDelete
     */
    public boolean isAutoDelete() {
        return autoDelete;
    }

    /**
     * Sets autoDelete
     *
     * @param autoDelete boolean autoDelete
     */
    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }


    @Override
    public void parseJsonResponseObject(JSONObject response) {
        try {
            // Each field changes only when its key is present. A missing key keeps the earlier
            // value, so a partial response updates only the fields it names.
            if (response.has("storage")) {
                JSONObject storage = response.getJSONObject("storage");
                if (storage.has("enabled")) {
                    this.storage = storage.getBoolean("enabled");
                }
                if (storage.has("autoDelete")) {
                    this.autoDelete = storage.getBoolean("autoDelete");
                }
            }
            if (response.has("alerts")) {
                JSONObject alerts = response.getJSONObject("alerts");
                if (alerts.has("storageAlert")) {
                    this.storageAlert = alerts.getBoolean("storageAlert");
                }
                if (alerts.has("lowBatteryAlert")) {
                    this.lowBatteryAlert = alerts.getBoolean("lowBatteryAlert");
                }
                if (alerts.has("pushNotificationAlert")) {
                    this.pushNotificationAlert = alerts.getBoolean("pushNotificationAlert");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void parseJsonResponseArray(JSONArray response) {
        // Only object responses are handled; an array response is logged and otherwise ignored.
        Log.e(TAG_LOG, "Error parseJsonResponseArray called");
    }


    @Override
    public JSONObject getJSONObject() throws JSONException {
        // The output nests the flags under the same "storage" and "alerts" objects that
        // parseJsonResponseObject reads.
        JSONObject json = new JSONObject();
        JSONObject storage = new JSONObject();
        // The child objects are added before they are filled. org.json keeps them by reference, so
        // the later puts still show up in json.
        json.put("storage", storage);
        storage.put("enabled", this.storage);
        storage.put("autoDelete", this.autoDelete);
        JSONObject alerts = new JSONObject();
        json.put("alerts", alerts);
        alerts.put("storageAlert", this.storageAlert);
        alerts.put("lowBatteryAlert", this.lowBatteryAlert);

        return json;
    }
}
