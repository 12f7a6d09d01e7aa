/*
 * Mutable carrier for one pending Facebook share: the built share content, the recording it came
 * from, whether it is a video, the local file path, the post message and an optional numeric id.
 * The constructor takes all six values at once, and each can later be replaced through its setter.
 */
package com.torvilor.android.shareutils;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.share.model.ShareContent;
import com.torvilor.android.recordings.DayRecordingItem;

public class FacebookShareObject implements Parcelable {

    private ShareContent shareContent;
    private boolean isVideo;
    private String filePath;
    private Integer id;
    private String message;
    private DayRecordingItem dayRecordingItem;

    public FacebookShareObject(ShareContent shareContent, DayRecordingItem dayRecordingItem, boolean isVideo, String filePath, String message, Integer id) {
        this.shareContent = shareContent;
        this.dayRecordingItem = dayRecordingItem;
        this.isVideo = isVideo;
        this.filePath = filePath;
        this.message = message;
        // Copies the id into a separate Integer through its int value. A null id stays null,
        // because unboxing it would throw.
        this.id = id == null ? null : Integer.valueOf(id.intValue());
    }

    public ShareContent getShareContent() {
        return shareContent;
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DayRecordingItem getDayRecordingItem() {
        return dayRecordingItem;
    }

    public void setDayRecordingItem(DayRecordingItem dayRecordingItem) {
        this.dayRecordingItem = dayRecordingItem;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is written to the parcel
    }
}
