/*
 * Realm-persisted record of one device model's permissions, keeping the raw permissions JSON with
 * its permissions version and schema version as strings. The model id is the primary key, so each
 * model has at most one stored permissions record.
 */
package com.torvilor.android.Database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelDevicePermissionsData extends RealmObject{

    @PrimaryKey
    private String modelId;
    private String permissionsVersion;
    private String permissionsSchemaVersion;
    private String json;

    /**
     * Leaves every field null, including the primary key, so callers must set the model id before
     * storing.
     */
    public DatabaseModelDevicePermissionsData() { }

    public String getModelId() {
        return modelId;
    }
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getPermissionsVersion() {
        return permissionsVersion;
    }
    public void setPermissionsVersion(String permissionsVersion) {
        this.permissionsVersion = permissionsVersion;
    }

    public String getPermissionsSchemaVersion() {
        return permissionsSchemaVersion;
    }
    public void setPermissionsSchemaVersion(String permissionsSchemaVersion) {
        this.permissionsSchemaVersion = permissionsSchemaVersion;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

}
