/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): the interface that
 * Realm's generated proxy classes implement. The in-memory store keeps the model objects
 * themselves, so no object is ever such a proxy and the models' "instanceof RealmObjectProxy"
 * checks stay false.
 */
package io.realm.internal;

public interface RealmObjectProxy {

    default void realm$injectObjectContext() {
    }
}
