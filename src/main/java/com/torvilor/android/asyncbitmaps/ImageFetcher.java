package com.torvilor.android.asyncbitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageWorker for images at a URL, such as the recordings' thumbnails. One fetcher is kept by
 * the application; a screen that hands it on to the next one marks it shared, so the first screen
 * leaves its cache open.
 */
public class ImageFetcher extends ImageWorker {
    private static final String TAG = "ImageFetcher";
    private static final int TIMEOUT_MS = 15000;

    private boolean shared = false;

    public ImageFetcher(Context context) {
        super(context);
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(String.valueOf(data)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching image: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
