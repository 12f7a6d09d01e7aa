package com.torvilor.android.asyncbitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.torvilor.android.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of images (for example "deviceId/lastImage"), one PNG file per key under the app's
 * cache directory. The file name is the key's MD5, so any key is a valid name.
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();
    private static final String DISK_CACHE_DIR = "images";

    private final File cacheDir;

    public ImageCache(Context context) {
        cacheDir = new File(context.getCacheDir(), DISK_CACHE_DIR);
    }

    /**
     * Writes the drawable's bitmap under the key, replacing an earlier one. A null drawable or
     * bitmap is not stored.
     */
    public synchronized void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (key == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e(TAG, "Cannot create " + cacheDir);
            return;
        }
        File file = fileFor(key);
        try (OutputStream out = new FileOutputStream(file)) {
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "addBitmapToCache - " + e);
        }
    }

    /**
     * The bitmap stored under the key, or null.
     */
    public synchronized Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public synchronized boolean hasBitmapInDiskCache(String key) {
        return key != null && fileFor(key).exists();
    }

    private File fileFor(String key) {
        return new File(cacheDir, hashKeyForDisk(key));
    }

    private static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
