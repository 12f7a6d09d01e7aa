/*
 * Answers per-camera questions about smart features, audio and alarm detection, plan features and
 * recording options. It reads the shared ArloSmartModel from VuezoneModel.getArloSmart() and the
 * device's own capabilities. Most checks walk a chain: the model, its features, the models map
 * keyed by the device's unique id, then that device's FeatureModel. They return false as soon as
 * any link in that chain is null, so an unloaded model reads as "off". The recording checks use
 * isCameraHasPlanFeatures as a guard before reading the plan features again. The alarm checks
 * combine a proxy capability with the camera's own capability.
 */
package com.torvilor.android.arlosmart.utils;

import com.torvilor.android.arlosmart.ArloSmartModel;
import com.torvilor.android.arlosmart.FeatureModel;
import com.torvilor.android.arlosmart.FeaturesModel;
import com.torvilor.android.arlosmart.SmartFeaturesModel;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.state.StorageState;
import com.torvilor.android.devices.state.StorageStateful;
import com.torvilor.android.service.ServicePlanModel;
import com.torvilor.android.utils.VuezoneModel;

public final class ArloSmartUtils {

    /**
     * Both values must match together for isArloSmartPremierYearPlan to accept a plan.
     */
    private static final String GEN5_PROMOTION_PLAN_GROUP_NAME = "Premier";
    private static final int GEN5_PROMOTION_PLAN_MONTHS = 12;

    /**
     * True only when this device's FeatureModel exists and its arloSmartEnabled flag is non-null
     * and true. The separate null check is needed because unboxing a null Boolean in the last
     * condition would throw a NullPointerException.
     */
    public static boolean isArloSmartEnabledForCamera(ArloSmartDevice arloSmartDevice) {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null &&
                arloSmartModel.getFeatures() != null &&
                arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()) != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getArloSmartEnabled() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getArloSmartEnabled()) {
            return true;
        }
        return false;
    }


    /**
     * Reports whether either audio-driven feature, other-audio or smoke/CO alarm, is on for the
     * device. A flag that is null or not Boolean.TRUE counts as off, so otherAudio null with
     * smokeCOAlarm true gives true.
     */
    public static boolean isAnyOfAudioDetectionEnabledForCamera(ArloSmartDevice arloSmartDevice) {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null &&
                arloSmartModel.getFeatures() != null &&
                arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()) != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures() != null) {
            SmartFeaturesModel smartFeaturesModel = arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures();
            return smartFeaturesModel.getOtherAudio() == Boolean.TRUE || smartFeaturesModel.getSmokeCOAlarm() == Boolean.TRUE;
        }
        return false;
    }

    /**
     * Unlike the enabled check, this defers to SmartFeaturesModel.isAudioDetectionSupported, so a
     * feature can be supported here while both audio flags are off.
     */
    public static boolean isAnyOfAudioDetectionSupportedForCamera(ArloSmartDevice arloSmartDevice) {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null &&
                arloSmartModel.getFeatures() != null &&
                arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()) != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures() != null) {
            return arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures().isAudioDetectionSupported();
        }
        return false;
    }

    /**
     * Acts as the null guard for the recording checks below. Once it returns true, the chain down
     * to getPlanFeatures() is non-null for this unique id at that moment.
     */
    public static boolean isCameraHasPlanFeatures(ArloSmartDevice arloSmartDevice) {
        ArloSmartModel model = VuezoneModel.getArloSmart();
        if (model != null &&
                model.getFeatures() != null &&
                model.getFeatures().getModels() != null &&
                model.getFeatures().getModels().get(arloSmartDevice.getUniqueId()) != null &&
                model.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getPlanFeatures() != null) {
            return true;
        }
        return false;
    }

    /**
     * Narrower than isAnyOfAudioDetectionEnabledForCamera: only the smoke/CO alarm flag counts, so
     * other-audio alone does not make this true.
     */
    public static boolean isAlarmDetectionOn(ArloSmartDevice arloSmartDevice) {
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null &&
                arloSmartModel.getFeatures() != null &&
                arloSmartModel.getFeatures().getModels() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()) != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures() != null &&
                arloSmartModel.getFeatures().getModels().get(arloSmartDevice.getUniqueId()).getSmartFeatures().getSmokeCOAlarm() == Boolean.TRUE) {
            return true;
        }
        return false;
    }

    /**
     * The proxy may be the camera's parent or the camera itself. A null proxy or null capabilities
     * give false.
     */
    public static boolean isAlarmDetectionProxyAvailable(ArloSmartDevice proxy) {
        return proxy != null && proxy.getDeviceCapabilities() != null && proxy.getDeviceCapabilities().isAlarmDetectionSupported();
    }

    /**
     * The camera counts as able to act on alarms whenever its capabilities hold any smoke/CO alarm
     * recording action; the content of that value is not inspected.
     */
    public static boolean isAlarmDetectionSupportedForCamera(ArloSmartDevice arloSmartDevice) {
        return arloSmartDevice != null &&
                arloSmartDevice.getDeviceCapabilities() != null &&
                arloSmartDevice.getDeviceCapabilities().getRecordingActionSmokeCOAlarmDetection() != null;
    }

    /**
     * Needs a capable proxy (the parent is tried first, then the device itself) and also the
     * camera-level recording action. For example, a camera that has the recording action, but
     * where neither it nor its parent has the capability, yields false.
     */
    public static boolean isAlarmDetectionSupported(ArloSmartDevice device) {
        return device != null && (
                isAlarmDetectionProxyAvailable(device.getParent()) ||
                        isAlarmDetectionProxyAvailable(device)) &&
                isAlarmDetectionSupportedForCamera(device);
    }

    /**
     * A 12-month plan in another group fails, and so does a plan of another length in the named
     * group. Calling equals on the constant makes a null group name give false.
     */
    public static boolean isArloSmartPremierYearPlan(ServicePlanModel servicePlanModel) {
        return servicePlanModel != null
                && servicePlanModel.getPlanDurationMonths() == GEN5_PROMOTION_PLAN_MONTHS && GEN5_PROMOTION_PLAN_GROUP_NAME.equals(servicePlanModel.getGroupName());
    }

    /**
     * Cloud recording counts as available when the plan grants at least one day of library access.
     * The plan-features guard runs first, so the repeated lookup chain is reached only after it
     * was checked non-null.
     */
    public static boolean isCloudRecordingAvailable(ArloSmartDevice device) {
        return isCameraHasPlanFeatures(device)
                && VuezoneModel.getArloSmart().getFeatures().getModels().get(device.getUniqueId()).getPlanFeatures().getLibraryAccessDays() > 0;
    }

    /**
     * Three conditions are checked in order: plan features present, the plan allowing local
     * recording, and storage hardware reporting available. The hardware is consulted only when the
     * plan already allows local recording.
     */
    public static boolean isLocalRecordingAvailable(ArloSmartDevice device) {
        return isCameraHasPlanFeatures(device)
                && VuezoneModel.getArloSmart().getFeatures().getModels().get(device.getUniqueId()).getPlanFeatures().isLocalRecording()
                && isLocalStorageHardwareAvailable(device);
    }

    /**
     * A device that does not implement StorageStateful, or has no storage state, is treated as
     * having no local storage.
     */
    private static boolean isLocalStorageHardwareAvailable(ArloSmartDevice device) {
        if (device instanceof StorageStateful) {
            StorageState state = ((StorageStateful) device).getStorageState();
            if (state != null) {
                return state.isAvailable();
            }
        }
        return false;
    }


    /**
     * @return true, if the package detection is enabled for any feature
     */
    public static boolean isPackageDetectionEnabledForAnyFeature() {
        // Stops at the first device that has smart features switched on and any non-null
        // package-detection entry. The entry's own value is not examined, so its presence alone
        // counts.
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null) {
            FeaturesModel features = arloSmartModel.getFeatures();
            if (features != null && features.getModels() != null) {
                for (FeatureModel featureModel : features.getModels().values()) {
                    if (featureModel.getArloSmartEnabled() != null && featureModel.getArloSmartEnabled()) {
                        if (featureModel.getSmartFeatures() != null && featureModel.getSmartFeatures().getPackageDetection() != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return true, if the person detection is enabled for any feature
     */
    public static boolean isPersonDetectionEnabledForAnyFeature() {
        // Same scan as the package-detection check, but it looks for a non-null person-detection
        // entry on a device with smart features on.
        ArloSmartModel arloSmartModel = VuezoneModel.getArloSmart();
        if (arloSmartModel != null) {
            FeaturesModel features = arloSmartModel.getFeatures();
            if (features != null && features.getModels() != null) {
                for (FeatureModel featureModel : features.getModels().values()) {
                    if (featureModel.getArloSmartEnabled() != null && featureModel.getArloSmartEnabled()) {
                        if (featureModel.getSmartFeatures() != null && featureModel.getSmartFeatures().getPersonDetection() != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
