/*
 * Keeps a Baidu push registration token in the in-memory model and in default shared preferences,
 * stored together with the app version name current at save time. registerForPushNotifications
 * reuses a token found by getSavedTokenValue, otherwise starts Baidu push work and leaves the
 * listener pending in a static field. The pending listener is answered by
 * onBaiduRegistrationFailed or by a later register call that finds a token. A token saved by
 * saveTokenValue is returned from preferences only while the installed version name still matches.
 * A separate "bind_flag" preference records a bind state as "ok" or "not".
 */
package com.torvilor.android.gcmutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushManager;
import com.torvilor.android.geo.OnPushTokenAddedListener;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class BaiduUtils {

    /**
     * Pending listener shared by the register and failure methods; it is set to null after each
     * report, so one listener is told the outcome at most once.
     */
    private static OnPushTokenAddedListener mListener;
    public final static String TAG = BaiduUtils.class.getName();

    public static void registerForPushNotifications(OnPushTokenAddedListener listener) {
        // A null argument keeps any earlier pending listener, so that listener still receives the
        // outcome.
        if (listener != null)
            mListener = listener;

        String registrationId = getSavedTokenValue();
        // With no usable token, registration is started asynchronously and nothing is reported
        // here; the listener stays pending.
        if (registrationId == null) {
            // 0: log in with the API key
            PushManager.startWork(AppSingleton.getInstance(), 0, AppSingleton.BAIDU_API_KEY);
        } else {
            VuezoneModel.setBaiduToken(registrationId);

            if (mListener != null) {
                mListener.onPushTokenRequestCompleted(true);
            }
            // Clearing the listener here stops a later failure callback from notifying it a second
            // time.
            mListener = null;
        }
    }

    public static void onBaiduRegistrationFailed() {
        if (mListener != null) {
            mListener.onPushTokenRequestCompleted(false);
        }
        mListener = null;
        // Stopping push work means the next register call without a saved token starts it again
        // from scratch.
        PushManager.stopWork(AppSingleton.getInstance());
    }

    public static void unregisterFromPushNotifications() {
        String registrationId = getSavedTokenValue();
        // The version-name preference is kept, but with the token key removed the preference
        // lookup yields null.
        if (registrationId != null) {
            PushManager.stopWork(AppSingleton.getInstance());
            VuezoneModel.setBaiduToken(null);
            PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance()).edit().remove("com.torvilor.android.BAIDU_TOKEN").commit();
        }
    }

    public static String getSavedTokenValue() {

        String token = VuezoneModel.getBaiduToken();
        // A token already in memory wins and is never checked against the app version.
        if (token == null) {
            // Example: a token saved under version name 2.0 is ignored once the installed version
            // name is 2.1, so registration starts anew.
            String currentVersionName = getCurrentVersionName();
            String registeredVersionName = getSavedVersionName();

            // a token stored by another app version is not reused
            if (registeredVersionName == null || !currentVersionName.equals(registeredVersionName)) {
                return null;
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());
            return prefs.getString("com.torvilor.android.BAIDU_TOKEN", null);
        }

        return token;
    }

    public static void saveTokenValue(String registrationId) {
        VuezoneModel.setBaiduToken(registrationId);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.torvilor.android.BAIDU_TOKEN", registrationId);
        // Saving the version name beside the token lets getSavedTokenValue discard the token after
        // an app update.
        editor.putString("com.torvilor.android.BAIDU_TOKEN_APP_VERSION_NAME", getCurrentVersionName());
        editor.commit();
    }

    private static String getCurrentVersionName() {
        // Stays null if the package manager cannot find this app's own package; the exception is
        // only printed.
        String currentVersionName = null;
        try {
            PackageInfo packageInfo = AppSingleton.getInstance().getPackageManager().getPackageInfo(AppSingleton.getInstance().getPackageName(), 0);
            currentVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersionName;
    }

    private static String getSavedVersionName() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());
        return prefs.getString("com.torvilor.android.BAIDU_TOKEN_APP_VERSION_NAME", null);
    }

    /**
     * Reads a string from the application's manifest meta-data; a null context or name, an unknown
     * package, a missing bundle, or a missing key all give null.
     */
    public static String getMetaValue(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (appInfo != null) {
                bundle = appInfo.metaData;
            }
            if (bundle != null) {
                value = bundle.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }

    public static boolean hasBind(Context context) {
        boolean flag = false;
        // Any value other than "ok" (case ignored), including the empty default when nothing was
        // stored, counts as not bound.
        String flagStr = PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", "");
        if ("ok".equalsIgnoreCase(flagStr)) {
            flag = true;
        }
        return flag;
    }

    public static void setBind(Context context, boolean flag) {
        // false is written as "not" rather than removing the key; hasBind treats both the same
        // way.
        String flagStr = "not";
        if (flag) {
            flagStr = "ok";
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("bind_flag", flagStr);
        editor.commit();
    }
}
