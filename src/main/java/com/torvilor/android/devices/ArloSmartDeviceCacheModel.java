/*
 * Persists, through Realm, one language tag per device keyed by its unique id; Realm needs the
 * empty public constructor, and the primary key keeps at most one row per id.
 */
package com.torvilor.android.devices;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stores the cached language tag for each device.
 */
public class ArloSmartDeviceCacheModel extends RealmObject {

    @PrimaryKey
    private String uniqueId;
    private String languageTag;

    public ArloSmartDeviceCacheModel() {
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }
}
