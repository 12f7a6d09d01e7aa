/*
 * Realm-persisted record pairing a user id, the primary key, with that user's friends' contacts
 * kept as an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelFriendsContactsData extends RealmObject {

    /**
     * Being the primary key, it keeps one contacts record per user in the Realm.
     */
    @PrimaryKey
    private String userId;

    private String contactsJSON;

    public DatabaseModelFriendsContactsData(){

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactsJSON() {
        return contactsJSON;
    }

    public void setContactsJSON(String contactsJSON) {
        this.contactsJSON = contactsJSON;
    }
}
