/*
 * Realm row that stores one JSON array string per date string. The date is the primary key, so
 * each date has at most one row. Every public getter and setter goes through the matching
 * realmGet$ or realmSet$ method instead of touching the field directly.
 */
package com.torvilor.android.Database;

import io.realm.LocalLibraryRecordingsForDateRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LocalLibraryRecordingsForDateRealmObject extends RealmObject implements LocalLibraryRecordingsForDateRealmObjectRealmProxyInterface {

    /**
     * Primary key. Realm rejects a second row with the same date string.
     */
    @PrimaryKey private String date;
    private String jsonArray;

    public String getDate() {
        return realmGet$date();
    }

    public void setDate(String date) {
        realmSet$date(date);
    }

    public String getJsonArray() {
        return realmGet$jsonArray();
    }

    public void setJsonArray(String json) {
        realmSet$jsonArray(json);
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$jsonArray() {
        return jsonArray;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$jsonArray(String json) {
        this.jsonArray = json;
    }
}
