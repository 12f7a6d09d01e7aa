/*
 * Runs as an Android service that turns start commands into YouTube uploads and keeps one
 * notification for each upload. An upload command takes a notification ID from a ten-slot pool and
 * builds an authorised YouTube client and a YouTubeUpload. It then gets a local file by editing,
 * by reusing an already downloaded recording or by downloading it first, and hands that file to
 * commitUpload on a background executor. The service is each upload's Listener, so progress,
 * result and failure notifications are posted from those callbacks, and a failure offers a retry
 * or a channel sign-up. An ID is released when its upload succeeds or its notification is
 * dismissed, and the service stops once mUploads and mFailedUploads are both empty.
 */
package com.torvilor.android.youtube;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.torvilor.android.R;
import com.torvilor.android.activity.YoutubeSignupWebFrameActivity;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.camera.RecordActionHandler;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.recordings.DownloadBroadcastReceiver;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.notification.NotificationChannels;
import com.torvilor.android.videoeditor.EditData;
import com.torvilor.android.videoeditor.VideoEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class takes upload requests to the youtube through the other classes in active youtube sharing. This also listens for notifications.
 * Notification IDs are taken from a pool of ten.
 * */
public class YouTubeUploadService extends Service implements YouTubeUpload.Listener {

    private static final String TAG = YouTubeUploadService.class.getSimpleName();
    private static final String ACTION_REMOVED = "com.torvilor.android.ACTION_REMOVED";
    /**
     * Size of the ID pool and also the offset from a progress ID to its result ID, so progress IDs
     * 1001 to 1010 and result IDs 1011 to 1020 never collide.
     */
    private static final int MAX_NOTIFICATION_COUNT = 10;
    /**
     * First ID of the pool.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Created lazily by editVideo and reused for later edits.
     */
    private VideoEditor videoEditor;
    /**
     * Static, so the ID pool outlives a single service instance within the process. An ID stays
     * taken until its removal broadcast arrives or its upload succeeds.
     */
    private static List<Integer> mNotificationIds = new ArrayList<>();
    /**
     * Uploads in progress, keyed by notification ID.
     */
    private HashMap<Integer, YouTubeUpload> mUploads = new HashMap<>();
    /**
     * Uploads waiting for a retry, keyed by notification ID; the retry action moves them back into
     * mUploads.
     */
    private HashMap<Integer, YouTubeUpload> mFailedUploads = new HashMap<>();
    /** Extras of the start command that created each upload, keyed by notification ID. */
    private HashMap<Integer, Bundle> mUploadExtras = new HashMap<>();

    /**
     * Listens for dismissed notifications so their IDs and failed uploads are released, stopping the service when nothing is left
     * */
    private BroadcastReceiver mNotificationRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The removal broadcasts built in onUploadStarted and onUploadFailed put the upload's
            // ID under this extra; -1 means the extra is missing and the broadcast is ignored.
            int id = intent.getIntExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", -1);

            if (id != -1) {
                if (intent.getAction().equals(ACTION_REMOVED)) {
                    mNotificationIds.remove(Integer.valueOf(id));
                    mFailedUploads.remove(id);
                    mUploadExtras.remove(id);

                    // An upload still in mUploads keeps the service running even though its ID has
                    // been released.
                    if (mUploads.isEmpty() && mFailedUploads.isEmpty())
                        stop();
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service; with no uploads
        // tracked in this instance, the service stops itself.
        if (intent == null) {
            if (mUploads.isEmpty() && mFailedUploads.isEmpty()) {
                stopSelf();
            }

            return START_STICKY;
        }

        initializeWebViewForProcess();

        // Registered on every command so that notification dismissals reach this instance.
        registerReceiver(mNotificationRemovedReceiver, new IntentFilter(ACTION_REMOVED));

        // -1 when the extra is missing; that matches no case, and the method only returns
        // START_STICKY.
        int action = intent.getIntExtra("com.torvilor.android.YOUTUBE_ACTION", -1);

        switch (action) {
            // Start a new upload
            case Constants.YOUTUBE_ACTION_UPLOAD:

                final String token = intent.getStringExtra("com.torvilor.android.YOUTUBE_TOKEN");
                final String accountName = intent.getStringExtra("accountName");
                final String videoName = intent.getStringExtra("videoName");
                final String videoDescription = intent.getStringExtra("videoDescription");
                EditData videoEditData = null;
                // Credential for the account named in the intent, with the scopes in
                // Constants.YOUTUBE_SCOPES; the token extra is passed to the upload separately.
                final GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                getApplicationContext(), Arrays.asList(Constants.YOUTUBE_SCOPES));

                credential.setSelectedAccountName(accountName);
                credential.setBackOff(new ExponentialBackOff());

                // Taken before any file work, so this upload's progress, failure and removal
                // intents all share one ID.
                int id = takeNotificationId();
                final HttpTransport transport = AndroidHttp.newCompatibleTransport();
                final JsonFactory jsonFactory = new GsonFactory();
                // A YouTube address set in the "Phoenix" preferences, as the server's is, goes before
                // the client library's own.
                final YouTube youTube = new YouTube.Builder(transport,
                        jsonFactory,
                        credential).setApplicationName(getResources().getString(R.string.app_name))
                        .setRootUrl(AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString("youtubeUrl", YouTube.DEFAULT_ROOT_URL)).build();

                // resultId is this ID plus the pool size; for example, 1003 gives 1013.
                final YouTubeUpload upload = new YouTubeUpload(id, getResultNotificationId(id), youTube, token, videoName, videoDescription);
                mUploads.put(id, upload);
                // Kept so that a sign-up notification can carry the original request.
                mUploadExtras.put(id, intent.getExtras());

                // Stays null unless the download branch runs; editVideo receives it as it is.
                String downloadId = null;

                // A missing or wrongly typed edit extra leaves videoEditData null, and the upload
                // then goes ahead unedited.
                try {
                    videoEditData = (EditData) intent.getSerializableExtra("com.torvilor.android.VIDEO_EDIT_DATA");
                } catch (Exception e){
                    e.printStackTrace();
                }

                DayRecordingItem dayRecordingItem = (DayRecordingItem) intent.getSerializableExtra("com.torvilor.android.YOUTUBE_RECORDING");

                String recordingName = RecordActionHandler.getRecordingNameForDownloading(dayRecordingItem);
                // The recording's expected place in the public Downloads folder, where an earlier
                // download would have left it.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + recordingName;
                File recording = new File(filePath);


                // There are three sources: edit the local file, or the presigned URL when that
                // file is absent; upload the local file directly; or download it first and upload
                // from the completion callback.
                if (videoEditData != null) {
                    String path = !recording.exists() ? dayRecordingItem.getPresignedContentUrl() : filePath;
                    editVideo(path, dayRecordingItem, downloadId, videoEditData, upload);
                }  else if (recording.exists()) {
                    commitUpload(filePath, upload);
                } else {
                    // Starts a download through RecordActionHandler; the returned ID is kept as a
                    // string and parsed back to a long for the receiver.
                    downloadId = String.valueOf(RecordActionHandler.downloadRecordings(dayRecordingItem));

                    DownloadBroadcastReceiver broadcastReceiver = new DownloadBroadcastReceiver(Long.valueOf(downloadId));
                    // The callback unregisters its own receiver, then uploads from the path it is
                    // given.
                    broadcastReceiver.setDownloadFinishedCallback((downloadedPath, recordingItem, url, success, downloadType, receiver, data) -> {
                                   Log.d(TAG, "Download finished for id: " + upload.getId());
                                   unregisterReceiver(receiver);
                                   commitUpload(downloadedPath, upload);
                               }
                    );

                    registerReceiver(broadcastReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }


                break;

            // Retry a failed upload
            case Constants.YOUTUBE_ACTION_RETRY:
                // Only an ID held in mFailedUploads is retried, and an unknown or missing ID does
                // nothing. The upload keeps its earlier file path, so no edit or download runs
                // again.
                int uIdToRetry = intent.getIntExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", -1);
                YouTubeUpload uploadToRetry = mFailedUploads.remove(uIdToRetry);

                if (uploadToRetry != null) {
                    mUploads.put(uploadToRetry.getId(), uploadToRetry);
                    String path = uploadToRetry.getFilePath();
                    commitUpload(path, uploadToRetry);
                }

                break;
        }

        return START_STICKY;
    }


    /**
     * Runs the VideoEditor off the main thread and writes an out_-prefixed copy into Downloads;
     * the toast and the result handling run on the thread that started the task.
     */
    private void editVideo(String filePath, DayRecordingItem dayRecordingItem, String downloadId, EditData videoEditData, YouTubeUpload youTubeUpload) {
        if (videoEditor == null) {
            videoEditor = new VideoEditor();
        }

        String recordingName = RecordActionHandler.getRecordingNameForDownloading(dayRecordingItem);
        final String out_filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/out_" + recordingName;

        new android.os.AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {

                Toast.makeText(AppSingleton.getInstance(), AppSingleton.getInstance().getString(R.string.social_sharing_processing_video), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Returns whether the edit succeeded; onPostExecute treats null the same as false.
                return videoEditor.processVideo(new String(filePath), new String(out_filename), videoEditData);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A false or null result removes the upload from mUploads and reports a failure
                // with no reason, which posts the retry notification.
                if (!Boolean.TRUE.equals(success)) {
                    mUploads.remove(youTubeUpload.getId());
                    onUploadFailed(youTubeUpload, null);
                    return;
                }
                commitUpload(out_filename, youTubeUpload);
            }
        }.executeOnExecutor(com.torvilor.android.asyncbitmaps.AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    /**
     * Sets the path before the task starts, because YouTubeUpload reads it when opening the file.
     * The blocking upload then runs on the shared executor and calls back into this service from
     * that worker thread.
     */
    private void commitUpload(final String filePath, final YouTubeUpload upload) {
        upload.setFilePath(filePath);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return upload.upload(YouTubeUploadService.this, YouTubeUploadService.this);
            }
        }.executeOnExecutor(com.torvilor.android.asyncbitmaps.AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    /**
     * Unregisters the removal receiver before stopping; callers invoke this only when both maps
     * are empty.
     */
    private void stop() {
        Log.d(TAG, "STOPPING YOUTUBE SERVICE");
        unregisterReceiver(mNotificationRemovedReceiver);
        stopSelf();
    }

    @Override
    public void onUploadFailed(YouTubeUpload youTubeUpload, String error) {
        // Leaves the foreground state but keeps the last notification, which the notify below
        // replaces under the same ID.
        stopForeground(false);

        // This reason from the API means the account has no channel yet, so the notification opens
        // the channel-creation page in the sign-up activity instead of offering a retry.
        if(error != null && error.equals("youtubeSignupRequired")){
            Intent signupIntent = new Intent(this, YoutubeSignupWebFrameActivity.class);
            signupIntent.putExtra("URL", "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done");
            signupIntent.putExtra("URL_ACTION_SUCCESSFUL", "https://m.youtube.com/channel_creation_done");

            // The extras of the start command that created this upload are handed on so the
            // sign-up screen can start an upload again.
            final Bundle extras = mUploadExtras.get(youTubeUpload.getId());
            signupIntent.putExtra("UPLOAD_EXTRA", extras);

            // The upload ID is the request code, so the sign-up intents of different uploads stay
            // apart.
            PendingIntent signupPendingIntent = PendingIntent.getActivity(this, youTubeUpload.getId(), signupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id());
            builder.setContentTitle(getString(R.string.social_sharing_youtube_upload_status_upload_failed))
                    .setContentText(getString(R.string.af1519f9a7f1b7c8cad20478866aab8d9))
                    .setSmallIcon(R.drawable.ic_youtube_camera)
                    .setContentIntent(signupPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(youTubeUpload.getId(), builder.build());
        }
        else{
            // Tapping sends a start command with the retry action and this ID, and dismissing
            // broadcasts the removal action so the ID is freed.
            Intent retryIntent = new Intent(this, YouTubeUploadService.class);

            retryIntent.putExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", youTubeUpload.getId());
            retryIntent.putExtra("com.torvilor.android.YOUTUBE_ACTION", Constants.YOUTUBE_ACTION_RETRY);

            // The upload's ID is the request code, so each upload's retry and removal
            // PendingIntents keep their own extras, because intent matching ignores extras.
            PendingIntent retryPendingIntent = PendingIntent.getService(this, youTubeUpload.getId(), retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent removeIntent = new Intent(ACTION_REMOVED);
            removeIntent.putExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", youTubeUpload.getId());
            PendingIntent removePendingIntent = PendingIntent.getBroadcast(this, youTubeUpload.getId(), removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id());
            builder.setContentTitle(getString(R.string.social_sharing_youtube_upload_status_upload_failed))
                    .setContentText(getString(R.string.social_sharing_youtube_upload_status_please_try_again))
                    .setSmallIcon(R.drawable.ic_youtube_camera)
                    .setContentIntent(retryPendingIntent)
                    .setDeleteIntent(removePendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager) AppSingleton.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(youTubeUpload.getId(), builder.build());

        }

    }

    @Override
    public void onUploadStarted(YouTubeUpload youTubeUpload) {


        // Dismissal sends the removal broadcast. startForeground then shows this notification
        // under the upload's ID and keeps the service in the foreground while the upload runs.
        Intent removeIntent = new Intent(ACTION_REMOVED);
        removeIntent.putExtra("com.torvilor.android.YOUTUBE_NOTIFICATION_ID", youTubeUpload.getId());
        PendingIntent removePendingIntent = PendingIntent.getBroadcast(this, youTubeUpload.getId(), removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.DEFAULT.id());
        builder.setContentTitle(getString(R.string.social_sharing_youtube_upload_title))
                .setContentText(getString(R.string.social_sharing_youtube_upload_status_upload_started))
                .setSmallIcon(R.drawable.ic_youtube_camera)
                .setDeleteIntent(removePendingIntent);

        startForeground(youTubeUpload.getId(), builder.build());

    }

    @Override
    public void onUploadProgressChanged(YouTubeUpload youTubeUpload, int totalBytes, int bytesUploaded) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NotificationChannels.DEFAULT.id());
        // Example: 5242880 of 20971520 bytes gives 0.25, shown as 25%. If totalBytes is 0,
        // uploadedFraction is NaN and Math.round gives 0.
        float uploadedFraction = ((float) bytesUploaded / totalBytes);
        int progress = Math.round(uploadedFraction * 100);
        builder.setContentTitle(getString(R.string.social_sharing_youtube_upload_title) + " " + progress + "%")
                .setContentText(getString(R.string.social_sharing_youtube_upload_status_upload_in_progress))
                .setSmallIcon(R.drawable.ic_youtube_camera)
                .setProgress(totalBytes, bytesUploaded, false);

        // Calling startForeground again with the same ID updates the existing notification rather
        // than adding a new one.
        startForeground(youTubeUpload.getId(), builder.build());
    }

    @Override
    public void onUploadFinished(YouTubeUpload youTubeUpload, String videoId) {
        // Leaves the foreground but keeps the progress notification until the cancel below.
        stopForeground(false);

        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        PendingIntent openPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NotificationChannels.DEFAULT.id());
        builder.setContentTitle(getString(R.string.social_sharing_youtube_upload_status_upload_completed))
                .setContentText(getString(R.string.social_sharing_youtube_upload_status_tap_to_open_video))
                .setSmallIcon(R.drawable.ic_youtube_camera)
                .setContentIntent(openPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The result goes out under resultId, so it survives the cancel of the progress
        // notification on the next line, and tagged with the video, so a later upload that takes
        // the released ID again does not replace it.
        if (videoId != null)
            mNotifyMgr.notify(videoId, youTubeUpload.getResultId(), builder.build());
        mNotifyMgr.cancel(youTubeUpload.getId());

        // A null video ID counts as a failure: the upload is kept for a retry, and its ID and
        // extras stay taken. On success the ID returns to the pool, and the service stops once
        // nothing is running or waiting.
        mUploads.remove(youTubeUpload.getId());
        if (videoId == null) {
            mFailedUploads.put(youTubeUpload.getId(), youTubeUpload);
            onUploadFailed(youTubeUpload, null);
        } else {
            mNotificationIds.remove(Integer.valueOf(youTubeUpload.getId()));
            mUploadExtras.remove(youTubeUpload.getId());
            if (mUploads.isEmpty() && mFailedUploads.isEmpty()) {
                stop();
            }
        }

    }

    /**
     * Scans 1001 to 1010 and takes the first free ID; for example, with 1001 and 1002 taken it
     * records and returns 1003. With all ten taken it returns 1001 without recording it, so two
     * uploads then share that ID.
     */
    public static int takeNotificationId() {
        int id = NOTIFICATION_ID;

        for (int i = 0; i < MAX_NOTIFICATION_COUNT; i++) {
            if (!mNotificationIds.contains(id)) {
                Log.d(TAG, "Taking id: " + id);
                mNotificationIds.add(id);
                return id;
            }

            id++;
        }

        return NOTIFICATION_ID;
    }

    /**
     * From Android P on, gives WebView in this process a data directory suffix named after this
     * class, so that WebView uses its own data directory here.
     */
    private void initializeWebViewForProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = YouTubeUploadService.class.getName();
            android.webkit.WebView.setDataDirectorySuffix(processName);
        }
    }

    /**
     * Maps a pool ID to its result ID; for example, 1001 gives 1011.
     */
    public static int getResultNotificationId(int notificationId) {
        return notificationId + MAX_NOTIFICATION_COUNT;
    }
}
