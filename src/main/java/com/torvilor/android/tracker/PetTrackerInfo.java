/*
 * Builds a pet tracker tied to its parent base station and starts fetching its photo as soon as it
 * is constructed. The download runs on its own thread, but the bitmap is stored and announced on
 * the main thread, so getBitmap and the listeners see it from there. A listener added after the
 * photo arrived is not told; getBitmap returns it instead.
 */
package com.torvilor.android.tracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.geo.location.Location;
import com.torvilor.android.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A pet tracker under a base station: its pet's name and photo, its last GPS fix and whether it
 * is inside its zone. The photo is fetched from its URL once, and the listeners hear when it is
 * there.
 */
public class PetTrackerInfo extends ArloSmartDevice {

    private static final String TAG = PetTrackerInfo.class.getSimpleName();

    /**
     * One position report of the tracker.
     */
    public static class GPS {
        private final Location location;

        public GPS(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    private final String imageUrl;
    private Bitmap bitmap;
    private final List<OnTrackerBitmapReadyListener> bitmapReadyListeners = new ArrayList<>();
    private GPS gps;
    /**
     * A new tracker counts as inside its zone, and lastUpdated starts at its creation time.
     */
    private boolean inZone = true;
    private long lastUpdated = System.currentTimeMillis();

    public PetTrackerInfo(String deviceId, BaseStation parent, String name, String imageUrl) {
        setDeviceId(deviceId);
        // The parent must not be null, since its id is read here.
        setParentId(parent.getDeviceId());
        setDeviceName(name);
        this.imageUrl = imageUrl;
        // With a null imageUrl no fetch starts and getBitmap stays null.
        fetchBitmap();
    }

    private void fetchBitmap() {
        if (imageUrl == null) {
            return;
        }
        // Android forbids network access on the main thread, so the download needs a thread of its
        // own.
        new Thread(() -> {
            try (InputStream inputStream = new URL(imageUrl).openStream()) {
                final Bitmap fetched = BitmapFactory.decodeStream(inputStream);
                new Handler(Looper.getMainLooper()).post(() -> {
                    bitmap = fetched;
                    // Iterating over a copy lets a listener remove itself during the call without
                    // breaking the loop.
                    for (OnTrackerBitmapReadyListener listener : new ArrayList<>(bitmapReadyListeners)) {
                        listener.onTrackerBitmapReady(bitmap);
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "Photo of " + getDeviceName() + " not fetched: " + e.getMessage());
            }
        }).start();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void addOnTrackerBitmapReadyListener(OnTrackerBitmapReadyListener listener) {
        // Adding the same listener twice, by equals, keeps one entry, so it is told once.
        if (!bitmapReadyListeners.contains(listener)) {
            bitmapReadyListeners.add(listener);
        }
    }

    public void removeOnTrackerBitmapReadyListener(OnTrackerBitmapReadyListener listener) {
        bitmapReadyListeners.remove(listener);
    }

    /**
     * Null until the tracker has reported a position.
     */
    public GPS getGPS() {
        return gps;
    }

    public Location getPosition() {
        return gps != null ? gps.getLocation() : null;
    }

    public boolean isInZone() {
        return inZone;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
