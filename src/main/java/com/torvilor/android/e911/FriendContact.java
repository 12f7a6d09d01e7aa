package com.torvilor.android.e911;

import com.torvilor.android.Database.DatabaseModelController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend to call from a notification or the camera screen. The contacts are kept on the phone
 * only, as a JSON array per user (DatabaseModelController.saveFriendsContacts).
 */
public class FriendContact {

    private String contactName;
    private String phoneNumber;

    public FriendContact() {
    }

    /**
     * True when the current user has saved at least one contact.
     */
    public static boolean hasAtLeastOneContact() {
        DatabaseModelController controller = new DatabaseModelController();
        boolean hasContact = !controller.getFriendsContacts().isEmpty();
        controller.CloseDatabase();
        return hasContact;
    }

    public void parseJSONObject(JSONObject in) {
        contactName = in.isNull("contactName") ? null : in.optString("contactName", null);
        phoneNumber = in.isNull("phoneNumber") ? null : in.optString("phoneNumber", null);
    }

    public JSONObject getJSONObject() {
        JSONObject out = new JSONObject();
        try {
            out.put("contactName", contactName);
            out.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
