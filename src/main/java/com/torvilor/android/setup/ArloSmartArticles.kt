/*
 * Pairs each constant with a fixed string key, and toString returns that key instead of the
 * constant name, so the constant can be passed wherever the key text is expected.
 */
package com.torvilor.android.setup

enum class ArloSmartArticles(private val text: String) {
    E911("e911"),
    CALL_FRIEND("callFriend"),
    ADD_ON_POPUP_4K("4kAddOnPopup"),
    CLOUD_RECORDING("cloudRecording"),
    MANAGE_ARLO_SMART("manageArloSmart"),
    OTHER_VIDEO("otherVideo"),
    OTHER_AUDIO("otherAudio"),
    PACKAGE_DETECTION("packageDetection"),
    VIDEOS_TO_SD_CARD_4K("4kVideosToSDCard"),
    HOW_CAMERA_USE_4K("howCameraUse4k"),
    BASIC_SUBSCRIPTION_GONE("whereIsBasicSubscriptionGone"),
    ULTRA_BACKWARD_COMPATIBILITY("ultraBackwardCompatibility");

    /**
     * Returns the key, not the name: ADD_ON_POPUP_4K prints as "4kAddOnPopup".
     */
    override fun toString(): String {
        return text
    }
}
