/*
 * Downloads bitmaps by URL on a cached thread pool, caches them and passes each result to the
 * listeners waiting on that URL. loadThumbnail answers from the cache at once; otherwise it
 * registers the listener and submits a task that retries with growing delays, then calls
 * onThumbnailLoaded. That callback caches a non-null bitmap, calls each listener registered for
 * the URL, passing null on failure, and drops them. Those calls run on the pool thread. clear and
 * reset cancel pending tasks and drop listeners and cached bitmaps.
 */
package com.torvilor.android.smartanalytics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.FeatureAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

public class ArloSmartThumbnailLoader {

	private static final String TAG = "ArloSmartThumbnailLoader";
	/**
	 * The loop runs while i <= MAX_LOAD_ATTEMPTS, so up to 11 attempts (i = 0 to 10).
	 */
	private static int MAX_LOAD_ATTEMPTS = 10;

	private Map<String, Bitmap> mBitmaps;
	private Map<String, Future> mThumbnailFutures = new ConcurrentHashMap<>();
	private Map<String, Set<OnThumbnailLoadedListener>> mListeners = new ConcurrentHashMap<>();
	private ExecutorService executor = Executors.newCachedThreadPool();

	public ArloSmartThumbnailLoader() {
		mBitmaps = new ConcurrentHashMap<>();
	}

	public void loadThumbnail(String url, @NonNull OnThumbnailLoadedListener listener) {
		// On a cache hit the listener is called synchronously on the caller's thread and nothing
		// is submitted.
		if (mBitmaps.containsKey(url)) {
			listener.onThumbnailLoaded(mBitmaps.get(url));
			return;
		}

		// Registered before submitting so the task finds it when it finishes. A second call for a
		// URL still loading submits another task and replaces the stored future.
		addListener(url, listener);

		// retries with growing delay until a bitmap is decoded or attempts run out
		Runnable future = () -> {
			int i = 0;
			Bitmap bitmap = null;
			do {
				try {
					// Attempt 0 waits 0 ms, attempt 1 waits 200 ms, attempt 2 waits 400 ms, up to
					// 102400 ms on attempt 10.
					Thread.sleep(getWaitTime(i));
					URL urlConnection = new URL(url);
					HttpURLConnection connection;
					connection = (HttpURLConnection) urlConnection.openConnection();
					try {
						connection.setDoInput(true);
						connection.setConnectTimeout(10_000);
						connection.setReadTimeout(10_000);
						connection.connect();
						try (InputStream input = connection.getInputStream()) {
							bitmap = BitmapFactory.decodeStream(input);
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Cancellation through cancel(true) lands here while sleeping; the interrupt
					// flag is restored and the task ends without notifying listeners.
					Thread.currentThread().interrupt();
					return;
				} finally {
					// Runs on every attempt, so failed attempts are logged too.
					if (FeatureAvailability.isLoggingEnabled()) {
						Log.d(TAG, "loading bitmap with url: " + url + " successful - " + (bitmap != null) + "; attempt - " + i);
					}
				}
				i++;
			} while (bitmap == null && i <= MAX_LOAD_ATTEMPTS);

			if (FeatureAvailability.isLoggingEnabled()) {
				Log.d(TAG, "loading bitmap is successful: " + (bitmap != null));
			}

			onThumbnailLoaded(url, bitmap);
		};

		mThumbnailFutures.put(url, executor.submit(future));
	}

	public Bitmap getCachedThumbnail(String url) {
		return mBitmaps.get(url);
	}

	private void onThumbnailLoaded(String url, Bitmap b) {
		if (b != null) {
			mBitmaps.put(url, b);
		}
		// getListeners returns an empty set when the URL was cleared meanwhile, so nobody is
		// called.
		for (OnThumbnailLoadedListener listener : getListeners(url)) {
			listener.onThumbnailLoaded(b);
		}
		removeListeners(url);
		Log.d(TAG, "Loaded: " + mBitmaps.size());
	}

	public void clear(String url) {
		mBitmaps.remove(url);
		Future f = mThumbnailFutures.remove(url);
		if (f != null) {
			f.cancel(true);
		}
		removeListeners(url);
		Log.d(TAG, "Cleared: " + mBitmaps.size());
	}

	private void addListener(String url, OnThumbnailLoadedListener listener) {
		// compute creates the set atomically per URL. CopyOnWriteArraySet lets the loop in
		// onThumbnailLoaded iterate while other threads add, and adding the same listener twice
		// keeps one entry.
		mListeners.compute(url, (k, v) -> {
			if (v == null) {
				v = new CopyOnWriteArraySet<>();
			}
			v.add(listener);
			return v;
		});
	}

	private void removeListeners(String url) {
		mListeners.remove(url);
	}

	private Set<OnThumbnailLoadedListener> getListeners(String url) {
		if (mListeners.containsKey(url)) {
			return mListeners.get(url);
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * Cancels every pending download with interruption before forgetting the futures, so running
	 * tasks stop at their next sleep.
	 */
	public void reset() {
		mBitmaps.clear();
		for (Future f: mThumbnailFutures.values()) {
			f.cancel(true);
		}
		mThumbnailFutures.clear();
		mListeners.clear();
	}

	private long getWaitTime(int attempt) {
		long t = 0;
		if (attempt > 0) {
			t = 100 * (1 << attempt);
		}
		return t;
	}

	public interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(@Nullable Bitmap bmp);
	}

}
