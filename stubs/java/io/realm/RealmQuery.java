/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): a query over one model
 * class of the in-memory store. Conditions are ANDed and compare the stored field values,
 * case-sensitively for text; results keep the order the rows were stored in.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<RealmObject>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A value compared with a field of another type simply never matches here, where Realm
        // throws for the type mismatch, and a dotted link path is rejected as an unknown field,
        // unlike Realm.
        Realm.checkField(clazz, fieldName);
        conditions.add(row -> Objects.equals(Realm.valueOf(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        Realm.checkField(clazz, fieldName);
        conditions.add(row -> !Objects.equals(Realm.valueOf(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null 'value' required.");
        }
        Realm.checkField(clazz, fieldName);
        conditions.add(row -> {
            Object stored = Realm.valueOf(row, fieldName);
            return stored != null && stored.toString().contains(value);
        });
        return this;
    }

    public E findFirst() {
        realm.checkIfValid();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                return row;
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                found.add(row);
            }
        }
        // The results are a fixed snapshot of the matches at this moment, unlike Realm's results,
        // which update themselves.
        return new RealmResults<>(realm, found);
    }

    private boolean matches(RealmObject row) {
        for (Predicate<RealmObject> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }
}
