/*
 * Realm-persisted cache of a device model's capabilities JSON, stored under a key built from the
 * model id and interface version. The two setters for those fields rebuild the key each time, and
 * the schema version is stored but never part of the key.
 */
package com.torvilor.android.Database;

import com.torvilor.android.capabilities.DeviceCapabilities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DatabaseModelDeviceCapabilitiesData extends RealmObject{

    @PrimaryKey
    private String key;
    private String modelId;
    private String interfaceVersion;
    private String interfaceSchemaVersion;
    private String capabilitiesJSON;

    /**
     * Empty defaults let the first setter build a key without a null partner field, for example
     * setModelId before setInterfaceVersion combines the model id with an empty interface version.
     */
    public DatabaseModelDeviceCapabilitiesData(){
        modelId = "";
        interfaceVersion = "";
        interfaceSchemaVersion = "";
        capabilitiesJSON =  "";

    }

    public String getKey() {
        return key;
    }


    public void setCapabilitiesJSON(String capabilitiesJSON) {
        this.capabilitiesJSON = capabilitiesJSON;
    }

    public String getCapabilitiesJSON() {
        return capabilitiesJSON;
    }

    public String getModelId() {
        return modelId;
    }
    public void setModelId(String modelId) {
        this.modelId = modelId;
        // Uses the current interfaceVersion, so the key is only complete once both setters have
        // run.
        key = DeviceCapabilities.getDeviceCapabilitiesKey(modelId,interfaceVersion);
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }
    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
        // Rebuilds the key from the current modelId, so the call order of the two setters does not
        // change the final key.
        key = DeviceCapabilities.getDeviceCapabilitiesKey(modelId,interfaceVersion);
    }

    public String getInterfaceSchemaVersion() {
        return interfaceSchemaVersion;
    }
    public void setInterfaceSchemaVersion(String interfaceSchemaVersion) {
        this.interfaceSchemaVersion = interfaceSchemaVersion;
    }
}
