/*
 * Caches per-user account, device, service-plan, capability, stream and emergency-location data in
 * the default Realm database, so the app can rebuild its in-memory models without a network round
 * trip. Each save method writes JSON text or a Realm row inside a transaction. The matching
 * restore or get method reads it back and hands it to a parser such as DeviceUtils,
 * DeviceCapabilities or E911LocationStorage. Most rows are looked up by the user id from the
 * shared user-id lookup, so reads and writes apply to whichever user that lookup returns at that
 * moment. One Realm instance is opened in the constructor, shared by all methods and released by
 * CloseDatabase; saves that run asynchronously commit later on a background thread, so a restore
 * called right after one of them can still see the previous data.
 */
package com.torvilor.android.Database;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.account.UserSmartDevice;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDeviceCacheModel;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.permissions.DevicePermissions;
import com.torvilor.android.stream.StreamModel;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseModelController {

    /**
     * Null when opening the default Realm failed; each method checks it and then does nothing or
     * returns its empty default. The instance belongs to the thread that ran the constructor, so
     * this object has to be used on that thread, and the instance stays open until CloseDatabase.
     */
    @Nullable private Realm   mRealm;
    /**
     * TAG marks debug logs and one missing-data error, while exceptions caught in the save and
     * restore paths are logged under TAG_ERROR.
     */
    private           String  TAG       = DatabaseModelController.class.getSimpleName();
    private           String  TAG_ERROR = "DATABASE ERROR";

    public DatabaseModelController() {
        try {
            // getDefaultInstance can throw, for example when Realm was never initialised; catching
            // Throwable keeps construction from failing and leaves mRealm null.
            mRealm = Realm.getDefaultInstance();
        } catch (Throwable throwable) {
            // Only non-null messages are logged, so a throwable without a message is dropped
            // silently.
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
    }

    public void CloseDatabase() {
        // Closing the instance also invalidates any managed objects or live RealmResults handed
        // out earlier, such as those from getLolaCamera or the language query for cache models.
        if (mRealm != null) {
            mRealm.close();
        }
    }

    public void saveServicePlan(final JSONObject jsonData) {
        if (mRealm == null) {
            return;
        }
        // Runs on Realm's background thread and returns before the write commits. The user id is
        // read inside the transaction, so it is the id current when the write runs, not when this
        // method was called.
        mRealm.executeTransactionAsync(realm -> {
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            // With no known user nothing is written.
            if (userId != null) {
                DatabaseModelServiceModelData servDatabaseModelObj = realm.where(DatabaseModelServiceModelData.class).equalTo("userId", userId).findFirst();
                if (servDatabaseModelObj == null) {
                    // Created with userId as its primary key only when no row exists, so repeated
                    // saves overwrite the same row instead of adding new ones.
                    servDatabaseModelObj = realm.createObject(DatabaseModelServiceModelData.class, userId);
                }
                // The whole plan is kept as JSON text; restoreServicePlan parses it back and
                // savePlanUpgradeable edits one field inside it.
                servDatabaseModelObj.setServiceModelJSON(jsonData.toString());
            }
        });
    }

    public boolean restoreServicePlan() {
        boolean returnBool = false;

        // Synchronous read on the calling thread. True only when a stored plan exists for the
        // current user and its JSON parses; the parsed object is passed to parseServicePlan with
        // true as its second argument.
        final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
        if (userId != null && mRealm != null) {
            DatabaseModelServiceModelData servDatabaseModelObj = mRealm.where(DatabaseModelServiceModelData.class).equalTo("userId", userId).findFirst();
            if (servDatabaseModelObj != null) {
                try {
                    VuezoneModel.parseServicePlan(new JSONObject(servDatabaseModelObj.getServiceModelJSON()), true);
                    returnBool = true;
                } catch (JSONException e) {
                    // Corrupt JSON is only logged, and the method then reports false exactly as if
                    // nothing were cached.
                    e.printStackTrace();
                }
            }
        }

        return returnBool;
    }

    public void saveArloSmart(final JSONObject json) {
        if (mRealm == null) {
            return;
        }
        // Same asynchronous upsert as saveServicePlan, for the smart-features JSON, except that a
        // new row is created without a primary-key argument and the user id is set on it
        // afterwards.
        mRealm.executeTransactionAsync(realm -> {
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            if (userId != null) {
                DatabaseModelArloSmartData arloSmartObj = realm.where(DatabaseModelArloSmartData.class).equalTo("userId", userId).findFirst();
                if (arloSmartObj == null) {
                    arloSmartObj = realm.createObject(DatabaseModelArloSmartData.class);
                    arloSmartObj.setUserId(userId);
                }
                arloSmartObj.setArloSmartModelJSON(json.toString());
            }
        });
    }

    public boolean restoreArloSmart() {
        boolean returnBool = false;

        final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
        // False covers every failure alike: no user, no Realm, no stored row, or JSON that does
        // not parse.
        if (userId != null && mRealm != null) {
            DatabaseModelArloSmartData arloSmartObj = mRealm.where(DatabaseModelArloSmartData.class).equalTo("userId", userId).findFirst();
            if (arloSmartObj != null) {

                try {

                    JSONObject arloSmartJSONObj = new JSONObject(arloSmartObj.getArloSmartModelJSON());
                    VuezoneModel.parseArloSmartFeatures(arloSmartJSONObj, true);
                    returnBool = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnBool;
    }

    /**
     * Read-modify-write of the cached device list inside one synchronous transaction: the stored
     * JSON array is parsed, passed to the runnable, and whatever it returns replaces the stored
     * text. Nothing happens when no device row exists yet for the user, so saveDevices has to have
     * run first. Because the runnable executes inside the transaction, it must not begin another
     * transaction on this Realm.
     */
    private void updateCachedDevices(final CachedDevicesRunnable devicesRunnable) {
        if (devicesRunnable != null && mRealm != null) {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG, "Updating cached devices for user " + userId);
                    }
                    DatabaseModelDevicesData databaseModelDevicesData = realm.where(DatabaseModelDevicesData.class).equalTo("userId", userId).findFirst();
                    if (databaseModelDevicesData != null) {
                        try {
                            // A parse failure jumps to the catch before the runnable or the
                            // assignment, leaving the stored text unchanged.
                            JSONArray array = new JSONArray(databaseModelDevicesData.getDevicesJSON());
                            array = devicesRunnable.run(array);
                            String newData = array.toString();
                            databaseModelDevicesData.setDevicesJSON(newData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes entries whose deviceId equals uniqueId. JSONArray.remove only exists from API 19
     * (KITKAT), so newer systems delete in place from oldArray itself and stop at the first match,
     * while older ones copy every non-matching entry into a fresh array. Example: [A, B, A]
     * without A gives [B, A] on API 19 and later, and [B] below it.
     */
    private JSONArray removeDeviceFromArray(JSONArray oldArray, String uniqueId) {
        JSONArray newArray = oldArray;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            newArray = new JSONArray();
        }

        for (int i = 0; i < oldArray.length(); ++i) {
            try {
                JSONObject device = oldArray.getJSONObject(i);
                String currentId = device.getString("deviceId");
                if (currentId != null && currentId.equals(uniqueId)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        newArray.remove(i);
                        return newArray;
                    } else {
                        continue;
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    newArray.put(device);
                }
            } catch (JSONException e) {
                // An entry without a deviceId string is left out of the copy on the older path; on
                // the in-place path it stays where it is.
                e.printStackTrace();
            }
        }
        return newArray;
    }

    /**
     * Overwrites the user's whole cached device list with the given array, creating the row keyed
     * by user id on first save. The write is synchronous, so restoreDevices and
     * updateCachedDevices see the new list as soon as this returns.
     */
    public void saveDevices(final JSONArray deviceJSONArray) {
        if (mRealm == null) {
            return;
        }
        mRealm.executeTransaction(realm -> {
            try {
                final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                if (FeatureAvailability.isLoggingEnabled()) {
                    Log.d(TAG, "Caching devices for user " + userId);
                }
                DatabaseModelDevicesData databaseModelDevicesData = realm.where(DatabaseModelDevicesData.class).equalTo("userId", userId).findFirst();
                if (databaseModelDevicesData == null) {
                    databaseModelDevicesData = realm.createObject(DatabaseModelDevicesData.class, userId);
                }
                databaseModelDevicesData.setDevicesJSON(deviceJSONArray.toString());
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Merges new or changed devices into the cached list by uniqueId. Cached entries keep their
     * positions and are replaced by the incoming object with the same uniqueId, and incoming
     * devices with no cached match are appended. Example: cached [A, B] plus input [B2, C], where
     * B2 shares B's uniqueId, stores [A, B2, C].
     */
    public void addDevices(final JSONArray jsonArray) {
        // An empty input returns before any transaction is opened.
        if (jsonArray.length() == 0) {
            return;
        }

        updateCachedDevices(cachedArray -> {
            // Keyed by uniqueId, so if the input holds two devices with the same uniqueId the
            // later one wins; an input entry without a uniqueId is logged and skipped.
            Map<String, JSONObject> newDevices = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    JSONObject device = jsonArray.getJSONObject(i);
                    newDevices.put(device.getString("uniqueId"), device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONArray newArray = new JSONArray();
            for (int i = 0; i < cachedArray.length(); ++i) {
                try {
                    JSONObject jsonObject = cachedArray.getJSONObject(i);
                    String uniqueId = jsonObject.getString("uniqueId");
                    if (newDevices.containsKey(uniqueId)) {
                        newArray.put(newDevices.get(uniqueId));
                        // Removing the matched key leaves only unmatched devices in the map for
                        // the append step below.
                        newDevices.remove(uniqueId);
                    } else {
                        newArray.put(jsonObject);
                    }
                } catch (JSONException e) {
                    // A cached entry without a uniqueId string is not put into newArray, so it
                    // disappears from the stored list.
                    e.printStackTrace();
                }
            }

            // HashMap iteration order is unspecified, so appended devices may not keep their input
            // order.
            for (JSONObject inst: newDevices.values()) {
                newArray.put(inst);
            }

            return newArray;
        });
    }

    /**
     * Rewrites the cached device list so the device with this deviceId gets the given state and
     * every device whose parentId is this deviceId is marked removed, whatever state was passed.
     * Example: updating base station B1 stores the new state on B1, sets a camera with parentId B1
     * to removed, and copies devices under other parents unchanged.
     */
    public void updateBaseStationState(final String deviceId, final ArloSmartDevice.DEVICE_STATE state) {
        if (mRealm == null) {
            return;
        }
        mRealm.executeTransaction(realm -> {
            try {
                final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                DatabaseModelDevicesData databaseModelDevicesData = realm.where(DatabaseModelDevicesData.class).equalTo("userId", userId).findFirst();
                if (databaseModelDevicesData != null) {
                    JSONArray jsonArray = new JSONArray(databaseModelDevicesData.getDevicesJSON());

                    JSONArray updatedJSONArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject device = jsonArray.getJSONObject(i);
                        // The checks are exclusive: an entry whose own deviceId matches is never
                        // tested for parentId. The state is stored as the enum constant's name.
                        if (device.has("deviceId") && deviceId.equals(device.getString("deviceId"))) {
                            device.put("state", state.name());
                        } else if (device.has("parentId") && deviceId.equals(device.getString("parentId"))) {
                            device.put("state", ArloSmartDevice.DEVICE_STATE.removed.name());
                        }

                        updatedJSONArray.put(device);
                    }
                    // Written only after every entry has been read; any failure inside the loop
                    // goes to the catch and leaves the stored list as it was.
                    databaseModelDevicesData.setDevicesJSON(updatedJSONArray.toString());
                    databaseModelDevicesData.setUserId(userId);
                } else {
                    // No device list is cached for this user, so there is nothing to update and
                    // the call only logs.
                    Log.e(TAG, "Devices not found when trying to update Basestation state");
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Reads the user's cached device array and hands it to DeviceUtils to rebuild device objects.
     * True only when a row existed and parsing finished without throwing; any exception, including
     * one from the parser, is logged and gives false.
     */
    public boolean restoreDevices() {
        boolean returnBool = false;
        try {
            if (mRealm == null) {
                return false;
            }
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "Restoring cached devices for user " + userId);
            }
            DatabaseModelDevicesData databaseModelDevicesData = mRealm.where(DatabaseModelDevicesData.class).equalTo("userId", userId).findFirst();
            if (databaseModelDevicesData != null) {
                JSONArray devicesJSONArray = new JSONArray(databaseModelDevicesData.getDevicesJSON());
                DeviceUtils.getInstance().parseDevicesJSONDataFromDatabase(devicesJSONArray);
                returnBool = true;
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
        return returnBool;
    }

    public void saveCamerasProperties(final JSONObject jsonData) {
        if (mRealm == null) {
            return;
        }
        // Upserts the cameras-properties JSON object under the current user id, creating the row
        // with the id as primary key on first save; restoreCamerasProperties reads it back.
        mRealm.executeTransaction(realm -> {
            try {
                final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                DatabaseModelCamerasData camerasData = realm.where(DatabaseModelCamerasData.class).equalTo("userId", userId).findFirst();
                if (camerasData == null) {
                    camerasData = realm.createObject(DatabaseModelCamerasData.class, userId);
                }
                camerasData.setCamerasJSON(jsonData.toString());
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * True only when the current user's cameras JSON exists, parses, and the shared parser returns
     * without throwing.
     */
    public boolean restoreCamerasProperties() {
        boolean returnBool = false;
        try {
            if (mRealm == null) {
                return false;
            }
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            DatabaseModelCamerasData camerasData = mRealm.where(DatabaseModelCamerasData.class).equalTo("userId", userId).findFirst();
            if (camerasData != null) {
                JSONObject camerasJSONObj = new JSONObject(camerasData.getCamerasJSON());
                VuezoneModel.parseCamerasPropertiesDataFromDatabase(camerasJSONObj);
                returnBool = true;
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
        return returnBool;
    }

    /**
     * Rows are keyed by the value DeviceCapabilities.getDeviceCapabilitiesKey builds from modelId
     * and interfaceVersion, so each model and interface version has one row, and saving with a new
     * schema version overwrites it. The stored modelId copy is lower-cased, but the key is built
     * from modelId as passed.
     */
    public void saveDeviceCapabilities(final String modelId, final String interfaceVersion, final String interfaceSchemaVersion, final JSONObject jsonData) {
        if (mRealm == null) {
            return;
        }
        mRealm.executeTransaction(realm -> {
            try {
                final String key = DeviceCapabilities.getDeviceCapabilitiesKey(modelId, interfaceVersion);
                DatabaseModelDeviceCapabilitiesData databaseModelDeviceCapabilitiesData = realm.where(DatabaseModelDeviceCapabilitiesData.class).equalTo("key", key).findFirst();
                if (databaseModelDeviceCapabilitiesData == null) {
                    databaseModelDeviceCapabilitiesData = realm.createObject(DatabaseModelDeviceCapabilitiesData.class, key);
                }
                databaseModelDeviceCapabilitiesData.setCapabilitiesJSON(jsonData.toString());
                databaseModelDeviceCapabilitiesData.setModelId(modelId.toLowerCase());
                databaseModelDeviceCapabilitiesData.setInterfaceVersion(interfaceVersion);
                databaseModelDeviceCapabilitiesData.setInterfaceSchemaVersion(interfaceSchemaVersion);
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Permissions have one row per model, keyed by the lower-cased modelId, so model ids that
     * differ only in case share a row. The two version fields are stored for
     * permissionsRequiresRefresh to compare.
     */
    public void saveDevicePermissions(final String modelId, final String permissionsVersion, final String permissionsSchemaVersion, final JSONObject jsonData) {
        if (mRealm == null) {
            return;
        }
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelDevicePermissionsData databaseModelDevicePermissionsData = realm.where(DatabaseModelDevicePermissionsData.class).equalTo("modelId", modelId.toLowerCase()).findFirst();
                if (databaseModelDevicePermissionsData == null) {
                    databaseModelDevicePermissionsData = realm.createObject(DatabaseModelDevicePermissionsData.class, modelId.toLowerCase());
                }
                databaseModelDevicePermissionsData.setJson(jsonData.toString());
                databaseModelDevicePermissionsData.setPermissionsVersion(permissionsVersion);
                databaseModelDevicePermissionsData.setPermissionsSchemaVersion(permissionsSchemaVersion);
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * False only when a row exists for the key and both the stored interface and schema versions
     * equal the given ones, ignoring case; no Realm, no row or any version difference gives true.
     * Example: stored versions 1.2 and 3 with a request for 1.2 and 4 finds the row but still asks
     * for a refresh because the schema differs.
     */
    public boolean capabilitiesRequiresRefresh(final String modelId, final String interfaceVersion, final String interfaceSchemaVersion) {
        boolean returnBool = true;

        if (mRealm == null) {
            return true;
        }

        DatabaseModelDeviceCapabilitiesData databaseModelDeviceCapabilitiesData = mRealm.where(DatabaseModelDeviceCapabilitiesData.class)
                                                                                        .equalTo("key", DeviceCapabilities.getDeviceCapabilitiesKey(modelId, interfaceVersion))
                                                                                        .findFirst();
        if (databaseModelDeviceCapabilitiesData != null &&
                databaseModelDeviceCapabilitiesData.getInterfaceVersion().equalsIgnoreCase(interfaceVersion) &&
                databaseModelDeviceCapabilitiesData.getInterfaceSchemaVersion().equalsIgnoreCase(interfaceSchemaVersion)) {
            returnBool = false;
        }

        return returnBool;
    }

    /**
     * Only checks that a row exists for the model and interface version, ignoring the schema
     * version that capabilitiesRequiresRefresh also compares.
     */
    public boolean hasCapabilities(final String modelId, final String interfaceVersion) {
        boolean returnBool = false;

        if (mRealm == null) {
            return returnBool;
        }

        DatabaseModelDeviceCapabilitiesData databaseModelDeviceCapabilitiesData = mRealm.where(DatabaseModelDeviceCapabilitiesData.class)
                .equalTo("key", DeviceCapabilities.getDeviceCapabilitiesKey(modelId, interfaceVersion))
                .findFirst();
        if (databaseModelDeviceCapabilitiesData != null) {
            returnBool = true;
        }

        return returnBool;
    }

    /**
     * Deletes every capability row whose key is not in usedCapabilities, in one synchronous
     * transaction. The notEqualTo conditions are joined by AND, so a row survives only if its key
     * equals one of the set's members, which therefore must be full keys in the
     * getDeviceCapabilitiesKey form. An empty set adds no condition and deletes all capability
     * rows. Example: keys k1, k2, k3 with the set {k1, k3} delete only k2.
     */
    public void removeUnusedDeviceCapabilities(Set<String> usedCapabilities) {
        if (mRealm == null) {
            return;
        }

        mRealm.executeTransaction(realm -> {
            RealmQuery<DatabaseModelDeviceCapabilitiesData> capabilitiesQuery = realm.where(DatabaseModelDeviceCapabilitiesData.class);
            // for all elements in usedCapabilities add query "not equal"
            for(String capability : usedCapabilities) {
                capabilitiesQuery = capabilitiesQuery.notEqualTo("key", capability);
            }
            // delete all objects matching the execute query
            capabilitiesQuery.findAll().deleteAllFromRealm();
        });
    }

    /**
     * Same rule as capabilitiesRequiresRefresh for the permissions row of the lower-cased modelId:
     * false only when both stored versions match the given ones, ignoring case.
     */
    public boolean permissionsRequiresRefresh(final String modelId, final String permissionsVersion, final String permissionsSchemaVersion) {
        boolean returnBool = true;

        if (mRealm == null) {
            return true;
        }

        DatabaseModelDevicePermissionsData databaseModelDevicePermissionsData = mRealm.where(DatabaseModelDevicePermissionsData.class)
                .equalTo("modelId", modelId.toLowerCase())
                .findFirst();
        if (databaseModelDevicePermissionsData != null &&
                databaseModelDevicePermissionsData.getPermissionsVersion().equalsIgnoreCase(permissionsVersion) &&
                databaseModelDevicePermissionsData.getPermissionsSchemaVersion().equalsIgnoreCase(permissionsSchemaVersion)) {
            returnBool = false;
        }

        return returnBool;
    }

    /**
     * Rebuilds the in-memory capabilities for a model and interface version from the stored JSON
     * and registers them through DeviceCapabilities.setDeviceCapabilities. An object already
     * returned by getDeviceCapabilities for the same pair is reused and updated rather than
     * replaced by a new one. True only when a row existed and nothing threw.
     */
    public boolean restoreDeviceCapabilities(final String modelId, final String interfaceVersion, final String interfaceSchemaVersion) {
        boolean returnBool = false;
        try {
            if (mRealm == null) {
                return false;
            }

            DatabaseModelDeviceCapabilitiesData databaseModelDeviceCapabilitiesData = mRealm.where(DatabaseModelDeviceCapabilitiesData.class)
                                                                                            .equalTo("key", DeviceCapabilities.getDeviceCapabilitiesKey(modelId, interfaceVersion))
                                                                                            .findFirst();
            if (databaseModelDeviceCapabilitiesData != null) {
                DeviceCapabilities deviceCapabilities = DeviceCapabilities.getDeviceCapabilities(modelId, interfaceVersion);
                if (deviceCapabilities == null) {
                    deviceCapabilities = new DeviceCapabilities();
                }

                // The identity fields are taken from the arguments; the stored row supplies only
                // the JSON body.
                deviceCapabilities.setModelId(modelId);
                deviceCapabilities.setInterfaceVersion(interfaceVersion);
                deviceCapabilities.setInterfaceSchemaVersion(interfaceSchemaVersion);

                JSONObject json = new JSONObject(databaseModelDeviceCapabilitiesData.getCapabilitiesJSON());
                deviceCapabilities.parseJsonResponseObject(json);
                // Logs the full JSON at debug level on every restore, unlike the debug messages
                // elsewhere that check the logging feature flag first.
                Log.d(TAG, "APD - restoring DeviceCapabilities for modelId = " + modelId + " interfaceVersion = " + interfaceVersion + " JSON: " + json.toString());


                DeviceCapabilities.setDeviceCapabilities(modelId, interfaceVersion, deviceCapabilities);
                returnBool = true;
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
        return returnBool;
    }

    /**
     * Passes the stored permissions row, a managed Realm object, directly to
     * DevicePermissions.setPermissions. Nothing is returned, and a missing row or any failure
     * leaves whatever permissions were set before untouched.
     */
    public void restoreDevicePermissions(final String modelId) {
        try {
            if (mRealm == null) {
                return;
            }
            DatabaseModelDevicePermissionsData databaseModelDevicePermissionsData = mRealm.where(DatabaseModelDevicePermissionsData.class)
                                                                                          .equalTo("modelId", modelId.toLowerCase())
                                                                                          .findFirst();
            if (databaseModelDevicePermissionsData != null) {
                DevicePermissions.setPermissions(databaseModelDevicePermissionsData);
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
    }

    /**
     * Applies every saved quick-stream mode for the given user to the matching camera from
     * DeviceUtils. Rows whose device DeviceUtils does not return a camera for are skipped, so
     * camera data has to be loaded before this for those modes to apply. Unlike most methods here,
     * the user id comes from the caller.
     */
    public void restoreQuickStreamModes(final String userId) {
        if (mRealm == null) {
            return;
        }

        RealmResults<DatabaseModelQuickStreamData> quickStreamDataRealmResult = mRealm.where(DatabaseModelQuickStreamData.class)
                                                                                                   .equalTo("userId", userId)
                                                                                                   .findAll();
        for (int i = 0; i < quickStreamDataRealmResult.size(); i++) {
            String deviceId = quickStreamDataRealmResult.get(i).getDeviceId();
            CameraInfo camera = DeviceUtils.getInstance().getCamera(deviceId);
            if (camera != null) {
                camera.setQuickStreamMode(quickStreamDataRealmResult.get(i).getQuickStreamMode());
            }
        }
    }

    public void saveQuickStreamMode(final String deviceId, final String userId, final DeviceCapabilities.AutoStreamOption option) {
        if (mRealm == null) {
            return;
        }

        // Asynchronous upsert of one row per device and user pair: an existing row just has its
        // mode changed, otherwise an unmanaged object is filled in and copied into the Realm.
        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                try {
                    DatabaseModelQuickStreamData quickStreamDataRow = realm.where(DatabaseModelQuickStreamData.class)
                            .equalTo("deviceId", deviceId)
                            .equalTo("userId", userId)
                            .findFirst();
                    if (quickStreamDataRow != null) {
                        quickStreamDataRow.setQuickStreamMode(option);
                    } else {
                        DatabaseModelQuickStreamData newRow = new DatabaseModelQuickStreamData();
                        newRow.setDeviceId(deviceId);
                        newRow.setUserId(userId);
                        newRow.setQuickStreamMode(option);
                        realm.copyToRealm(newRow);
                    }
                } catch (Throwable throwable) {
                    if(throwable.getMessage() != null) {
                        Log.e(TAG_ERROR, throwable.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Notifies the caller that an asynchronous cache-model save has committed.
     */
    public interface DatabaseCallback {

        void onSuccess();

    }

    public void saveArloSmartDeviceCacheModel(final ArloSmartDeviceCacheModel deviceCacheModel, final DatabaseCallback callback) {
        if (mRealm == null) {
            return;
        }

        // Inserts the cache model, or updates the row with the same primary key, on Realm's
        // background thread and then calls the callback after the commit. Errors inside the write
        // are caught there, so the transaction still commits and onSuccess still fires even when
        // the insert failed. With no Realm the method returns without calling back.
        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                try {
                    realm.insertOrUpdate(deviceCacheModel);
                } catch (Throwable throwable) {
                    if(throwable.getMessage() != null) {
                        Log.e(TAG_ERROR, throwable.getMessage());
                    }
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // A null callback is allowed and simply skipped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Returns an unmanaged copy made by copyFromRealm, so the caller may keep and change it on any
     * thread and after CloseDatabase without touching the stored row. Null covers no Realm, no
     * match and a failed query.
     */
    public ArloSmartDeviceCacheModel getArloSmartDeviceCacheModel(final String uniqueId) {
        if (mRealm == null) {
            return null;
        }

        ArloSmartDeviceCacheModel deviceCacheModel = null;
        try {
            deviceCacheModel = mRealm.where(ArloSmartDeviceCacheModel.class).equalTo("uniqueId", uniqueId).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceCacheModel != null) {
            return mRealm.copyFromRealm(deviceCacheModel);
        }
        return null;
    }

    /* Gets a "similar" ArloSmartDeviceCacheModel to the one supplied,
     * where "similar" means its uniqueId contains the supplied one.
     */
    public ArloSmartDeviceCacheModel getSimilarArloSmartDeviceCacheModel(final String uniqueId) {
        // Substring match on uniqueId, case-sensitive by Realm's default. When several rows
        // contain the text, findFirst picks one, and the query sets no sort order. The result is a
        // detached copy, just as in the exact-match getter above.
        if (mRealm == null) {
            return null;
        }

        ArloSmartDeviceCacheModel deviceCacheModel = null;
        try {
            deviceCacheModel = mRealm.where(ArloSmartDeviceCacheModel.class).contains("uniqueId", uniqueId).findFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceCacheModel != null) {
            return mRealm.copyFromRealm(deviceCacheModel);
        }
        return null;
    }

    /**
     * Unlike the single-model getters, returns the live RealmResults rather than copies, so the
     * list is usable only on this thread and until CloseDatabase, and it reflects later writes.
     * Null means no Realm or a failed query; an empty list means no rows for that language.
     */
    public List<ArloSmartDeviceCacheModel> getArloSmartDeviceCacheModelsForLanguage(final String languageTag) {
        if (mRealm == null) {
            return null;
        }

        RealmResults<ArloSmartDeviceCacheModel> results = null;
        try {
            results =  mRealm.where(ArloSmartDeviceCacheModel.class).equalTo("languageTag", languageTag).findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (results);
    }

    public void saveQRMAudioFiles(final AudioFileInfo qrmInfo) {
        if (mRealm == null) {
            return;
        }

        // Asynchronous insert-or-update of one audio-file record by its primary key; errors are
        // logged and the write still commits.
        mRealm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                try {
                    realm.insertOrUpdate(qrmInfo);
                } catch (Throwable throwable) {
                    if(throwable.getMessage() != null) {
                        Log.e(TAG_ERROR, throwable.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns detached copies of every audio-file record for the language, so the list outlives
     * this Realm. A null language, no Realm or a query failure all give an empty list, never null.
     */
    public ArrayList<AudioFileInfo> getQRMAudioFiles(final String language) {
        ArrayList<AudioFileInfo> qrmFiles = new ArrayList<>();
        try {
            if (language == null || mRealm == null) {
                return qrmFiles;
            }

            RealmResults<AudioFileInfo> qrmResults = mRealm.where(AudioFileInfo.class).equalTo("language", language).findAll();
            for (int i = 0; i < qrmResults.size(); i++) {
                qrmFiles.add(mRealm.copyFromRealm(qrmResults.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qrmFiles;
    }

    /**
     * Deletes all audio-file records for the language in a transaction opened and committed by
     * hand on the calling thread, rather than through executeTransaction.
     */
    public void deleteQRMAudioFiles(final String language) {
        try {
            if (language == null || mRealm == null) {
                return;
            }

            RealmResults<AudioFileInfo> results = mRealm.where(AudioFileInfo.class).equalTo("language", language).findAll();
            mRealm.beginTransaction();
            results.deleteAllFromRealm();
            mRealm.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveStreamModel(final String deviceId, final StreamModel streamModel) {
        if (mRealm == null) {
            return;
        }

        // Stores a stream's state and always-listening flag under the device id and the current
        // user. An existing row is updated in place, otherwise a new unmanaged row is copied in.
        // The write is synchronous, so getSavedStreamModels sees it immediately.
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelStream streamData = realm.where(DatabaseModelStream.class)
                                                .equalTo("deviceId", deviceId)
                                                .equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences())
                                                .findFirst();
                if (streamData != null) {
                    streamData.setState(streamModel.getState());
                    streamData.setAlwaysListening(streamModel.isAlwaysListening());
                } else {
                    streamData = new DatabaseModelStream();
                    streamData.setDeviceId(deviceId);
                    streamData.setUserId(VuezoneModel.getUserIDFromMemoryOrPreferences());
                    streamData.setState(streamModel.getState());
                    streamData.setAlwaysListening(streamModel.isAlwaysListening());
                    realm.copyToRealm(streamData);
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    public void removeStreamModel(final String deviceId) {
        if (mRealm == null) {
            return;
        }

        // Deletes the row for this device and the current user; a missing row is not an error.
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelStream streamData = realm.where(DatabaseModelStream.class)
                        .equalTo("deviceId", deviceId)
                        .equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences())
                        .findFirst();
                if (streamData != null) {
                    streamData.deleteFromRealm();
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Builds new StreamModel objects from the current user's rows, so callers get plain objects
     * that do not depend on the Realm. An empty set means nothing stored, no Realm, or an error
     * partway, which keeps the models built before it.
     */
    public Set<StreamModel> getSavedStreamModels() {
        Set<StreamModel> modelSet = new HashSet<>();

        try {
            if (mRealm == null) {
                return modelSet;
            }

            RealmResults<DatabaseModelStream> streamResults = mRealm.where(DatabaseModelStream.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences())
                                                                    .findAll();
            for (DatabaseModelStream streamData : streamResults) {
                StreamModel model = new StreamModel(streamData.getDeviceId(), streamData.getState());
                model.setAlwaysListening(streamData.isAlwaysListening());
                modelSet.add(model);
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }

        return modelSet;
    }

    public void saveAccount(final JSONObject accountJsonData) {
        if (mRealm == null) {
            return;
        }
        // Upserts the account JSON under the current user id; getAccount reads it back.
        mRealm.executeTransaction(realm -> {
            try {
                final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                DatabaseModelAccountData accountData = realm.where(DatabaseModelAccountData.class).equalTo("userId", userId).findFirst();
                if (accountData == null) {
                    accountData = realm.createObject(DatabaseModelAccountData.class, userId);
                }
                accountData.setAccountJSON(accountJsonData.toString());
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Parsed account JSON for the current user, or null when there is no Realm, no row, or the
     * text does not parse.
     */
    public JSONObject getAccount() {
        JSONObject returnJson = null;
        try {
            if (mRealm == null) {
                return null;
            }
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            DatabaseModelAccountData accountData = mRealm.where(DatabaseModelAccountData.class).equalTo("userId", userId).findFirst();
            if (accountData != null) {
                returnJson = new JSONObject(accountData.getAccountJSON());
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.e(TAG_ERROR, throwable.getMessage());
            }
        }
        return returnJson;
    }

    /**
     * Stored automation configuration for the current user as parsed JSON, or null; failures here
     * are logged at debug level instead of as errors.
     */
    public JSONObject getArloAutomationConfiguration() {
        JSONObject returnJson = null;
        try {
            if (mRealm == null) {
                return null;
            }
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            ArloAutomationConfigurationRealmObject configurationData = mRealm.where(ArloAutomationConfigurationRealmObject.class).equalTo("userId", userId).findFirst();
            if (configurationData != null) {
                returnJson = new JSONObject(configurationData.getConfigurationJSON());
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.d(TAG_ERROR, "APD Arlo Automation Exception: " + throwable.getMessage());
            }
        }
        return returnJson;
    }

    /**
     * Cached configuration version for the current user; -1 covers no Realm, no row and errors
     * alike.
     */
    public long getArloAutomationVersion() {
        try {
            if (mRealm == null) {
                return -1;
            }
            final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
            ArloAutomationConfigurationRealmObject configurationData = mRealm.where(ArloAutomationConfigurationRealmObject.class).equalTo("userId", userId).findFirst();
            if (configurationData != null) {
                long version = configurationData.getVersion();
                Log.d(TAG, "APD Arlo Automation cached version: " + version);
                return version;
            }
        } catch (Throwable throwable) {
            if(throwable.getMessage() != null) {
                Log.d(TAG_ERROR, "APD Arlo Automation Exception: " + throwable.getMessage());
            }
        }
        return -1;
    }

    public void saveArloAutomationConfiguration(final JSONObject jsonData, final long version) {
        if (mRealm == null) {
            return;
        }
        // Stores the configuration JSON and its version in the same row and transaction, so the
        // version getter and the configuration getter always read a matching pair.
        mRealm.executeTransaction(realm -> {
            try {
                final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
                ArloAutomationConfigurationRealmObject configurationData = realm.where(ArloAutomationConfigurationRealmObject.class).equalTo("userId", userId).findFirst();
                if (configurationData != null) {
                    configurationData.setConfigurationJSON(jsonData.toString());
                    configurationData.setVersion(version);
                    configurationData.setUserId(userId);
                } else {
                    configurationData = new ArloAutomationConfigurationRealmObject();
                    configurationData.setConfigurationJSON(jsonData.toString());
                    configurationData.setUserId(userId);
                    configurationData.setVersion(version);
                    realm.copyToRealm(configurationData);
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.d(TAG_ERROR, "APD Arlo Automation Exception: " + throwable.getMessage());
                }
            }
        });
    }

    public void saveEmergencyLocations(final JSONArray emergencyLocations) {
        if (mRealm == null) {
            return;
        }
        // Replaces the user's whole list of emergency locations with the given array, creating the
        // row keyed by user id if needed.
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelE911LocationsData e911LocationsData = realm.where(DatabaseModelE911LocationsData.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences()).findFirst();
                if (e911LocationsData != null) {
                    e911LocationsData.setLocationsJSON(emergencyLocations.toString());
                } else {
                    e911LocationsData = realm.createObject(DatabaseModelE911LocationsData.class, VuezoneModel.getUserIDFromMemoryOrPreferences());
                    e911LocationsData.setLocationsJSON(emergencyLocations.toString());
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    public void removeEmergencyLocation(String emergencyId) {
        // Single-id form that wraps the id in a one-element set.
        removeEmergencyLocations(Collections.singleton(emergencyId));
    }

    public void removeEmergencyLocations(Collection<String> emergencyIds) {
        if (mRealm == null) {
            return;
        }
        // Rewrites the stored array without the locations whose emergencyId is in emergencyIds. An
        // entry with no emergencyId is read as "0", so it is removed only if the collection
        // contains "0". Example: stored ids 5, 7 and 9 with {7} leave 5 and 9.
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelE911LocationsData e911LocationsData = realm.where(DatabaseModelE911LocationsData.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences()).findFirst();
                if (e911LocationsData != null) {
                    JSONArray locations = new JSONArray(e911LocationsData.getLocationsJSON());
                    JSONArray newLocations = new JSONArray();
                    for (int i = 0; i < locations.length(); ++i) {
                        JSONObject location = locations.getJSONObject(i);
                        if (!emergencyIds.contains(location.optString("emergencyId", "0"))) {
                            newLocations.put(location);
                        }
                    }
                    // Written only after the whole array has been filtered; a parse error goes to
                    // the catch and leaves the stored list intact.
                    e911LocationsData.setLocationsJSON(newLocations.toString());
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    public void saveEmergencyLocation(final JSONObject location) {
        if (mRealm == null) {
            return;
        }
        // Inserts or replaces one location by emergencyId: the first stored entry with the same id
        // is overwritten at its index, otherwise the location goes at index length, which appends
        // it. Stored entries without an id default to "0" and the new one to "1", so two id-less
        // entries never match each other. Example: stored ids 4 and 8; saving id 8 replaces index
        // 1, saving id 12 appends at index 2.
        mRealm.executeTransaction(realm -> {
            try {
                DatabaseModelE911LocationsData e911LocationsData = realm.where(DatabaseModelE911LocationsData.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences()).findFirst();
                if (e911LocationsData != null) {
                    JSONArray locationsArray = new JSONArray(e911LocationsData.getLocationsJSON());
                    int position = locationsArray.length();
                    for (int i = 0; i < locationsArray.length(); ++i) {
                        JSONObject jsonObject = locationsArray.getJSONObject(i);
                        if (jsonObject.optString("emergencyId", "0").equals(location.optString("emergencyId", "1"))) {
                            position = i;
                            break;
                        }
                    }
                    locationsArray.put(position, location);
                    e911LocationsData.setLocationsJSON(locationsArray.toString());
                } else {
                    // With no row yet, the location becomes a one-element array in a new row keyed
                    // by the current user id.
                    e911LocationsData = realm.createObject(DatabaseModelE911LocationsData.class, VuezoneModel.getUserIDFromMemoryOrPreferences());
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(location);
                    e911LocationsData.setLocationsJSON(jsonArray.toString());
                }
            } catch (Throwable throwable) {
                if(throwable.getMessage() != null) {
                    Log.e(TAG_ERROR, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Hands the stored array to E911LocationStorage for parsing. Nothing happens without a row,
     * and bad JSON is only logged.
     */
    public void restoreEmergencyLocations() {
        if (mRealm == null) {
            return;
        }
        DatabaseModelE911LocationsData e911LocationsData = mRealm.where(DatabaseModelE911LocationsData.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences()).findFirst();
        if (e911LocationsData != null) {
            try {
                JSONArray jsonArray = new JSONArray(e911LocationsData.getLocationsJSON());
                E911LocationStorage.getInstance().parseJsonArrayLocations(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the whole emergency-location row for the current user, unlike the overload that
     * filters by id. There is no catch here, so an exception makes executeTransaction cancel the
     * write and rethrow to the caller.
     */
    public void removeEmergencyLocations() {
        if (mRealm == null) {
            return;
        }
        mRealm.executeTransaction(realm -> {
            DatabaseModelE911LocationsData e911LocationsData = realm.where(DatabaseModelE911LocationsData.class).equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences()).findFirst();
            if (e911LocationsData != null) {
                e911LocationsData.deleteFromRealm();
            }
        });
    }

    public void saveFriendsContacts(List<FriendContact> contacts) {
        if (mRealm == null) {
            return;
        }
        // Serialises each contact with getJSONObject into one array and saves it with
        // copyToRealmOrUpdate, which replaces the row with the same primary key, so the stored
        // list is overwritten as a whole rather than merged; an empty list stores []. With no
        // catch here, an exception cancels the transaction and reaches the caller.
        mRealm.executeTransaction(realm -> {
            Log.d(TAG, "Saving friend contacts");
            DatabaseModelFriendsContactsData friendsData = new DatabaseModelFriendsContactsData();
            friendsData.setUserId(VuezoneModel.getUserIDFromMemoryOrPreferences());
            JSONArray array = new JSONArray();
            for(FriendContact contact : contacts) {
                array.put(contact.getJSONObject());
            }

            friendsData.setContactsJSON(array.toString());
            realm.copyToRealmOrUpdate(friendsData);
        });
    }

    /**
     * Parses the stored array back into new FriendContact objects in stored order. Returns an
     * empty list when no user is known or there is no Realm or row; a failure partway keeps the
     * contacts parsed before it.
     */
    public List<FriendContact> getFriendsContacts() {
        List<FriendContact> contacts = new ArrayList<>();
        try {
            if(VuezoneModel.getUserIDFromMemoryOrPreferences() == null) {
                return contacts;
            }

            if (mRealm == null) {
                return contacts;
            }
            DatabaseModelFriendsContactsData friendsData = mRealm.where(DatabaseModelFriendsContactsData.class)
                                                                 .equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences())
                                                                 .findFirst();
            if (friendsData != null) {
                JSONArray array = new JSONArray(friendsData.getContactsJSON());
                for(int x = 0; x < array.length(); x++) {
                    FriendContact friendContact = new FriendContact();
                    friendContact.parseJSONObject(array.getJSONObject(x));
                    contacts.add(friendContact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contacts;
    }

    /**
     * Result of getUserSmartDevice on the current user's row; null when there is no Realm or row,
     * or when anything throws.
     */
    public UserSmartDevice getUserSmartDevice() {
        UserSmartDevice userSmartDevice = null;
        DatabaseModelUserSmartDeviceData userSmartDeviceData;
        try {
            if (mRealm == null) {
                return null;
            }
            userSmartDeviceData = mRealm.where(DatabaseModelUserSmartDeviceData.class)
                    .equalTo("userId", VuezoneModel.getUserIDFromMemoryOrPreferences())
                    .findFirst();
            if (userSmartDeviceData != null) {
                userSmartDevice = userSmartDeviceData.getUserSmartDevice();
            }
        } catch (Exception e) {
            return null;
        }

        return userSmartDevice;
    }

    public void saveUserSmartDevice(UserSmartDevice device) {
        if (device == null || mRealm == null) {
            return;
        }
        // Wraps the device in a new row object and inserts or updates it by primary key on a
        // background thread; null devices are ignored.
        mRealm.executeTransactionAsync(realm -> realm.insertOrUpdate(new DatabaseModelUserSmartDeviceData(device)));
    }

    public void deleteUserSmartDevice(UserSmartDevice device) {
        if (device == null || mRealm == null) { return; }
        // Finds the row by the device's own user id, not the current user lookup, and deletes it
        // asynchronously; a missing row means nothing to do.
        mRealm.executeTransactionAsync(realm -> {
            DatabaseModelUserSmartDeviceData userSmartDeviceData = realm.where(DatabaseModelUserSmartDeviceData.class).equalTo("userId", device.getUserId()).findFirst();
            if (userSmartDeviceData != null) {
                userSmartDeviceData.deleteFromRealm();
            }
        });
    }

    // Get Service Model from db, alter JSON with updated planUpgradeable value, save it
    public void savePlanUpgradeable(final boolean planUpgradeable) {
        // The user id is captured before the async write, unlike saveServicePlan, which reads it
        // inside the transaction. Only planDetails.planUpgradeable changes and the rest of the
        // stored plan is kept; with no stored plan, or one without a planDetails object, nothing
        // is written. Example: {"planDetails":{"planUpgradeable":false}} saved with true becomes
        // {"planDetails":{"planUpgradeable":true}}.
        final String userId = VuezoneModel.getUserIDFromMemoryOrPreferences();
        if (userId != null && mRealm != null) {
            mRealm.executeTransactionAsync(realm -> {
                DatabaseModelServiceModelData servDatabaseModelObj = realm.where(DatabaseModelServiceModelData.class).equalTo("userId", userId).findFirst();
                if (servDatabaseModelObj != null) {
                    try {
                        JSONObject serviceModelJson = new JSONObject(servDatabaseModelObj.getServiceModelJSON());
                        JSONObject planDetailJson = serviceModelJson.getJSONObject("planDetails");
                        planDetailJson.put("planUpgradeable", planUpgradeable);
                        servDatabaseModelObj.setServiceModelJSON(serviceModelJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The stored travel-mode camera with this deviceId, or null. One row is kept per deviceId.
     */
    @Nullable
    public LolaCameraRealmObject getLolaCamera(final String deviceId) {
        // Returns the managed row itself, not a copy, so it is tied to this thread, becomes
        // unusable after CloseDatabase, and shows new values after a later setLolaCamera.
        if (mRealm == null) {
            return null;
        }
        return mRealm.where(LolaCameraRealmObject.class).equalTo("deviceId", deviceId).findFirst();
    }

    public void setLolaCamera(final CameraInfo camera) {
        if (mRealm == null) {
            return;
        }
        // Builds an unmanaged row from the camera and saves it synchronously with
        // copyToRealmOrUpdate, which replaces any row with the same primary key.
        mRealm.executeTransaction(realm -> {
            LolaCameraRealmObject row = new LolaCameraRealmObject();
            row.setDeviceId(camera.getDeviceId());
            row.setDeviceName(camera.getDeviceName());
            row.setUniqueId(camera.getUniqueId());
            // A null display order is stored as 0, so the order field always has a value.
            row.setDeviceOrder(camera.getDisplayOrder() != null ? camera.getDisplayOrder() : 0);
            realm.copyToRealmOrUpdate(row);
        });
    }

    /**
     * Puts every stored travel-mode camera back into DeviceUtils.
     */
    public void restoreLolaCameras() {
        // Loads every stored row regardless of user and passes its device id, unique id, name and
        // order to DeviceUtils.initOfflineLolaBBC, in the order findAll returns them.
        if (mRealm == null) {
            return;
        }
        for (LolaCameraRealmObject row : mRealm.where(LolaCameraRealmObject.class).findAll()) {
            DeviceUtils.getInstance().initOfflineLolaBBC(row.getDeviceId(), row.getUniqueId(), row.getDeviceName(), row.getDeviceOrder());
        }
    }

    /**
     * Transformation used by updateCachedDevices: it gets the parsed cached array and returns the
     * array to store, which may be the same instance changed in place. It runs inside a
     * synchronous write transaction on this Realm's thread.
     */
    public interface CachedDevicesRunnable {
        JSONArray run(JSONArray cachedArray);
    }
}
