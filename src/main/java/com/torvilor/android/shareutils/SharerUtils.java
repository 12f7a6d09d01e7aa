/*
 * Drives sharing of a recording to Facebook in two ways. postContent looks for a local file and,
 * if there is none, starts a download that re-enters through downloadFinished; for edited videos
 * it runs editVideo, which re-enters postContent with the output file. Once a plain local file
 * exists, it opens the Facebook share dialog on contextActivity, which must be set beforehand.
 * postToFacebook instead uploads through ShareApi and pairs each upload with a
 * CustomFacebookCallback. A background thread in notifyUser polls that callback, keeping a
 * progress notification updated until it becomes a done or retry notification.
 */
package com.torvilor.android.shareutils;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.torvilor.android.R;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.library.RecordActionController;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.recordings.DownloadBroadcastReceiver;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.notification.NotificationChannels;
import com.torvilor.android.videoeditor.EditData;
import com.torvilor.android.videoeditor.VideoEditor;

import java.io.File;

public class SharerUtils implements DownloadFinishedCallback {

    static int notification_edit_id=1522;

    /**
     * Counter for notification ids when the caller gives none. postToFacebook reads it for the
     * callback and then post-increments it for the notification, so both get the same value.
     */
    static int id;
    public final static String TAG = SharerUtils.class.getCanonicalName();
    /**
     * Activity that hosts the share dialog; if it is unset, postContent logs an error instead of
     * sharing.
     */
    private Activity contextActivity;

    public Activity getContextActivity() {
        return contextActivity;
    }

    public void setContextActivity(Activity contextActivity) {
        this.contextActivity = contextActivity;
    }

    public void postContent(String filePath, final DayRecordingItem dayRecordingItem, EditData ed){
        // Check in local storage
        if (filePath == null) {
            String filename = RecordActionHandler.getRecordingNameForDownloading(dayRecordingItem);
            String localPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
            File file = new File(localPath);
            if (file.exists()) filePath = localPath;
        }
        final boolean isVideo = dayRecordingItem.getType() == DayRecordingItem.RECORDING_TYPE.video;
        // The download branch covers a missing local file for a photo, or for a video without
        // edits. A video with edits but no local file skips the download and is edited straight
        // from its presigned URL.
        if (filePath == null && (!isVideo || ed==null)) {
            try {
                long downloadID = RecordActionHandler.downloadRecordings(dayRecordingItem);
                // The receiver is keyed to this download id and calls back downloadFinished, which
                // re-enters postContent with the downloaded path.
                DownloadBroadcastReceiver downloadBroadcastReceiver = new DownloadBroadcastReceiver(downloadID);
                downloadBroadcastReceiver.setShareData(dayRecordingItem, null, true, RecordActionController.ShareType.facebook, ed);
                downloadBroadcastReceiver.setDownloadFinishedCallback(this);
                AppSingleton.getInstance().registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_downloading_media), Toast.LENGTH_SHORT).show();
            }catch(Throwable t) {
                t.printStackTrace();
                Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_error_failed_to_upload), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Get a local Uri to share.
            if (ed != null) {
                // Edited videos go through editVideo, which calls postContent again with the
                // output file and null edit data, reaching the dialog branch below.
                editVideo (filePath==null ? dayRecordingItem.getPresignedContentUrl() : filePath, dayRecordingItem, ed);
            } else {
                Uri uriToShare;
                uriToShare = Uri.fromFile(new File(filePath));
                // Start intent to facebook!
                if (contextActivity != null) {
                    ShareContent content = null;

                    // Videos use a local URL and photos an image URL, both built from the same
                    // file Uri and given the same hashtag.
                    if (isVideo) {
                        ShareVideo video = new ShareVideo.Builder().setLocalUrl(uriToShare).build();
                        content = new ShareVideoContent.Builder()
                                .setVideo(video).setShareHashtag(new ShareHashtag.Builder().setHashtag("#arlo").build())
                                .build();
                    } else {
                        SharePhoto photo = new SharePhoto.Builder().setImageUrl(uriToShare).build();
                        content = new SharePhotoContent.Builder()
                                .addPhoto(photo).setShareHashtag(new ShareHashtag.Builder().setHashtag("#arlo").build())
                                .build();
                    }
                    // The share dialog handles posting itself, so this path posts no upload
                    // notification.
                    ShareDialog.show(contextActivity, content);
                } else {
                    Log.e(TAG, "contextActivity not found: can't share to Facebook");
                }
            }
        }
    }

    public void postToFacebook(String postMessage, boolean isVideo, Uri resolvedUri, ShareContent shareContent, Integer id){
            // A non-null shareContent, as passed on retry, is reused as is; otherwise content is
            // built from resolvedUri and the message.
            if(shareContent==null) {
                if (isVideo) {
                    ShareVideo video = new ShareVideo.Builder().setLocalUrl(resolvedUri).build();
                    ShareVideoContent.Builder videoContentBuilder = new ShareVideoContent.Builder().setVideo(video);

                    // Videos always get a fixed title. A non-empty message becomes the description
                    // for videos and the caption for photos.
                    videoContentBuilder.setContentTitle(AppSingleton.getInstance().getString(R.string.marketing_social_sharing_a_video_from_my_arlo));

                    if (postMessage != null && !postMessage.isEmpty())
                        videoContentBuilder.setContentDescription(postMessage);

                    shareContent = videoContentBuilder.build();
                } else {
                    SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
                    photoBuilder.setImageUrl(resolvedUri);

                    if (postMessage != null && !postMessage.isEmpty())
                        photoBuilder.setCaption(postMessage);

                    SharePhoto photo = photoBuilder.build();
                    shareContent = new SharePhotoContent.Builder().addPhoto(photo).build();
                }
            }
            CustomFacebookCallback facebookCallback = new CustomFacebookCallback(id != null ? id : SharerUtils.id,shareContent,  isVideo,  postMessage);
            // Uploads through ShareApi without a dialog; the callback records the outcome that the
            // notifyUser thread polls.
            ShareApi.share(shareContent, facebookCallback);

            // A given id reuses that notification, as on retry; otherwise the counter's current
            // value is used and then advanced.
            if (id != null) {
                notifyUser(id, facebookCallback);
            } else {
                notifyUser(SharerUtils.id++, facebookCallback);
            }

    }

    /**
     * Holds the outcome of one upload together with everything needed to retry it.
     */
    public class CustomFacebookCallback implements FacebookCallback<Sharer.Result> {

        private Boolean isFinished = false;
        private Boolean isEditingFinished = true;
        /**
         * Guards isFinished and isSuccess, which the share callbacks set while the notification
         * thread reads them.
         */
        private final Object lock = new Object();

        public Boolean isFinished() {
            synchronized (lock) {
                return isFinished;
            }
        }

        public boolean isSuccess() {
            synchronized (lock) {
                return isSuccess;
            }
        }

        public boolean isVideo() {
            return isVideo;
        }

        public String getMessage() {
            return message;
        }

        public int getId() {
            return id;
        }

        private boolean isSuccess = false;
        private boolean isVideo = true;
        private String message;
        int id;
        ShareContent shareContent;

        public CustomFacebookCallback(int id, ShareContent shareContent, boolean isVideo, String message) {
            this.id = id;
            this.shareContent = shareContent;
            this.isVideo = isVideo;
            this.message = message;
        }

        /**
         * Only success sets isSuccess; cancel and error finish without it, which leads to the
         * retry notification.
         */
        @Override
        public void onSuccess(Sharer.Result result) {
            synchronized (lock) {
                isFinished = true;
                isSuccess = true;
            }
        }

        @Override
        public void onCancel() {
            synchronized (lock) {
                isFinished = true;
            }
        }

        @Override
        public void onError(FacebookException error) {
            synchronized (lock) {
                isFinished = true;
            }
        }

        public Boolean isEditingFinished() {
            return isEditingFinished;
        }
    }

    /**
     * Starts a thread that reposts an indeterminate progress notification under the same id every
     * 800 ms until the callback finishes. It then replaces it with a done notification or a retry
     * notification.
     */
    private static void notifyUser(int id, CustomFacebookCallback callback) {
        AppSingleton appInstance = AppSingleton.getInstance();
        Toast.makeText(appInstance, appInstance.getString(R.string.social_sharing_uploading_to), Toast.LENGTH_SHORT).show();

        final NotificationManagerCompat notifyManager = NotificationManagerCompat.from(AppSingleton.getInstance());

        final NotificationCompat.Builder builder = new  NotificationCompat.Builder(appInstance, NotificationChannels.DEFAULT.id());
        builder.setContentTitle(appInstance.getString(R.string.social_sharing_uploading_to)).setSmallIcon(R.drawable.ic_notification_state_upload);
        // Without default sound, vibration or lights, and alerting only once, the repeated
        // progress updates stay quiet.
        builder.setDefaults(0);
        builder.setOnlyAlertOnce(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Show an indeterminate progress until the share callback reports completion
                    while (!callback.isFinished()) {
                        builder.setProgress(100, 0 , true);
                        notifyManager.notify(id,builder.build());
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                        }
                    }

                    if(callback.isSuccess())
                        builder.setContentText(appInstance.getString(R.string.activity_done)).setSmallIcon(R.drawable.ic_notification_state_done);
                    else{
                        // On cancel or error, the notification becomes a retry action.
                        builder.setContentTitle(appInstance.getString(R.string.social_sharing_error_failed_to_upload)).setContentText(appInstance.getString(R.string.social_sharing_activity_retry));
                        builder.setSmallIcon(R.drawable.ic_notification_action_retry);

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setClass(appInstance, ShareNotificationRedirectionActivity.class);

                        // These extras carry everything ShareNotificationRedirectionActivity needs
                        // to call postToFacebook again, including this id so the retry updates the
                        // same notification.
                        intent.putExtra("SHARE_CONTENT", callback.shareContent);
                        intent.putExtra("IS_VIDEO", callback.isVideo());
                        intent.putExtra("POST_MESSAGE", callback.getMessage());
                        intent.putExtra("SHARE_NOTIFICATION_ID", callback.getId());

                        // The notification id doubles as the request code, which keeps the pending
                        // intents of different notifications apart.
                        PendingIntent pendingIntent = PendingIntent.getActivity(appInstance, id, intent, 268435476);
                        builder.setContentIntent(pendingIntent);
                    }
                    // Clearing the progress removes the bar from the final notification.
                    builder.setProgress(0,0,false);
                    notifyManager.notify(id,builder.build());
                } catch (Exception e) {
                    // Any failure in the loop removes the notification instead of leaving stale
                    // progress behind.
                    notifyManager.cancel(id);
                }
            }
        }).start();
    }

    @Override
    public void downloadFinished(String filePath, DayRecordingItem dayRecordingItem, String postText, boolean isVideo, RecordActionController.ShareType type, BroadcastReceiver receiver, EditData editData) {
        // Receiver for post download
        // Remove the receiver
        try {
            // The receiver is unregistered first so it stops listening; a failure here is logged,
            // and posting still goes ahead.
            AppSingleton.getInstance().unregisterReceiver(receiver);
        } catch ( Exception e) {
            Log.e(TAG, "Exception when unregistering download receiver. Message: "+e.getMessage());
        }
        postContent(filePath, dayRecordingItem,editData);
    }

    /**
     * Trims and crops a video off the main thread. The output is written to the public Downloads
     * folder under the recording's download name with an out_ prefix.
     */
    private void editVideo(final String file, final DayRecordingItem dayRecordingItem, final EditData editData){
        final VideoEditor videoEditor = new VideoEditor();
        String name = RecordActionHandler.getRecordingNameForDownloading(dayRecordingItem);


        AsyncTask<Void, Void, Boolean> editPreroll = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_processing_video), Toast.LENGTH_SHORT).show();

            }

            @Override
            protected Boolean doInBackground(Void... params) {

                return videoEditor.processVideo(new String(file),
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/out_" + name,
                        editData);
            }

            @Override
            protected void onPostExecute(Boolean state) {
                // A false or null result shows the failed-upload toast and posts nothing.
                if (!Boolean.TRUE.equals(state)) {
                    Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_error_failed_to_upload), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success posts the output file with null edit data, so postContent shares it
                // directly through the dialog instead of editing again.
                postContent(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/out_" + name, dayRecordingItem, null);
            }

        };

        editPreroll.execute();
    }

    public static boolean canShareToFacebook(){
        // Reports whether the share dialog can show video content; photo support is not checked.
        return ShareDialog.canShow(ShareVideoContent.class);
    }
}
