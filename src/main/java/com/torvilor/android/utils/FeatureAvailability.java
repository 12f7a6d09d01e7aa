package com.torvilor.android.utils;

/**
 * Build-time feature switches. The current service protocol is on (login v2 with the encoded
 * password, subscribe v2, PKI certificate sharing, the alarm smart action, muting notifications);
 * the extra debug logging, the Swrve SDK and the version label on the login screen are off.
 */
public final class FeatureAvailability {

    private static final boolean LOGGING_ENABLED = false;
    private static final boolean GCM_LOGGING_ENABLED = false;
    private static final boolean PAYMENT_LOGGING_ENABLED = false;
    private static final boolean SWRVE_ENABLED = false;
    private static final boolean VERSION_ON_LOGIN_SCREEN_ENABLED = false;
    private static final boolean LOGIN_V2_ENABLED = true;
    private static final boolean SUBSCRIBE_V2_ENABLED = true;
    private static final boolean PKI_SHARING_ENABLED = true;
    private static final boolean ALARM_SMART_ACTION_ENABLED = true;
    private static final boolean MUTE_NOTIFICATIONS_ENABLED = true;

    private FeatureAvailability() {
    }

    public static boolean isLoggingEnabled() {
        return LOGGING_ENABLED;
    }

    public static boolean isGCMLoggingEnabled() {
        return GCM_LOGGING_ENABLED;
    }

    public static boolean isPaymentLoggingEnabled() {
        return PAYMENT_LOGGING_ENABLED;
    }

    public static boolean isSwrveEnabled() {
        return SWRVE_ENABLED;
    }

    public static boolean isVersionOnLoginScreenEnabled() {
        return VERSION_ON_LOGIN_SCREEN_ENABLED;
    }

    public static boolean isLoginV2Enabled() {
        return LOGIN_V2_ENABLED;
    }

    public static boolean isSubscribeV2Enabled() {
        return SUBSCRIBE_V2_ENABLED;
    }

    public static boolean isPKISharingEnabled() {
        return PKI_SHARING_ENABLED;
    }

    public static boolean isAlarmSmartActionEnabled() {
        return ALARM_SMART_ACTION_ENABLED;
    }

    public static boolean isMuteNotificationsEnabled() {
        return MUTE_NOTIFICATIONS_ENABLED;
    }
}
