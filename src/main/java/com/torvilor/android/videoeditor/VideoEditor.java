/*
 * Runs a native edit that overlays a watermark, crops and trims a video, and shows an animated
 * ongoing notification meanwhile. processVideo blocks its caller until the native call returns. A
 * background thread started by notifyUser keeps reposting the notification until an AtomicBoolean
 * shared with processVideo is set. The output is then handed to the media scanner, and the
 * listener hears of success or failure.
 */
package com.torvilor.android.videoeditor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.notification.NotificationChannels;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditor {

    public final static String TAG = VideoEditor.class.getCanonicalName();
    /**
     * Each processVideo call takes the current value and then increments it, so the first edit
     * uses 1522 and the next 1523.
     */
    static int notification_id = 1522;

    private OnVideoEditorEventListener mOnVideoEditorEventListener;

    public VideoEditor() {
        loadLibs();
    }

    public VideoEditor(OnVideoEditorEventListener listener) {
        // The listener is set before loadLibs so that a library load failure can reach it; the
        // no-argument constructor can only print the stack trace.
        mOnVideoEditorEventListener = listener;
        loadLibs();
    }

    public void setOnVideoEditorEventListener(OnVideoEditorEventListener listener) {
        this.mOnVideoEditorEventListener = listener;
    }

    /**
     * The constructors discard this result, so a missing library later surfaces as
     * UnsatisfiedLinkError from applyOverlayFilter, which processVideo catches.
     */
    private boolean loadLibs() {
        try {
            System.loadLibrary("openh264edit");
            System.loadLibrary("ffmpegedit");
            System.loadLibrary("videoeditor");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (mOnVideoEditorEventListener != null)
                mOnVideoEditorEventListener.onVideoEditFailed("Load libs failed");
            return false;
        }
        return true;
    }

    private void notifyUser(final int id, final AtomicBoolean isFinished) {
        Context context = AppSingleton.getInstance();
        final NotificationManagerCompat mNotifyManager = NotificationManagerCompat.from(AppSingleton.getInstance());
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannels.DEFAULT.id());

        mBuilder.setSmallIcon(R.drawable.ic_movie_white_1);
        mBuilder.setContentTitle(context.getString(R.string.social_sharing_processing_video));
        mBuilder.setOngoing(true);
        // With no defaults and alert-once, the repeated notify calls in the animation loop do not
        // sound or vibrate each time.
        mBuilder.setDefaults(0);
        mBuilder.setOnlyAlertOnce(true);

        // Cycles the small icon through four frames until processing is finished
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // i selects frames 1 to 3; on the fourth pass the default keeps frame 4 and
                    // resets i to 0, so the increment restarts the cycle at 1.
                    for (int i = 1; !isFinished.get(); i++) {
                        mBuilder.setProgress(100, 0, true);
                        int icon = R.drawable.ic_movie_white_4;
                        switch (i) {
                            case 1:
                                icon = R.drawable.ic_movie_white_1;
                                break;
                            case 2:
                                icon = R.drawable.ic_movie_white_2;
                                break;
                            case 3:
                                icon = R.drawable.ic_movie_white_3;
                                break;
                            default:
                                i = 0;
                                break;
                        }
                        mBuilder.setSmallIcon(icon);
                        mNotifyManager.notify(id, mBuilder.build());

                        try {
                            // Each frame lasts 800 ms, which is also the longest delay before the
                            // notification is cancelled once isFinished is set; an interrupt only
                            // shortens the wait.
                            Thread.sleep(800);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    mNotifyManager.cancel(id);
                } catch (Exception e) {
                    // Cancelling here too clears the notification if building or posting it
                    // throws.
                    mNotifyManager.cancel(id);
                }
            }
        }).start();
    }

    public boolean processVideo(String inFile, String outFile, EditData data) {
        boolean res = false;
        final AtomicBoolean isFinished = new AtomicBoolean(false);
        notifyUser(notification_id++, isFinished);

        String watermarkFilePath = AppSingleton.getInstance().getWatermarkFilePath();

        try {
            res = applyOverlayFilter(
                    inFile, outFile,
                    watermarkFilePath,
                    data.getCropCoords(),
                    data.getStartTime(),
                    data.getStopTime()
            );
        } catch (Exception | UnsatisfiedLinkError e) {
            // A throw, such as when the libraries did not load, counts as a failed edit below.
            e.printStackTrace();
        } finally {
            // Setting the flag in finally stops the animation even when the native call throws.
            isFinished.set(true);
        }
        if (res) {
            Log.i(TAG, "Video editing finished");
            // The scan makes the new file visible to media apps; nothing waits for it to complete.
            MediaScannerConnection.scanFile(AppSingleton.getInstance(), new String[]{outFile},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            if (mOnVideoEditorEventListener != null)
                mOnVideoEditorEventListener.onVideoEdited(outFile);
        } else {
            Log.e(TAG, "Video editing failed");
            if (mOnVideoEditorEventListener != null)
                mOnVideoEditorEventListener.onVideoEditFailed(null);
        }
        return res;
    }

    /**
     * Implemented in the native libraries loaded by loadLibs; true means the output file was
     * written successfully.
     */
    private native boolean applyOverlayFilter(String inFile, String outputFilePath, String watermarkFile,
                                              Object[] cropCoords, int startTime, int stopTime);

    /**
     * Callbacks run on the thread that called processVideo, or on the constructor's thread for a
     * library load failure.
     */
    public interface OnVideoEditorEventListener {
        void onVideoEdited(String outFile);

        void onVideoEditFailed(String info);
    }
}
