/*
 * Holds the SIP call parameters for one emergency location: the location id set at construction
 * and, once parseJSONObject has run, the coordinates, register id, server address, caller number
 * and number to dial.
 */
package com.torvilor.android.e911;

import org.json.JSONException;
import org.json.JSONObject;

public class E911CallData {

    double latitude;
    double longitude;
    String registerId;
    String ip;
    String phoneNumber;
    int dialNumber;

    String emergencyId;

    public E911CallData() {
    }

    public E911CallData(String id) {
        this.emergencyId = id;
    }

    /**
     * A missing or mistyped key stops parsing at that key: fields read before it keep their new
     * values and the rest stay at their defaults.
     */
    public void parseJSONObject(JSONObject in) {
        try {
            latitude = in.getDouble("latitude");
            longitude = in.getDouble("longitude");
            registerId = in.getString("registerId");
            ip = in.getString("ip");
            phoneNumber = in.getString("phoneNumber");
            dialNumber = in.getInt("dialNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEmergencyId() {
        return emergencyId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRegisterId() {
        return registerId;
    }

    public String getIp() {
        return ip;
    }

    public int getDialNumber() {
        return dialNumber;
    }
}
