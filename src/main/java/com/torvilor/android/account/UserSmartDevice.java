/*
 * Holds one user's device notification settings: user id, geo flag, push token, and the push and
 * VoIP notification switches. The no-argument constructor takes a snapshot of these from
 * VuezoneModel and the current location mode. copyOf clones an instance or takes such a snapshot,
 * and sameAs compares all five fields so callers can tell whether the settings changed.
 * getUserPushNotificationsJson turns the settings, plus device and platform details, into a JSON
 * object.
 */
package com.torvilor.android.account;

import android.os.Build;
import android.text.TextUtils;

import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.VuezoneModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSmartDevice {
    private String userId;
    private boolean isGeoEnabled;
    private String pushToken;
    private boolean isPushNotificationEnabled;
    private boolean isVoipPushNotificationEnabled;

    public UserSmartDevice() {
        // Geo counts as enabled for every location mode except DISABLED.
        this(VuezoneModel.getUserIDFromMemoryOrPreferences(),
                AppSingleton.getInstance().getCurrentLocationMode() != LocationMode.DISABLED,
                VuezoneModel.getActualPushToken(),
                VuezoneModel.isPushNotificationsEnabled(),
                VuezoneModel.isVoIPPushNotificationsEnabled());
    }

    public UserSmartDevice(String userId,
                           boolean geoEnabled,
                           String pushToken,
                           boolean pushNotificationEnabled,
                           boolean voipPushNotificationEnabled) {
        this.userId = userId;
        isGeoEnabled = geoEnabled;
        this.pushToken = pushToken;
        isPushNotificationEnabled = pushNotificationEnabled;
        isVoipPushNotificationEnabled = voipPushNotificationEnabled;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isGeoEnabled() {
        return isGeoEnabled;
    }

    public void setGeoEnabled(boolean geoEnabled) {
        isGeoEnabled = geoEnabled;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isPushNotificationEnabled() {
        return isPushNotificationEnabled;
    }

    public void setPushNotificationEnabled(boolean pushNotificationEnabled) {
        isPushNotificationEnabled = pushNotificationEnabled;
    }

    public boolean isVoipPushNotificationEnabled() {
        return isVoipPushNotificationEnabled;
    }

    public void setVoipPushNotificationEnabled(boolean voipPushNotificationEnabled) {
        isVoipPushNotificationEnabled = voipPushNotificationEnabled;
    }

    /**
     * The user id is not written; the device name and identifier come from AppSingleton and
     * DeviceIdentifierUtils instead. The same pushToken fills both pushToken and voipPushToken.
     * When it is null, org.json's put removes the key, so both keys are then missing.
     */
    public JSONObject getUserPushNotificationsJson() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is swallowed, so the object is returned with whatever fields were added
        // before it.
        try {
            jsonObject.put("name",AppSingleton.getInstance().getDeviceName());
            jsonObject.put("geoEnabled",isGeoEnabled);
            jsonObject.put("uuid",DeviceIdentifierUtils.getDeviceIdentifier());
            jsonObject.put("pushToken",pushToken);
            JSONObject platform = new JSONObject();
            platform.put("os","Android");
            // SDK_INT is stored as a number, not a string.
            platform.put("version",Build.VERSION.SDK_INT);
            platform.put("model",Build.MODEL);
            platform.put("arloVersion","2.7.12_25660");
            jsonObject.put("platform",platform);
            jsonObject.put("pushNotification",getNotificationJson(isPushNotificationEnabled));
            jsonObject.put("voipPushToken", pushToken);
            jsonObject.put("voipNotification",getNotificationJson(isVoipPushNotificationEnabled));
        } catch (JSONException ignored) {}

        return jsonObject;
    }

    /**
     * Builds an object holding the given enable flag and a duration fixed at 0.
     */
    private JSONObject getNotificationJson(boolean enableNotification) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("enable",enableNotification);
            jsonObject.put("duration",0);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    public static UserSmartDevice copyOf(UserSmartDevice userSmartDevice) {
        // A null source yields a fresh snapshot of the current settings rather than null, so
        // callers always get an instance back.
        return userSmartDevice == null ? new UserSmartDevice() : new UserSmartDevice(
                userSmartDevice.userId,
                userSmartDevice.isGeoEnabled,
                userSmartDevice.pushToken,
                userSmartDevice.isPushNotificationEnabled,
                userSmartDevice.isVoipPushNotificationEnabled
        );
    }

    public boolean sameAs(UserSmartDevice other) {
        // TextUtils.equals treats two null strings as equal, so two devices with no push token
        // still match; a null other never matches.
        return other != null
                && TextUtils.equals(userId, other.userId)
                && isGeoEnabled == other.isGeoEnabled
                && TextUtils.equals(pushToken, other.getPushToken())
                && isPushNotificationEnabled == other.isPushNotificationEnabled()
                && isVoipPushNotificationEnabled == other.isVoipPushNotificationEnabled();
    }
}
