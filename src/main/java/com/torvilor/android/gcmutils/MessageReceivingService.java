/*
 * Turns an incoming push message into app actions. processNotification parses the message from a
 * bundle or a raw string and picks one path: it hands the message to
 * ArloDevicePushNotificationUtils when it belongs to the signed-in user, reports the location
 * status and refreshes geo locations for an Arlo6 action, or posts a system notification that
 * opens SplashActivity for an Arlo5 action. getCurrentUserId supplies the user check, and
 * postNotification builds and shows the notification. The static Handler is shared across calls
 * and delivers the geofencing callbacks.
 */
package com.torvilor.android.gcmutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvilor.android.R;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.geo.GeofencingApi;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.location.LocationProviderReceiver;
import com.torvilor.android.geo.receiver.OnGeoLocationsFetchedCallback;
import com.torvilor.android.geo.receiver.OnLocationEnabledReportedCallback;
import com.torvilor.android.logger.Log;
import com.torvilor.android.smartanalytics.ArloDevicePushNotificationUtils;
import com.torvilor.android.smartanalytics.ArloSmartPendingIntentCreator;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.NotificationUtils;
import com.torvilor.android.utils.VuezoneModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class MessageReceivingService extends Service {

    public static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static final String TAG = MessageReceivingService.class.getName();

    /**
     * Created on the first Arlo6 message with the no-argument Handler constructor, so it binds to
     * the Looper of the thread that handled that first message and is reused for every later one.
     */
    private static Handler callbackHandler;

    /**
     * Extras win over sMessage: when both are given, only the bundle is parsed, and when both are
     * null the message stays unparsed. Branch order matters, because a smart message for the
     * current user is handled before the Arlo6 and Arlo5 checks. Any exception in parsing or
     * dispatch is printed and swallowed, so a bad message is dropped.
     */
    protected static void processNotification(Bundle extras, String sMessage, final Context context) {

        final GCMMessage message = new GCMMessage();
        try {
            if (extras != null) {
                Map<String, String> data = new HashMap<>();
                // Every extra is read with getString, so a value stored under a non-string type
                // reaches the map as null.
                for (String key : extras.keySet()) data.put(key, extras.getString(key));
                message.parseMessage(data);
            }
            else if (sMessage != null)
                message.parseMessage(sMessage);
            Log.d(TAG, "Local userId: " + getCurrentUserId(context));

            if (ArloDevicePushNotificationUtils.getInstance().isArloSmartMessage(message) && message.getUserId().equals(getCurrentUserId(context))) {
                ArloDevicePushNotificationUtils.getInstance().handleMessage(context, message);
            } else if (message.getArloAction() == GCMMessage.ARLO_ACTION.Arlo6) {
                Log.d(TAG, "Processing Arlo6");
                // Any mode other than DISABLED counts as enabled.
                final boolean locationEnabled = LocationProviderReceiver.getLocationMode() != LocationMode.DISABLED;
                if (callbackHandler == null) {
                    callbackHandler = new Handler();
                }

                // The two calls are chained: locations are fetched only after the enabled state
                // has been reported, whatever result code comes back.
                GeofencingApi.getInstance().reportDeviceLocationEnabled(locationEnabled, new OnLocationEnabledReportedCallback() {
                    @Override
                    public void onLocationEnabledReportedCallback(int resultCode) {
                        // After reporting devices location status, fetch the current list of locations
                        GeofencingApi.getInstance().getLocations(new OnGeoLocationsFetchedCallback.Receiver() {
                            @Override
                            public void onGeoLocationsFetched(String locationsString) {
                                // A non-null response is parsed as a JSON array into the geo
                                // location manager, and a parse error is only printed. Only a null
                                // response posts the splash notification.
                                if (locationsString != null) {
                                    try {
                                        JSONArray array = new JSONArray(locationsString);
                                        AppSingleton.getInstance().getGeoLocationManager().parseJsonResponseArray(array);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    // FLAG_ACTIVITY_NO_HISTORY keeps the splash screen out of the
                                    // back stack once the user leaves it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.setClass(context, SplashActivity.class);
                                    postNotification(intent, context, message);
                                }
                            }
                        }, callbackHandler, context);
                    }
                }, callbackHandler, context);
            } else if (message.getArloAction() == GCMMessage.ARLO_ACTION.Arlo5) {
                // This is the same splash intent as the Arlo6 fallback, but it is posted at once,
                // without any location work.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setClass(context, SplashActivity.class);
                postNotification(intent, context, message);
            } else if (message.getUserId() != null && message.getUserId().equals(getCurrentUserId(context))) {
                ArloDevicePushNotificationUtils.getInstance().handleMessage(context, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the id held by VuezoneModel and falls back to the userId entry in the private
     * "Phoenix" preferences. It returns null when neither has one, so the user checks in
     * processNotification then fail.
     */
    private static String getCurrentUserId(Context context) {
        String curUserId = VuezoneModel.getUserID();
        if (curUserId == null) {
            SharedPreferences settings = context.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            curUserId = settings.getString(Constants.PREFERENCES_NAMES.userId.name(), null);
        }
        return curUserId;
    }

    /**
     * The notification uses the app name as its title and the localized text as both content and
     * expanded big text. It is cancelled automatically when tapped.
     */
    private static void postNotification(Intent intentAction, Context context, GCMMessage message) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String sMessage = message.getLocalizedMessage(context);
        // Each "%@" takes the next parameter in order: "%@ at %@" with ["Home","Office"] gives
        // "Home at Office". Extra parameters are ignored, and missing ones leave "%@".
        // Each parameter is quoted, so '$' and '\' in it are kept as literal text.
        if (sMessage.contains("%@") && message.getAlert() != null && message.getAlert().getListLocParameters() != null)
            for (String locParam : message.getAlert().getListLocParameters()) {
                sMessage = sMessage.replaceFirst("%@", Matcher.quoteReplacement(locParam));
            }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(sMessage).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage));

        NotificationUtils.getInstance().setNotificationPreferences(mBuilder);
        if (intentAction != null) {
            // FLAG_CANCEL_CURRENT replaces any matching pending intent with this one, and
            // FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, ArloSmartPendingIntentCreator.getPendingIntentRequestCode(), intentAction, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }
        // Only a positive count sets the number on the notification; zero or a negative count
        // leaves it unset.
        if (message.getCount() > 0)
            mBuilder.setNumber(message.getCount());
        Notification notification = mBuilder.getNotification();
        // Posting with the message's notification id replaces any notification already shown under
        // the same id.
        mNotificationManager.notify(message.getNotificationId(), notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
