/*
 * Declares getter and setter pairs for the string fields date and jsonArray.
 */
package io.realm;

public interface LocalLibraryRecordingsForDateRealmObjectRealmProxyInterface {
    public String realmGet$date();
    public void realmSet$date(String value);
    public String realmGet$jsonArray();
    public void realmSet$jsonArray(String value);
}
