package com.torvilor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.SseUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CameraImageUtils.java
 * Helper utility to get image from server asynchronously.
 */
public class CameraImageUtils {


    /**
     * Log tag is the fully qualified class name.
     */
    public static final String TAG = CameraImageUtils.class.getName();
    public static final String LAST_IMAGE_LOCAL_ID = "LAST_IMAGE_LOCAL";
    public static final String SNAPSHOT_LOCAL_ID = "SNAPSHOT_LOCAL";
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static CameraImageUtils mInstance = null;
    /**
     * Tasks between creation and onPostExecute; guarded by synchronizing on the list itself.
     */
    private ArrayList<BitmapWorkerTask> mListTasks = new ArrayList<>();
    /**
     * Map of image update listeners keyed by the camera uniqueId that is being updated.
     * Access should always be synchronized.
     */
    private final Map<String, List<IAsyncResponseProcessor>> mapImageUpdateListeners =
            new HashMap<>();

    /**
     * Returns a singleton instance of the CameraImageUtils.
     *
     * @return CameraImageUtils
     */
    public static CameraImageUtils getInstance() {
        if (mInstance == null) {
            mInstance = new CameraImageUtils();
        }
        return mInstance;
    }

    /**
     * Adds a listener for a specific uniqueId and tells it whether it was successful
     * when loadDrawable() completes.
     *
     * @param uniqueId   String camera unique id for which to watch for image updates.
     * @param processor  IAsyncResponseProcessor to notify
     */
    public void addImageUpdateListener(String uniqueId, IAsyncResponseProcessor processor) {
        // A null or empty id, or a null processor, is ignored without error.
        if(uniqueId == null || uniqueId.isEmpty() || processor == null) {
            return;
        }

        // Duplicates are not filtered, so a processor added twice for one id is notified twice.
        synchronized (mapImageUpdateListeners) {
            List<IAsyncResponseProcessor> updateListenerList = mapImageUpdateListeners.get(uniqueId);
            if(updateListenerList == null) {
                updateListenerList = new ArrayList<>();
                mapImageUpdateListeners.put(uniqueId, updateListenerList);
            }
            updateListenerList.add(processor);
        }
    }

    /**
     * Removes a listener from the listener lists and there will be no more calls
     * to notify the processor of any completed loadDrawable() method results.
     * @param processor IAsyncResponseProcessor to remove.
     */
    public void removeImageUpdateListener(IAsyncResponseProcessor processor) {
        if(processor == null) {
            return;
        }

        synchronized (mapImageUpdateListeners) {
            // Removes one occurrence from every id's list. Lists left empty stay in the map until
            // notifyImageUpdated runs for that id.
            Stream.of(mapImageUpdateListeners.values()).forEach((list) -> list.remove(processor));
        }
    }

    /**
     * Notify the success or failure to all listeners for the uniqueId provided here. Then any
     * further processors waiting for a notification on the same uniqueId will have to wait
     * until this method is called for the same uniqueId.
     * @param uniqueId String
     * @param successful boolean true if successful
     */
    private void notifyImageUpdated(String uniqueId, boolean successful) {
        // Listeners are one-shot. They are called with the map lock held, on the thread running
        // onPostExecute. The whole entry is then dropped, so they must re-register for the next
        // load. The status code is always 0 and the payload always null.
        synchronized (mapImageUpdateListeners) {
            List<IAsyncResponseProcessor> listProcessors = mapImageUpdateListeners.get(uniqueId);
            if(listProcessors != null) {
                Stream.of(listProcessors).forEach((processor) -> processor.onHttpFinished(successful, 0, null));
            }
            mapImageUpdateListeners.remove(uniqueId);
        }
    }

    /**
     * Loads the drawable Image for the input camera.
     *
     * @param camera
     */
    public void loadDrawable(final CameraInfo camera, final CameraInfo.IMAGE_TYPE imageType) {
        // Posting to the main looper means the task is built, registered and started on the main
        // thread, whichever thread calls loadDrawable.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                BitmapWorkerTask task = new BitmapWorkerTask(camera, imageType);
                registerBitmapWorkerTask(task);
                task.execute();
            }
        });

    }

    /**
     * Loads the drawable image for the byteArrayEncoded snapshot.
     *
     * @param camera
     * @param byteArrayEncoded       Used for local snapshots when we already have the image
     *                               in bytearray format.
     */
    public void loadDrawable(final CameraInfo camera, final CameraInfo.IMAGE_TYPE imageType, final String byteArrayEncoded) {
        // Same main-thread hand-off as the URL variant. Here the task decodes the given Base64
        // string instead of fetching.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                BitmapWorkerTask task = new BitmapWorkerTask(camera,imageType,
                        byteArrayEncoded);
                registerBitmapWorkerTask(task);
                task.execute();
            }
        });
    }

    /**
     * Register a running task so we can cancel them if there is a need.
     *
     * @param task
     */
    private void registerBitmapWorkerTask(BitmapWorkerTask task) {
        // Registration lets cancelTasks reach the task. onPostExecute removes it again.
        synchronized (mListTasks) {
            mListTasks.add(task);
        }
    }

    /**
     * Unregister a task after it is finished.
     *
     * @param task
     */
    private void unregisterBitmapWorkerTask(BitmapWorkerTask task) {
        synchronized (mListTasks) {
            mListTasks.remove(task);
        }
    }

    /**
     * Cancels all tasks in progress
     */
    public void cancelTasks() {
        // Every tracked task is cancelled and the list emptied. A later unregister of one of them
        // finds nothing to remove.
        synchronized (mListTasks) {
            for (BitmapWorkerTask task : mListTasks) {
                task.cancel(true);
            }
            mListTasks.clear();
        }
    }

    /**
     * Return the key stored for the image currently in the image cache.
     * @param camera  CameraInfo camera for which we want the current cache key.
     * @param image_type IMAGE_TYPE the type of camera image we are interested in.
     * @return String key stored for the cached image.
     */
    public String getCurrentKeyForImage(CameraInfo camera, CameraInfo.IMAGE_TYPE image_type) {
        // The key is "<deviceId>/<type name>", e.g. device "A1" with lastImage gives
        // "A1/lastImage". Returns null when nothing was stored.
        return AppSingleton.getInstance()
                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .getString(camera.getDeviceId() + "/" + image_type.name(), null);
    }

    /**
     * Add image to the image cache under deviceID/image_type and remember in preferences
     * which image it is: the presigned URL for the cloud image or a special un-queryable
     * string for locally-retrieved images.
     * @param camera CameraInfo
     * @param image_type IMAGE_TYPE
     */
    private void addImageToCache(CameraInfo camera, CameraInfo.IMAGE_TYPE image_type, BitmapDrawable drawable, String imageKey) {
        // The bitmap cache and the preference use the same "<deviceId>/<type>" key. The preference
        // holds the source URL or SNAPSHOT_LOCAL_ID, which doInBackground compares against to
        // detect staleness. commit() writes synchronously before returning.
        AppSingleton.getInstance().getImageCache().addBitmapToCache(camera.getDeviceId() + "/" + image_type.name(), drawable);
        AppSingleton.getInstance()
                .getSharedPreferences("Phoenix", Context.MODE_PRIVATE)
                .edit()
                .putString(camera.getDeviceId() + "/" + image_type.name(), imageKey)
                .commit();
    }

    /**
     * Send notification of drawable update and if it was successful.
     *
     * @param imageType IMAGE_TYPE of image just updated
     * @param deviceId CameraInfo associated with it
     * @param success boolean whether it was successful or not
     */
    public void sendDrawableUpdatedNotification(CameraInfo.IMAGE_TYPE imageType, String deviceId, boolean success) {
        DeviceNotification newNotification = new DeviceNotification();
        // Image types other than lastImage and snapshot produce a notification with a null type.
        newNotification.setNotificationType(imageType == CameraInfo.IMAGE_TYPE.lastImage ?
                IBSNotification.NotificationType.newLastImage :
                imageType == CameraInfo.IMAGE_TYPE.snapshot ?
                        IBSNotification.NotificationType.newSnapshot :
                        null );
        newNotification.setSuccess(success);
        newNotification.setDeviceId(deviceId);
        SseUtils.notificateSSEListeners(newNotification);
    }

    /**
     * Bitmap Worker class
     * Process an url which contains an image and makes it a drawable.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private CameraInfo camera;
        private CameraInfo.IMAGE_TYPE imageType = null;
        private String byteArrayEncodedString = null;

        /**
         * imageType is mandatory. These constructors leave camera unset.
         */
        public BitmapWorkerTask(CameraInfo.IMAGE_TYPE imageType) {
            if (imageType == null) {
                throw new IllegalArgumentException("LAST_IMAGE_TYPE may not be null");
            }
            this.imageType = imageType;
        }

        public BitmapWorkerTask(CameraInfo camera, CameraInfo.IMAGE_TYPE imageType) {
            if (imageType == null) {
                throw new IllegalArgumentException("LAST_IMAGE_TYPE may not be null");
            }
            this.imageType = imageType;
            this.camera = camera;
        }

        public BitmapWorkerTask(CameraInfo.IMAGE_TYPE imageType, String byteArrayEncodedString) {
            this(imageType);
            this.byteArrayEncodedString = byteArrayEncodedString;
        }

        public BitmapWorkerTask(CameraInfo camera, CameraInfo.IMAGE_TYPE imageType, String byteArrayEncodedString) {
            this(imageType, byteArrayEncodedString);
            this.camera = camera;
        }

        /**
         * The cached bitmap is applied first so a picture shows at once. It is only refreshed when
         * the stored key differs from the current presigned URL. Returning the cached bitmap here
         * reaches onPostExecute as success == true, since the cached image is current.
         */
        @Override
        protected Bitmap doInBackground(Void... args) {
            //
            // loading already cached image and then, possibly, this image is changed server side.
            // URL is our key identifier. If it is different from our current cached image, we
            // reload it
            //
            Bitmap cacheIMage = AppSingleton.getInstance().
                    getImageCache().getBitmapFromDiskCache(camera.getDeviceId() + "/" + imageType.name());
            if(cacheIMage != null) {
                Log.i(TAG, imageType.name() + " found in cache, loading");
                updateImageDrawable(cacheIMage);

                String urlKey = imageType == CameraInfo.IMAGE_TYPE.lastImage ?
                                    camera.getPresignedLastImageUrl() :
                                    imageType == CameraInfo.IMAGE_TYPE.snapshot ?
                                        camera.getPresignedSnapshotUrl() :
                                        null;
                // A null key means no source was recorded, so the image is reloaded.
                if(getCurrentKeyForImage(camera, imageType) != null) { //no one saved the key we need to reload
                    // A key of SNAPSHOT_LOCAL_ID never equals a presigned URL, so a locally stored
                    // image is always decoded or fetched again.
                    if(getCurrentKeyForImage(camera, imageType).equals(urlKey)) {
                        // STOP HERE. We are already loading the latest thumbnail version
                        return cacheIMage;
                    }
                }
            }

            // A supplied Base64 string takes precedence over the camera's URL.
            if (byteArrayEncodedString != null) {
                return decodeBitmapFromByteArrayString(imageType, byteArrayEncodedString);
            } else {
                return decodeBitmapFromUrl(imageType);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Loading flags are cleared before any notification, so SSE listeners and image-update
            // listeners see the finished state. The task is unregistered before the one-shot
            // listeners run.
            boolean success = false;
            if (bitmap != null) {
                success = true;
                updateImageDrawable(bitmap);
            }
            if (imageType == CameraInfo.IMAGE_TYPE.lastImage) {
                camera.setLoadingLastImage(false);
            }
            else if (imageType == CameraInfo.IMAGE_TYPE.snapshot) {
                camera.setLoadingFullFrameSnapshot(false);
            }
            sendDrawableUpdatedNotification(imageType, camera.getDeviceId(), success);
            unregisterBitmapWorkerTask(this);
            notifyImageUpdated(camera.getUniqueId(), success);
        }

        /**
         * Sets the bitmap as the camera's drawable for the current image type.
         *
         * @param bitmap
         */
        private void updateImageDrawable(Bitmap bitmap) {
            // For image types other than lastImage and snapshot, the drawable is built but
            // assigned nowhere.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(AppSingleton.getInstance().getApplicationContext().getResources(), bitmap);
            if (imageType == CameraInfo.IMAGE_TYPE.lastImage) {
                camera.setLastImageDrawable(bitmapDrawable);
            } else if (imageType == CameraInfo.IMAGE_TYPE.snapshot) {
                camera.setLastFullFrameSnapshotDrawable(bitmapDrawable);
            }
        }

        /**
         * Decodes JPEG Image from a remote source and adds it to the cache.
         *
         * @param imageType
         * @return
         */
        private Bitmap decodeBitmapFromUrl(CameraInfo.IMAGE_TYPE imageType) {
            // imageURL stays null for other image types. Constructing the URL then throws, and the
            // catch below returns null.
            String imageURL = null;
            if (imageType == CameraInfo.IMAGE_TYPE.lastImage) {
                imageURL = camera.getPresignedLastImageUrl();
            } else if (imageType == CameraInfo.IMAGE_TYPE.snapshot) {
                imageURL = camera.getPresignedSnapshotUrl();
            }

            try {
                URL url = new URL(imageURL);
                URLConnection conn = url.openConnection();
                conn.connect();
                // Update last camera timestamp when processing last image
                if (imageType == CameraInfo.IMAGE_TYPE.lastImage) {
                    // Last-Modified uses the HTTP date form, e.g. "Tue, 3 Jun 2008 11:05:30 GMT".
                    // Locale.US keeps day and month names parseable in any device locale. A
                    // ParseException aborts the whole load through the catch below.
                    String timestamp = conn.getHeaderField("Last-Modified");
                    if (timestamp != null) {
                        SimpleDateFormat dateParser = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                        Date date = dateParser.parse(timestamp);
                        camera.setUtcLastCameraTimestamp(date.getTime());
                    }
                }
                InputStream inputStream = conn.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // FlushedInputStream makes skip() advance fully, so the decoder's skips are not
                // cut short.
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream), null, options);
                } finally {
                    inputStream.close();
                }
                if(bitmap == null) {
                    Log.e("BitmapWorker", "Unable to decode jpeg for " + imageType.name() + ", check file format.");
                    return null;
                } else {
                    // The fetched URL is stored as the cache key. A later doInBackground stops
                    // early while the camera still reports this same URL.
                    addImageToCache(camera, imageType, new BitmapDrawable(AppSingleton.getInstance().getApplicationContext().getResources(), bitmap), imageURL);
                }
                return bitmap;

            } catch (Throwable e) {
                if(e.getMessage() == null) {
                    Log.e(TAG, "Failed get " + imageType.name() + " Problem:" + "Unknown");
                }
                else {
                    Log.e(TAG, "Failed get " + imageType.name() + " Problem:" + e.getMessage());
                }
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Decodes JPEG encoded with Base64.
         *
         * @param imageType
         * @return
         */
        private Bitmap decodeBitmapFromByteArrayString(CameraInfo.IMAGE_TYPE imageType, String encodedImage) {
            Bitmap bitmap;

            try {
                // Malformed Base64 throws IllegalArgumentException, which the catch below turns
                // into null.
                byte[] decodedImage = Base64.decode(encodedImage, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                if(bitmap == null) {
                    Log.e("BitmapWorker", "Unable to decode jpeg from byte array. Check format.");
                    return null;
                } else {
                    // A local decode is keyed SNAPSHOT_LOCAL_ID, which never matches a presigned
                    // URL.
                    addImageToCache(camera, imageType, new BitmapDrawable(AppSingleton.getInstance().getApplicationContext().getResources(), bitmap), SNAPSHOT_LOCAL_ID);
                }
                return bitmap;

            } catch (Throwable e) {
                if(e.getMessage() == null) {
                    Log.e(TAG, "Failed get local " + imageType.name());
                } else {
                    Log.e(TAG, "Failed get local" + imageType.name() + ". Problem:" + e.getMessage());
                }
                e.printStackTrace();
                return null;
            }
        }
    }


    /*
    * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
    * By default, the InputStream.skip(long) method can randomly stop before reaching the
    * skip value.
    */
    public class FlushedInputStream extends FilterInputStream {
        /**
         * Wraps the stream so skip() keeps going until the target count or EOF.
         */
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(final long bytesTarget) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < bytesTarget) {
                // in.skip may return 0 without being at EOF. Reading one byte then tells EOF apart
                // from a stalled skip. Example: target 10, skip returns 4, then 0, read gets a
                // byte, total 5, then skip(5) continues. A target of 0 or less returns 0.
                long bytesSkipped = in.skip(bytesTarget - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int by = read();
                    if (by < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
