/*
 * Realm-persisted record pairing a user id, the primary key, with the user's camera list kept as
 * an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelCamerasData extends RealmObject {

    /**
     * Being the primary key, it limits the Realm to one camera record per user.
     */
    @PrimaryKey
    private String userId;

    private String camerasJSON;

    public DatabaseModelCamerasData(){}

    public void setCamerasJSON(String camerasJSON){
        this.camerasJSON = camerasJSON;
    }

    public String getCamerasJSON(){
        return this.camerasJSON;
    }

    public String getUserId(){return userId;}

    public void setUserId(String userId){this.userId = userId;}
}
