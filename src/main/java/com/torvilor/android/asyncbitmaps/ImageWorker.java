package com.torvilor.android.asyncbitmaps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread and keeps the loaded ones in a memory cache.
 * A view gets only the image last asked for it: starting a new load, or cancelWork, cancels the
 * one still running for that view. Subclasses say how an image is made from its key.
 */
public abstract class ImageWorker {

    private static final Map<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<>();

    private final Object mPauseWorkLock = new Object();
    private boolean mPauseWork = false;
    private boolean mExitTasksEarly = false;
    private LruCache<String, BitmapDrawable> mMemoryCache;
    protected Resources mResources;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
        // An eighth of the app's heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Makes the image for the key; called on a worker thread. Null when it cannot be had.
     */
    protected abstract Bitmap processBitmap(Object data);

    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, null);
    }

    /**
     * A cached image is set at once; otherwise it is loaded in the background and set when the
     * view has not been given other work since. The listener hears of each outcome.
     */
    public void loadImage(Object data, ImageView imageView, OnImageLoadedListener listener) {
        if (data == null) {
            cancelWork(imageView);
            if (listener != null) {
                listener.onImageLoadFailed();
            }
            return;
        }
        BitmapDrawable cached = mMemoryCache == null ? null : mMemoryCache.get(String.valueOf(data));
        // A view that showed it may have recycled the cached bitmap (ThumbnailImageView.recycle): load it again.
        if (cached != null && !cached.getBitmap().isRecycled()) {
            cancelWork(imageView);
            imageView.setImageDrawable(cached);
            if (listener != null) {
                listener.onImageLoaded(cached);
            }
            return;
        }
        cancelWork(imageView);
        BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, listener);
        synchronized (sTasks) {
            sTasks.put(imageView, task);
        }
        task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    /**
     * Cancels the load still running for the view, if any.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task;
        synchronized (sTasks) {
            task = sTasks.remove(imageView);
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * While set, loads still to start are dropped, for example while the screen is leaving.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * While set, background loads wait, for example during a fling of the list.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void closeCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(BitmapDrawable drawable);

        void onImageLoadFailed();
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final Object mData;
        private final ImageView mImageView;
        private final OnImageLoadedListener mListener;

        BitmapWorkerTask(Object data, ImageView imageView, OnImageLoadedListener listener) {
            mData = data;
            mImageView = imageView;
            mListener = listener;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            Bitmap bitmap = processBitmap(mData);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            if (mMemoryCache != null) {
                mMemoryCache.put(String.valueOf(mData), drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            synchronized (sTasks) {
                if (sTasks.get(mImageView) == this) {
                    sTasks.remove(mImageView);
                }
            }
            if (drawable != null && !mExitTasksEarly) {
                mImageView.setImageDrawable(drawable);
                if (mListener != null) {
                    mListener.onImageLoaded(drawable);
                }
            } else if (mListener != null) {
                mListener.onImageLoadFailed();
            }
        }
    }
}
