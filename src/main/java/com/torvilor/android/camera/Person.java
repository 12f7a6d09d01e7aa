package com.torvilor.android.camera;

import org.json.JSONObject;

/**
 * The owner of a device, as given by the "owner" object of the device JSON.
 */
public class Person {

    private String firstName;
    private String ownerId;

    public Person() {
    }

    public void parseJsonResponseObject(JSONObject personObject) {
        firstName = personObject.optString("firstName", firstName);
        ownerId = personObject.optString("ownerId", ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
