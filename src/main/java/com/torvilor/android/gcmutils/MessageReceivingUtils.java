/*
 * Routes an incoming push: it parses the payload into a GCMMessage, tests it in a fixed order, and
 * then hands it to the smart-notification utility, calls the geolocation API, posts a system
 * notification, or shows an incoming doorbell call. The order matters, because the smart-message
 * test for the current user comes first, so such a message never reaches the action branches below
 * it. postNotification builds a notification whose text comes from getLocalizedMessage and whose
 * id comes from getNotificationId. Any exception during routing is printed and swallowed.
 */
package com.torvilor.android.gcmutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torvilor.android.R;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.geo.location.LocationMode;
import com.torvilor.android.geo.location.LocationProviderReceiver;
import com.torvilor.android.logger.Log;
import com.torvilor.android.sip.DoorbellCallsHolder;
import com.torvilor.android.smartanalytics.ArloDevicePushNotificationUtils;
import com.torvilor.android.smartanalytics.ArloSmartPendingIntentCreator;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.NotificationUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageReceivingUtils {

    public static final String TAG = MessageReceivingUtils.class.getName();
    public static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * The map payload wins over extraData when both are given, and if both are null the message
     * keeps its defaults. Parse failures rethrown by GCMMessage land in the catch below, so
     * nothing is posted.
     */
    protected static void processNotification(Map<String, String> data, String extraData, Context appContext) {

        final GCMMessage message = new GCMMessage();

        try {
            if (data != null) {
                message.parseMessage(data);
            } else if (extraData != null) {
                message.parseMessage(extraData);
            }

            Log.d(TAG, "Local userId: " + getCurrentUserId(appContext));
            // Check if is Arlo Smart message
            if (ArloDevicePushNotificationUtils.getInstance().isArloSmartMessage(message) &&
                    message.getUserId().equals(getCurrentUserId(appContext))) {
                // Reached only for smart messages whose userId matches the signed-in user; other
                // smart messages continue down the chain.
                ArloDevicePushNotificationUtils.getInstance().handleMessage(appContext, message);
            } else if (message.getArloAction() == GCMMessage.ARLO_ACTION.Arlo6) {
                Log.d(TAG,"Processing Arlo6");
                // Any location mode other than DISABLED counts as enabled.
                boolean locationEnabled = LocationProviderReceiver.getLocationMode() != LocationMode.DISABLED;
                // The enabled flag is reported first, and the geo locations are reloaded only from
                // its completion callback, so the two requests run in sequence.
                HttpApi.getInstance().reportGeoDeviceLocationEnabled(locationEnabled, result -> HttpApi.getInstance().loadGeoLocations(new IAsyncSSEResponseProcessor() {
                    @Override
                    public void parseJsonResponseObject(JSONObject json) {

                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray json) {
                        AppSingleton.getInstance().getGeoLocationManager().parseJsonResponseArray(json);
                    }

                    @Override
                    public void onHttpSSEFailed(boolean requestOk, int statusCode,
                                                String responseString, String httpResponseHeader) {
                        // A streamed failure is routed into the same failure path as a finished
                        // request.
                        onHttpFinished(false, statusCode, responseString);
                    }

                    @Override
                    public void onHttpFinished(boolean requestOk, int statusCode, String responseString) {
                        // A notification is posted only when the reload fails; a successful reload
                        // stays silent.
                        if (!requestOk) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setClass(appContext, SplashActivity.class);
                            postNotification(intent, appContext, message);
                        }
                    }
                }));
            } else if (message.getArloAction() == GCMMessage.ARLO_ACTION.Arlo5) {

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setClass(appContext, SplashActivity.class);
                postNotification(intent, appContext, message);

            } else if (message.getArloAction() == GCMMessage.ARLO_ACTION.ArloGeoReboot) {

                // Opens the store link sent in the alert when it is present and non-empty, and
                // otherwise a fixed store URI.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                if(message.getAlert() != null && !TextUtils.isEmpty(message.getAlert().getAppStoreLink())) {
                    goToMarket.setData(Uri.parse(message.getAlert().getAppStoreLink()));
                }else {
                    goToMarket.setData(Uri.parse("market://details?id=com.arlo.app"));
                }
                postNotification(goToMarket, appContext, message);

            } else if (message.getUserId() != null && message.getUserId().equals(getCurrentUserId(appContext))) {

                // Non-smart messages that still belong to the current user go to the same handler;
                // a null userId skips this branch.
                ArloDevicePushNotificationUtils.getInstance().handleMessage(appContext, message);
            } else if (message.getDoorbellCallInfo() != null) {
                // Posted to the main looper so the incoming call is created on the main thread,
                // whichever thread delivered the push.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> DoorbellCallsHolder.getInstance().createAndShowIncomingCall(message.getDoorbellCallInfo()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefers the in-memory user id and falls back to the one saved in the Phoenix preferences,
     * returning null when neither is set.
     */
    private static String getCurrentUserId(Context appContext) {
        String currentUserId = VuezoneModel.getUserID();

        if (currentUserId == null) {
            SharedPreferences prefs = appContext.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            currentUserId= prefs.getString(Constants.PREFERENCES_NAMES.userId.name(), null);
        }

        return currentUserId;
    }

    /**
     * Builds and shows one notification titled with the app name, using the localized text as both
     * the short and the expanded body.
     */
    private static void postNotification(Intent notificationIntent, Context context, GCMMessage message) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message_body = message.getLocalizedMessage(context);
        // Any %@ placeholders left in the text get the loc parameters in order, e.g. "%@ entered
        // %@" with ["Front", "Home"] becomes "Front entered Home". quoteReplacement keeps a $ or \
        // in a parameter literal, and surplus parameters find nothing to replace.
        if (message_body.contains("%@")) {
            if (message.getAlert() != null && message.getAlert().getListLocParameters() != null) {
                // Replace each %@ placeholder with the next parameter in order
                for (String param : message.getAlert().getListLocParameters()) {
                    message_body = message_body.replaceFirst("%@", Matcher.quoteReplacement(param));
                }
            }
        }

        String contentTitle = context.getString(R.string.app_name);
        String messageText = message_body;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id());

        mBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(contentTitle)
                .setContentText(messageText)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

        // From O on, the channel passed to the builder governs notification behaviour, so
        // builder-level preferences are applied only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // pre Oreo - setup custom options
            NotificationUtils.getInstance().setNotificationPreferences(mBuilder);
        }

        if (notificationIntent != null) {
            // FLAG_CANCEL_CURRENT cancels any existing pending intent with the same request code
            // before this one is created, and FLAG_ONE_SHOT lets it fire only once.
            int requestCode = ArloSmartPendingIntentCreator.getPendingIntentRequestCode();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
        }

        // The count is -1 when absent, so a badge number is set only for positive counts.
        if (message.getCount() > 0) {
            mBuilder.setNumber(message.getCount());
        }

        Notification notification = mBuilder.getNotification();
        // Notifying with an id already in use replaces that notification, so messages with the
        // same getNotificationId value collapse into one.
        mNotificationManager.notify(message.getNotificationId(), notification);
    }

}
