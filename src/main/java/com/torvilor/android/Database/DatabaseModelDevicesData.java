/*
 * Realm-persisted record pairing a user id, the primary key, with the user's device list kept as
 * an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelDevicesData extends RealmObject {

    /**
     * Being the primary key, it limits the Realm to one device record per user.
     */
    @PrimaryKey
    private String userId;

    private String devicesJSON;

    public DatabaseModelDevicesData(){}

    public void setDevicesJSON(String devicesJSON){
        this.devicesJSON = devicesJSON;
    }

    public String getDevicesJSON(){
        return this.devicesJSON;
    }

    public String getUserId(){return userId;}

    public void setUserId(String userId){this.userId = userId;}
}
