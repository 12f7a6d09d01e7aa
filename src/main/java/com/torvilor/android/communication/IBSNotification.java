/*
 * Describes a parsed device notification: its action, type, resource, target gateway and device,
 * activity and connection states, storage details, command results and error info. It also has
 * setters for the storage, command and success fields. ArloEventsParser routes events through it,
 * matching the resource string by prefix and against BS_RESOURCE names, and choosing camera
 * handling by the ACTION value.
 */
package com.torvilor.android.communication;

import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.enums.StorageStatus;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.schedule.Schedule;

import org.json.JSONArray;

@SuppressWarnings("unused")
public interface IBSNotification extends IServerResponseParser{

    /**
     * ArloEventsParser treats NEW as a newly synced device and any other action as an update to an
     * existing camera.
     */
    enum ACTION {
        IS,
        NEW,
        LOGOUT,
        SNAPSHOTAVAILABLE,
        PUSHTOTALK,
        STATUS,
        RECORDINGSTARTED,
        RECORDINGENDED,
        CMDRESULT,
        DELETED,
        REBOOT,
    }


    /**
     * NEW also appears here as a type constant, separate from ACTION.NEW.
     */
    enum NotificationType {
        connectionState,
        activityState,
        signalStrength,
        batteryLevel,
        brightness,
        activeMode,
        type,
        snapshotURL,
        presignedFullFrameSnapshotUrl,
        fullFrameSnapshot,
        mediaUploadNotification,
        error,
        motionDetected,
        audioDetected,
        motionSetupModeEnabled,
        newSnapshot,
        newLastImage,
        status,
        cmdResult,
        NEW,
        localRecordingActive,
        babyCryDetection,
        sensorAlert,
        buttonPressed,
        spotlight
    }

    enum NotificationObjectType {
        cameraNotification
    }

    enum ActivityState {
        idle,
        startUserStream,
        startPositionStream,
        positionStreamActive,
        userSnapshot,
        setupMotionStart,
        startAlertStream,
        alertSnapshot,
        userStreamActive,
        alertStreamActive,
        checkForUpgrade,
        upgradeInProgress,
        fullFrameSnapshot,
        alertStreamActiveWatchAlong,
        tempLowPowerMode,
        updatePending,
        rebooting,
    }

    enum ConnectionState {
        connecting,
        available,
        batteryCritical,
        unavailable,
        thermalShutdownHot,
        thermalShutdownCold
    }

    void setCommand(String command);

    void setDevicesJSONArr(JSONArray _command);

    String getCommand();

    JSONArray getDevicesJSONArr();

    void setCmdResultValue(Integer cmdResultValue);

    String getStorageDeviceID();

    StorageStatus getSDCardStatus();

    long getStorageFreeBytes();

    long getStorageSizeBytes();

    boolean getSDCardAutomaticOverwrite();

    Integer getCmdResultValue();

    String getStringValue();

    Integer getIntValue();

    Boolean getBooleanValue();

    ACTION getAction();

    ConnectionState getConnectionState();

    String getDeviceId();

    BaseMode getActiveMode();

    /**
     * ArloEventsParser needs this to be a BaseStation for schedule updates and new-camera syncing,
     * and checks it for null before use.
     */
    GatewayArloSmartDevice getGatewayDevice();

    /**
     * Only a CameraInfo result receives onBSNotification in ArloEventsParser.
     */
    ArloSmartDevice getSmartDevice();

    NotificationObjectType getNotificationObjectType();

    /**
     * getResource returns the raw string that ArloEventsParser null-checks and compares by prefix
     * or by name; getResourceType returns a BS_RESOURCE constant instead.
     */
    String getResource();
    HttpApi.BS_RESOURCE getResourceType();

    void setSuccess(boolean success);

    void setStorageDeviceID(String storageDeviceID);

    void setSDCardStatus(StorageStatus SDCardstatus);

    void setStorageFreeBytes(long storageFreeBytes);

    void setStorageSizeBytes(long storageSizeBytes);

    void setSDCardAutomaticOverwrite(boolean SDCardAutomaticOverwrite);

    NotificationType getType();

    Schedule getSchedule();
    ActivityState getActivityState();

    boolean isTransactionSse();

    boolean isSuccess();

    int getErrorCode();

    String getErrorMessage();
}
