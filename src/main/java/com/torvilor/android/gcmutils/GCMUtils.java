/*
 * Manages this device's GCM registration token and its enrolment with the server for push
 * notifications, plus localized labels for LED colour and blink frequency. register gets a token
 * from GCM on a background task and stores it in default SharedPreferences together with the app's
 * versionName. getSavedRegistrationIdValue returns the in-memory id from VuezoneModel, or else the
 * stored one only if it was saved under the current versionName. registerForPushNotifications
 * sends that token to the server, fetching one first on a first attempt, and
 * unregisterFromPushNotifications removes it. Two static task fields track the pending add and
 * remove; starting either cancels the other, and a call is ignored while its own kind is pending.
 */
package com.torvilor.android.gcmutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.geo.OnGCMTokenAddedListener;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.io.IOException;

public class GCMUtils {


    public static final String TAG = GCMUtils.class.getName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Non-null while an add request is pending; cleared in its callback or when
     * unregisterFromPushNotifications cancels it.
     */
    private static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> registerAsyncTask = null;

    private static AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> unregisterAsyncTask = null;

    public static void register(final Context context, final IAsyncResponseProcessor responseProcessor) {

        try {
            // Without Play services, failure is reported at once on the caller's thread.
            if (AppSingleton.getInstance().isGooglePlayServicesAvailable() == false) {
                Log.e(TAG, "Google Play services not available");
                responseProcessor.onHttpFinished(false, -1, null);
            } else {

                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);



                // gcm.register is a blocking network call, so it runs in doInBackground, and
                // responseProcessor is called on that background thread, not the main thread.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {

                        try {

                            final String token = gcm.register(AppSingleton.GCM_PROJECT_NUMBER);
                            // The token is saved before success is reported, so the follow-up call
                            // in registerForPushNotifications can read it back through
                            // getSavedRegistrationIdValue.
                            saveRegistrationIdValue(token);
                            responseProcessor.onHttpFinished(true, -1, null);

                        } catch (IOException e) {

                            if(e.getMessage() != null)
                                Log.e(TAG, "Registration Error - " + e.getMessage());
                            else
                                Log.e(TAG, "Registration Error - ");

                            responseProcessor.onHttpFinished(false, -1, null);
                        }

                        return true;
                    }
                }.execute(null, null, null);
            }
        }catch (Throwable t){
            if(t.getMessage() != null)
                Log.e(TAG, "Error " + t.getMessage());
            else
                Log.e(TAG, "Error in GCM Register");

            responseProcessor.onHttpFinished(false, -1, null);
        }
    }

    public static void registerForPushNotifications(final Context context, final boolean firstAttempt, final OnGCMTokenAddedListener listener){

        //Cancel a pending unregister of the token before registering.
        if(unregisterAsyncTask != null){
            unregisterAsyncTask.cancel(true);
            unregisterAsyncTask = null;
        }

        // While an add is pending this call does nothing, and its listener is never called.
        if(registerAsyncTask == null) {
            final String registrationId = getSavedRegistrationIdValue();

            if (registrationId != null) {

                // true asks the server to add the token; the returned task is kept so that an
                // unregister can cancel it.
                registerAsyncTask = HttpApi.getInstance().managePushNotificationToken(registrationId, true,

                        new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String errMessage) {

                                if (success) {
                                    Log.i(TAG, "RegistrationId successfully added ");
                                    // The id is cached in VuezoneModel only after the server has
                                    // accepted it.
                                    VuezoneModel.setGcmRegistrationId(registrationId);
                                } else {
                                    Log.e(TAG, "Error while adding registrationId");
                                }

                                if(listener != null){
                                    listener.onPushTokenRequestCompleted(success);
                                }

                                registerAsyncTask = null;
                            }
                        }
                );

            } else {

                // With no token, a first attempt asks GCM for one and, on success, calls itself
                // again with firstAttempt false. If that second pass still finds no token, it
                // fails instead of looping, so each chain requests at most one GCM registration.
                if (firstAttempt) {
                    register(context, new IAsyncResponseProcessor() {
                        @Override
                        public void onHttpFinished(boolean success, int id, String errMessage) {
                            if (success) {
                                registerForPushNotifications(context, false, listener);
                            } else {
                                if (listener != null) {
                                    listener.onPushTokenRequestCompleted(false);
                                }
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Failed registering device on GCM.");
                    if (listener != null) {
                        listener.onPushTokenRequestCompleted(false);
                    }
                }

            }
        }
    }

    public static void unregisterFromPushNotifications(final Context context){

        //Cancel a pending register of the token before unregistering.
        if(registerAsyncTask != null){
            registerAsyncTask.cancel(true);
            registerAsyncTask = null;
        }

        // With no saved id, or while a remove is already pending, nothing is sent.
        if(unregisterAsyncTask == null) {
            final String registrationId = getSavedRegistrationIdValue();

            if (registrationId != null) {

                unregisterAsyncTask = HttpApi.getInstance().managePushNotificationToken(registrationId, false,

                        new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String errMessage) {

                                if (success) {
                                    Log.i(TAG, "RegistrationId successfully deleted");
                                    // Only the VuezoneModel copy is cleared; the id in
                                    // SharedPreferences stays, so getSavedRegistrationIdValue can
                                    // still return it under the same versionName.
                                    VuezoneModel.setGcmRegistrationId(null);
                                } else
                                    Log.e(TAG, "Error while deleting registrationId");

                                unregisterAsyncTask = null;
                            }
                        }
                );
            }
        }
    }

    /**
     * toString gives a localized label read from AppSingleton resources, so name() stays the
     * stable identifier; every constant has its own case, so default is never reached.
     */
    public enum LIGHT_COLOR {
        none,
        green,
        yellow,
        red,
        blue,
        white;

        @Override
        public String toString() {

            String string;

            switch (this) {
                case none:
                    string = AppSingleton.getInstance().getString(
                            R.string.label_none);
                    break;
                case green:
                    string = AppSingleton.getInstance().getString(
                            R.string.common_word_color_green);
                    break;
                case yellow:
                    string = AppSingleton.getInstance().getString(
                            R.string.common_word_color_yellow);
                    break;
                case blue:
                    string = AppSingleton.getInstance().getString(R.string.common_word_color_blue);
                    break;
                case red:
                    string = AppSingleton.getInstance().getString(R.string.common_word_color_red);
                    break;
                case white:
                    string = AppSingleton.getInstance().getString(
                            R.string.common_word_color_white);
                    break;
                default:
                    string = AppSingleton.getInstance().getString(
                            R.string.common_word_color_green);
                    break;
            }

            return string;
        }
    }

    /**
     * As with LIGHT_COLOR, toString gives a localized label, every constant has its own case, and
     * default is never reached.
     */
    public enum LIGHT_FREQUENCY {
        low,
        medium,
        high;

        @Override
        public String toString() {

            String string;

            switch (this) {
                case low:
                    string = AppSingleton.getInstance()
                            .getString(R.string.system_settings_notifications_label_led_blinking_frequency_low);
                    break;
                case medium:
                    string = AppSingleton.getInstance()
                            .getString(R.string.system_settings_notifications_label_led_blinking_frequency_medium);
                    break;
                case high:
                    string = AppSingleton.getInstance()
                            .getString(R.string.system_settings_notifications_label_led_blinking_frequency_high);
                    break;
                default:
                    string = AppSingleton.getInstance()
                            .getString(R.string.system_settings_notifications_label_led_blinking_frequency_medium);
                    break;
            }

            return string;
        }
    }

    /**
     * The in-memory id wins; otherwise the stored id is used only when its saved versionName
     * equals the current one, so after an app update changes versionName this returns null and a
     * fresh GCM registration is needed.
     */
    public static String getSavedRegistrationIdValue() {

        String registrationId = VuezoneModel.getGcmRegistrationId();

        if(registrationId == null){

            String currentVersionName = getCurrentVersionName();
            String savedVersionName = getSavedVersionName();

            if (savedVersionName != null && currentVersionName.equals(savedVersionName)) {

                SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());

                registrationId = savedValues.getString("com.torvilor.android.GCM_REGISTRATION_ID", null);
            }

        }

        return registrationId;
    }
    
    /**
     * Writes the token and the current versionName under fixed keys; commit writes synchronously,
     * which suits its only caller, a background task.
     */
    private static void saveRegistrationIdValue(String registrationId) {


        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());

        SharedPreferences.Editor editor = savedValues.edit();

        editor.putString("com.torvilor.android.GCM_REGISTRATION_ID", registrationId);

        String sVersionName = getCurrentVersionName();

        editor.putString("com.torvilor.android.GCM_REGISTRATION_ID_APP_VERSION_NAME", sVersionName);

        editor.commit();
    }

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    private static String getCurrentVersionName() {

        String sVersionName = null;

        try {

            sVersionName = AppSingleton.getInstance().getPackageManager().getPackageInfo(AppSingleton.getInstance().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return sVersionName;
    }

    /**
     * Null when no token has been saved yet.
     */
    private static String getSavedVersionName() {

        SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(AppSingleton.getInstance());

        String sVersionName = savedValues.getString("com.torvilor.android.GCM_REGISTRATION_ID_APP_VERSION_NAME", null);

        return sVersionName;
    }
}
