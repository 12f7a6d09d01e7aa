/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): base class of the
 * stored model classes. An object handed out by a Realm (created, copied in or found) is the
 * stored row itself and knows its store; a plain "new" object or a copyFromRealm copy knows none.
 */
package io.realm;

public abstract class RealmObject {

    transient Realm.Store store;

    /**
     * Removes this row from its store. The calling thread must hold the store's write transaction.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        Realm writer = store.transactionRealm;
        if (writer == null || writer.owner != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        writer.delete(this);
    }
}
