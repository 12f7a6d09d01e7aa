/*
 * Keeps a process-wide registry of device permissions per model, keyed by the lower-cased model
 * id, and parses each entry's JSON into LTE connectivity options. A caller registers a model
 * through a setPermissions overload, either from a JSON object with version strings or from a
 * stored database record. It later reads the entry back with getPermissions or hasPermissions.
 * Parsing reads the "Connectivity" object, keeps only keys that name a ConnectivityType, and
 * builds one Connectivity for each element of the "LTE" array. getLteConnectivityOption then picks
 * an option by name, falling back to the "Generic" entry.
 */
package com.torvilor.android.permissions;

import com.torvilor.android.Database.DatabaseModelDevicePermissionsData;
import com.torvilor.android.logger.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePermissions {

    private static final String TAG = DevicePermissions.class.getSimpleName();
    /**
     * Created on the first setPermissions call, so any lookup before a registration returns null
     * or false. Every key is a lower-cased model id, because both other overloads store through
     * setPermissions(String, DevicePermissions).
     */
    private static HashMap<String, DevicePermissions> mapDevicePermissions;

    public enum PermissionType {
        ReadOnly,
        ReadWrite,
        Hidden
    }

    public enum ConnectivityType {
        LTE
    }

    private static final String LTE_GENERIC = "Generic";

    private String modelId;
    private String permissionsVersion;
    private String permissionsSchemaVersion;
    // LTE connectivity options by name, case-insensitive
    private TreeMap<String, Connectivity> lteConnectivityOptions;

    /**
     * Matching ignores case, so "us" finds an option named "US". "FR" with no entry of its own
     * falls back to "Generic". The result is null when no LTE options were parsed, when the code
     * is null, or when neither name exists.
     */
    public Connectivity getLteConnectivityOption(String isoCountryCode) {
        if (lteConnectivityOptions == null || isoCountryCode == null) {
            return null;
        }
        if (lteConnectivityOptions.containsKey(isoCountryCode)) {
            return lteConnectivityOptions.get(isoCountryCode);
        }
        return lteConnectivityOptions.get(LTE_GENERIC);
    }

    /**
     * Registering the same model again replaces the earlier entry. A null modelId throws before
     * anything is stored.
     */
    public static void setPermissions(String modelId, DevicePermissions devicePermissions) {
        modelId = modelId.toLowerCase();
        if (mapDevicePermissions == null) {
            mapDevicePermissions = new HashMap<>();
        }
        mapDevicePermissions.put(modelId, devicePermissions);
    }

    public DevicePermissions(JSONObject json, String modelId, String permissionsVersion, String permissionsSchemaVersion) {
        this.modelId = modelId;
        this.permissionsVersion = permissionsVersion;
        this.permissionsSchemaVersion = permissionsSchemaVersion;
        parseJsonObject(json);
    }

    /**
     * If the stored string is not valid JSON, the error is only printed. The object then keeps its
     * id and versions but has no LTE options.
     */
    public DevicePermissions(DatabaseModelDevicePermissionsData databaseModelDevicePermissionsData) {
        modelId = databaseModelDevicePermissionsData.getModelId();
        permissionsVersion = databaseModelDevicePermissionsData.getPermissionsVersion();
        permissionsSchemaVersion = databaseModelDevicePermissionsData.getPermissionsSchemaVersion();
        try {
            JSONObject permissionsObject = new JSONObject(databaseModelDevicePermissionsData.getJson());
            parseJsonObject(permissionsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing adds to any options already present rather than replacing them. The map is created
     * only when an LTE array is read, so a document without one leaves getLteConnectivityOption
     * returning null.
     */
    public void parseJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Connectivity")) {
                JSONObject connectivity = jsonObject.getJSONObject("Connectivity");
                Iterator<String> it = connectivity.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        // valueOf matches case-sensitively and throws IllegalArgumentException for
                        // any other key. The inner catch prints it and the loop moves on to the
                        // next key.
                        ConnectivityType type = ConnectivityType.valueOf(key);
                        switch (type) {
                            case LTE:
                                // A JSONException while reading the array or one of its elements
                                // reaches only the outer handler. That ends parsing, and the
                                // options already stored remain.
                                JSONArray jsonArray = connectivity.getJSONArray("LTE");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Connectivity lteConnectivityOption = new Connectivity(jsonArray.getJSONObject(i));
                                    if (lteConnectivityOptions == null) {
                                        // Case-insensitive ordering makes "us" and "US" the same
                                        // key, so a later element with either spelling replaces
                                        // the earlier option.
                                        lteConnectivityOptions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                                    }
                                    // An option without a name could never be looked up, so it is
                                    // dropped.
                                    if (lteConnectivityOption.getName() != null) {
                                        lteConnectivityOptions.put(lteConnectivityOption.getName(), lteConnectivityOption);
                                    }
                                }
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setPermissions(JSONObject json, String modelId, String permissionsVersion, String permissionsSchemaVersion) {
        DevicePermissions devicePermissions = new DevicePermissions(json, modelId, permissionsVersion, permissionsSchemaVersion);
        setPermissions(modelId, devicePermissions);
    }

    public static void setPermissions(DatabaseModelDevicePermissionsData databaseModelDevicePermissionsData) {
        DevicePermissions devicePermissions = new DevicePermissions(databaseModelDevicePermissionsData);
        setPermissions(databaseModelDevicePermissionsData.getModelId(), devicePermissions);
    }

    public static DevicePermissions getPermissions(String modelId) {
        if (mapDevicePermissions == null) {
            return null;
        }
        return mapDevicePermissions.get(modelId.toLowerCase());
    }

    public static boolean hasPermissions(String modelId) {
        return mapDevicePermissions != null && modelId != null && mapDevicePermissions.get(modelId.toLowerCase()) != null;
    }

    public String getModelId() {
        return modelId;
    }

    public String getPermissionsVersion() {
        return permissionsVersion;
    }

    public String getPermissionsSchemaVersion() {
        return permissionsSchemaVersion;
    }

    /**
     * Any field missing from the JSON keeps the default set here: false for the switches and
     * ReadOnly for roaming and network mode.
     */
    public class Connectivity {
        private String name;
        private boolean allowDhcp = false;
        private boolean allowStatic = false;
        private PermissionType allowRoaming = PermissionType.ReadOnly;
        private PermissionType allowNetworkMode = PermissionType.ReadOnly;
        private boolean allowMepLock = false;

        public Connectivity(JSONObject jsonObject) {
            parseJsonObject(jsonObject);

        }

        /**
         * Fields are read in order, and reading stops at the first one that fails. With
         * {"name":"US","dhcp":"yes","mepLock":true}, the name is kept, getBoolean fails on "yes",
         * and dhcp and mepLock both stay false. An unknown roaming or networkMode string only
         * logs, keeps ReadOnly, and lets reading continue.
         */
        public void parseJsonObject(JSONObject jsonObject) {
            try {
                if (jsonObject.has("name")) {
                    this.name = jsonObject.getString("name");
                }
                if (jsonObject.has("dhcp")) {
                    this.allowDhcp = jsonObject.getBoolean("dhcp");
                }
                if (jsonObject.has("static")) {
                    this.allowStatic = jsonObject.getBoolean("static");
                }
                if (jsonObject.has("roaming")) {
                    try {
                        this.allowRoaming = PermissionType.valueOf(jsonObject.getString("roaming"));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Unexpected roaming: " + jsonObject.getString("roaming"));
                    }
                }
                if (jsonObject.has("networkMode")) {
                    try {
                        this.allowNetworkMode = PermissionType.valueOf(jsonObject.getString("networkMode"));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Unexpected networkMode: " + jsonObject.getString("networkMode"));
                    }
                }
                if (jsonObject.has("mepLock")) {
                    this.allowMepLock = jsonObject.getBoolean("mepLock");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getName() {
            return name;
        }

        public boolean isDhcpAllowed() {
            return allowDhcp;
        }

        public boolean isStaticAllowed() {
            return allowStatic;
        }

        public PermissionType getRoamingPermission() {
            return allowRoaming;

        }

        public PermissionType getNetworkModePermission() {
            return allowNetworkMode;
        }

        public boolean isMepLockAllowed() {
            return allowMepLock;
        }

    }
}
