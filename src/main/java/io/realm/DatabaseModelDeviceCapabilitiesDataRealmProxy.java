/*
 * Maps the DatabaseModelDeviceCapabilitiesData model onto a Realm table that holds one required,
 * indexed primary-key string column and four nullable string columns. initTable creates that table
 * inside a transaction when it is absent. validateTable checks an existing table's column count,
 * names, types, nullability, primary key and index, then returns a record of column positions.
 * Proxies read and write cells through such a record, which is handed to their constructor. The
 * static factories build managed objects from a JSONObject, a streaming JsonReader or an unmanaged
 * instance, and a shared cache map ties each source object to its row. Accessors, toString,
 * hashCode and equals all work through the inherited realm and row fields, so a proxy needs both
 * assigned before use.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torvilor.android.Database.DatabaseModelDeviceCapabilitiesData;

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

public class DatabaseModelDeviceCapabilitiesDataRealmProxy extends DatabaseModelDeviceCapabilitiesData
    implements RealmObjectProxy, DatabaseModelDeviceCapabilitiesDataRealmProxyInterface {

    /**
     * Resolves each of the five field names to its column position in one table up front, so the
     * accessors index the row by number instead of searching by name; the same positions are also
     * registered under their names through setIndicesMap.
     */
    static final class DatabaseModelDeviceCapabilitiesDataColumnInfo extends ColumnInfo {

        public final long keyIndex;
        public final long modelIdIndex;
        public final long interfaceVersionIndex;
        public final long interfaceSchemaVersionIndex;
        public final long capabilitiesJSONIndex;

        DatabaseModelDeviceCapabilitiesDataColumnInfo(String path, Table table) {
            // Sized for exactly the five columns looked up below, keyed by the field names as they
            // appear in the table.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(5);

            this.keyIndex = getValidColumnIndex(path, table, "DatabaseModelDeviceCapabilitiesData", "key");
            indicesMap.put("key", this.keyIndex);

            this.modelIdIndex = getValidColumnIndex(path, table, "DatabaseModelDeviceCapabilitiesData", "modelId");
            indicesMap.put("modelId", this.modelIdIndex);

            this.interfaceVersionIndex = getValidColumnIndex(path, table, "DatabaseModelDeviceCapabilitiesData", "interfaceVersion");
            indicesMap.put("interfaceVersion", this.interfaceVersionIndex);

            this.interfaceSchemaVersionIndex = getValidColumnIndex(path, table, "DatabaseModelDeviceCapabilitiesData", "interfaceSchemaVersion");
            indicesMap.put("interfaceSchemaVersion", this.interfaceSchemaVersionIndex);

            this.capabilitiesJSONIndex = getValidColumnIndex(path, table, "DatabaseModelDeviceCapabilitiesData", "capabilitiesJSON");
            indicesMap.put("capabilitiesJSON", this.capabilitiesJSONIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Column positions for this proxy's table, fixed at construction; every getter and setter
     * indexes the row with these values.
     */
    private final DatabaseModelDeviceCapabilitiesDataColumnInfo columnInfo;

    /**
     * Field names in table column order, wrapped unmodifiable so the list shared through
     * getFieldNames cannot be altered by callers.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("key");
        fieldNames.add("modelId");
        fieldNames.add("interfaceVersion");
        fieldNames.add("interfaceSchemaVersion");
        fieldNames.add("capabilitiesJSON");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The cast makes a ColumnInfo of any other subclass fail here with ClassCastException; realm
     * and row are not set by this constructor, so callers such as createOrUpdateUsingJsonObject
     * and copyOrUpdate assign both right after building the proxy.
     */
    DatabaseModelDeviceCapabilitiesDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (DatabaseModelDeviceCapabilitiesDataColumnInfo) columnInfo;
    }

    @Override
    public String realmGet$key() {
        // checkIfValid runs before every access, so a read on a realm in an unusable state fails
        // before the row is touched.
        realm.checkIfValid();
        return row.getString(columnInfo.keyIndex);
    }

    @Override
    public void realmSet$key(String value) {
        realm.checkIfValid();
        // key is the primary-key column and is created non-nullable, so null is refused with
        // IllegalArgumentException instead of being passed down to the row.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field key to null.");
        }
        row.setString(columnInfo.keyIndex, (String) value);
    }

    @Override
    public String realmGet$modelId() {
        realm.checkIfValid();
        return row.getString(columnInfo.modelIdIndex);
    }

    @Override
    public void realmSet$modelId(String value) {
        realm.checkIfValid();
        // The other four columns are nullable in the table, so a null argument is stored as a null
        // cell through setNull rather than through setString; the three setters below follow the
        // same rule.
        if (value == null) {
            row.setNull(columnInfo.modelIdIndex);
        } else {
            row.setString(columnInfo.modelIdIndex, (String) value);
        }
    }

    @Override
    public String realmGet$interfaceVersion() {
        realm.checkIfValid();
        return row.getString(columnInfo.interfaceVersionIndex);
    }

    @Override
    public void realmSet$interfaceVersion(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.interfaceVersionIndex);
        } else {
            row.setString(columnInfo.interfaceVersionIndex, (String) value);
        }
    }

    @Override
    public String realmGet$interfaceSchemaVersion() {
        realm.checkIfValid();
        return row.getString(columnInfo.interfaceSchemaVersionIndex);
    }

    @Override
    public void realmSet$interfaceSchemaVersion(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.interfaceSchemaVersionIndex);
        } else {
            row.setString(columnInfo.interfaceSchemaVersionIndex, (String) value);
        }
    }

    @Override
    public String realmGet$capabilitiesJSON() {
        realm.checkIfValid();
        return row.getString(columnInfo.capabilitiesJSONIndex);
    }

    @Override
    public void realmSet$capabilitiesJSON(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.capabilitiesJSONIndex);
        } else {
            row.setString(columnInfo.capabilitiesJSONIndex, (String) value);
        }
    }

    /**
     * Creates the table only when the transaction lacks it, adding the five columns in FIELD_NAMES
     * order with key non-nullable (false) and the rest nullable (true).
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DatabaseModelDeviceCapabilitiesData")) {
            Table table = transaction.getTable("class_DatabaseModelDeviceCapabilitiesData");
            table.addColumn(RealmFieldType.STRING, "key", false);
            table.addColumn(RealmFieldType.STRING, "modelId", true);
            table.addColumn(RealmFieldType.STRING, "interfaceVersion", true);
            table.addColumn(RealmFieldType.STRING, "interfaceSchemaVersion", true);
            table.addColumn(RealmFieldType.STRING, "capabilitiesJSON", true);
            // key gets a search index and then becomes the primary key; validateTable requires
            // both, so dropping either line would make a freshly created table fail validation.
            table.addSearchIndex(table.getColumnIndex("key"));
            table.setPrimaryKey("key");
            return table;
        }
        // A table that already exists is returned untouched even if its columns differ; checking
        // them is left to validateTable.
        return transaction.getTable("class_DatabaseModelDeviceCapabilitiesData");
    }

    /**
     * Checks run in a fixed order and the first mismatch throws RealmMigrationNeededException
     * carrying the realm path, so a missing table is reported before a wrong column count, and a
     * wrong count before any per-field problem.
     */
    public static DatabaseModelDeviceCapabilitiesDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DatabaseModelDeviceCapabilitiesData")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The DatabaseModelDeviceCapabilitiesData class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_DatabaseModelDeviceCapabilitiesData");
        final long columnCount = table.getColumnCount();
        // The count must be exactly 5: a table with six columns is rejected here just like one
        // with four, before any names are examined.
        if (columnCount != 5) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 5 but was " + columnCount);
        }
        // Name-to-type map over every column, so the per-field checks below can test presence and
        // type by name regardless of column position.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the presence checks; its index lookups supply the column positions that the
        // nullability tests below pass to isColumnNullable.
        final DatabaseModelDeviceCapabilitiesDataColumnInfo columnInfo = new DatabaseModelDeviceCapabilitiesDataColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'key' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("key") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'key' in existing Realm file.");
        }
        // Opposite sense from the other fields: key must not be nullable, while modelId,
        // interfaceVersion, interfaceSchemaVersion and capabilitiesJSON must each be nullable.
        if (table.isColumnNullable(columnInfo.keyIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'key' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'key' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Compares column positions, so the primary key has to be exactly the column named key and
        // not any other string column.
        if (table.getPrimaryKey() != table.getColumnIndex("key")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'key' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("key"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'key' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        // The remaining four fields each go through the same three checks in turn: present, of
        // STRING type, and nullable.
        if (!columnTypes.containsKey("modelId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'modelId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("modelId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'modelId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.modelIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'modelId' is required. Either set @Required to field 'modelId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("interfaceVersion")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'interfaceVersion' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("interfaceVersion") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'interfaceVersion' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.interfaceVersionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'interfaceVersion' is required. Either set @Required to field 'interfaceVersion' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("interfaceSchemaVersion")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'interfaceSchemaVersion' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("interfaceSchemaVersion") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'interfaceSchemaVersion' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.interfaceSchemaVersionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'interfaceSchemaVersion' is required. Either set @Required to field 'interfaceSchemaVersion' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("capabilitiesJSON")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'capabilitiesJSON' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("capabilitiesJSON") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'capabilitiesJSON' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.capabilitiesJSONIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'capabilitiesJSON' is required. Either set @Required to field 'capabilitiesJSON' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // Reached only after all five fields passed their presence, type and nullability checks.
        return columnInfo;
    }

    /**
     * The same table name that initTable and validateTable use, the model name prefixed with
     * class_.
     */
    public static String getTableName() {
        return "class_DatabaseModelDeviceCapabilitiesData";
    }

    /**
     * Hands out the shared unmodifiable list itself rather than a new list on each call.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed object from a JSONObject. With update true and a non-null key in
     * json, a row already holding that key is wrapped in a new proxy; otherwise a new object is
     * created, keyed by json's key when one is present. After that, every field present in json is
     * written, including key; fields absent from json keep their current values, and explicit JSON
     * nulls are written as null.
     */
    @SuppressWarnings("cast")
    public static DatabaseModelDeviceCapabilitiesData createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        DatabaseModelDeviceCapabilitiesData obj = null;
        if (update) {
            Table table = realm.getTable(DatabaseModelDeviceCapabilitiesData.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("key")) {
                long rowIndex = table.findFirstString(pkColumnIndex, json.getString("key"));
                // findFirstString returns -1 when no row holds the key, which leaves obj null so
                // control falls through to the creation branch below.
                if (rowIndex != -1L) {
                    // A proxy built by hand takes its column positions from the realm's schema and
                    // then needs realm and row assigned before any accessor can be used.
                    obj = new DatabaseModelDeviceCapabilitiesDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelDeviceCapabilitiesData.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // json's key is passed to createObject as the primary-key value; when json has no key
            // at all, the one-argument createObject is used instead.
            if (json.has("key")) {
                if (json.isNull("key")) {
                    obj = (DatabaseModelDeviceCapabilitiesDataRealmProxy) realm.createObject(DatabaseModelDeviceCapabilitiesData.class, null);
                } else {
                    obj = (DatabaseModelDeviceCapabilitiesDataRealmProxy) realm.createObject(DatabaseModelDeviceCapabilitiesData.class, json.getString("key"));
                }
            } else {
                obj = (DatabaseModelDeviceCapabilitiesDataRealmProxy) realm.createObject(DatabaseModelDeviceCapabilitiesData.class);
            }
        }
        // Each field is written only if json has that name, so an update with
        // {"key":"a","modelId":"m"} rewrites modelId on the row keyed a and leaves the other three
        // columns unchanged.
        if (json.has("key")) {
            if (json.isNull("key")) {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$key(null);
            } else {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$key((String) json.getString("key"));
            }
        }
        if (json.has("modelId")) {
            if (json.isNull("modelId")) {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$modelId(null);
            } else {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$modelId((String) json.getString("modelId"));
            }
        }
        if (json.has("interfaceVersion")) {
            if (json.isNull("interfaceVersion")) {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceVersion(null);
            } else {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceVersion((String) json.getString("interfaceVersion"));
            }
        }
        if (json.has("interfaceSchemaVersion")) {
            if (json.isNull("interfaceSchemaVersion")) {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceSchemaVersion(null);
            } else {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceSchemaVersion((String) json.getString("interfaceSchemaVersion"));
            }
        }
        if (json.has("capabilitiesJSON")) {
            if (json.isNull("capabilitiesJSON")) {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$capabilitiesJSON(null);
            } else {
                ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$capabilitiesJSON((String) json.getString("capabilitiesJSON"));
            }
        }
        return obj;
    }

    /**
     * Unlike the JSONObject path there is no update lookup: a new object is created first with the
     * no-key createObject, then each name in the stream object is applied through its setter in
     * whatever order the names appear.
     */
    public static DatabaseModelDeviceCapabilitiesData createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        DatabaseModelDeviceCapabilitiesData obj = realm.createObject(DatabaseModelDeviceCapabilitiesData.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("key")) {
                // A JSON null has to be consumed with skipValue before the loop goes on; otherwise
                // the next nextName call would find the null token instead of a name.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$key(null);
                } else {
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$key((String) reader.nextString());
                }
            } else if (name.equals("modelId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$modelId(null);
                } else {
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$modelId((String) reader.nextString());
                }
            } else if (name.equals("interfaceVersion")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceVersion(null);
                } else {
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceVersion((String) reader.nextString());
                }
            } else if (name.equals("interfaceSchemaVersion")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceSchemaVersion(null);
                } else {
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$interfaceSchemaVersion((String) reader.nextString());
                }
            } else if (name.equals("capabilitiesJSON")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$capabilitiesJSON(null);
                } else {
                    ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) obj).realmSet$capabilitiesJSON((String) reader.nextString());
                }
            } else {
                // Values under unknown names are skipped, nested objects and arrays included, so
                // extra JSON fields are ignored instead of breaking the read.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, which leaves the reader positioned after this object for a
        // caller that keeps reading.
        reader.endObject();
        return obj;
    }

    /**
     * Returns an object that is already bound to a realm at the same path as it is, without
     * copying. With update true the key must be non-null: if a row holds that key, update
     * overwrites that row; if not, canUpdate drops to false and copy inserts a new row instead.
     */
    public static DatabaseModelDeviceCapabilitiesData copyOrUpdate(Realm realm, DatabaseModelDeviceCapabilitiesData object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The comparison is by path, not by instance, so a managed object from another realm
        // instance on the same file also counts as already present.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        DatabaseModelDeviceCapabilitiesData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(DatabaseModelDeviceCapabilitiesData.class);
            long pkColumnIndex = table.getPrimaryKey();
            Object value = ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) object).realmGet$key();
            if (value == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.findFirstString(pkColumnIndex, ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) object).realmGet$key());
            if (rowIndex != -1L) {
                realmObject = new DatabaseModelDeviceCapabilitiesDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelDeviceCapabilitiesData.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The pair is recorded in the cache before update writes anything, so lookups that
                // share this cache map the unmanaged object to this existing row.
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

    /**
     * Creates the row with newObject's key as its primary key, registers the pair in the cache,
     * then copies all five values; the key write repeats the value createObject already stored.
     */
    public static DatabaseModelDeviceCapabilitiesData copy(Realm realm, DatabaseModelDeviceCapabilitiesData newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        DatabaseModelDeviceCapabilitiesData realmObject = (DatabaseModelDeviceCapabilitiesData) realm.createObject(DatabaseModelDeviceCapabilitiesData.class, ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$key());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$key(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$key());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$modelId(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$modelId());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$interfaceVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$interfaceVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$interfaceSchemaVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$interfaceSchemaVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$capabilitiesJSON(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$capabilitiesJSON());
        return realmObject;
    }

    /**
     * Builds an unmanaged DatabaseModelDeviceCapabilitiesData holding the row's five values. The
     * cache maps each managed object to its copy and to the smallest depth at which it was seen.
     * An object cached at depth 2 and reached again at depth 3 returns the cached copy directly;
     * reached at depth 1, the same copy is refilled and minDepth drops to 1.
     */
    public static DatabaseModelDeviceCapabilitiesData createDetachedCopy(DatabaseModelDeviceCapabilitiesData realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        DatabaseModelDeviceCapabilitiesData standaloneObject;
        // With maxDepth 0, a call at currentDepth 0 copies the row and a call at depth 1 returns
        // null; a null realmObject also returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (DatabaseModelDeviceCapabilitiesData)cachedObject.object;
            }
            standaloneObject = (DatabaseModelDeviceCapabilitiesData)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            standaloneObject = new DatabaseModelDeviceCapabilitiesData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)standaloneObject).realmSet$key(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)realmObject).realmGet$key());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)standaloneObject).realmSet$modelId(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)realmObject).realmGet$modelId());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)standaloneObject).realmSet$interfaceVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)realmObject).realmGet$interfaceVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)standaloneObject).realmSet$interfaceSchemaVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)realmObject).realmGet$interfaceSchemaVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)standaloneObject).realmSet$capabilitiesJSON(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface)realmObject).realmGet$capabilitiesJSON());
        return standaloneObject;
    }

    /**
     * Overwrites the four non-key fields of the managed realmObject with newObject's values, nulls
     * included; key is left alone because the row was found by that same key. The cache argument
     * is not read here.
     */
    static DatabaseModelDeviceCapabilitiesData update(Realm realm, DatabaseModelDeviceCapabilitiesData realmObject, DatabaseModelDeviceCapabilitiesData newObject, Map<RealmObject, RealmObjectProxy> cache) {
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$modelId(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$modelId());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$interfaceVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$interfaceVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$interfaceSchemaVersion(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$interfaceSchemaVersion());
        ((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) realmObject).realmSet$capabilitiesJSON(((DatabaseModelDeviceCapabilitiesDataRealmProxyInterface) newObject).realmGet$capabilitiesJSON());
        return realmObject;
    }

    @Override
    public String toString() {
        // An object that is no longer valid yields this fixed text instead of reading the row.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("DatabaseModelDeviceCapabilitiesData = [");
        stringBuilder.append("{key:");
        // key has no null substitution because its column is non-nullable; output looks like
        // DatabaseModelDeviceCapabilitiesData = [{key:a},{modelId:null},...].
        stringBuilder.append(realmGet$key());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modelId:");
        stringBuilder.append(realmGet$modelId() != null ? realmGet$modelId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{interfaceVersion:");
        stringBuilder.append(realmGet$interfaceVersion() != null ? realmGet$interfaceVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{interfaceSchemaVersion:");
        stringBuilder.append(realmGet$interfaceSchemaVersion() != null ? realmGet$interfaceSchemaVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{capabilitiesJSON:");
        stringBuilder.append(realmGet$capabilitiesJSON() != null ? realmGet$capabilitiesJSON() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes which row the proxy points at, not the row's values: realm path, table name and row
     * index are combined with the usual 17 and 31 scheme, matching what equals compares.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XORing its high half into its low half; index 5
        // gives 5, while index 2^32 gives 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point at the same row index of the
     * same-named table, in realms with the same path; field values are never compared, so two rows
     * with identical contents are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, an unmanaged DatabaseModelDeviceCapabilitiesData
        // never equals a proxy, even with the same key.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseModelDeviceCapabilitiesDataRealmProxy aDatabaseModelDeviceCapabilitiesData = (DatabaseModelDeviceCapabilitiesDataRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDatabaseModelDeviceCapabilitiesData.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDatabaseModelDeviceCapabilitiesData.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aDatabaseModelDeviceCapabilitiesData.row.getIndex()) return false;

        return true;
    }

}
