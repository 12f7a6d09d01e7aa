package com.torvilor.android.e911;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An emergency (E911) address of the account, as the users/emergency/locations calls send and
 * receive it. A location without an id has not been saved yet.
 */
public class EmergencyLocation {

    private String id;
    private String userId;
    private String name;
    private String address1;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String phoneNumber;

    public EmergencyLocation() {
    }

    public EmergencyLocation(JSONObject jsonObject) {
        parseJSONObject(jsonObject);
    }

    /**
     * Takes the fields the object holds; fields it does not hold keep their values, so a server
     * answer that leaves one out does not clear it.
     */
    public void parseJSONObject(JSONObject in) {
        id = optString(in, "emergencyId", id);
        userId = optString(in, "userId", userId);
        name = optString(in, "name", name);
        address1 = optString(in, "address1", address1);
        city = optString(in, "city", city);
        state = optString(in, "state", state);
        postalCode = optString(in, "postalCode", postalCode);
        country = optString(in, "country", country);
        phoneNumber = optString(in, "phoneNumber", phoneNumber);
    }

    private static String optString(JSONObject in, String key, String current) {
        return in.has(key) ? (in.isNull(key) ? null : in.optString(key)) : current;
    }

    /**
     * The fields that are set, under the same names parseJSONObject reads.
     */
    public JSONObject getJSONObject() {
        JSONObject out = new JSONObject();
        try {
            out.put("emergencyId", id);
            out.put("userId", userId);
            out.put("name", name);
            out.put("address1", address1);
            out.put("city", city);
            out.put("state", state);
            out.put("postalCode", postalCode);
            out.put("country", country);
            out.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * One line, for example "12 Main St, Springfield, IL 62701, US". Parts that are not set are
     * left out.
     */
    public String getFullAddress() {
        List<String> parts = new ArrayList<>();
        addPart(parts, address1);
        addPart(parts, city);
        addPart(parts, TextUtils.join(" ", nonEmpty(state, postalCode)));
        addPart(parts, country);
        return TextUtils.join(", ", parts);
    }

    private static void addPart(List<String> parts, String part) {
        if (!TextUtils.isEmpty(part)) {
            parts.add(part);
        }
    }

    private static List<String> nonEmpty(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            addPart(result, value);
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
