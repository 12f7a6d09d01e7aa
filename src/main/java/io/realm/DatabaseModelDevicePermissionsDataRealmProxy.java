/*
 * Backs a persisted model object with a row in the Realm table
 * "class_DatabaseModelDevicePermissionsData", which has four string columns with modelId as the
 * non-null, indexed primary key. initTable creates that table, and validateTable checks an
 * existing one and returns the column indices that each proxy uses in its getters and setters.
 * Static helpers fill rows from a JSONObject, from a streaming JsonReader or from an unmanaged
 * object, and createDetachedCopy copies a row back into a plain object. Every accessor checks that
 * the realm is valid before it touches the row. Equality and hashing rest on realm path, table
 * name and row index, not on field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torvilor.android.Database.DatabaseModelDevicePermissionsData;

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

public class DatabaseModelDevicePermissionsDataRealmProxy extends DatabaseModelDevicePermissionsData
    implements RealmObjectProxy, DatabaseModelDevicePermissionsDataRealmProxyInterface {

    /**
     * Holds the position of each of the four columns, resolved by name against an existing table
     * once, so accessors can address cells by index instead of by name.
     */
    static final class DatabaseModelDevicePermissionsDataColumnInfo extends ColumnInfo {

        public final long modelIdIndex;
        public final long permissionsVersionIndex;
        public final long permissionsSchemaVersionIndex;
        public final long jsonIndex;

        DatabaseModelDevicePermissionsDataColumnInfo(String path, Table table) {
            // Sized for the four fields; setIndicesMap keeps the same name-to-index pairs for
            // lookups by field name.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(4);
            this.modelIdIndex = getValidColumnIndex(path, table, "DatabaseModelDevicePermissionsData", "modelId");
            indicesMap.put("modelId", this.modelIdIndex);
            this.permissionsVersionIndex = getValidColumnIndex(path, table, "DatabaseModelDevicePermissionsData", "permissionsVersion");
            indicesMap.put("permissionsVersion", this.permissionsVersionIndex);
            this.permissionsSchemaVersionIndex = getValidColumnIndex(path, table, "DatabaseModelDevicePermissionsData", "permissionsSchemaVersion");
            indicesMap.put("permissionsSchemaVersion", this.permissionsSchemaVersionIndex);
            this.jsonIndex = getValidColumnIndex(path, table, "DatabaseModelDevicePermissionsData", "json");
            indicesMap.put("json", this.jsonIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Assigned once in the constructor; its indices only fit the table they were resolved from.
     */
    private final DatabaseModelDevicePermissionsDataColumnInfo columnInfo;

    /**
     * Same order as the columns that initTable adds.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> tmpFieldNames = new ArrayList<String>();
        tmpFieldNames.add("modelId");
        tmpFieldNames.add("permissionsVersion");
        tmpFieldNames.add("permissionsSchemaVersion");
        tmpFieldNames.add("json");
        FIELD_NAMES = Collections.unmodifiableList(tmpFieldNames);
    }

    /**
     * The cast throws ClassCastException if any other ColumnInfo subtype is passed in.
     */
    DatabaseModelDevicePermissionsDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (DatabaseModelDevicePermissionsDataColumnInfo) columnInfo;
    }

    @SuppressWarnings("cast")
    public String realmGet$modelId() {
        // Reads straight from the backing row on each call, so the value reflects what is stored
        // now, not a cached copy.
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.modelIdIndex);
    }

    public void realmSet$modelId(String value) {
        realm.checkIfValid();
        // The modelId column is created non-nullable as the primary key, so null is refused here
        // instead of being written.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field modelId to null.");
        }
        row.setString(columnInfo.modelIdIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$permissionsVersion() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.permissionsVersionIndex);
    }

    public void realmSet$permissionsVersion(String value) {
        realm.checkIfValid();
        if (value == null) {
            // The column is nullable, so null clears the cell with setNull rather than going
            // through setString.
            row.setNull(columnInfo.permissionsVersionIndex);
            return;
        }
        row.setString(columnInfo.permissionsVersionIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$permissionsSchemaVersion() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.permissionsSchemaVersionIndex);
    }

    public void realmSet$permissionsSchemaVersion(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.permissionsSchemaVersionIndex);
            return;
        }
        row.setString(columnInfo.permissionsSchemaVersionIndex, value);
    }

    @SuppressWarnings("cast")
    public String realmGet$json() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.jsonIndex);
    }

    public void realmSet$json(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.jsonIndex);
            return;
        }
        row.setString(columnInfo.jsonIndex, value);
    }

    /**
     * Adds columns only when the table does not exist yet; the boolean passed to addColumn marks
     * nullability, so modelId is required and the other three accept null. An existing table is
     * returned as it is, without checks; validateTable does that.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        if (!transaction.hasTable("class_DatabaseModelDevicePermissionsData")) {
            table = transaction.getTable("class_DatabaseModelDevicePermissionsData");
            table.addColumn(RealmFieldType.STRING, "modelId", false);
            table.addColumn(RealmFieldType.STRING, "permissionsVersion", true);
            table.addColumn(RealmFieldType.STRING, "permissionsSchemaVersion", true);
            table.addColumn(RealmFieldType.STRING, "json", true);
            // The search index and primary key set here are exactly what validateTable later
            // demands for modelId.
            table.addSearchIndex(table.getColumnIndex("modelId"));
            table.setPrimaryKey("modelId");
        } else {
            table = transaction.getTable("class_DatabaseModelDevicePermissionsData");
        }
        return table;
    }

    /**
     * Checks in this order: the table exists, it has exactly four columns, then for each field its
     * presence, its STRING type and its nullability. For modelId it also checks the primary key
     * and the search index. The first mismatch throws RealmMigrationNeededException with the realm
     * path.
     */
    public static DatabaseModelDevicePermissionsDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DatabaseModelDevicePermissionsData")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The DatabaseModelDevicePermissionsData class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_DatabaseModelDevicePermissionsData");
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Loops over columns 0 to 3 only, which covers every column because the count was just
        // checked to be four.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Resolved before the per-field checks, because the nullability tests below need these
        // indices.
        final DatabaseModelDevicePermissionsDataColumnInfo columnInfo = new DatabaseModelDevicePermissionsDataColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("modelId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'modelId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("modelId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'modelId' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.modelIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'modelId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'modelId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The table's primary key column must be the very column named modelId, not just any key.
        if (table.getPrimaryKey() != table.getColumnIndex("modelId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'modelId' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("modelId"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'modelId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }

        if (!columnTypes.containsKey("permissionsVersion")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'permissionsVersion' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("permissionsVersion") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'permissionsVersion' in existing Realm file.");
        }
        // The opposite rule from modelId: this column must accept null, matching the setter, which
        // stores null.
        if (!table.isColumnNullable(columnInfo.permissionsVersionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'permissionsVersion' is required. Either set @Required to field 'permissionsVersion' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("permissionsSchemaVersion")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'permissionsSchemaVersion' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("permissionsSchemaVersion") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'permissionsSchemaVersion' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.permissionsSchemaVersionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'permissionsSchemaVersion' is required. Either set @Required to field 'permissionsSchemaVersion' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("json")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'json' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("json") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'json' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.jsonIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'json' is required. Either set @Required to field 'json' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        return columnInfo;
    }

    /**
     * The same literal that initTable and validateTable use, so all three name one table.
     */
    public static String getTableName() {
        return "class_DatabaseModelDevicePermissionsData";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * With update set and a non-null modelId in the JSON, first looks for an existing row with
     * that key and wraps it in a new proxy. Otherwise it creates a new object, passing the JSON
     * key when one is present. Then it writes each field whose key is present in the JSON, and
     * leaves absent keys untouched. Example: update true, row "a" exists, input
     * {"modelId":"a","json":null}: the row is reused, json is cleared and both version fields keep
     * their values.
     */
    @SuppressWarnings("cast")
    public static DatabaseModelDevicePermissionsData createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        DatabaseModelDevicePermissionsData obj = null;
        if (update) {
            Table table = realm.getTable(DatabaseModelDevicePermissionsData.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("modelId")) {
                long rowIndex = table.findFirstString(pkColumnIndex, json.getString("modelId"));
                // findFirstString returns -1 when no row holds this key, which leaves obj null and
                // falls through to creation.
                if (rowIndex != -1L) {
                    obj = new DatabaseModelDevicePermissionsDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelDevicePermissionsData.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        // Reached when update is off, when the key is null or missing, or when no row matched.
        if (obj == null) {
            if (json.has("modelId")) {
                if (json.isNull("modelId")) {
                    obj = (DatabaseModelDevicePermissionsDataRealmProxy) realm.createObject(DatabaseModelDevicePermissionsData.class, null);
                } else {
                    obj = (DatabaseModelDevicePermissionsDataRealmProxy) realm.createObject(DatabaseModelDevicePermissionsData.class, json.getString("modelId"));
                }
            } else {
                obj = (DatabaseModelDevicePermissionsDataRealmProxy) realm.createObject(DatabaseModelDevicePermissionsData.class);
            }
        }
        // modelId is written again even on a row that was found. A JSON null reaches
        // realmSet$modelId, which throws IllegalArgumentException.
        if (json.has("modelId")) {
            if (json.isNull("modelId")) {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$modelId(null);
            } else {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$modelId((String) json.getString("modelId"));
            }
        }
        // "has" separates an absent key (field left as it is) from an explicit JSON null (field
        // set to null).
        if (json.has("permissionsVersion")) {
            if (json.isNull("permissionsVersion")) {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsVersion(null);
            } else {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsVersion((String) json.getString("permissionsVersion"));
            }
        }
        if (json.has("permissionsSchemaVersion")) {
            if (json.isNull("permissionsSchemaVersion")) {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsSchemaVersion(null);
            } else {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsSchemaVersion((String) json.getString("permissionsSchemaVersion"));
            }
        }
        if (json.has("json")) {
            if (json.isNull("json")) {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$json(null);
            } else {
                ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$json((String) json.getString("json"));
            }
        }
        return obj;
    }

    /**
     * Always creates a new object, without a primary key argument and without looking up existing
     * rows. It then reads name/value pairs in whatever order the stream gives them.
     */
    @SuppressWarnings("cast")
    public static DatabaseModelDevicePermissionsData createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        DatabaseModelDevicePermissionsData obj = realm.createObject(DatabaseModelDevicePermissionsData.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("modelId")) {
                // A NULL token still has to be consumed with skipValue; otherwise the reader would
                // still sit on the value when the next nextName runs.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$modelId(null);
                } else {
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$modelId((String) reader.nextString());
                }
            } else if (name.equals("permissionsVersion")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsVersion(null);
                } else {
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsVersion((String) reader.nextString());
                }
            } else if (name.equals("permissionsSchemaVersion")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsSchemaVersion(null);
                } else {
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$permissionsSchemaVersion((String) reader.nextString());
                }
            } else if (name.equals("json")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$json(null);
                } else {
                    ((DatabaseModelDevicePermissionsDataRealmProxyInterface) obj).realmSet$json((String) reader.nextString());
                }
            } else {
                // Unknown names have their value skipped so that the reader lands on the next
                // name.
                reader.skipValue();
            }
        }
        // Consumes the closing brace; hasNext has already returned false, so the reader stands
        // right at it.
        reader.endObject();
        return obj;
    }

    /**
     * An object that already belongs to a realm with the same path is returned unchanged.
     * Otherwise, with update set, the row is looked up by modelId: a match is refreshed through
     * update, and a miss falls back to copy. Without update, copy always runs.
     */
    public static DatabaseModelDevicePermissionsData copyOrUpdate(Realm realm, DatabaseModelDevicePermissionsData object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        DatabaseModelDevicePermissionsData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(DatabaseModelDevicePermissionsData.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The primary key lookup cannot take a null key, so it is rejected before the search.
            if (((DatabaseModelDevicePermissionsDataRealmProxyInterface) object).realmGet$modelId() == null) { throw new IllegalArgumentException("Primary key value must not be null."); }
            long rowIndex = table.findFirstString(pkColumnIndex, ((DatabaseModelDevicePermissionsDataRealmProxyInterface) object).realmGet$modelId());
            if (rowIndex != -1L) {
                realmObject = new DatabaseModelDevicePermissionsDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelDevicePermissionsData.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // Records which managed proxy stands for this source object.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // No row holds this key, so a new row is created instead of an existing one being
                // updated.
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
     * Creates the row with its primary key value and caches the mapping before copying fields. It
     * then copies all four values, modelId included, which writes the same key value again.
     */
    public static DatabaseModelDevicePermissionsData copy(Realm realm, DatabaseModelDevicePermissionsData newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        DatabaseModelDevicePermissionsData realmObject = realm.createObject(DatabaseModelDevicePermissionsData.class, ((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$modelId());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$modelId(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$modelId());
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$permissionsVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$permissionsVersion());
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$permissionsSchemaVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$permissionsSchemaVersion());
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$json(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$json());
        return realmObject;
    }

    /**
     * Returns null past maxDepth or for a null input. If the cache already holds a copy made at
     * the same or a shallower depth, that copy is returned as it is. If the copy was made deeper,
     * the same object is reused, its minDepth is lowered and its fields are copied again. Example:
     * first copied at depth 3 and met again at depth 1: 1 < 3, so the fields are refilled and
     * minDepth becomes 1.
     */
    public static DatabaseModelDevicePermissionsData createDetachedCopy(DatabaseModelDevicePermissionsData realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        DatabaseModelDevicePermissionsData standaloneObject;
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            if (currentDepth >= cachedObject.minDepth) {
                return (DatabaseModelDevicePermissionsData) cachedObject.object;
            }
            standaloneObject = (DatabaseModelDevicePermissionsData) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            standaloneObject = new DatabaseModelDevicePermissionsData();
            // Registers the new copy before its fields are filled, so later lookups of the same
            // row find this object.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
            ((DatabaseModelDevicePermissionsDataRealmProxyInterface) standaloneObject).realmSet$modelId(((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmGet$modelId());
            ((DatabaseModelDevicePermissionsDataRealmProxyInterface) standaloneObject).realmSet$permissionsVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmGet$permissionsVersion());
            ((DatabaseModelDevicePermissionsDataRealmProxyInterface) standaloneObject).realmSet$permissionsSchemaVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmGet$permissionsSchemaVersion());
            ((DatabaseModelDevicePermissionsDataRealmProxyInterface) standaloneObject).realmSet$json(((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmGet$json());
        return standaloneObject;
    }

    /**
     * Copies only the three non-key fields, because the target row was found by its modelId. The
     * cache argument is not read here.
     */
    static DatabaseModelDevicePermissionsData update(Realm realm, DatabaseModelDevicePermissionsData realmObject, DatabaseModelDevicePermissionsData newObject, Map<RealmObject, RealmObjectProxy> cache) {
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$permissionsVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$permissionsVersion());
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$permissionsSchemaVersion(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$permissionsSchemaVersion());
        ((DatabaseModelDevicePermissionsDataRealmProxyInterface) realmObject).realmSet$json(((DatabaseModelDevicePermissionsDataRealmProxyInterface) newObject).realmGet$json());
        return realmObject;
    }

    /**
     * Format example: DatabaseModelDevicePermissionsData =
     * [{modelId:a},{permissionsVersion:null},{permissionsSchemaVersion:null},{json:x}]; a proxy
     * that is no longer valid yields "Invalid object".
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("DatabaseModelDevicePermissionsData = [");
        stringBuilder.append("{modelId:");
        // No null guard here, because the modelId column is non-nullable.
        stringBuilder.append(realmGet$modelId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{permissionsVersion:");
        stringBuilder.append(realmGet$permissionsVersion() != null ? realmGet$permissionsVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{permissionsSchemaVersion:");
        stringBuilder.append(realmGet$permissionsSchemaVersion() != null ? realmGet$permissionsSchemaVersion() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{json:");
        stringBuilder.append(realmGet$json() != null ? realmGet$json() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Mixes realm path, table name and row index with the usual 17 and 31 multipliers, the same
     * three values that equals compares. The long index is folded to an int by XOR of its high and
     * low halves, so index 5 contributes 5.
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
        // Compares exact runtime classes, so a plain unmanaged object never equals a proxy, even
        // with the same field values.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseModelDevicePermissionsDataRealmProxy aDatabaseModelDevicePermissionsData = (DatabaseModelDevicePermissionsDataRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDatabaseModelDevicePermissionsData.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDatabaseModelDevicePermissionsData.row.getTable().getName();

        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Same realm path, same table and same row index mean the same stored object; field values
        // are never compared.
        if (row.getIndex() != aDatabaseModelDevicePermissionsData.row.getIndex()) return false;

        return true;
    }

}
