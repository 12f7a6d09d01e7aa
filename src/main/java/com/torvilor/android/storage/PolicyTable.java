package com.torvilor.android.storage;

import android.util.Log;

import com.torvilor.android.communication.IServerResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage policy for one storage type; StorageInfo looks it up from a BaseStation by StorageType
 * and reads the overwrite flag and primary UUID.
 */
public class PolicyTable implements IServerResponseParser {
    private static final String TAG = PolicyTable.class.getSimpleName();

    private StorageType mType;
    /**
     * These defaults stay in effect for any key missing from the JSON passed to the object
     * constructor.
     */
    private boolean isOverwriteEnabled = true;
    private boolean isRecordingEnabled = true;
    private boolean isBestLocalRecordingAvailable = false;
    private boolean isBestLocalRecordingOn = false;
    private String mPrimaryUuid = "";

    /**
     * Constructor for Policy Table.
     *
     * @param type         Type of Storage Device, USB or SD.
     * @param overwrite    Enable/Disable Overwrite mode.
     * @param enabled      Recording Enabled/Disable, also used for Best Local Recording.
     * @param basePrimary  Primary USB/SD drive for recording.
     * @param localEnabled not used.
     */
    public PolicyTable(StorageType type, boolean overwrite, boolean enabled, String basePrimary, boolean localEnabled) {
        this.mType = type;
        this.isOverwriteEnabled = overwrite;
        this.isRecordingEnabled = enabled;
        this.isBestLocalRecordingOn = enabled;
        this.mPrimaryUuid = basePrimary;
    }

    /**
     * Constructor for Policy Table.
     *
     * @param mPolicyTableInfo JSONObject from callback.
     */
    public PolicyTable(JSONObject mPolicyTableInfo) {
        // Keys missing from the object keep the field defaults; mType stays null if "type" is
        // absent.
        parseJsonResponseObject(mPolicyTableInfo);
    }


    /**
     * Returns the Device Type.Usb or Sd
     *
     * @return mType
     */
    public StorageType getType() {
        return mType;
    }

    /**
     * Sets the Storage Device Type for this policy table.
     *
     * @param mDeviceType          SD or USB
     */
    public void setType(StorageType mDeviceType) {
        this.mType = mDeviceType;
    }

    /**
     * Returns the Status of Overwrite mode. Enabled or Disabled.
     *
     * @return isOverwriteEnabled
     */
    public boolean isOverwriteEnabled() {
        return isOverwriteEnabled;
    }

    /**
     * Sets the Status of Overwrite mode. Enabled or Disabled.
     *
     * @param overwriteEnabled          enable or disable overwrite
     */
    public void setOverwriteEnabled(boolean overwriteEnabled) {
        isOverwriteEnabled = overwriteEnabled;
    }

    /**
     * Returns the status of recording on primary SD or USB Drive.
     * Enabled or Disabled.
     *
     * @return isRecordingEnabled
     */
    public boolean isRecordingEnabled() {
        return isRecordingEnabled;
    }

    /**
     * Sets the status of recording on primary SD or USB Drive.
     * Enabled or Disabled.
     *
     * @param isRecorderEnabled          enable or disable recording
     */
    public void setRecordingEnabled(boolean isRecorderEnabled) {
        this.isRecordingEnabled = isRecorderEnabled;
    }

    /**
     * Returns the status of Best Local Recording Capability of the SD Drive.
     * Enabled or Disabled.
     *
     * @return isBestLocalRecordingAvailable
     */
    public boolean isBestLocalRecordingAvailable() {
        return isBestLocalRecordingAvailable;
    }

    /**
     * Returns the Status of Best Local Recording functionality of the SD Drive.
     * Enabled or Disabled.
     *
     * @return isBestLocalRecordingOn
     */
    public boolean isBestLocalRecordingOn() {
        return isBestLocalRecordingOn;
    }

    /**
     * Sets the Status of Best Local Recording functionality of the SD Drive.
     * Enabled or Disabled.
     *
     * @param bestLocalRecording enable or disable best local recording
     */
    public void setBestLocalRecordingOn(boolean bestLocalRecording) {
        this.isBestLocalRecordingOn = bestLocalRecording;
    }

    /**
     * Returns UUID of primary Storage Device.
     *
     * @return mPrimaryUuid
     */
    public String getPrimaryUuid() {
        return mPrimaryUuid;
    }

    /**
     * Sets UUID of primary Storage Device.
     *
     * @param mPrimaryUuid String
     */
    public void setPrimaryUuid(String mPrimaryUuid) {
        this.mPrimaryUuid = mPrimaryUuid;
    }

    /**
     * Array input is ignored; fields change only through the object parser, the constructors and
     * the setters.
     */
    @Override
    public void parseJsonResponseArray(JSONArray mResponse) {
    }

    /**
     * Merges into the current state: only keys present overwrite fields, and a null object changes
     * nothing.
     */
    @Override
    public void parseJsonResponseObject(JSONObject mPolicyTableInfo) {

        if (mPolicyTableInfo != null) {
            try {
                if (mPolicyTableInfo.has("type")) {
                    // valueOf needs an exact match with a StorageType constant name, case
                    // included.
                    mType = StorageType.valueOf(mPolicyTableInfo.getString("type"));
                }
                // The server key "recycle" carries the overwrite mode.
                if (mPolicyTableInfo.has("recycle")) {
                    isOverwriteEnabled = mPolicyTableInfo.getBoolean("recycle");
                }
                if (mPolicyTableInfo.has("enabled")) {
                    // Unlike the five-argument constructor, this does not also set
                    // isBestLocalRecordingOn.
                    isRecordingEnabled = mPolicyTableInfo.getBoolean("enabled");
                }
                if (mPolicyTableInfo.has("primaryUuid")) {
                    mPrimaryUuid = mPolicyTableInfo.getString("primaryUuid");
                }
                // The key being present at all marks the capability as available; a later parse
                // without it does not reset availability to false.
                if (mPolicyTableInfo.has("bestLocalRecording")) {
                    isBestLocalRecordingAvailable = true;
                    isBestLocalRecordingOn = mPolicyTableInfo.getBoolean("bestLocalRecording");
                }
            } catch (JSONException e) {
                // A JSONException part way through leaves the keys read before it applied and the
                // rest unchanged.
                Log.e(TAG, "Error while parsing Policy Table: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }


}
