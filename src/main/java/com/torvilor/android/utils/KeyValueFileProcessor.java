package com.torvilor.android.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps string pairs in one file, read and written whole on each call. Callers on several
 * threads share the file through this class's lock.
 */
public class KeyValueFileProcessor {
    private static final String TAG = KeyValueFileProcessor.class.getSimpleName();
    private static final Object LOCK = new Object();

    private final File file;

    public KeyValueFileProcessor(File file) {
        this.file = file;
    }

    /**
     * Null when the key is not stored.
     */
    public String read(String key) {
        synchronized (LOCK) {
            return load().getProperty(key);
        }
    }

    public boolean contains(String key) {
        synchronized (LOCK) {
            return load().containsKey(key);
        }
    }

    public void write(String key, String value) {
        synchronized (LOCK) {
            Properties properties = load();
            properties.setProperty(key, value);
            store(properties);
        }
    }

    public void remove(String key) {
        synchronized (LOCK) {
            Properties properties = load();
            if (properties.remove(key) != null) {
                store(properties);
            }
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + file + ": " + e.getMessage());
            }
        }
        return properties;
    }

    private void store(Properties properties) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file + ": " + e.getMessage());
        }
    }
}
