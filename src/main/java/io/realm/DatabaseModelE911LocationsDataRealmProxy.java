/*
 * Binds the DatabaseModelE911LocationsData model to a Realm table with a non-nullable string
 * primary key userId and a nullable string locationsJSON. Static methods create that table, check
 * an existing one against this two-column shape, and copy plain objects, JSON objects and JSON
 * streams into managed rows. copyOrUpdate chooses between updating a row found by primary key and
 * copying into a new row. Instances read and write their bound row through column indices held by
 * the nested column-info class, so realm, row and columnInfo must all be set before any accessor
 * runs.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torvilor.android.Database.DatabaseModelE911LocationsData;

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

public class DatabaseModelE911LocationsDataRealmProxy extends DatabaseModelE911LocationsData
  implements RealmObjectProxy, DatabaseModelE911LocationsDataRealmProxyInterface
{
  /**
   * Field names in declaration order, wrapped read-only so callers of getFieldNames cannot change
   * the shared list.
   */
  private static final List<String> FIELD_NAMES;
  /**
   * Every accessor indexes the row through this; the constructor's cast throws ClassCastException
   * if handed any other ColumnInfo subtype.
   */
  private final DatabaseModelE911LocationsDataColumnInfo columnInfo;

  static
  {
    List<String> fieldNames = new ArrayList<>();
    fieldNames.add("userId");
    fieldNames.add("locationsJSON");
    FIELD_NAMES = Collections.unmodifiableList(fieldNames);
  }

  DatabaseModelE911LocationsDataRealmProxy(ColumnInfo columnInfo)
  {
    this.columnInfo = ((DatabaseModelE911LocationsDataColumnInfo)columnInfo);
  }

  /**
   * Creates a new row keyed by the source's userId, records the source-to-managed mapping in
   * cache, then copies both fields from the source object into the managed one.
   */
  public static DatabaseModelE911LocationsData copy(Realm realm, DatabaseModelE911LocationsData newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache)
  {
    DatabaseModelE911LocationsData realmObject = (DatabaseModelE911LocationsData)realm.createObject(DatabaseModelE911LocationsData.class, ((DatabaseModelE911LocationsDataRealmProxyInterface)newObject).realmGet$userId());
    cache.put(newObject, (RealmObjectProxy)realmObject);
    ((DatabaseModelE911LocationsDataRealmProxyInterface)realmObject).realmSet$userId(((DatabaseModelE911LocationsDataRealmProxyInterface)newObject).realmGet$userId());
    ((DatabaseModelE911LocationsDataRealmProxyInterface)realmObject).realmSet$locationsJSON(((DatabaseModelE911LocationsDataRealmProxyInterface)newObject).realmGet$locationsJSON());
    return realmObject;
  }

  /**
   * With update true, looks up userId in the primary key column: a hit binds a fresh proxy to that
   * row and overwrites only locationsJSON through update, while a miss falls back to copy, which
   * inserts a new row. With update false it always copies.
   */
  public static DatabaseModelE911LocationsData copyOrUpdate(Realm realm, DatabaseModelE911LocationsData object, boolean update, Map<RealmObject, RealmObjectProxy> cache)
  {
    // Objects already managed by this Realm are returned as they are
    if (object.realm == null || !object.realm.getPath().equals(realm.getPath()))
    {
      DatabaseModelE911LocationsData realmObject = null;
      boolean canUpdate = update;
      if (canUpdate)
      {
        Table table = realm.getTable(DatabaseModelE911LocationsData.class);
        long pkColumnIndex = table.getPrimaryKey();
        if (((DatabaseModelE911LocationsDataRealmProxyInterface)object).realmGet$userId() == null)
          throw new IllegalArgumentException("Primary key value must not be null.");
        long rowIndex = table.findFirstString(pkColumnIndex, ((DatabaseModelE911LocationsDataRealmProxyInterface)object).realmGet$userId());
        // A result of -1 means no row holds this userId.
        if (rowIndex != -1L)
        {
          realmObject = new DatabaseModelE911LocationsDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelE911LocationsData.class));
          realmObject.realm = realm;
          realmObject.row = table.getUncheckedRow(rowIndex);
          cache.put(object, (RealmObjectProxy)realmObject);
        }
        else
        {
          // Routing to copy below means an unknown key inserts a new row instead of failing.
          canUpdate = false;
        }
      }
      if (canUpdate)
        object = update(realm, realmObject, object, cache);
      else
        object = copy(realm, object, update, cache);
    }
    return object;
  }

  /**
   * Returns null past maxDepth or on null input. The cache maps each managed object to its
   * unmanaged copy and the shallowest depth at which that copy was filled. Reaching it again at
   * the same or a deeper depth returns the cached copy as it is; reaching it shallower refills the
   * same copy and lowers minDepth. Example: first seen at depth 2, then at depth 1, so the copy is
   * refilled and minDepth becomes 1.
   */
  public static DatabaseModelE911LocationsData createDetachedCopy(DatabaseModelE911LocationsData realmObject, int currentDepth, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache)
  {
    DatabaseModelE911LocationsData standaloneObject;
    if ((currentDepth > maxDepth) || (realmObject == null))
      return null;
    RealmObjectProxy.CacheData<RealmObject> cachedObject = cache.get(realmObject);
    if (cachedObject != null)
    {
      if (currentDepth >= cachedObject.minDepth)
      {
        return (DatabaseModelE911LocationsData)cachedObject.object;
      }
      standaloneObject = (DatabaseModelE911LocationsData)cachedObject.object;
      cachedObject.minDepth = currentDepth;
    }
    else
    {
      standaloneObject = new DatabaseModelE911LocationsData();
      cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
    }
    ((DatabaseModelE911LocationsDataRealmProxyInterface)standaloneObject).realmSet$userId(((DatabaseModelE911LocationsDataRealmProxyInterface)realmObject).realmGet$userId());
    ((DatabaseModelE911LocationsDataRealmProxyInterface)standaloneObject).realmSet$locationsJSON(((DatabaseModelE911LocationsDataRealmProxyInterface)realmObject).realmGet$locationsJSON());
    return standaloneObject;
  }

  /**
   * With update true and a non-null userId in the JSON, binds to the existing row with that key if
   * there is one. Otherwise a row is created keyed by the JSON userId string, keyed by null when
   * userId is an explicit JSON null, or with no key when userId is absent. Each field present in
   * the JSON is then written, JSON null becoming null; absent keys leave the row's field
   * untouched.
   */
  public static DatabaseModelE911LocationsData createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
    throws JSONException
  {
    DatabaseModelE911LocationsData obj = null;
    if (update)
    {
      Table table = realm.getTable(DatabaseModelE911LocationsData.class);
      long pkColumnIndex = table.getPrimaryKey();
      if (!json.isNull("userId"))
      {
        long rowIndex = table.findFirstString(pkColumnIndex, json.getString("userId"));
        if (rowIndex != -1L)
        {
          obj = new DatabaseModelE911LocationsDataRealmProxy(realm.schema.getColumnInfo(DatabaseModelE911LocationsData.class));
          obj.realm = realm;
          obj.row = table.getUncheckedRow(rowIndex);
        }
      }
    }
    if (obj == null)
    {
      if (json.has("userId"))
      {
        if (json.isNull("userId"))
          obj = (DatabaseModelE911LocationsDataRealmProxy)realm.createObject(DatabaseModelE911LocationsData.class, null);
        else
          obj = (DatabaseModelE911LocationsDataRealmProxy)realm.createObject(DatabaseModelE911LocationsData.class, json.getString("userId"));
      }
      else
        obj = (DatabaseModelE911LocationsDataRealmProxy)realm.createObject(DatabaseModelE911LocationsData.class);
    }
    // On a row found by key this rewrites the same userId value that was searched for.
    if (json.has("userId"))
    {
      if (json.isNull("userId"))
        ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$userId(null);
      else
        ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$userId(json.getString("userId"));
    }
    if (json.has("locationsJSON"))
    {
      if (json.isNull("locationsJSON"))
        ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$locationsJSON(null);
      else
        ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$locationsJSON(json.getString("locationsJSON"));
    }
    return obj;
  }

  /**
   * Creates an unkeyed row first, then reads one JSON object into it. Only the names userId and
   * locationsJSON are applied; any other name has its value consumed by skipValue so the reader
   * stays positioned on the next name.
   */
  public static DatabaseModelE911LocationsData createUsingJsonStream(Realm realm, JsonReader reader)
    throws IOException
  {
    DatabaseModelE911LocationsData obj = (DatabaseModelE911LocationsData)realm.createObject(DatabaseModelE911LocationsData.class);
    reader.beginObject();
    while (reader.hasNext())
    {
      String name = reader.nextName();
      if (name.equals("userId"))
      {
        // A null token must be consumed with skipValue before setting null, otherwise the
        // following nextName call would land on the unread null.
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$userId(null);
        }
        else
        {
          ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$userId(reader.nextString());
        }
      }
      else if (name.equals("locationsJSON"))
      {
        if (reader.peek() == JsonToken.NULL)
        {
          reader.skipValue();
          ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$locationsJSON(null);
        }
        else
        {
          ((DatabaseModelE911LocationsDataRealmProxyInterface)obj).realmSet$locationsJSON(reader.nextString());
        }
      }
      else
        reader.skipValue();
    }
    reader.endObject();
    return obj;
  }

  public static List<String> getFieldNames()
  {
    return FIELD_NAMES;
  }

  public static String getTableName()
  {
    // Table name is the model class name with the class_ prefix; validateTable and initTable use
    // the same literal.
    return "class_DatabaseModelE911LocationsData";
  }

  /**
   * Throws RealmMigrationNeededException at the first mismatch, in this order: table missing,
   * column count other than 2, then for userId missing, not STRING, nullable, not the primary key
   * or without a search index, then for locationsJSON missing, not STRING or not nullable. On
   * success it returns the resolved column indices.
   */
  public static DatabaseModelE911LocationsDataColumnInfo validateTable(ImplicitTransaction transaction)
  {
    if (!transaction.hasTable("class_DatabaseModelE911LocationsData"))
      throw new RealmMigrationNeededException(transaction.getPath(), "The DatabaseModelE911LocationsData class is missing from the schema for this Realm.");
    Table table = transaction.getTable("class_DatabaseModelE911LocationsData");
    if (table.getColumnCount() != 2L)
      throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + table.getColumnCount());
    Map<String, RealmFieldType> columnTypes = new HashMap<>();
    // Collects name-to-type pairs so the checks below find each column by name, whatever its
    // position in the table.
    for (long i = 0L; i < 2L; i += 1L)
      columnTypes.put(table.getColumnName(i), table.getColumnType(i));
    DatabaseModelE911LocationsDataColumnInfo columnInfo = new DatabaseModelE911LocationsDataColumnInfo(transaction.getPath(), table);
    if (!columnTypes.containsKey("userId"))
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'userId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
    if (columnTypes.get("userId") != RealmFieldType.STRING)
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'userId' in existing Realm file.");
    if (table.isColumnNullable(columnInfo.userIdIndex))
      throw new RealmMigrationNeededException(transaction.getPath(), "Field 'userId' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'userId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
    if (table.getPrimaryKey() != table.getColumnIndex("userId"))
      throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'userId' in existing Realm file. Add @PrimaryKey.");
    if (!table.hasSearchIndex(table.getColumnIndex("userId")))
      throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'userId' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
    if (!columnTypes.containsKey("locationsJSON"))
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'locationsJSON' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
    if (columnTypes.get("locationsJSON") != RealmFieldType.STRING)
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'locationsJSON' in existing Realm file.");
    if (!table.isColumnNullable(columnInfo.locationsJSONIndex))
      throw new RealmMigrationNeededException(transaction.getPath(), "Field 'locationsJSON' is required. Either set @Required to field 'locationsJSON' or migrate using io.realm.internal.Table.convertColumnToNullable().");
    return columnInfo;
  }

  /**
   * Writes only locationsJSON; userId is the key that matched this row, so it is left as it is.
   */
  static DatabaseModelE911LocationsData update(Realm realm, DatabaseModelE911LocationsData realmObject, DatabaseModelE911LocationsData newObject, Map<RealmObject, RealmObjectProxy> cache)
  {
    ((DatabaseModelE911LocationsDataRealmProxyInterface)realmObject).realmSet$locationsJSON(((DatabaseModelE911LocationsDataRealmProxyInterface)newObject).realmGet$locationsJSON());
    return realmObject;
  }

  /**
   * When the table is absent, the table is obtained and given a non-nullable userId, a nullable
   * locationsJSON, a search index on userId and userId as primary key. An existing table is
   * returned without any checks; validateTable does those.
   */
  public static Table initTable(ImplicitTransaction transaction)
  {
    Table table;
    if (!transaction.hasTable("class_DatabaseModelE911LocationsData"))
    {
      table = transaction.getTable("class_DatabaseModelE911LocationsData");
      table.addColumn(RealmFieldType.STRING, "userId", false);
      table.addColumn(RealmFieldType.STRING, "locationsJSON", true);
      table.addSearchIndex(table.getColumnIndex("userId"));
      table.setPrimaryKey("userId");
    }
    else
    {
      table = transaction.getTable("class_DatabaseModelE911LocationsData");
    }
    return table;
  }

  /**
   * Two proxies are equal when they share class, Realm path, table name and row index, so separate
   * lookups of the same row compare equal.
   */
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;
    DatabaseModelE911LocationsDataRealmProxy other = (DatabaseModelE911LocationsDataRealmProxy)o;
    String path = this.realm.getPath();
    String otherPath = other.realm.getPath();
    if (path != null ? !path.equals(otherPath) : otherPath != null)
      return false;
    String tableName = this.row.getTable().getName();
    String otherTableName = other.row.getTable().getName();
    if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null)
      return false;
    return this.row.getIndex() == other.row.getIndex();
  }

  public int hashCode()
  {
    String realmName = this.realm.getPath();
    String tableName = this.row.getTable().getName();
    long rowIndex = this.row.getIndex();
    int realmHash = realmName != null ? realmName.hashCode() : 0;
    int tableHash = tableName != null ? tableName.hashCode() : 0;
    // 527 is 17*31, the usual seed. Example: realmHash 0, tableHash 0, rowIndex 5 gives
    // (31*527+0)*31+5 = 506452. XORing the row index with its upper 32 bits folds the long into
    // the int.
    return (31 * (realmHash + 527) + tableHash) * 31 + (int)(rowIndex ^ rowIndex >>> 32);
  }

  public String realmGet$locationsJSON()
  {
    // The Realm validity check runs before the row is read.
    this.realm.checkIfValid();
    return this.row.getString(this.columnInfo.locationsJSONIndex);
  }

  public String realmGet$userId()
  {
    this.realm.checkIfValid();
    return this.row.getString(this.columnInfo.userIdIndex);
  }

  public void realmSet$locationsJSON(String value)
  {
    this.realm.checkIfValid();
    // The nullable column is cleared with setNull rather than being written an empty value.
    if (value == null)
      this.row.setNull(this.columnInfo.locationsJSONIndex);
    else
      this.row.setString(this.columnInfo.locationsJSONIndex, value);
  }

  public void realmSet$userId(String value)
  {
    this.realm.checkIfValid();
    // userId is the non-nullable primary key column, so null is rejected before any write reaches
    // the row.
    if (value == null)
      throw new IllegalArgumentException("Trying to set non-nullable field userId to null.");
    this.row.setString(this.columnInfo.userIdIndex, value);
  }

  public String toString()
  {
    // Invalid objects are never read, so no accessor runs on them here.
    if (!isValid())
      return "Invalid object";
    StringBuilder stringBuilder = new StringBuilder("DatabaseModelE911LocationsData = [");
    stringBuilder.append("{userId:");
    stringBuilder.append(realmGet$userId());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{locationsJSON:");
    // locationsJSON may be null and prints as "null"; userId is non-nullable and is appended
    // directly.
    stringBuilder.append(realmGet$locationsJSON() != null ? realmGet$locationsJSON() : "null");
    stringBuilder.append("}");
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * Resolves both column indices by name once per table and also registers them through
   * setIndicesMap under their field names.
   */
  static final class DatabaseModelE911LocationsDataColumnInfo extends ColumnInfo
  {
    public final long locationsJSONIndex;
    public final long userIdIndex;

    DatabaseModelE911LocationsDataColumnInfo(String path, Table table)
    {
      Map<String, Long> indicesMap = new HashMap<>(2);
      this.userIdIndex = getValidColumnIndex(path, table, "DatabaseModelE911LocationsData", "userId");
      indicesMap.put("userId", Long.valueOf(this.userIdIndex));
      this.locationsJSONIndex = getValidColumnIndex(path, table, "DatabaseModelE911LocationsData", "locationsJSON");
      indicesMap.put("locationsJSON", Long.valueOf(this.locationsJSONIndex));
      setIndicesMap(indicesMap);
    }
  }
}
