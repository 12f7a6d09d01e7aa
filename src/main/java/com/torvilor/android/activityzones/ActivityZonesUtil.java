package com.torvilor.android.activityzones;

import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.Engagement;
import com.torvilor.android.camera.ActivityZone;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONArray;

/**
 * Static helpers for camera activity zones: migrating them to the cloud, fetching them from the
 * cloud, and checking support.
 */
public class ActivityZonesUtil {

    static String TAG_LOG = "ActivityZonesUtil";

    public ActivityZonesUtil() {
    }

    /**
     * Migrates the activity zones of every camera that requires the migration.
     */
    public static void performActivityZoneMigrationForRequiredDevices() {

        // Only cameras whose shouldMigrateActivityZone() is true are migrated. migrateActivityZone
        // catches its own exceptions, so a failure on one camera does not stop the others.
        for (CameraInfo camera : DeviceUtils.getInstance().getDevices(CameraInfo.class)) {

            if (camera.shouldMigrateActivityZone()) {

                migrateActivityZone(camera);

            }

        }

    }


    /**
     * Sends all locally stored zones of the camera as one JSON array. The result is recorded with
     * setCloudActivityZonesMigrationSuccessful. A camera with no zones sends nothing and leaves
     * that flag unchanged. Any exception is only logged.
     */
    public static void migrateActivityZone(CameraInfo camera) {

        try {

            if (camera.getPropertiesData().getMapActivityZones().size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (String key : camera.getPropertiesData().getMapActivityZones().keySet()) {
                    ActivityZone zone = camera.getPropertiesData().getMapActivityZones().get(key);
                    jsonArray.put(zone.getJSONObject());
                }

                HttpApi.getInstance().migrateCloudActivityZone((success, statusCode, response) -> camera.setCloudActivityZonesMigrationSuccessful(success), camera, jsonArray);
            }

        } catch (Exception e) {
            Log.d(TAG_LOG,e.getMessage());
        }

    }


    /**
     * This function will be used in order to retrieve the Activity Zones from the Cloud
     * @param cameraInfo - CameraInfo - Camera Device Info
     */
    public static void getCloudActivityZonesForDevice(CameraInfo cameraInfo) {
        // No response processor is supplied, so the caller gets no callback.
        getCloudActivityZonesForDevice(cameraInfo, null);
    }

    /**
     * This function will be used in order to retrieve the Activity Zones from the Cloud
     * @param cameraInfo - CameraInfo - Camera Device Info
     * @param processor - IAsyncResponseProcessor - response callback, may be null
     */
    public static void getCloudActivityZonesForDevice(CameraInfo cameraInfo,
                                                      IAsyncResponseProcessor processor) {
        HttpApi.getInstance().getCloudActivityZones(processor, cameraInfo);
    }

    /**
     * Check if the camera uses cloud activity zones
     * @param cameraInfo - CameraInfo - Camera Device Info
     * @return - boolean - true if cloud activity zones are a pending engagement and the camera has a features entry
     */
    public static boolean isCameraUsingCloudActivityZones(CameraInfo cameraInfo) {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        // Both conditions must hold: the cloud-zones engagement is pending, and the features map
        // has an entry keyed by this camera's unique id. A missing level at any point gives false.
        return arloSmartModel != null &&
                arloSmartModel.getEngagementsPending() != null &&
                arloSmartModel.getEngagementsPending().has(Engagement.CLOUD_ACTIVITY_ZONES) &&
                arloSmartModel.getFeatures() != null &&
                arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().containsKey(cameraInfo.getUniqueId());
    }

    /**
     * This function will be used in order to check if the camera is connected to a charger
     * with which Activity Zones are not supported.
     * @param camera - CameraInfo - device info
     * @return boolean - true if the camera doesn't support Activity Zones with current charger
     */
    public static boolean isWrongChangerForActivityZones(CameraInfo camera) {

        // Returns true only when the camera supports activity zones, both the allowed charger list
        // and the current charger tech are known, and that tech is not in the list. Unknown data
        // gives false.
        DeviceCapabilities deviceCapabilities = camera.getDeviceCapabilities();
        if (deviceCapabilities != null && deviceCapabilities.hasActivityZonesSupport()) {
            if (deviceCapabilities.getActivityZonesChargerTechs() != null && camera.getPropertiesData().getChargerTech() != null) {
                if (!deviceCapabilities.getActivityZonesChargerTechs().contains(camera.getPropertiesData().getChargerTech())) {
                    return true;
                }
            }
        }
        return false;
    }
}
