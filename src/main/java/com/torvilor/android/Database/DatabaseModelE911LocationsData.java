/*
 * Realm-persisted record pairing a user id, the primary key, with that user's E911 locations kept
 * as an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelE911LocationsData extends RealmObject {

    /**
     * Being the primary key, it keeps one locations record per user in the Realm.
     */
    @PrimaryKey
    private String userId;

    private String locationsJSON;

    public DatabaseModelE911LocationsData(){

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLocationsJSON() {
        return locationsJSON;
    }

    public void setLocationsJSON(String locationsJSON) {
        this.locationsJSON = locationsJSON;
    }
}
