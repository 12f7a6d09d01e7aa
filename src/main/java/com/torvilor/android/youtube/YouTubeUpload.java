/*
 * Uploads one local video file to YouTube through the YouTube Data API client and reports each
 * stage to a Listener. The constructors store the client, OAuth token, title and description.
 * setFilePath must be called before upload, because upload opens that path. upload then builds
 * public video metadata, streams the file in resumable chunks and blocks until the insert request
 * returns. Listener calls run on the calling thread: onUploadStarted first, progress updates from
 * the uploader, then onUploadFinished with the new video ID or onUploadFailed with an error reason
 * or null.
 */
package com.torvilor.android.youtube;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.torvilor.android.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * This class handles uploading a single video to Youtube. It is responsible for uploading the video to Youtube, providing
 * different stages of the progress. Internally tries to handle any failure whenever possible.
 * */
public class YouTubeUpload {
    private static final String TAG = YouTubeUpload.class.getSimpleName();
    private YouTube youTube;
    private String token;
    private String title;
    private String description;
    private String filePath;

    /**
     * Unique ID of this upload
     * */
    private int id;

    /**
     * Notification ID used once the video is uploaded completely, separate from the progress notification ID.
     */
    private int resultId;
    /**
     * MIME type given to the media stream; the wildcard subtype leaves the exact video type
     * unstated.
     */
    private static String VIDEO_FILE_FORMAT = "video/*";

    /**
     * Different stages of the upload progress
     * */
    public interface Listener {
        void onUploadStarted(YouTubeUpload youTubeUpload);
        /**
         * totalBytes is the file length and bytesUploaded is the uploader's running count, both
         * narrowed to int.
         */
        void onUploadProgressChanged(YouTubeUpload youTubeUpload, int totalBytes, int bytesUploaded);
        void onUploadFinished(YouTubeUpload youTubeUpload, String videoId);
        /**
         * error is the reason of the first error in a JSON error response, or null for any other
         * failure.
         */
        void onUploadFailed(YouTubeUpload youTubeUpload, String error);

    }

    /**
     * Leaves resultId at 0 until setResultId is called, and filePath null until setFilePath is
     * called.
     */
    public YouTubeUpload(int id, YouTube youTube, String token, String title, String description) {
        this.id = id;
        this.youTube = youTube;
        this.token = token;
        this.title = title;
        this.description = description;
    }

    public YouTubeUpload(int id, int resultId, YouTube youTube, String token, String title, String description) {
        this.id = id;
        this.resultId = resultId;
        this.youTube = youTube;
        this.token = token;
        this.title = title;
        this.description = description;
    }

    /**
     * Sets the file which needs to be uploaded to Youtube.
     * */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getId() {
        return id;
    }

    public int getResultId() {
        return resultId;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    /**
     * Uploads the video to Youtube. Takes context to resolve status strings.
     * It runs on the current running thread, so if we need to run it on in the background thread, must call the same
     * from there.
     * */
    public String upload(final Context context, final Listener listener) {
        String videoId;

        // ID of the uploaded video, returned to the caller
        videoId = null;
        // Called before any metadata or file work, so a listener sees a start even when the file
        // cannot be opened.
        listener.onUploadStarted(this);
        // Declared outside the try so the finally block can close it on every path.
        InputStream fileInputStream = null;

        try {
            final Video videoObjectDefiningMetadata = new Video();
            final VideoStatus videoStatus = new VideoStatus();
            // Every upload made here is published as public.
            videoStatus.setPrivacyStatus("public");
            videoObjectDefiningMetadata.setStatus(videoStatus);


            final VideoSnippet videoSnippet = new VideoSnippet();

            videoSnippet.setTitle(title);

            // An empty description leaves the snippet field unset rather than sending an empty
            // string.
            if (!description.isEmpty())
                videoSnippet.setDescription(description);


            final List<String> tags = Arrays.asList("Arlo");
            videoSnippet.setTags(tags);

            videoObjectDefiningMetadata.setSnippet(videoSnippet);

            final File file = new File(filePath);

            // Read before the stream is opened, then declared as the content length, passed as the
            // progress total and used to pick the chunk size. A missing file gives 0 here, and the
            // FileInputStream constructor then throws FileNotFoundException, which ends in
            // onUploadFailed with null.
            final long fileSize = file.length();
            fileInputStream = new FileInputStream(file);

            final BufferedInputStream mediaContent = new BufferedInputStream(fileInputStream);
            final InputStreamContent mediaStreamContent = new InputStreamContent(VIDEO_FILE_FORMAT, mediaContent);
            mediaStreamContent.setLength(fileSize);

            // The part string names the resource parts sent with the request and returned in the
            // response.
            YouTube.Videos.Insert videoInsert = youTube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaStreamContent);

            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Files above 10 MB use 10 MB chunks, smaller files 256 KB chunks
            if(fileSize > 10485760L){
                uploader.setChunkSize(10485760);
            }
            else {
                uploader.setChunkSize(262144);
            }

            // With direct upload off, the uploader uses the resumable protocol and sends the file
            // chunk by chunk, so the progress listener fires between chunks.
            uploader.setDirectUploadEnabled(false);

            final YouTubeUpload upload = this;
            // Runs on the uploading thread each time the uploader's state changes. MEDIA_COMPLETE
            // falls to default and reports nothing, which leaves completion to onUploadFinished.
            MediaHttpUploaderProgressListener progressListener = uploader1 -> {
                switch (uploader1.getUploadState()) {
                    case INITIATION_STARTED:
                    case INITIATION_COMPLETE:
                    case MEDIA_IN_PROGRESS:
                        listener.onUploadProgressChanged(upload, (int)fileSize, (int)uploader1.getNumBytesUploaded());
                        break;
                    case NOT_STARTED:
                        Log.d(TAG, context.getString(R.string.social_sharing_youtube_upload_status_upload_not_started));
                        break;
                    default:
                }
            };
            uploader.setProgressListener(progressListener);
            videoInsert.setKey("YOUR_API_KEY");
            videoInsert.setOauthToken(token);

            // Blocks until every chunk is sent and the server returns the created Video, whose ID
            // becomes the method's result.
            Video returnedVideo = videoInsert.execute();
            videoId = returnedVideo.getId();
            Log.d(TAG, "Video upload completed: " + videoId);
            listener.onUploadFinished(this, videoId);

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            Log.d(TAG, "Upload Failed");
            // Each link of the chain is checked, so a response without details or with an empty
            // error list yields null instead of throwing.
            if(e.getDetails() != null && e.getDetails().getErrors() != null && e.getDetails().getErrors().size() > 0 && e.getDetails().getErrors().get(0) != null){
                listener.onUploadFailed(this, e.getDetails().getErrors().get(0).getReason());
            }
            else{
                listener.onUploadFailed(this, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.d(TAG, "Upload Failed");
            listener.onUploadFailed(this, null);
        } finally {
            // Closes the file whether the upload succeeded or failed.
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null after any failure, otherwise the ID of the new video.
        return videoId;
    }
}
