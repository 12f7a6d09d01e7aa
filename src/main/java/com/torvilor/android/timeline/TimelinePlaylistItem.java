package com.torvilor.android.timeline;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torvilor.android.asyncbitmaps.ImageWorker;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One continuous recording of a day's DVR playlist. utcTime is in milliseconds from "u" and
 * duration in seconds from "d", as for TimelineEvent; "url" is the stream to play, "tz" the
 * camera's time zone id and "thumbnail" a strip of frames drawn above the recording line.
 * startTime is in seconds on the day scale and is set by TimelineDayPlaylists.
 */
public class TimelinePlaylistItem {
    public static final String TAG = TimelinePlaylistItem.class.getName();

    private int startTime;
    private int duration;
    private long utcTime;
    private String contentURL;
    private String timeZoneId;
    private String thumbnailsURL;
    private float startCoord;
    private float endCoord;

    private Bitmap thumbnails;
    private ImageWorker.OnImageLoadedListener customOnThumbnailLoadedListener;
    private boolean isThumbnailLoading = false;

    public TimelinePlaylistItem(JSONObject jsonObject) {
        utcTime = jsonObject.optLong("u");
        duration = jsonObject.optInt("d");
        contentURL = jsonObject.optString("url", null);
        timeZoneId = jsonObject.optString("tz", TimeZone.getDefault().getID());
        thumbnailsURL = jsonObject.optString("thumbnail", null);
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public String getContentURL() {
        return contentURL;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * @return the seconds since midnight, in the playlist's own time zone, at which it starts
     */
    public int getStartTimeInTimeZone() {
        return getRealSecondInTimeZone(utcTime);
    }

    /**
     * @return the seconds since midnight, in the playlist's own time zone, of the given UTC time
     * in milliseconds
     */
    public int getRealSecondInTimeZone(long secondUtcTime) {
        GregorianCalendar calendar = new GregorianCalendar(getTimeZone());
        calendar.setTimeInMillis(secondUtcTime);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    public float getStartCoord() {
        return startCoord;
    }

    public void setStartCoord(float startCoord) {
        this.startCoord = startCoord;
    }

    public float getEndCoord() {
        return endCoord;
    }

    public void setEndCoord(float endCoord) {
        this.endCoord = endCoord;
    }

    /**
     * @return the thumbnail strip, or null until it is loaded
     */
    public Bitmap getThumbnails() {
        return thumbnails;
    }

    /**
     * Sets the listener told when the thumbnail strip is loaded, and starts loading it once.
     */
    public void setCustomOnThumbnailLoadedListener(ImageWorker.OnImageLoadedListener listener) {
        customOnThumbnailLoadedListener = listener;
        if (thumbnails != null || isThumbnailLoading || thumbnailsURL == null) {
            return;
        }
        isThumbnailLoading = true;
        try {
            ImageView target = new ImageView(AppSingleton.getInstance());
            AppSingleton.getInstance().getImageFetcher().loadImage(thumbnailsURL, target, new ImageWorker.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(BitmapDrawable value) {
                    isThumbnailLoading = false;
                    thumbnails = value != null ? value.getBitmap() : null;
                    if (customOnThumbnailLoadedListener != null) {
                        customOnThumbnailLoadedListener.onImageLoaded(value);
                    }
                }

                @Override
                public void onImageLoadFailed() {
                    isThumbnailLoading = false;
                    if (customOnThumbnailLoadedListener != null) {
                        customOnThumbnailLoadedListener.onImageLoadFailed();
                    }
                }
            });
        } catch (Exception e) {
            isThumbnailLoading = false;
            Log.e(TAG, "Error when loading playlist thumbnails: " + e.getMessage());
        }
    }
}
