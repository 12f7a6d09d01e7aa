/*
 * Realm row that holds a single metadata string and has no primary key. The public accessors go
 * through the realmGet$ and realmSet$ methods.
 */
package com.torvilor.android.Database;

import io.realm.LocalMetadataRealmObjectRealmProxyInterface;
import io.realm.RealmObject;

public class LocalMetadataRealmObject extends RealmObject implements LocalMetadataRealmObjectRealmProxyInterface{

    private String objectMetadata;

    public String getObjectMetadataString() {
        return realmGet$objectMetadata();
    }

    public void setObjectMetadataString(String stringObject) {
        realmSet$objectMetadata(stringObject);
    }

    @Override
    public String realmGet$objectMetadata() {
        return objectMetadata;
    }

    @Override
    public void realmSet$objectMetadata(String stringObject) {
        this.objectMetadata = stringObject;
    }
}
