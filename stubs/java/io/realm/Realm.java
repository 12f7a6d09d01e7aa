/*
 * Stand-in for the Realm database (native librealm-jni, not loadable here): an in-memory store that
 * keeps, finds, updates and deletes the model objects (RealmObject subclasses) the program puts in.
 * One store per configuration name lives in the app's files directory, as the real one's file does:
 * an app with another files directory (installed afresh, as for each test) starts with none. A
 * found or created object is the stored row itself, so its setters change the store; copyFromRealm
 * gives a detached copy.
 * Fields are read and written by reflection; static, transient and @Ignore fields are not stored.
 * Writes happen inside a write transaction, one at a time per store; a cancelled or failed
 * transaction restores the rows and values it changed. An instance is used on the thread that
 * opened it. executeTransactionAsync runs on the store's own writer thread and calls back on the
 * caller's Looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * getDefaultInstance gives a fresh, uncached instance on every call, unlike Realm, which hands out
 * one reference-counted instance per thread and configuration, so closing one instance here leaves
 * every other one open.
 */
public class Realm implements Closeable {

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private static File directory;

    private final Store store;
    final Thread owner = Thread.currentThread();
    private boolean closed;
    private Map<Class<?>, List<RealmObject>> rowsBefore;
    private Map<RealmObject, Object[]> valuesBefore;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (!context.getFilesDir().equals(directory)) {
            directory = context.getFilesDir();
            STORES.clear();
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Store store;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            store = STORES.get(defaultConfiguration.name);
            if (store == null) {
                store = new Store();
                STORES.put(defaultConfiguration.name, store);
            }
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfInTransaction();
        if (primaryKeyField(clazz) != null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = newInstance(clazz);
        add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfInTransaction();
        Field key = primaryKeyField(clazz);
        if (key == null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' has no primary key, use 'createObject(Class<E>)' instead.");
        }
        if (findByPrimaryKey(clazz, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = newInstance(clazz);
        set(key, object, primaryKeyValue);
        add(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkIfInTransaction();
        checkNotNull(object);
        if (object.store == store) {
            return object;
        }
        Field key = primaryKeyField(object.getClass());
        if (key != null && findByPrimaryKey(object.getClass(), get(key, object)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
        }
        E copy = copy(object);
        add(copy);
        return copy;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkIfInTransaction();
        checkNotNull(object);
        if (primaryKeyField(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return upsert(object);
    }

    public void insertOrUpdate(RealmObject object) {
        checkIfInTransaction();
        checkNotNull(object);
        if (primaryKeyField(object.getClass()) == null) {
            add(copy(object));
        } else {
            upsert(object);
        }
    }

    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        checkIfValid();
        if (realmObject == null || realmObject.store != store || !contains(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        synchronized (store) {
            return copy(realmObject);
        }
    }

    public void beginTransaction() {
        checkIfValid();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        store.transactionRealm = this;
        synchronized (store) {
            rowsBefore = new HashMap<>();
            valuesBefore = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                rowsBefore.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    valuesBefore.put(row, values(row));
                }
            }
        }
    }

    public void commitTransaction() {
        checkIfInTransaction();
        endTransaction();
    }

    public void cancelTransaction() {
        checkIfInTransaction();
        synchronized (store) {
            for (List<RealmObject> rows : store.tables.values()) {
                for (RealmObject row : rows) {
                    row.store = null;
                }
            }
            store.tables.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> table : rowsBefore.entrySet()) {
                for (RealmObject row : table.getValue()) {
                    Object[] values = valuesBefore.get(row);
                    List<Field> fields = fields(row.getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        set(fields.get(i), row, values[i]);
                    }
                    row.store = store;
                }
                store.tables.put(table.getKey(), table.getValue());
            }
        }
        endTransaction();
    }

    public boolean isInTransaction() {
        return rowsBefore != null;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /**
     * onSuccess is posted to the calling thread's Looper after the commit, and dropped if this
     * Realm has been closed by then. A failed transaction is rolled back and printed.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final Handler handler;
        if (onSuccess != null) {
            if (Looper.myLooper() == null) {
                throw new IllegalStateException("Callback cannot be delivered on current thread.");
            }
            handler = new Handler(Looper.myLooper());
        } else {
            handler = null;
        }
        store.writer.execute(() -> {
            Realm backgroundRealm = new Realm(store);
            try {
                backgroundRealm.executeTransaction(transaction);
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            } finally {
                backgroundRealm.close();
            }
            if (handler != null) {
                handler.post(() -> {
                    if (!closed) {
                        onSuccess.onSuccess();
                    }
                });
            }
        });
    }

    @Override
    public void close() {
        if (isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    // ---- store access for RealmQuery, RealmResults and RealmObject ----

    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (store) {
            List<E> rows = new ArrayList<>();
            List<RealmObject> table = store.tables.get(clazz);
            if (table != null) {
                for (RealmObject row : table) {
                    rows.add(clazz.cast(row));
                }
            }
            return rows;
        }
    }

    void delete(RealmObject row) {
        checkIfInTransaction();
        synchronized (store) {
            if (row.store != store || !contains(row)) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
            }
            store.tables.get(row.getClass()).remove(row);
            row.store = null;
        }
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    void checkIfInTransaction() {
        checkIfValid();
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static Object valueOf(RealmObject row, String fieldName) {
        for (Field field : fields(row.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, row);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + row.getClass().getSimpleName() + "'.");
    }

    static void checkField(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    // ---- helpers ----

    private void endTransaction() {
        rowsBefore = null;
        valuesBefore = null;
        store.transactionRealm = null;
        store.writeLock.unlock();
    }

    private boolean contains(RealmObject row) {
        synchronized (store) {
            List<RealmObject> table = store.tables.get(row.getClass());
            if (table == null) {
                return false;
            }
            for (RealmObject stored : table) {
                if (stored == row) {
                    return true;
                }
            }
            return false;
        }
    }

    private void add(RealmObject row) {
        synchronized (store) {
            List<RealmObject> table = store.tables.get(row.getClass());
            if (table == null) {
                table = new ArrayList<>();
                store.tables.put(row.getClass(), table);
            }
            table.add(row);
            row.store = store;
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E upsert(E object) {
        if (object.store == store) {
            return object;
        }
        Field key = primaryKeyField(object.getClass());
        E existing = (E) findByPrimaryKey(object.getClass(), get(key, object));
        if (existing == null) {
            E copy = copy(object);
            add(copy);
            return copy;
        }
        synchronized (store) {
            for (Field field : fields(object.getClass())) {
                set(field, existing, get(field, object));
            }
        }
        return existing;
    }

    private RealmObject findByPrimaryKey(Class<? extends RealmObject> clazz, Object value) {
        Field key = primaryKeyField(clazz);
        synchronized (store) {
            List<RealmObject> table = store.tables.get(clazz);
            if (table != null) {
                for (RealmObject row : table) {
                    if (Objects.equals(get(key, row), value)) {
                        return row;
                    }
                }
            }
        }
        return null;
    }

    private static void checkNotNull(RealmObject object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            set(field, copy, get(field, object));
        }
        return copy;
    }

    private static Object[] values(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), row);
        }
        return values;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rows of one configuration: a table per model class in insertion order, the lock that
     * lets one write transaction run at a time, and the thread that runs asynchronous ones.
     */
    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        volatile Realm transactionRealm;
        final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "RealmAsyncTransaction");
            thread.setDaemon(true);
            return thread;
        });
    }
}
