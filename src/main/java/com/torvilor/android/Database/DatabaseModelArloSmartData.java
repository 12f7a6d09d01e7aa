/*
 * Realm-persisted record holding a user id and a JSON string with that user's model data, stored
 * without parsing.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;

public class DatabaseModelArloSmartData extends RealmObject {

    /**
     * Not annotated as a primary key, so Realm does not stop several records from sharing one user
     * id.
     */
    private String userId;
    private String arloSmartModelJSON;

    public DatabaseModelArloSmartData(){

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getArloSmartModelJSON() {
        return arloSmartModelJSON;
    }

    public void setArloSmartModelJSON(String arloSmartModelJSON) {
        this.arloSmartModelJSON = arloSmartModelJSON;
    }
}
