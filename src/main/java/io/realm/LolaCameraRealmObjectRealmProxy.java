/*
 * Binds a model object's four fields to one row of a Realm table: each getter and setter first
 * checks the Realm is valid, then reads or writes the bound row at a column index cached in the
 * column-info object. Static helpers either create the table's schema (initTable) or check an
 * existing one (validateTable, which returns the column indices the constructor needs). Other
 * helpers build or refresh managed objects from a JSON object, a JSON stream or a plain instance,
 * matching rows on deviceId. createDetachedCopy does the reverse, copying a row's values into a
 * plain object. Equality and hashing use the Realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torvilor.android.Database.LolaCameraRealmObject;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LolaCameraRealmObjectRealmProxy extends LolaCameraRealmObject
        implements RealmObjectProxy, LolaCameraRealmObjectRealmProxyInterface {

    /**
     * Same order as the columns initTable adds. It is wrapped unmodifiable so getFieldNames can
     * hand the one shared list to every caller.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("deviceId");
        fieldNames.add("uniqueId");
        fieldNames.add("deviceName");
        fieldNames.add("deviceOrder");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Column indices are resolved once by validateTable, and every accessor reads its index from
     * here. The proxy must therefore be built with the info for this table, or the accessors
     * address the wrong columns.
     */
    private final LolaCameraRealmObjectColumnInfo columnInfo;

    /**
     * The cast throws ClassCastException for any other ColumnInfo subtype. The inherited realm and
     * row fields are not set here; callers assign them after construction, as the JSON and copy
     * helpers below do, and the accessors need both.
     */
    LolaCameraRealmObjectRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (LolaCameraRealmObjectColumnInfo)columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$deviceId() {
        // Validity is checked before every row access, in getters and setters alike.
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.deviceIdIndex);
    }

    @Override
    @SuppressWarnings("cast")
    public void realmSet$deviceId(String value) {
        realm.checkIfValid();
        // deviceId is the primary key and its column is created non-nullable, so null is rejected
        // here with an exception rather than written.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field deviceId to null.");
        }
        row.setString(columnInfo.deviceIdIndex, (String) value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$uniqueId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.uniqueIdIndex);
    }

    @Override
    @SuppressWarnings("cast")
    public void realmSet$uniqueId(String value) {
        realm.checkIfValid();
        if (value == null) {
            // uniqueId is a nullable column, so null is stored as a cell null via setNull instead
            // of going through setString.
            row.setNull(columnInfo.uniqueIdIndex);
            return;
        }
        row.setString(columnInfo.uniqueIdIndex, (String) value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$deviceName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.deviceNameIndex);
    }

    @Override
    @SuppressWarnings("cast")
    public void realmSet$deviceName(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.deviceNameIndex);
            return;
        }
        row.setString(columnInfo.deviceNameIndex, (String) value);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$deviceOrder() {
        realm.checkIfValid();
        // The column stores a long, and the cast narrows it to int. Values written by the setter
        // come from an int, so they always fit.
        return (int) row.getLong(columnInfo.deviceOrderIndex);
    }

    @Override
    @SuppressWarnings("cast")
    public void realmSet$deviceOrder(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.deviceOrderIndex, (long) value);
    }

    /**
     * The table is created only if absent: four columns in FIELD_NAMES order with their
     * nullability flags, plus a search index and primary key on deviceId. An existing table is
     * returned unchanged and unchecked; checking it is validateTable's job.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_LolaCameraRealmObject")) {
            Table table = transaction.getTable("class_LolaCameraRealmObject");
            table.addColumn(RealmFieldType.STRING, "deviceId", false);
            table.addColumn(RealmFieldType.STRING, "uniqueId", true);
            table.addColumn(RealmFieldType.STRING, "deviceName", true);
            table.addColumn(RealmFieldType.INTEGER, "deviceOrder", false);
            // The search index and the primary key are both set here, and validateTable later
            // demands both on deviceId.
            table.addSearchIndex(table.getColumnIndex("deviceId"));
            table.setPrimaryKey("deviceId");
            return table;
        }
        return transaction.getTable("class_LolaCameraRealmObject");
    }

    /**
     * Checks run in order: the table exists, it has exactly four columns, then each field's
     * presence, type and nullability. deviceId is also checked for the primary key and the search
     * index. The first mismatch throws RealmMigrationNeededException carrying the file path.
     */
    public static LolaCameraRealmObjectColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_LolaCameraRealmObject")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The LolaCameraRealmObject class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_LolaCameraRealmObject");
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Building a name-to-type map makes the checks go by name, not position. A file whose
        // columns sit in another order still passes, and columnInfo resolves their actual indices.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // The column info is built before the per-field checks below; its constructor looks up
        // every one of the four names itself.
        final LolaCameraRealmObjectColumnInfo columnInfo = new LolaCameraRealmObjectColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("deviceId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deviceId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("deviceId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'deviceId' in existing Realm file.");
        }
        // deviceId and deviceOrder must be non-nullable, while uniqueId and deviceName must be
        // nullable. This matches the flags initTable passes to addColumn.
        if (table.isColumnNullable(columnInfo.deviceIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'deviceId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'deviceId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The check compares the table's primary-key column index with the index of the deviceId
        // column.
        if (table.getPrimaryKey() != table.getColumnIndex("deviceId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'deviceId' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("deviceId"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'deviceId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("uniqueId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'uniqueId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("uniqueId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'uniqueId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.uniqueIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'uniqueId' is required. Either set @Required to field 'uniqueId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("deviceName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deviceName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("deviceName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'deviceName' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.deviceNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'deviceName' is required. Either set @Required to field 'deviceName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("deviceOrder")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deviceOrder' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("deviceOrder") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'deviceOrder' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.deviceOrderIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'deviceOrder' does support null values in the existing Realm file. Use corresponding boxed type for field 'deviceOrder' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_LolaCameraRealmObject";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * With update true and a non-null deviceId, the row holding that key is looked up and wrapped
     * in a new proxy. Otherwise a new object is created, passing deviceId as the key when the JSON
     * has it. Only keys present in the JSON are written, so absent keys keep their old or default
     * values. Example: update true, {"deviceId":"a","deviceName":null} with row "a" present: the
     * row is reused, deviceName becomes null, and uniqueId and deviceOrder are untouched.
     */
    @SuppressWarnings("cast")
    public static LolaCameraRealmObject createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        LolaCameraRealmObject obj = null;
        if (update) {
            Table table = realm.getTable(LolaCameraRealmObject.class);
            long pkColumnIndex = table.getPrimaryKey();
            // -1 means no row matched. It also stays -1 when deviceId is missing or JSON null,
            // because no lookup is made then.
            long rowIndex = -1L;
            if (!json.isNull("deviceId")) {
                rowIndex = table.findFirstString(pkColumnIndex, json.getString("deviceId"));
            }
            if (rowIndex != -1L) {
                obj = new io.realm.LolaCameraRealmObjectRealmProxy(realm.schema.getColumnInfo(LolaCameraRealmObject.class));
                obj.realm = realm;
                obj.row = table.getUncheckedRow(rowIndex);
            }
        }
        if (obj == null) {
            if (json.has("deviceId")) {
                if (json.isNull("deviceId")) {
                    obj = (io.realm.LolaCameraRealmObjectRealmProxy) realm.createObject(LolaCameraRealmObject.class, null);
                } else {
                    obj = (io.realm.LolaCameraRealmObjectRealmProxy) realm.createObject(LolaCameraRealmObject.class, json.getString("deviceId"));
                }
            } else {
                obj = (io.realm.LolaCameraRealmObjectRealmProxy) realm.createObject(LolaCameraRealmObject.class);
            }
        }
        // deviceId is written even on a reused row; the value equals the key that found it. A JSON
        // null here reaches realmSet$deviceId(null), which throws IllegalArgumentException.
        if (json.has("deviceId")) {
            if (json.isNull("deviceId")) {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceId(null);
            } else {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceId((String) json.getString("deviceId"));
            }
        }
        if (json.has("uniqueId")) {
            if (json.isNull("uniqueId")) {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$uniqueId(null);
            } else {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$uniqueId((String) json.getString("uniqueId"));
            }
        }
        if (json.has("deviceName")) {
            if (json.isNull("deviceName")) {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceName(null);
            } else {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceName((String) json.getString("deviceName"));
            }
        }
        if (json.has("deviceOrder")) {
            // An explicit null deviceOrder throws, but an absent deviceOrder leaves the stored
            // value as it is.
            if (json.isNull("deviceOrder")) {
                throw new IllegalArgumentException("Trying to set non-nullable field deviceOrder to null.");
            } else {
                ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceOrder((int) json.getInt("deviceOrder"));
            }
        }
        return obj;
    }

    /**
     * Always creates a fresh object without a key and never looks up an existing row. Fields are
     * set in the order their names appear in the stream. The reader must be positioned at the
     * start of an object, and on return it has consumed that object's closing brace.
     */
    @SuppressWarnings("cast")
    public static LolaCameraRealmObject createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        LolaCameraRealmObject obj = realm.createObject(LolaCameraRealmObject.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("deviceId")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token must be consumed before moving on; otherwise the next
                    // nextName call would find a value instead of a name.
                    reader.skipValue();
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceId(null);
                } else {
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceId((String) reader.nextString());
                }
            } else if (name.equals("uniqueId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$uniqueId(null);
                } else {
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$uniqueId((String) reader.nextString());
                }
            } else if (name.equals("deviceName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceName(null);
                } else {
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceName((String) reader.nextString());
                }
            } else if (name.equals("deviceOrder")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field deviceOrder to null.");
                } else {
                    ((LolaCameraRealmObjectRealmProxyInterface) obj).realmSet$deviceOrder((int) reader.nextInt());
                }
            } else {
                // Unknown names are skipped together with their whole value, including any nested
                // objects or arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already owned by a Realm with the same path is returned as is. Otherwise, with
     * update, the row whose key equals the object's deviceId is looked up: a match is refreshed
     * through update, and no match falls back to copy. A null deviceId with update throws before
     * any lookup.
     */
    public static LolaCameraRealmObject copyOrUpdate(Realm realm, LolaCameraRealmObject object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null) {
            final BaseRealm otherRealm = object.realm;
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        LolaCameraRealmObject realmObject = null;
        // canUpdate drops to false when no row matches. copy still receives the caller's original
        // update flag.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(LolaCameraRealmObject.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (((LolaCameraRealmObjectRealmProxyInterface) object).realmGet$deviceId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.findFirstString(pkColumnIndex, ((LolaCameraRealmObjectRealmProxyInterface) object).realmGet$deviceId());
            if (rowIndex != -1L) {
                realmObject = new io.realm.LolaCameraRealmObjectRealmProxy(realm.schema.getColumnInfo(LolaCameraRealmObject.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The cache maps each source object to its managed proxy.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static LolaCameraRealmObject copy(Realm realm, LolaCameraRealmObject newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The row is created with its primary key taken from the source. It is registered in the
        // cache before any fields are copied, and deviceId is then written again with that same
        // value.
        LolaCameraRealmObject realmObject = realm.createObject(LolaCameraRealmObject.class, ((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceId());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$deviceId(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceId());
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$uniqueId(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$uniqueId());
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$deviceName(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceName());
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$deviceOrder(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceOrder());
        return realmObject;
    }

    /**
     * Returns null past maxDepth or for null input. The cache, keyed by managed object, holds the
     * plain copy and the smallest depth it was reached at. Example: first reached at depth 2, the
     * copy is cached with minDepth 2. Reached later at depth 1, since 1 < 2 the same instance is
     * refilled and minDepth becomes 1. Reached at depth 3, the cached copy is returned as is. With
     * no link fields, depth only decides the null return.
     */
    public static LolaCameraRealmObject createDetachedCopy(LolaCameraRealmObject realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        LolaCameraRealmObject standaloneObject;
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            if (currentDepth < cachedObject.minDepth) {
                // Cached at a deeper level; refill it at the shallower depth
                standaloneObject = (LolaCameraRealmObject) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            } else {
                // Reuse cached object
                return (LolaCameraRealmObject) cachedObject.object;
            }
        } else {
            standaloneObject = new LolaCameraRealmObject();
            cache.put(realmObject, new CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        ((LolaCameraRealmObjectRealmProxyInterface) standaloneObject).realmSet$deviceId(((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmGet$deviceId());
        ((LolaCameraRealmObjectRealmProxyInterface) standaloneObject).realmSet$uniqueId(((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmGet$uniqueId());
        ((LolaCameraRealmObjectRealmProxyInterface) standaloneObject).realmSet$deviceName(((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmGet$deviceName());
        ((LolaCameraRealmObjectRealmProxyInterface) standaloneObject).realmSet$deviceOrder(((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmGet$deviceOrder());
        return standaloneObject;
    }

    /**
     * Copies every field except deviceId. The row was found by that key, so the key stays as it
     * is.
     */
    static LolaCameraRealmObject update(Realm realm, LolaCameraRealmObject realmObject, LolaCameraRealmObject newObject, Map<RealmObject, RealmObjectProxy> cache) {
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$uniqueId(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$uniqueId());
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$deviceName(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceName());
        ((LolaCameraRealmObjectRealmProxyInterface) realmObject).realmSet$deviceOrder(((LolaCameraRealmObjectRealmProxyInterface) newObject).realmGet$deviceOrder());
        return realmObject;
    }

    @SuppressWarnings("cast")
    @Override
    public String toString() {
        // The check comes first so that no getter is called on a row that is not valid.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("LolaCameraRealmObject = [");
        stringBuilder.append("{deviceId:");
        stringBuilder.append(realmGet$deviceId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uniqueId:");
        stringBuilder.append(realmGet$uniqueId() != null ? realmGet$uniqueId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deviceName:");
        stringBuilder.append(realmGet$deviceName() != null ? realmGet$deviceName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{deviceOrder:");
        stringBuilder.append(realmGet$deviceOrder());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines path, table name and row index in the 17/31 scheme, so proxies that are equal hash
     * alike. The long index is folded by XOR-ing its high and low halves; for index 5 that is 5 ^
     * 0 = 5.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only proxies of this exact class compare equal. A plain LolaCameraRealmObject with the
        // same values is never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        LolaCameraRealmObjectRealmProxy aLolaCameraRealmObject = (LolaCameraRealmObjectRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aLolaCameraRealmObject.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aLolaCameraRealmObject.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies on the same row of the same table and file are equal even if they are
        // distinct instances.
        if (row.getIndex() != aLolaCameraRealmObject.row.getIndex()) return false;

        return true;
    }

    /**
     * Resolves each field's column index by name from the table once, then registers the
     * name-to-index map with the base class through setIndicesMap.
     */
    static final class LolaCameraRealmObjectColumnInfo extends ColumnInfo {

        public final long deviceIdIndex;
        public final long uniqueIdIndex;
        public final long deviceNameIndex;
        public final long deviceOrderIndex;

        LolaCameraRealmObjectColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(4);
            this.deviceIdIndex = getValidColumnIndex(path, table, "LolaCameraRealmObject", "deviceId");
            indicesMap.put("deviceId", this.deviceIdIndex);

            this.uniqueIdIndex = getValidColumnIndex(path, table, "LolaCameraRealmObject", "uniqueId");
            indicesMap.put("uniqueId", this.uniqueIdIndex);

            this.deviceNameIndex = getValidColumnIndex(path, table, "LolaCameraRealmObject", "deviceName");
            indicesMap.put("deviceName", this.deviceNameIndex);

            this.deviceOrderIndex = getValidColumnIndex(path, table, "LolaCameraRealmObject", "deviceOrder");
            indicesMap.put("deviceOrder", this.deviceOrderIndex);

            setIndicesMap(indicesMap);
        }
    }
}
