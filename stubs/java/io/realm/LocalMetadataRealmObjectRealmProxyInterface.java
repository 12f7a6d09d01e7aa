/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): the accessor interface
 * Realm's annotation processor generates for LocalMetadataRealmObject, written from its field.
 */
package io.realm;

public interface LocalMetadataRealmObjectRealmProxyInterface {
    public String realmGet$objectMetadata();
    public void realmSet$objectMetadata(String value);
}
