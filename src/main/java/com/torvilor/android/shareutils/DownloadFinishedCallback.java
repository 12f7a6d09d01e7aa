/*
 * Callback contract for a finished media download. The implementer receives the local file path,
 * the recording, the post text, the media kind, the share target, the receiver that fired and
 * optional edit data.
 */
package com.torvilor.android.shareutils;

import android.content.BroadcastReceiver;

import com.torvilor.android.library.RecordActionController;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.videoeditor.EditData;

public interface DownloadFinishedCallback {
    void downloadFinished(String filePath, DayRecordingItem dayRecordingItem, String postText, boolean isVideo, RecordActionController.ShareType type, BroadcastReceiver receiver, EditData editData);
}
