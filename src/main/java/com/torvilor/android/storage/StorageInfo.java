package com.torvilor.android.storage;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One storage drive on a base station, plus a static registry of all known drives shared by every
 * instance and keyed by device ID and base station ID.
 */
public class StorageInfo implements IServerResponseParser {
    private static final String TAG = StorageInfo.class.getSimpleName();
    private String mStorageDeviceId = "";
    private String mFileSystem = "";
    private long mBytesSize = 0;
    private long mBytesFree = 0;
    private String mStorageUuid = "";
    private String mStorageLabel = "";


    private String mBaseStationId;

    /**
     * Replaced by the constructor argument.
     */
    private int mDeviceNumber = 1; // storage 1 is default

    private StorageStatus mDeviceStatus;
    private StorageType mDeviceType; // Sd or Usb

    /**
     * Created lazily on the first add, so every static lookup treats null as an empty registry.
     */
    private static ArrayList<StorageInfo> storageDevices; //SD and USB storage info

    /**
     * Recording state of the storage device.
     */
    private boolean isRecording = false;


    /**
     * Constructor for Storage Device Information.
     * @param basestation connected.
     * @param mDevicesInfo discoveredJSONObject from callback.
     * @param deviceNumber to be mapped to base station id and storage type.
     */
    public StorageInfo(BaseStation basestation, JSONObject mDevicesInfo, int deviceNumber) {
        // Parses before the base station ID is set; basestation must be non-null because
        // getDeviceId is called on it.
        parseJsonResponseObject(mDevicesInfo);
        this.mBaseStationId = basestation.getDeviceId();
        this.mDeviceNumber = deviceNumber;
    }


    /**
     * Returns Label of the Storage Device.
     * @return String value.
     */
    public String getStorageLabel() {
        return mStorageLabel;
    }

    /**
     * Sets Label of the Storage Device.
     * @param mStorageLabel string.
     */
    public void setStorageLabel(String mStorageLabel) {
        this.mStorageLabel = mStorageLabel;
    }

    /**
     * Returns Uuid of the Storage Device.
     * @return String value.
     */
    public String getStorageUuid() {
        return mStorageUuid;
    }

    /**
     * Sets Uuid of the Storage Device.
     * @param mStorageUuid string.
     */
    public void setStorageUuid(String mStorageUuid) {
        this.mStorageUuid = mStorageUuid;
    }

    /**
     * Returns ID of the Storage Device.
     * @return String value.
     */
    public String getStorageDeviceId() {
        return mStorageDeviceId;
    }

    /**
     * Sets ID of the Storage Device.
     * @param mStorageDeviceId string.
     */
    public void setStorageDeviceId(String mStorageDeviceId) {
        this.mStorageDeviceId = mStorageDeviceId;
    }


    /**
     * Returns Type of the Storage Device.SD or USB.
     * @return StorageType.
     */
    public StorageType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Sets Type of the Storage Device.SD or USB.
     * @param mDeviceType, SD or USB.
     */
    public void setDeviceType(StorageType mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    /**
     * Returns File System of the Storage Device.
     * @return String value
     */
    public String getDeviceFileSystem() {
        return mFileSystem;
    }

    /**
     * Sets File System of the Storage Device.
     * @param mFileSystem , String value
     */
    public void setDeviceFileSystem(String mFileSystem) {
        this.mFileSystem = mFileSystem;
    }

    /**
     * Returns Device Status.
     * @return StorageStatus
     */
    public StorageStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    /**
     * Sets Device Status.
     * @param mStorageStatus StorageStatus.
     */
    public void setDeviceStatus(StorageStatus mStorageStatus) {
        this.mDeviceStatus = mStorageStatus;
    }


    /**
     * Returns Total Storage Capacity.
     * @return long
     */
    public long getBytesSize() {

        return mBytesSize;
    }

    /**
     * Sets Total Storage Capacity.
     * @param mBytesSize long
     */
    public void setBytesSize(long mBytesSize) {
        this.mBytesSize = mBytesSize;
    }

    /**
     * Returns Free Space in Drive.
     * @return long
     */
    public long getBytesFree() {
        return mBytesFree;
    }

    /**
     * Sets Free Space in Drive.
     * @param mBytesFree long
     */
    public void setBytesFree(long mBytesFree) {
        this.mBytesFree = mBytesFree;
    }


    /**
     * Returns BaseStation ID for which this Drive is connected.
     * @return String ID.
     */
    public String getBasestationID() {
        return mBaseStationId;
    }

    /**
     * Returns true if Storage information already exists.
     * @param mDeviceID String ID.
     * @param mBaseStationId connected to a Storage Device.
     * @return boolean
     */
    public static boolean isInStorageDevices(String mDeviceID, String mBaseStationId) {
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                // IDs are compared ignoring case, the same as in every other lookup on this
                // registry.
                if (info.getStorageDeviceId().equalsIgnoreCase(mDeviceID) && info.getBasestationID().equalsIgnoreCase(mBaseStationId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Adds a new storage device in local data structure.
     * @param mDevice StorageInfo of the new storage device.
     */
    public static void addStorageDevice(StorageInfo mDevice) {
        // There is no duplicate check here; isInStorageDevices tells whether a matching entry is
        // already stored.
        if (storageDevices == null) {
            storageDevices = new ArrayList<StorageInfo>();
        }
        storageDevices.add(mDevice);
    }

    /**
     * Removes a Storage Device from local data structure.
     * @param mDeviceID String ID.
     * @param mBaseStationId connected to a Storage Device.
     */
    public static void removeStorageDeviceById(String mDeviceID, String mBaseStationId) {
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                if (info.getStorageDeviceId().equalsIgnoreCase(mDeviceID) && info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    // Returning right after the removal is required: continuing the for-each loop
                    // over a list just changed would throw ConcurrentModificationException. Only
                    // the first match is removed.
                    storageDevices.remove(info);
                    return;
                }
            }
        }
    }

    /**
     * Returns Storage Information for given device ID and Base Station.
     * @param deviceId logical name of device for which i need capacity
     * @param mBaseStationId connected to the Storage Device.
     * @return StorageInfo
     */
    public static StorageInfo getStorageDeviceById(String deviceId, String mBaseStationId) {
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                // Returns the first match in insertion order, or null if there is none.
                if (info.getStorageDeviceId().equalsIgnoreCase(deviceId) && info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns All Storage Devices for given Base Station.
     * @param mBaseStationId connected to the Storage Device.
     * @return map of storage device ID to StorageInfo
     */
    public static Map<String, StorageInfo> getStorageDevicesForBaseStation(String mBaseStationId) {
        // A new map on every call, empty when nothing matches. Keys keep their stored case, so two
        // entries whose IDs differ only in case get separate keys.
        Map<String, StorageInfo> result = new HashMap<>();

        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                if (info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    result.put(info.getStorageDeviceId(), info);
                }
            }
        }
        return result;
    }

    /**
     * Returns Storage Information for given Base Station and Device Number.
     * @param deviceNumber logical name of the device
     * @param mBaseStationId connected to a Storage Device.
     * @return StorageInfo
     */
    public static StorageInfo getStorageDeviceByDeviceNumber(int deviceNumber, String mBaseStationId) {
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                // Device numbers are only unique per base station, so both must match.
                if (info.getDeviceNumber() == deviceNumber && info.getBasestationID().equalsIgnoreCase(mBaseStationId))
                    return info;
            }
        }
        return null;
    }

    /**
     * Removes Storage Devices for given Base Station .
     * @param mBaseStationId connected to a Storage Device.
     */
    public static void removeStorageDevicesForBasestation(String mBaseStationId) {
        if (storageDevices != null) {
            // Removal goes through the iterator, which allows deleting while looping.
            Iterator<StorageInfo> iterator = storageDevices.iterator();
            while (iterator.hasNext()) {
                StorageInfo info = iterator.next();
                if (info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes USB Storage Devices for given Base Station .
     * @param mBaseStationId connected to a Storage Device.
     */
    public static void removeUSBStorageDevicesForBasestation(String mBaseStationId) {
        if (storageDevices != null) {
            Iterator<StorageInfo> iterator = storageDevices.iterator();
            while (iterator.hasNext()) {
                StorageInfo info = iterator.next();
                if (info.getDeviceType() == StorageType.USB && info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    iterator.remove();

                }
            }
        }
    }

    /**
     * Removes SD Storage Devices for given Base Station .
     * @param mBaseStationId connected to a Storage Device.
     */
    public static void removeSDStorageDevicesForBasestation(String mBaseStationId) {
        if (storageDevices != null) {
            Iterator<StorageInfo> iterator = storageDevices.iterator();
            while (iterator.hasNext()) {
                StorageInfo info = iterator.next();
                if (info.getDeviceType() == StorageType.SD && info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns SD Storage Information for given Base Station .
     * @param mBaseStationId connected to the Storage Device.
     * @return StorageInfo
     */
    public static StorageInfo getSDStorageDeviceForBasestation(String mBaseStationId) {
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                if (info.getDeviceType() == StorageType.SD && info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Sets device number.
     * @param deviceNumber logical number of device
     */
    public void setDeviceNumber(int deviceNumber) {
        this.mDeviceNumber = deviceNumber;
    }

    /**
     * Logical number of drive to identify it inside basestation.
     * @return Device Number.
     */
    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    /**
     * Returns Number of active Storage Devices.
     * @param mBaseStationId connected to the Storage Device.
     * @return int.
     */
    public static int getNumberActiveStorageDevicesForBS(String mBaseStationId) {

        // Counts SD and USB drives alike. An entry whose status is null also counts as active,
        // since only NotPresent is excluded.
        int activeDevicesCount = 0;
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                if (info.getDeviceStatus() != StorageStatus.NotPresent && info.getBasestationID().equalsIgnoreCase(mBaseStationId))
                    activeDevicesCount++;
            }
        }

        return activeDevicesCount;
    }


    /**
     * Returns state of USB recording.
     * @return boolean.
     */
    public boolean isUSBRecording() {
        return isRecording;
    }

    /**
     * Sets status of Recording on SD or USB.
     * @param mUSBRecording boolean
     */
    public void setUSBRecording(boolean mUSBRecording) {
        this.isRecording = mUSBRecording;
    }


    /**
     * Gets all storage devices connected to base station.
     *
     * @param mBaseStationId id of base station to which current devices are connected.
     * @return list of StorageInfo for the specified base station.
     */
    public ArrayList<StorageInfo> getStorageDeviceForBasestation(String mBaseStationId) {
        ArrayList<StorageInfo> devices = new ArrayList<StorageInfo>();

        // Walks the shared static registry, whichever instance this is called on.
        if (storageDevices != null) {
            for (StorageInfo info : storageDevices) {
                if (info.getBasestationID().equalsIgnoreCase(mBaseStationId)) {
                    devices.add(info);
                }
            }
        }

        return devices;
    }


    /**
     * Checks if current storage needs formatting.
     *
     * @return True if the storage is not partitioned or not mountable. False otherwise.
     */
    public boolean isFormatRequired() {
        // A null status gives false.
        return mDeviceStatus == StorageStatus.NotPartitioned || mDeviceStatus == StorageStatus.NotMountable;
    }

    /**
     * Checks if storage device is full and overwriting is disabled on it.
     *
     * @return true if storage is full and overwrite is disabled. False otherwise.
     */
    public boolean hasInsufficientSpaceAndOverwriteDisabled() {
        // Needs the base station registered in DeviceUtils and a policy table for this drive's
        // type; otherwise the result is false.
        BaseStation basestation = DeviceUtils.getInstance().getBaseStation(mBaseStationId);
        return (basestation != null && basestation.getPolicyTable(mDeviceType) != null && !basestation.getPolicyTable(mDeviceType).isOverwriteEnabled() && mDeviceStatus == StorageStatus.InsufficientSpace);
    }

    /**
     * Checks if memory from storage is too low.
     *
     * @return True if free memory is at most 20% of total memory, the storage is present and overwrite is disabled. False otherwise.
     */
    public boolean hasLowStorage() {
        // Guards the division below; a size of zero or less would give NaN or Infinity.
        if (getBytesSize() <= 0)
            return false;

        // Example: 1,500 free of 10,000 bytes gives 0.15, which is low; 3,000 free gives 0.3,
        // which is not.
        float percent = (float) getBytesFree() / (float) getBytesSize();

        BaseStation basestation = DeviceUtils.getInstance().getBaseStation(mBaseStationId);
        // Low space is only reported when overwrite is off, because with overwrite on old
        // recordings make room.
        return percent <= 0.2 && mDeviceStatus != StorageStatus.NotPresent && basestation != null && basestation.getPolicyTable(mDeviceType) != null && !basestation.getPolicyTable(mDeviceType).isOverwriteEnabled();
    }


    @Override
    public void parseJsonResponseArray(JSONArray mResponse) {

    }

    @Override
    public void parseJsonResponseObject(JSONObject mDevicesInfo) {

        // Merges into the current state: only keys present overwrite fields, and a null object
        // changes nothing.
        if (mDevicesInfo != null) {
            try {
                if (mDevicesInfo.has("type")) {
                    // valueOf needs an exact match with USB or SD, case included.
                    mDeviceType = StorageType.valueOf(mDevicesInfo.getString("type"));
                }
                if (mDevicesInfo.has("deviceId")) {
                    mStorageDeviceId = mDevicesInfo.getString("deviceId");
                }
                if (mDevicesInfo.has("status")) {
                    try {
                        // An unknown status name is logged and leaves the previous status in
                        // place, so the remaining keys are still read.
                        mDeviceStatus = StorageStatus.valueOf(mDevicesInfo.getString("status"));
                    } catch (IllegalArgumentException ex) {
                        Log.w(TAG, "Not supported status: " + mDevicesInfo.getString("status"));
                        ex.printStackTrace();
                    }
                }
                if (mDevicesInfo.has("size")) {
                    mBytesSize = mDevicesInfo.getLong("size");
                }
                if (mDevicesInfo.has("free")) {
                    mBytesFree = mDevicesInfo.getLong("free");
                }
                if (mDevicesInfo.has("uuid")) {
                    mStorageUuid = mDevicesInfo.getString("uuid");
                }
                if (mDevicesInfo.has("label")) {
                    mStorageLabel = mDevicesInfo.getString("label");
                }

                if (mDevicesInfo.has("fs")) {
                    mFileSystem = mDevicesInfo.getString("fs");
                }
            } catch (JSONException e) {
                Log.d(TAG, "Exception while parsing StorageInfo: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Status update: drops this instance from the static registry once the drive reports
     * NotPresent. A missing or unknown status keeps the earlier value, and that value decides
     * removal.
     */
    public void parseJsonResponseObjectStatus(JSONObject mDevicesInfo) {

        parseJsonResponseObject(mDevicesInfo);

        if (mDeviceStatus != null

                && mDeviceStatus == StorageStatus.NotPresent) {
            // remove drive from local db
            if (storageDevices != null)
                storageDevices.remove(this);
        }
    }

    /**
     * Checks if current storage device is primary.
     *
     * @return True if the policy table's primary UUID matches this storage, no format is required and it is writable. False otherwise.
     */
    public boolean isPrimary() {
        BaseStation basestation = DeviceUtils.getInstance().getBaseStation(mBaseStationId);
        // The primary UUID is matched ignoring case. The drive must also be formatted and writable
        // to count as primary.
        return basestation != null && basestation.getPolicyTable(mDeviceType) != null && basestation.getPolicyTable(mDeviceType).getPrimaryUuid().equalsIgnoreCase(mStorageUuid) && !isFormatRequired() && mDeviceStatus != StorageStatus.NotWritable;
    }

}
