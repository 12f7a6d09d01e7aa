/*
 * Maps the DatabaseModelStream model onto a Realm table with three nullable string columns and one
 * non-nullable boolean column. Static helpers create or check the table schema, build managed
 * objects from a JSONObject, a JsonReader stream or another instance, and make unmanaged detached
 * copies. validateTable must succeed first, because it produces the column info that the
 * constructor needs and that every accessor reads its column index from. Each accessor checks that
 * the owning realm is still valid before it touches the row. Equality and hashing use the realm
 * path, table name and row index, not the field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torvilor.android.Database.DatabaseModelStream;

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

public class DatabaseModelStreamRealmProxy extends DatabaseModelStream
    implements RealmObjectProxy, DatabaseModelStreamRealmProxyInterface {

    /**
     * Looks up the column index of each field in the given table once, so that accessors can use a
     * stored long instead of looking a column up by name on every call.
     */
    static final class DatabaseModelStreamColumnInfo extends ColumnInfo {

        public final long deviceIdIndex;
        public final long userIdIndex;
        public final long stateStringIndex;
        public final long isAlwaysListeningIndex;

        DatabaseModelStreamColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(4);
            // Each index is looked up by field name and stored twice: in its own field and in the
            // map later handed to setIndicesMap.
            this.deviceIdIndex = getValidColumnIndex(path, table, "DatabaseModelStream", "deviceId");
            indicesMap.put("deviceId", this.deviceIdIndex);
            this.userIdIndex = getValidColumnIndex(path, table, "DatabaseModelStream", "userId");
            indicesMap.put("userId", this.userIdIndex);
            this.stateStringIndex = getValidColumnIndex(path, table, "DatabaseModelStream", "stateString");
            indicesMap.put("stateString", this.stateStringIndex);
            this.isAlwaysListeningIndex = getValidColumnIndex(path, table, "DatabaseModelStream", "isAlwaysListening");
            indicesMap.put("isAlwaysListening", this.isAlwaysListeningIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Assigned only in the constructor, and every getter and setter reads its column index from
     * it.
     */
    private final DatabaseModelStreamColumnInfo columnInfo;

    /**
     * Field names are kept in declaration order. The list is wrapped as unmodifiable so that
     * callers of getFieldNames cannot change the shared static list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("deviceId");
        fieldNames.add("userId");
        fieldNames.add("stateString");
        fieldNames.add("isAlwaysListening");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The argument must really be a DatabaseModelStreamColumnInfo; any other ColumnInfo subtype
     * fails here with a ClassCastException.
     */
    DatabaseModelStreamRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (DatabaseModelStreamColumnInfo) columnInfo;
    }

    /**
     * The realm validity check runs before the row is read, so a realm that is no longer valid
     * fails at the call instead of returning data from the row.
     */
    @SuppressWarnings("cast")
    public String realmGet$deviceId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.deviceIdIndex);
    }

    /**
     * Null is written with setNull instead of setString, which the nullable column created in
     * initTable accepts.
     */
    public void realmSet$deviceId(String value) {
        realm.checkIfValid();
        if (value == null) {
                    row.setNull(columnInfo.deviceIdIndex);
                } else {
                    row.setString(columnInfo.deviceIdIndex, (String) value);
                }
    }

    @SuppressWarnings("cast")
    public String realmGet$userId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.userIdIndex);
    }

    /**
     * This setter follows the same null-or-string branch as realmSet$deviceId, but writes to the
     * userId column.
     */
    public void realmSet$userId(String value) {
        realm.checkIfValid();
        if (value == null) {
                    row.setNull(columnInfo.userIdIndex);
                } else {
                    row.setString(columnInfo.userIdIndex, (String) value);
                }
    }

    @SuppressWarnings("cast")
    public String realmGet$stateString() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.stateStringIndex);
    }

    /**
     * This setter follows the same null branch for stateString; validateTable requires this column
     * to be nullable.
     */
    public void realmSet$stateString(String value) {
        realm.checkIfValid();
        if (value == null) {
                    row.setNull(columnInfo.stateStringIndex);
                } else {
                    row.setString(columnInfo.stateStringIndex, (String) value);
                }
    }

    /**
     * The boolean column is non-nullable, so neither the getter nor the setter has a null branch.
     */
    public boolean realmGet$isAlwaysListening() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.isAlwaysListeningIndex);
    }

    public void realmSet$isAlwaysListening(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isAlwaysListeningIndex, (boolean) value);
    }

    /**
     * The table and its four columns are created only when the table does not exist yet. An
     * existing table is returned as it is, and its columns are not checked here; validateTable
     * does that. The third argument of addColumn sets nullability: true for the strings and false
     * for the boolean.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DatabaseModelStream")) {
            Table table = transaction.getTable("class_DatabaseModelStream");
            table.addColumn(RealmFieldType.STRING, "deviceId", true);
            table.addColumn(RealmFieldType.STRING, "userId", true);
            table.addColumn(RealmFieldType.STRING, "stateString", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isAlwaysListening", false);
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_DatabaseModelStream");
    }

    /**
     * Checks run in this order: the table exists, it has exactly four columns, and then each field
     * has the right name, type and nullability. The first failure throws
     * RealmMigrationNeededException carrying the realm path. On success it returns the column info
     * used to build proxies.
     */
    public static DatabaseModelStreamColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_DatabaseModelStream")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The DatabaseModelStream class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_DatabaseModelStream");
        // A table with an extra or a missing column fails here, before any per-field check. For
        // example, five columns gives "expected 4 but was 5".
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // The count is already known to be 4, so indices 0 to 3 cover every column. The map lets
        // the later checks find a type by field name, whatever the column order.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // The column info is built before the per-field checks because the nullability checks need
        // the resolved indices.
        final DatabaseModelStreamColumnInfo columnInfo = new DatabaseModelStreamColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("deviceId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deviceId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("deviceId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'deviceId' in existing Realm file.");
        }
        // The String fields must be stored in nullable columns. A non-nullable column here means
        // the file and the model disagree about @Required.
        if (!table.isColumnNullable(columnInfo.deviceIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'deviceId' is required. Either set @Required to field 'deviceId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("userId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'userId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("userId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'userId' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.userIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'userId' is required. Either set @Required to field 'userId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("stateString")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'stateString' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("stateString") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'stateString' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.stateStringIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'stateString' is required. Either set @Required to field 'stateString' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("isAlwaysListening")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isAlwaysListening' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isAlwaysListening") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isAlwaysListening' in existing Realm file.");
        }
        // The primitive boolean follows the opposite rule: its column must not accept null.
        if (table.isColumnNullable(columnInfo.isAlwaysListeningIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isAlwaysListening' does support null values in the existing Realm file. Use corresponding boxed type for field 'isAlwaysListening' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        return columnInfo;
    }

    /**
     * Returns the same table name that initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_DatabaseModelStream";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates a new managed object and sets only the keys present in the JSON, so absent keys keep
     * the new row's defaults. A JSON null stores null for the string fields, but for
     * isAlwaysListening it throws.
     */
    @SuppressWarnings("cast")
    public static DatabaseModelStream createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        final DatabaseModelStream obj = realm.createObject(DatabaseModelStream.class);
        if (json.has("deviceId")) {
            if (json.isNull("deviceId")) {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$deviceId(null);
            } else {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$deviceId((String) json.getString("deviceId"));
            }
        }
        if (json.has("userId")) {
            if (json.isNull("userId")) {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$userId(null);
            } else {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$userId((String) json.getString("userId"));
            }
        }
        if (json.has("stateString")) {
            if (json.isNull("stateString")) {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$stateString(null);
            } else {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$stateString((String) json.getString("stateString"));
            }
        }
        if (json.has("isAlwaysListening")) {
            if (json.isNull("isAlwaysListening")) {
                // By this point the object has already been created and any earlier keys have been
                // written to it.
                throw new IllegalArgumentException("Trying to set non-nullable field isAlwaysListening to null.");
            } else {
                ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$isAlwaysListening((boolean) json.getBoolean("isAlwaysListening"));
            }
        }
        return obj;
    }

    /**
     * Reads a single JSON object token by token, with fields in any order. Each name calls its
     * setter, so a repeated key overwrites the earlier value; for example,
     * {"userId":"a","userId":"b"} leaves "b".
     */
    @SuppressWarnings("cast")
    public static DatabaseModelStream createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        final DatabaseModelStream obj = realm.createObject(DatabaseModelStream.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("deviceId")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed so that the reader is positioned at the next name
                    // before the setter runs.
                    reader.skipValue();
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$deviceId(null);
                } else {
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$deviceId((String) reader.nextString());
                }
            } else if (name.equals("userId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$userId(null);
                } else {
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$userId((String) reader.nextString());
                }
            } else if (name.equals("stateString")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$stateString(null);
                } else {
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$stateString((String) reader.nextString());
                }
            } else if (name.equals("isAlwaysListening")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // The null token is consumed before the throw, so the reader is left in the
                    // middle of the object.
                    throw new IllegalArgumentException("Trying to set non-nullable field isAlwaysListening to null.");
                } else {
                    ((DatabaseModelStreamRealmProxyInterface) obj).realmSet$isAlwaysListening((boolean) reader.nextBoolean());
                }
            } else {
                // A value under an unknown key, including a nested object or array, is skipped
                // whole, so parsing resumes at the next name.
                reader.skipValue();
            }
        }
        // This consumes the closing brace, leaving the caller's reader positioned just after this
        // object.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the same object when it is already attached to a realm with the same path; otherwise
     * it copies the fields into a new object in realm. An unmanaged instance has a null realm, so
     * it always takes the copy branch.
     */
    public static DatabaseModelStream copyOrUpdate(Realm realm, DatabaseModelStream object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        return object.realm != null && object.realm.getPath().equals(realm.getPath())
            ? object : copy(realm, object, update, cache);
    }

    public static DatabaseModelStream copy(Realm realm, DatabaseModelStream newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        DatabaseModelStream realmObject = realm.createObject(DatabaseModelStream.class);
        // The source-to-copy mapping is registered before any fields are copied, so other callers
        // sharing the cache can find this copy.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((DatabaseModelStreamRealmProxyInterface) realmObject).realmSet$deviceId(((DatabaseModelStreamRealmProxyInterface) newObject).realmGet$deviceId());
        ((DatabaseModelStreamRealmProxyInterface) realmObject).realmSet$userId(((DatabaseModelStreamRealmProxyInterface) newObject).realmGet$userId());
        ((DatabaseModelStreamRealmProxyInterface) realmObject).realmSet$stateString(((DatabaseModelStreamRealmProxyInterface) newObject).realmGet$stateString());
        ((DatabaseModelStreamRealmProxyInterface) realmObject).realmSet$isAlwaysListening(((DatabaseModelStreamRealmProxyInterface) newObject).realmGet$isAlwaysListening());
        return realmObject;
    }

    /**
     * Builds an unmanaged copy of a managed object. It returns null when realmObject is null or
     * when currentDepth is greater than maxDepth. The cache is keyed by the source object and
     * records the shallowest depth at which it was copied.
     */
    public static DatabaseModelStream createDetachedCopy(DatabaseModelStream realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        DatabaseModelStream standaloneObject;
        if (currentDepth <= maxDepth && realmObject != null) {
            CacheData<RealmObject> cachedObject = cache.get(realmObject);
            if (cachedObject != null) {
                // Reuse cached object or recreate it because it was encountered at a lower depth.
                if (currentDepth >= cachedObject.minDepth) {
                    @SuppressWarnings("unchecked")
                    DatabaseModelStream _object = (DatabaseModelStream) cachedObject.object;
                    return _object;
                }
                // The object was first reached at a deeper level: the same instance is reused, its
                // minDepth is lowered and its fields are rewritten. For example, with cached
                // minDepth 3 and currentDepth 1, 1 is less than 3, so minDepth becomes 1.
                standaloneObject = (DatabaseModelStream) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            } else {
                standaloneObject = new DatabaseModelStream();
                // A new cache entry records currentDepth as its minDepth.
                cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
            }
            ((DatabaseModelStreamRealmProxyInterface) standaloneObject).realmSet$deviceId(((DatabaseModelStreamRealmProxyInterface) realmObject).realmGet$deviceId());
            ((DatabaseModelStreamRealmProxyInterface) standaloneObject).realmSet$userId(((DatabaseModelStreamRealmProxyInterface) realmObject).realmGet$userId());
            ((DatabaseModelStreamRealmProxyInterface) standaloneObject).realmSet$stateString(((DatabaseModelStreamRealmProxyInterface) realmObject).realmGet$stateString());
            ((DatabaseModelStreamRealmProxyInterface) standaloneObject).realmSet$isAlwaysListening(((DatabaseModelStreamRealmProxyInterface) realmObject).realmGet$isAlwaysListening());
            return standaloneObject;
        }
        return null;
    }

    @Override
    public String toString() {
        // Checking validity first returns early, because every getter below calls checkIfValid.
        if (!isValid()) {
            return "Invalid object";
        }
        // Produces output such as DatabaseModelStream =
        // [{deviceId:d1},{userId:null},{stateString:s},{isAlwaysListening:true}].
        StringBuilder stringBuilder = new StringBuilder("DatabaseModelStream = [");
        stringBuilder.append("{deviceId:");
        stringBuilder.append(realmGet$deviceId() != null ? realmGet$deviceId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{userId:");
        stringBuilder.append(realmGet$userId() != null ? realmGet$userId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stateString:");
        stringBuilder.append(realmGet$stateString() != null ? realmGet$stateString() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isAlwaysListening:");
        stringBuilder.append(realmGet$isAlwaysListening());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash combines the same three values that equals compares, so proxies for the same
        // row get the same hash.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR-ing the high 32 bits into the low 32 bits folds the long into an int; row index 5
        // contributes 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, only another proxy of exactly this class can be equal, and
        // an unmanaged DatabaseModelStream never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseModelStreamRealmProxy aDatabaseModelStream = (DatabaseModelStreamRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDatabaseModelStream.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDatabaseModelStream.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies with the same realm path and table but different row indices are different
        // records.
        if (row.getIndex() != aDatabaseModelStream.row.getIndex()) {
            return false;
        }

        return true;
    }

}
