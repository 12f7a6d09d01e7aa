/*
 * Obtains a Firebase instance-ID token for push messages, keeps it in the model, and reports the
 * outcome through callbacks. registerForPushNotifications first looks for a token in memory or
 * preferences. If none is found and registration is allowed, register fetches one asynchronously.
 * On success it calls registerForPushNotifications again with registration disallowed, so the
 * recursion goes at most one level deep. onNewTokenGenerated stores a refreshed token and, for a
 * logged-in user, sends it to the user's smart-device record. Two enums give localized labels for
 * notification light colours and blink frequencies.
 */
package com.torvilor.android.gcmutils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.torvilor.android.R;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.geo.OnPushTokenAddedListener;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

public class FCMUtils {
    public final static String TAG = FCMUtils.class.getName();

    /**
     * Each path reports through processor with error code -1 and a null message, so only the
     * boolean carries the outcome.
     */
    public static void register(Context context, final IAsyncResponseProcessor processor) {

        try {
            // Without Play services the failure is reported at once and Firebase is never
            // contacted.
            if (!AppSingleton.getInstance().isGooglePlayServicesAvailable()) {
                Log.e(TAG, "Google Play services not available");
                processor.onHttpFinished(false, -1, null);
            } else {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                // A failed task leaves any stored token untouched.
                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "Registration: getInstanceId failed", task.getException());
                                    processor.onHttpFinished(false, -1, null);
                                    return;
                                }
                                // The token is stored before success is reported, so code run from
                                // the success callback can read it from the model.
                                VuezoneModel.setFcmRegistrationId(task.getResult().getToken());
                                processor.onHttpFinished(true, -1, null);
                            }
                        });
            }

        } catch (Throwable e) {
            // Any throwable raised while starting the request, errors included, becomes a failed
            // result instead of propagating to the caller.
            if (e.getMessage() != null) {
                Log.e(TAG, "Error " + e.getMessage());
            } else {
                Log.e(TAG, "Error in GCM Register");
            }
            processor.onHttpFinished(false, -1, null);
        }
    }


    public static void registerForPushNotifications(final Context context, boolean allowRegister, final OnPushTokenAddedListener listener) {
        // A token that is already known is set in the model again and reported as success straight
        // away, with no network request.
        String registrationId = VuezoneModel.getFcmRegistrationIdFromMemoryOrPreferences();

        if (registrationId != null) {
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "registrationId - " + registrationId);
            }
            VuezoneModel.setFcmRegistrationId(registrationId);
            if (listener != null) {
                listener.onPushTokenRequestCompleted(true);
            }
        } else if (allowRegister) {
            register(context, new IAsyncResponseProcessor() {
                @Override
                public void onHttpFinished(boolean success, int errorCode, String message) {
                    if (success) {
                        // Retrying with allowRegister false means a token still missing after a
                        // successful fetch lands in the failure branch instead of recursing again.
                        registerForPushNotifications(context, false, listener);
                    } else {
                        if (listener != null) {
                            listener.onPushTokenRequestCompleted(false);
                        }
                    }
                }
            });
        } else {
            // Reached when no token exists and registration is not allowed, which includes the
            // retry after a fetch.
            Log.e(TAG, "Failed registering device on FCM.");
            if (listener != null) {
                listener.onPushTokenRequestCompleted(false);
            }
        }
    }

    public static void unregisterFromPushNotifications(Context context) {
    }

    public static void onNewTokenGenerated(String newFCMToken) {
        VuezoneModel.setFcmRegistrationId(newFCMToken);
        // For a logged-out user the token is only kept locally; the smart-device update with the
        // new push token runs only when logged in.
        if (VuezoneModel.isLoggedIn()) {
            AppSingleton.getInstance().getSmartDevicesManager().getUserSmartDeviceUpdater().withPushToken(newFCMToken).update();
        }
    }

    public enum LIGHT_COLOR {
        none, green, yellow, red, blue, white;

        @Override
        public String toString() {
            switch (this) {
                case none:
                    return AppSingleton.getInstance().getString(R.string.label_none);
                case green:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_green);
                case yellow:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_yellow);
                case red:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_red);
                case blue:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_blue);
                case white:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_white);
                // Every constant has its own case; default exists only because the method must
                // return a value, and it repeats the green label.
                default:
                    return AppSingleton.getInstance().getString(R.string.common_word_color_green);
            }
        }
    }

    public enum LIGHT_FREQUENCY {
        low, medium, high;

        @Override
        public String toString() {
            switch (this) {
                case low:
                    return AppSingleton.getInstance().getString(R.string.system_settings_notifications_label_led_blinking_frequency_low);
                case medium:
                    return AppSingleton.getInstance().getString(R.string.system_settings_notifications_label_led_blinking_frequency_medium);
                case high:
                    return AppSingleton.getInstance().getString(R.string.system_settings_notifications_label_led_blinking_frequency_high);
                default:
                    // As with the colours, default only satisfies the return requirement and
                    // repeats the medium label.
                    return AppSingleton.getInstance().getString(R.string.system_settings_notifications_label_led_blinking_frequency_medium);
            }
        }
    }
}
