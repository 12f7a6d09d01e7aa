package com.torvilor.android.utils;

import android.util.Log;

import com.torvilor.android.asyncbitmaps.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 sum of a file, as the sound upload asks for it.
 */
public class MD5Utils {
    private static final String TAG = MD5Utils.class.getSimpleName();

    /**
     * Reads the file in the background; the listener gets the sum as 32 lower-case hex digits on
     * the main thread, or null when the file cannot be read.
     */
    public static void calculateMD5(final File file, final OnCalculatedListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try (InputStream in = new FileInputStream(file)) {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        digest.update(buffer, 0, read);
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte b : digest.digest()) {
                        builder.append(String.format("%02x", b));
                    }
                    return builder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot calculate MD5 of " + file + ": " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String md5Sum) {
                listener.onCalculated(md5Sum);
            }
        }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
    }

    public interface OnCalculatedListener {
        void onCalculated(String md5Sum);
    }
}
