/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): the rows a query found,
 * as they stood when it ran. deleteAllFromRealm removes them from the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return rows.get(location);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return rows.size();
    }

    /**
     * Needs a write transaction. Returns whether anything was deleted.
     */
    public boolean deleteAllFromRealm() {
        realm.checkIfInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : new ArrayList<>(rows)) {
            if (row.store != null) {
                realm.delete(row);
            }
        }
        rows.clear();
        return true;
    }
}
