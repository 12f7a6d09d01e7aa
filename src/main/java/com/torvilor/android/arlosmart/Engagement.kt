/*
 * Enumerates the engagement kinds, each tied to the string key that names it in engagement JSON,
 * and gives a reverse lookup from that key back to the constant.
 */
package com.torvilor.android.arlosmart

enum class Engagement(val parameterName: String) {
    CLOUD_ACTIVITY_ZONES("cloudActivityZones"),

    CALL_FRIEND("callFriend"),

    MANAGE_SMART("manageArloSmart"),

    ANIMAL_DETECTION("animalDetection"),
    PERSON_DETECTION("personDetection"),
    PACKAGE_DETECTION("packageDetection"),
    VEHICLE_DETECTION("vehicleDetection"),
    SMOKE_CO_ALARM("smokeCOAlarm"),
    SMART_NEW_USER_POPUP("arloSmartNewUserPopup"),
    SMART_EXISTING_USER_POPUP("arloSmartExistingUserPopup"),
    SMART_SMOKE_CO_NEW_USER_POPUP("arloSmartSmokeCOAlarmNewUserPopup"),
    SMART_SMOKE_CO_EXISTING_USER_POPUP("arloSmartSmokeCOAlarmExistingUserPopup"),
    SMART_SMOKE_CO_SETTINGS_POPUP("arloSmartSmokeCOAlarmSettingsPopup"),
    GEN5_KIT_TRIAL_PLAN("Gen5KitTrialPlan"),
    SMART_PROMOTION_GEN5_POPUP("arloSmartPromotionGen5Popup"),
    ADDON_4K_POPUP("4kAddOnPopup");

    companion object {
        /**
         * Scans every constant in declaration order for an exact, case-sensitive key match:
         * "personDetection" yields PERSON_DETECTION, while "PersonDetection" yields null.
         */
        fun fromParameterName(parameterName: String): Engagement? =
            values().asSequence().filter { it.parameterName == parameterName }.firstOrNull()
    }

}
