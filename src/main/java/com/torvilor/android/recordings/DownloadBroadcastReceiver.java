/*
 * Waits for one DownloadManager download, identified by the id given to the constructor or to
 * setEnqueue, and acts when the system broadcasts that it has finished. The share details and the
 * callback must be set before that broadcast arrives, since onReceive hands them on as they are
 * stored. On success the downloaded file path goes to the callback together with those details and
 * the receiver itself, and a toast shows the path when no sharing was requested. On failure the
 * reason is logged and shown in a toast.
 */
package com.torvilor.android.recordings;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.library.RecordActionController;
import com.torvilor.android.shareutils.DownloadFinishedCallback;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.videoeditor.EditData;

public class DownloadBroadcastReceiver extends BroadcastReceiver {



    /**
     * Id returned by DownloadManager.enqueue; only completion broadcasts carrying this id are
     * acted on.
     */
    long enqueue;
    EditData editData;
    DayRecordingItem recordingItem;
    String message;
    /**
     * When false, the user gets a toast with the saved path after a successful download.
     */
    boolean shouldShare = false;
    RecordActionController.ShareType shareType;
    DownloadFinishedCallback downloadFinishedCallback;

    public final static String TAG_LOG = DownloadBroadcastReceiver.class.getName();

    public DownloadBroadcastReceiver(long enqueue) {
        this.enqueue = enqueue;
    }

    public void setEnqueue(long enqueue) {
        this.enqueue = enqueue;
    }

    public void setShareData(DayRecordingItem recordingItem, String message, boolean shouldShare, RecordActionController.ShareType shareType, EditData editData) {
        this.recordingItem = recordingItem;
        this.message = message;
        this.shouldShare = shouldShare;
        this.shareType = shareType;
        this.editData = editData;
    }

    public void setDownloadFinishedCallback(DownloadFinishedCallback callback) {
        this.downloadFinishedCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Without the download service nothing can be looked up, so the broadcast is dropped.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null)
            return;

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // The status is looked up for the stored enqueue id. Completion broadcasts for
            // other downloads are ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId != enqueue)
                return;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);

            // An empty cursor is skipped, and statuses other than successful or failed, such as
            // still running, are ignored.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    // COLUMN_LOCAL_URI holds a file URI; getPath keeps only its path part for the
                    // callback and the toast.
                    Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));


                    String filePath = uri.getPath();

                    if (downloadFinishedCallback != null) {
                        downloadFinishedCallback.downloadFinished(filePath, recordingItem, message, shouldShare, shareType, this, editData);
                    }

                    if (!shouldShare) {
                        Toast.makeText(context, AppSingleton.getInstance().getString(R.string.lib_recording_filed_downloaded) + ":" + filePath, Toast.LENGTH_SHORT).show();
                    }
                } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                    Log.e(TAG_LOG, "Failed download " + enqueue + " Reason:" + c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

                    Toast.makeText(context, AppSingleton.getInstance().getString(R.string.lib_recording_filed_not_downloaded) + ":" + enqueue + ":" + c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON)), Toast.LENGTH_SHORT).show();
                }
            }
            // Closed whether or not a row was found.
            c.close();
        }
    }


}
