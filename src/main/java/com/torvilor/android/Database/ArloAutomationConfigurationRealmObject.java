/*
 * Realm-persisted record that stores one user's automation configuration as a raw JSON string,
 * keyed by user id, with a numeric version kept next to it; callers parse and serialize the JSON
 * themselves.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ArloAutomationConfigurationRealmObject extends RealmObject {

    private long version;

    /**
     * Primary key, so a Realm holds at most one configuration object per user id.
     */
    @PrimaryKey
    private String userId;

    private String configurationJSON;

    /**
     * Gives a new instance non-null strings and a version of -1 until a real version is set.
     */
    public ArloAutomationConfigurationRealmObject() {
        setUserId("");
        setConfigurationJSON("");
        setVersion(-1L);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConfigurationJSON() {
        return configurationJSON;
    }

    public void setConfigurationJSON(String configurationJSON) {
        this.configurationJSON = configurationJSON;
    }
}
