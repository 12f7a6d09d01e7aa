/*
 * Handles the broadcasts fired from smart-detection notifications: sending a feedback answer,
 * releasing a cached thumbnail when a notification is dismissed, opening the app, and switching
 * the thumbnail between a cropped and a full view. Each branch of onReceive reads its values from
 * intent extras, takes the thumbnail from the MessageReceivingService cache by notification id or
 * downloads it from the thumbnail URL on a background executor, crops or outlines the region, and
 * reposts the notification under the same id. The notifications built by postNotification,
 * postNotificationTest and postNotificationZoom carry PendingIntents whose actions point back
 * here, so every button press re-enters onReceive with the extras written below. A static set of
 * recording ids stops a second feedback send for one recording while the first is in flight.
 */
package com.torvilor.android.smartanalytics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.gcmutils.MessageReceivingService;
import com.torvilor.android.logger.Log;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

public class ArloSmartFeedbackReceiver extends BroadcastReceiver {

    private static final String TAG = ArloSmartFeedbackReceiver.class.getSimpleName();

    /**
     * Action strings set on the PendingIntents built below and matched again in onReceive, so the
     * sender and the dispatcher stay in step only through these constants.
     */
    public static final String ACTION_SMART_FEEDBACK = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_SMART_FEEDBACK";
    public static final String ACTION_SMART_REMOVED = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_SMART_REMOVED";
    public static final String ACTION_RUN_APP = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_RUN_APP";
    public static final String ACTION_RUN_APP_FOR_FEEDBACK = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_RUN_APP_FOR_FEEDBACK";
    /**
     * ACTION_ZOOM reposts the thumbnail cropped to the region, and ACTION_ZOOM_OUT reposts the
     * full thumbnail with the region drawn on it.
     */
    public static final String ACTION_ZOOM = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_ZOOM";
    public static final String ACTION_ZOOM_OUT = "com.torvilor.android.ArloSmartFeedbackReceiver.ACTION_ZOOM_OUT";
    /**
     * Recording ids whose feedback request has not yet reported back. Static, so the state is kept
     * across receiver instances in the same process. All access goes through the two helpers
     * below, which lock on the set itself.
     */
    private static HashSet<String> runningRequests = new HashSet<>();

    /**
     * Adds the id when running is true and removes it otherwise. Adding an id already present or
     * removing one that is absent leaves the set unchanged.
     */
    private void setRequestRunning(String uniqueid, boolean running) {
        synchronized (runningRequests) {
            if (running) {
                runningRequests.add(uniqueid);
            } else {
                runningRequests.remove(uniqueid);
            }
        }
    }

    /**
     * Read by the feedback branch just before it marks the id as running, so a second tap on the
     * same recording's button is ignored until the callback clears it.
     */
    private boolean isRequestRunning(String uniqueid) {
        synchronized (runningRequests) {
            return runningRequests != null && runningRequests.contains(uniqueid);
        }
    }

    /**
     * Broadcast receiver for notification button actions
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent has no action to dispatch on, so nothing is done.
        if(intent == null){
            return;
        }
        //handles feedback response
        if (intent.getAction().equals(ACTION_SMART_FEEDBACK)) {
            final String createdDate = intent.getStringExtra("com.torvilor.android.CREATED_DATE");
            // A missing timestamp arrives as 0 and is passed on unchanged to sendFeedback and to
            // any intents built from it.
            final long utcCreatedDate = intent.getLongExtra("com.torvilor.android.UTC_REATED_DATE", 0);
            final String category = intent.getStringExtra("com.torvilor.android.CATEGORY");
            final String uniqueid = intent.getStringExtra("com.torvilor.android.RECORDING_UNIQUE_ID");
            // -1 marks a missing notification id. The check below then skips both the feedback
            // send and the repost.
            int notificationId = intent.getIntExtra("com.torvilor.android.NOTIFICATION_ID", -1);

            Log.d(TAG, "Catched Arlo Smart Peding Intent: " + uniqueid + "/" + category);

            // Example: two quick taps on the same recording. The first finds the id absent, marks
            // it and sends. The second finds it present and does nothing until onFeedbackSent
            // removes it.
            if (notificationId != -1 && !isRequestRunning(uniqueid)) {
                setRequestRunning(uniqueid, true);
                // The Handler is created on the thread running onReceive, which is where
                // sendFeedback is given to deliver its callback. The flag is cleared whatever the
                // outcome, so a failed send can be tried again.
                ArloSmartApi.getInstance().sendFeedback(uniqueid, createdDate, utcCreatedDate, category,
                        new OnArloSmartFeedbackSentCallback.Receiver() {
                            @Override
                            public void onFeedbackSent(boolean success) {
                                Log.d(TAG, "VA Feedback success: " + success);
                                setRequestRunning(uniqueid, false);
                            }
                        }, new Handler(), context);


                // The notification is rebuilt straight away with the extras it was posted with. It
                // does not wait for the feedback result.
                String text = intent.getStringExtra("com.torvilor.android.CONTENT_TEXT");
                String bigText = intent.getStringExtra("com.torvilor.android.BIG_SUMMARY_TEXT");
                String bigTitle = intent.getStringExtra("com.torvilor.android.BIG_CONTENT_TITLE");
                String region = intent.getStringExtra("com.torvilor.android.REGION");
                String thumbnailUrl = intent.getStringExtra("com.torvilor.android.THUMBNAIL_URL");
                boolean zoomed = intent.getBooleanExtra("com.torvilor.android.ZOOMED", false);

                // Uses the bitmap cached for this notification id if one is still held. It may be
                // gone, for example after an ACTION_SMART_REMOVED broadcast.
                Bitmap thumbnail = MessageReceivingService.getBitmap(notificationId);
                if (thumbnail != null) {
                    // A null region or "0,0,0,0" means there is nothing to mark, so the picture is
                    // used as is. Otherwise the ZOOMED extra keeps the view the user had: cropped
                    // when true, outlined when false.
                    if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                        if(zoomed){
                            thumbnail = ArloSmartThumbnailProcessor.getInstance().zoom(region, thumbnail, context);
                        } else {
                            thumbnail = ArloSmartThumbnailProcessor.getInstance().drawRegion(region, thumbnail, true, context);
                        }
                    }
                    // Reposting under the same notificationId replaces the notification the button
                    // was pressed on. It does not add a second one.
                    postNotification(text, bigText, bigTitle, notificationId, region, thumbnailUrl, thumbnail, zoomed, context);
                } else {
                    // With no cached bitmap, the thumbnail is fetched again from its URL, off the
                    // thread running onReceive.
                    if (thumbnailUrl != null) {
                        // The region, zoom and text locals are captured by this anonymous task.
                        // That only compiles because none of them is reassigned after its
                        // declaration.
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                try {
                                    URL url = new URL(thumbnailUrl);
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.setDoInput(true);
                                    connection.connect();
                                    InputStream input = connection.getInputStream();
                                    // BitmapFactory.decodeStream returns null when the body is not
                                    // a decodable image. The region step below is still reached
                                    // with that value.
                                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                                    if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                                        if(zoomed){
                                            bitmap = ArloSmartThumbnailProcessor.getInstance().zoom(region, bitmap, context);
                                        } else {
                                            bitmap = ArloSmartThumbnailProcessor.getInstance().drawRegion(region, bitmap, true, context);
                                        }
                                    }
                                    return bitmap;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                // Runs with the task's result, which may be null, and posts
                                // through the same path as the cached case.
                                postNotification(text, bigText, bigTitle, notificationId, region, thumbnailUrl, bitmap, zoomed, context);
                            }
                        }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                    } else {
                        // Neither a cached picture nor a URL: posted as text only, with zoom
                        // forced to false and no region.
                        postNotification(text, bigText, bigTitle, notificationId, region, null, null, false, context);
                    }

                }
            }


        } else if (intent.getAction().equals(ACTION_SMART_REMOVED)) {
            // Fired by the delete intent set on notifications that show a picture, so the cached
            // bitmap for that id is released once the user dismisses it.
            int notificationId = intent.getIntExtra("com.torvilor.android.NOTIFICATION_ID", -1);
            MessageReceivingService.removeBitmap(notificationId);
        } else if (intent.getAction().equals(ACTION_RUN_APP)) {
            //open Application without clicking feedback
            Intent in = null;
            // Logged-in users go to the main screen and others to the login flow activity.
            if (VuezoneModel.isLoggedIn()) {
                in = new Intent(context, MainScreenActivity.class);
            } else {
                in = new Intent(context, MainActivity.class);
            }
            // Collapses the notification shade. Tapping a broadcast PendingIntent does not close
            // it by itself, so without this the activity would open behind it.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // Context rather than an Activity.
            context.startActivity(in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.getAction().equals(ACTION_RUN_APP_FOR_FEEDBACK)) {
            //open Application from the feedback button, passing the recording item along
            Intent in = null;
            if (VuezoneModel.isLoggedIn()) {
                in = new Intent(context, MainScreenActivity.class);
            } else {
                in = new Intent(context, MainActivity.class);
            }
            // Both extras must be present before either is forwarded. Otherwise the activity opens
            // exactly as for ACTION_RUN_APP. The item is the DayRecordingItem serialized by
            // postNotificationZoom for the No button.
            if(intent.hasExtra("com.torvilor.android.NOTIFICATION_ID") && intent.hasExtra("com.torvilor.android.DAY_RECORDING_ITEM")) {
                in.putExtra("com.torvilor.android.NOTIFICATION_ID", intent.getIntExtra("com.torvilor.android.NOTIFICATION_ID", -1));
                in.putExtra("com.torvilor.android.DAY_RECORDING_ITEM", intent.getSerializableExtra("com.torvilor.android.DAY_RECORDING_ITEM"));
            }
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            context.startActivity(in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.getAction().equals(ACTION_ZOOM)) {
            // the cached bitmap may be gone, in that case it is downloaded again from the thumbnail url
            final String createdDate = intent.getStringExtra("com.torvilor.android.CREATED_DATE");
            final long utcCreatedDate = intent.getLongExtra("com.torvilor.android.UTC_REATED_DATE", 0);
            final String category = intent.getStringExtra("com.torvilor.android.CATEGORY");
            final String uniqueid = intent.getStringExtra("com.torvilor.android.RECORDING_UNIQUE_ID");
            int notificationId = intent.getIntExtra("com.torvilor.android.NOTIFICATION_ID", -1);

            String text = intent.getStringExtra("com.torvilor.android.CONTENT_TEXT");
            String bigText = intent.getStringExtra("com.torvilor.android.BIG_SUMMARY_TEXT");
            String bigTitle = intent.getStringExtra("com.torvilor.android.BIG_CONTENT_TITLE");

            Bitmap thumbnail = MessageReceivingService.getBitmap(notificationId);
            String thumbnailUrl = intent.getStringExtra("com.torvilor.android.THUMBNAIL_URL");
            String region = intent.getStringExtra("com.torvilor.android.REGION");

            if (thumbnail != null) {
                // Only the cached case is shown here; the crop is applied only when a real region
                // is present, and otherwise the full picture is reposted with the zoomed-state
                // buttons.
                if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                    thumbnail = ArloSmartThumbnailProcessor.getInstance().zoom(region, thumbnail, context);
                }

                // Title choice: category "" gives bigText as the title, while category null or,
                // for example, "ifPerson" gives bigTitle. zoomIn true makes the next zoom button
                // send ACTION_ZOOM_OUT.
                postNotificationZoom(text, bigText, category != null && category.isEmpty() ? bigText : bigTitle, createdDate, utcCreatedDate, category, uniqueid, thumbnailUrl, region, notificationId, thumbnail, context, true);
            } else {
                // With no cached bitmap and no URL this branch posts nothing, so the notification
                // stays as it was.
                if (thumbnailUrl != null) {
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            try {
                                URL url = new URL(thumbnailUrl);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                                    // The downloaded picture gets the same crop as the cached
                                    // branch, so both paths show the same zoomed view.
                                    bitmap = ArloSmartThumbnailProcessor.getInstance().zoom(region, bitmap, context);
                                }
                                return bitmap;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // A null bitmap from a failed download makes postNotificationZoom post
                            // a text-only notification under the same id.
                            postNotificationZoom(text, bigText, category != null && category.isEmpty() ? bigText : bigTitle, createdDate, utcCreatedDate, category, uniqueid, thumbnailUrl, region, notificationId, bitmap, context, true);
                        }
                    }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                }
            }
        } else if (intent.getAction().equals(ACTION_ZOOM_OUT)) {
            // the cached bitmap may be gone, in that case it is downloaded again from the thumbnail url
            final String createdDate = intent.getStringExtra("com.torvilor.android.CREATED_DATE");
            final long utcCreatedDate = intent.getLongExtra("com.torvilor.android.UTC_REATED_DATE", 0);
            final String category = intent.getStringExtra("com.torvilor.android.CATEGORY");
            final String uniqueid = intent.getStringExtra("com.torvilor.android.RECORDING_UNIQUE_ID");
            int notificationId = intent.getIntExtra("com.torvilor.android.NOTIFICATION_ID", -1);

            String text = intent.getStringExtra("com.torvilor.android.CONTENT_TEXT");
            String bigText = intent.getStringExtra("com.torvilor.android.BIG_SUMMARY_TEXT");
            String bigTitle = intent.getStringExtra("com.torvilor.android.BIG_CONTENT_TITLE");

            Bitmap thumbnail = MessageReceivingService.getBitmap(notificationId);
            String thumbnailUrl = intent.getStringExtra("com.torvilor.android.THUMBNAIL_URL");
            String region = intent.getStringExtra("com.torvilor.android.REGION");

            if (thumbnail != null) {
                if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                    // drawRegion gets false here, whereas the feedback branch passes true for its
                    // outlined view.
                    thumbnail =  ArloSmartThumbnailProcessor.getInstance().drawRegion(region, thumbnail, false, context);
                }
                // zoomIn false makes the rebuilt zoom button send ACTION_ZOOM on the next tap, so
                // the two actions alternate.
                postNotificationZoom(text, bigText, category != null && category.isEmpty() ? bigText : bigTitle, createdDate, utcCreatedDate, category, uniqueid, thumbnailUrl, region, notificationId, thumbnail, context, false);
            }else {
                // As in the zoom branch, nothing is posted when neither a cached bitmap nor a URL
                // is available.
                if (thumbnailUrl != null) {
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            try {
                                URL url = new URL(thumbnailUrl);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(input);
                                if (region != null && !region.equalsIgnoreCase("0,0,0,0")) {
                                    bitmap = ArloSmartThumbnailProcessor.getInstance().drawRegion(region, bitmap, false, context);
                                }
                                return bitmap;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            postNotificationZoom(text, bigText, category != null && category.isEmpty() ? bigText : bigTitle, createdDate, utcCreatedDate, category, uniqueid, thumbnailUrl, region, notificationId, bitmap, context, false);
                        }
                    }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                }
            }
        }
    }

    /**
     * Posting notification to the notification center
     */
    private void postNotification(String text, String bigText, String bigTitle, int notificationId, String region, String thumbnailUrl, Bitmap thumbnail, boolean zoom, Context context) {
        // When the custom notification setting is on, the custom RemoteViews layout is used
        // instead and this method posts nothing itself.
        if (AppSingleton.getInstance().isCustomVANotificationsEnabled()) {
            postNotificationTest(text, bigText, bigTitle, notificationId, region, thumbnailUrl, thumbnail, zoom, context);
            return;
        }

        // Built up front but attached only when a picture is shown, because only then is there a
        // cached bitmap to release on dismiss.
        Intent removeIntent = new Intent(ACTION_SMART_REMOVED);
        removeIntent.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);

        NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(text)
                .setContentText(context.getString(R.string.system_notification_label_swipe_to_see_more))
                .setAutoCancel(true);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier open-app PendingIntent.
        // That is harmless here because the intent carries no extras.
        Intent appIntent = new Intent(ACTION_RUN_APP);
        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        if (thumbnail != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Collapsed view shows the title and a swipe hint, and the expanded view shows the
            // picture with bigText as its summary and bigTitle as its heading.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(thumbnail).setSummaryText(bigText).setBigContentTitle(bigTitle));
        } else {
            // Without a picture the expanded view shows bigText only.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        Notification notification = builder.build();
        // notify with an id already showing replaces that notification in place.
        nm.notify(notificationId, notification);
    }

    /**
     * Posting notification with custom layout
     */
    private void postNotificationTest(String text, String bigText, String bigTitle, int notificationId, String region, String thumbnailUrl, Bitmap thumbnail, boolean zoom, Context context) {
        // Same inputs as postNotification but with a custom expanded layout that holds only the
        // picture, the title and a zoom toggle.
        Intent appIntent = new Intent(ACTION_RUN_APP);
        Intent removeIntent = new Intent(ACTION_SMART_REMOVED);
        removeIntent.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);

        NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // With a picture the collapsed view shows text and the swipe hint. Without one it shows
        // bigTitle over text, with bigText when expanded.
        if (thumbnail != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(text)
                    .setContentText(context.getString(R.string.system_notification_label_swipe_to_see_more));
        } else {
            builder.setContentTitle(bigTitle)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        Notification notification = builder.build();
        if (thumbnail != null) {
            // RemoteViews are inflated in the notification host, so they are keyed by this app's
            // package name rather than by the given context.
            RemoteViews views = new RemoteViews(AppSingleton.getInstance().getApplicationContext().getPackageName(), R.layout.arlo_smart_notification_layout);
            views.setTextViewText(R.id.arlo_smart_notification_title, bigText);
            views.setImageViewBitmap(R.id.arlo_smart_notification_thumbnail, thumbnail);

            // This variant never shows the subtitle or the yes/no question; those only appear
            // through postNotificationZoom.
            views.setViewVisibility(R.id.arlo_smart_notification_subtitle, View.GONE);
            views.setViewVisibility(R.id.arlo_smart_notification_question_container, View.GONE);

            views.setViewVisibility(R.id.arlo_smart_notification_button_zoom, View.VISIBLE);
            // The icon shows the opposite of the current state: zoom true (cropped) shows the
            // zoom-out icon.
            views.setImageViewResource(R.id.arlo_smart_notification_button_zoom, zoom ? R.drawable.ic_zoom_out_black : R.drawable.ic_zoom_in_black);

            // Carries only the id, the texts, the URL and the region. With no category extra, the
            // ACTION_ZOOM branch receives category null, so postNotificationZoom maps no category
            // and keeps the question hidden.
            Intent intentZoom = new Intent(ACTION_ZOOM);
            if(zoom){
                intentZoom = new Intent(ACTION_ZOOM_OUT);
            }
            intentZoom.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);
            // All three text extras get bigText, so the next notification uses bigText for both
            // its title and its subtitle.
            intentZoom.putExtra("com.torvilor.android.CONTENT_TEXT", bigText);
            intentZoom.putExtra("com.torvilor.android.BIG_SUMMARY_TEXT", bigText);
            intentZoom.putExtra("com.torvilor.android.BIG_CONTENT_TITLE", bigText);
            intentZoom.putExtra("com.torvilor.android.THUMBNAIL_URL", thumbnailUrl);
            intentZoom.putExtra("com.torvilor.android.REGION", region);

            // Using notificationId as the request code keeps one zoom PendingIntent per
            // notification. Extras alone do not make PendingIntents distinct, and
            // FLAG_CANCEL_CURRENT drops any older one with the same action and code.
            views.setOnClickPendingIntent(R.id.arlo_smart_notification_button_zoom,
                    PendingIntent.getBroadcast(context, notificationId, intentZoom, PendingIntent.FLAG_CANCEL_CURRENT));
            // Set after build() so it replaces the expanded view of the already built
            // notification.
            notification.bigContentView = views;
        }

        nm.notify(notificationId, notification);

    }

    /**
     * Handles zoom/out functionality on notification
     */
    private void postNotificationZoom(String text, String bigText, String bigTitle, String createdDate, long utcCreatedDate, String category, String uniqueid, String thumbnailUrl, String region, int notificationId, Bitmap thumbnail, Context context, boolean zoomIn) {
        // Rebuilds a zoomed or unzoomed notification that can also carry the yes/no feedback
        // question. Its buttons send ACTION_SMART_FEEDBACK, ACTION_RUN_APP_FOR_FEEDBACK and the
        // opposite zoom action back to onReceive.
        Intent appIntent = new Intent(ACTION_RUN_APP);
        Intent removeIntent = new Intent(ACTION_SMART_REMOVED);
        removeIntent.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);

        NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        if (thumbnail != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(text)
                    .setContentText(context.getString(R.string.system_notification_label_swipe_to_see_more));
        } else {
            builder.setContentTitle(bigTitle)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        }

        Notification notification = builder.build();
        if (thumbnail != null) {
            RemoteViews views = new RemoteViews(AppSingleton.getInstance().getApplicationContext().getPackageName(), R.layout.arlo_smart_notification_layout);
            // Unlike postNotificationTest, the title and subtitle here carry separate strings.
            views.setTextViewText(R.id.arlo_smart_notification_title, bigTitle);
            views.setTextViewText(R.id.arlo_smart_notification_subtitle, bigText);
            views.setImageViewBitmap(R.id.arlo_smart_notification_thumbnail, thumbnail);
            // zoomIn true means the picture is now cropped, so the button offers zooming out.
            views.setImageViewResource(R.id.arlo_smart_notification_button_zoom, zoomIn ? R.drawable.ic_zoom_out_black : R.drawable.ic_zoom_in_black);

            // Only the three category strings below map to an object type. null, an empty string
            // or any other value leaves cat null, which hides the question.
            CameraInfo.ANALYTICS_OBJECT cat = null;
            if(category != null){
                 switch (category) {
                    case "ifPerson":
                        cat = CameraInfo.ANALYTICS_OBJECT.person;
                        break;
                    case "ifAnimal":
                        cat = CameraInfo.ANALYTICS_OBJECT.animal;
                        break;
                     case "ifVehicle":
                         cat = CameraInfo.ANALYTICS_OBJECT.vehicle;
                         break;
                 }
            }

            // The question is shown only for a recognized category, because cat is needed both for
            // the feedback extra and for the DayRecordingItem.
            if (cat != null) {
                views.setViewVisibility(R.id.arlo_smart_notification_subtitle, View.VISIBLE);
                views.setViewVisibility(R.id.arlo_smart_notification_question_container, View.VISIBLE);
                // Pressing Yes re-enters the feedback branch. ZOOMED carries zoomIn so the
                // reposted notification keeps the current crop or outline. CATEGORY gets the enum
                // name rather than the string mapped from above.
                Intent intentYes = new Intent(ACTION_SMART_FEEDBACK);
                intentYes.putExtra("com.torvilor.android.CREATED_DATE", createdDate);
                intentYes.putExtra("com.torvilor.android.UTC_REATED_DATE", utcCreatedDate);
                intentYes.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", uniqueid);
                intentYes.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);
                intentYes.putExtra("com.torvilor.android.CONTENT_TEXT", bigTitle);
                intentYes.putExtra("com.torvilor.android.BIG_SUMMARY_TEXT", bigTitle);
                intentYes.putExtra("com.torvilor.android.BIG_CONTENT_TITLE", "Arlo");
                intentYes.putExtra("com.torvilor.android.THUMBNAIL_URL", thumbnailUrl);
                intentYes.putExtra("com.torvilor.android.REGION", region);
                intentYes.putExtra("com.torvilor.android.CATEGORY", cat.name());
                intentYes.putExtra("com.torvilor.android.ZOOMED", zoomIn);

                // Yes, No and zoom share the request code notificationId but have different
                // actions, so they stay distinct PendingIntents within one notification.
                views.setOnClickPendingIntent(R.id.arlo_smart_notification_button_yes,
                        PendingIntent.getBroadcast(context, notificationId, intentYes, PendingIntent.FLAG_CANCEL_CURRENT));

                Intent intentNo = new Intent(ACTION_RUN_APP_FOR_FEEDBACK);
                // Bundles the recording fields so the activity opened by No receives them through
                // ACTION_RUN_APP_FOR_FEEDBACK, which forwards this extra only when the
                // notification id is present too.
                DayRecordingItem dayRecordingItem = new DayRecordingItem(uniqueid,utcCreatedDate,createdDate,cat,thumbnailUrl,region);
                intentNo.putExtra("com.torvilor.android.DAY_RECORDING_ITEM", dayRecordingItem);
                intentNo.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);
                views.setOnClickPendingIntent(R.id.arlo_smart_notification_button_no,
                        PendingIntent.getBroadcast(context, notificationId, intentNo, PendingIntent.FLAG_CANCEL_CURRENT));


            } else {
                // No recognized category: the subtitle and the question area are hidden.
                views.setViewVisibility(R.id.arlo_smart_notification_subtitle, View.GONE);
                views.setViewVisibility(R.id.arlo_smart_notification_question_container, View.GONE);
            }
            // The zoom toggle is wired only for a non-empty region. "0,0,0,0" still passes here,
            // although the onReceive branches treat it as no region and show the picture
            // unchanged.
            if(region!= null && !region.isEmpty()) {
                views.setViewVisibility(R.id.arlo_smart_notification_button_zoom, View.VISIBLE);
                // Alternates with the current state: after a zoom in, the next tap sends
                // ACTION_ZOOM_OUT, and after a zoom out, ACTION_ZOOM.
                Intent intentZoom = new Intent(ACTION_ZOOM);
                if (zoomIn) {
                    intentZoom = new Intent(ACTION_ZOOM_OUT);
                }
                intentZoom.putExtra("com.torvilor.android.CREATED_DATE", createdDate);
                intentZoom.putExtra("com.torvilor.android.UTC_REATED_DATE", utcCreatedDate);
                intentZoom.putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", uniqueid);
                intentZoom.putExtra("com.torvilor.android.NOTIFICATION_ID", notificationId);
                intentZoom.putExtra("com.torvilor.android.CONTENT_TEXT", bigText);
                intentZoom.putExtra("com.torvilor.android.BIG_SUMMARY_TEXT", bigText);
                intentZoom.putExtra("com.torvilor.android.BIG_CONTENT_TITLE", bigTitle);
                intentZoom.putExtra("com.torvilor.android.THUMBNAIL_URL", thumbnailUrl);
                intentZoom.putExtra("com.torvilor.android.REGION", region);
                // Passes the raw category string rather than the enum name, so the next zoom maps
                // it again through the switch above.
                intentZoom.putExtra("com.torvilor.android.CATEGORY", category);
                views.setOnClickPendingIntent(R.id.arlo_smart_notification_button_zoom,
                        PendingIntent.getBroadcast(context, notificationId, intentZoom, PendingIntent.FLAG_CANCEL_CURRENT));
            }
            // Applied after build(), replacing the expanded view of the notification object with
            // the custom layout.
            notification.bigContentView = views;
        }

        // Replaces the notification currently shown under this id, so a zoom or feedback press
        // updates it in place.
        nm.notify(notificationId, notification);

    }
}
