/*
 * Realm-persisted record pairing a user id, the primary key, with that user's account data kept as
 * an unparsed JSON string.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelAccountData extends RealmObject {
    /**
     * As primary key it allows only one account record per user id in the Realm.
     */
    @PrimaryKey
    private String userId ;

    private String accountJSON;

    public DatabaseModelAccountData(){

    }

    public void setAccountJSON(String accountJSON){
        this.accountJSON = accountJSON;
    }

    public String getAccountJSON(){
        return this.accountJSON;
    }

    public String getUserId(){return userId;}

    public void setUserId(String userId){this.userId = userId;}
}
