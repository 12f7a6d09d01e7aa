/*
 * Realm-persisted record pairing a user id, the primary key, with that user's service model kept
 * as an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelServiceModelData extends RealmObject {

    /**
     * Being the primary key, it keeps one service model record per user in the Realm.
     */
    @PrimaryKey
    private String userId;

    private String serviceModelJSON;

    public DatabaseModelServiceModelData(){

    }

    public String getUserId() {
        return userId;
    }

    public String getServiceModelJSON() {
        return serviceModelJSON;
    }

    public void setServiceModelJSON(String serviceModelJSON) {
        this.serviceModelJSON = serviceModelJSON;
    }
}
