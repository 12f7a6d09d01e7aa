/*
 * Shares one JMDNSDiscoveryHelper per device ID and service type among any number of callers
 * waiting for the same lookup. startDiscovery counts a pending request and posts it to a dedicated
 * handler thread, which registers the caller's listener and starts a helper only if none is
 * running for that pair. When the helper reports success or failure, onDiscoveryFinished removes
 * it, notifies and drops every listener stored for that pair, and stops the handler thread once
 * nothing is running or queued. Listener sets live in two maps, one for video lookups and one for
 * command lookups.
 */
package com.torvilor.android.communication.local;

import android.os.Handler;
import android.os.HandlerThread;

import com.annimon.stream.Stream;
import com.torvilor.android.utils.AppSingleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class JMDNSUtils {

    private static final String TAG = JMDNSUtils.class.getSimpleName();

    private static JMDNSUtils instance;
    /**
     * Helpers that have started and not yet finished, looked up by device ID and type, so a second
     * request for the same pair joins the running helper instead of starting another.
     */
    private CopyOnWriteArraySet<JMDNSDiscoveryHelper> mRunningDiscoveries = new CopyOnWriteArraySet<>();
    private Handler mHandler;
    /**
     * Listeners waiting per device ID; video lookups use this map and every other type uses
     * mDiscoveryCmdListeners, as chosen by getListenerMap.
     */
    private Map<String, Set<LocalServiceDiscoveryListener>> mDiscoveryVideoListeners = new ConcurrentHashMap<>();
    private Map<String, Set<LocalServiceDiscoveryListener>> mDiscoveryCmdListeners = new ConcurrentHashMap<>();
    private HandlerThread mThread;
    /**
     * Start requests posted to the handler that have not begun running yet.
     */
    private int mPendingStarts;

    public static JMDNSUtils getInstance() {
        if (instance == null) {
            instance = new JMDNSUtils();
        }
        return instance;
    }

    /**
     * Counting the request before posting keeps onDiscoveryFinished, which runs on the helper's
     * thread, from quitting the handler thread while this request is still queued; for example,
     * with one helper running and one start queued, that helper finishing sees a pending count of
     * 1, so the thread stays.
     */
    public synchronized void startDiscovery(final String deviceId, final LocalServiceInfo.LocalServiceType type, final LocalServiceDiscoveryListener listener) {
        initHandler();
        mPendingStarts++;
        postStartDiscovery(deviceId, type, listener);
    }

    /**
     * Listeners are dropped before onDiscoveryFinished runs, so they receive no callback, and
     * release marks the helper finished so its own resolve or timeout path reports nothing. Does
     * nothing when no helper is running for the pair.
     */
    public void stopDiscovery(String deviceId, LocalServiceInfo.LocalServiceType type) {
        JMDNSDiscoveryHelper helper = getHelper(deviceId, type);
        if (helper != null) {
            helper.release();
            removeListeners(deviceId, type);
            onDiscoveryFinished(deviceId, type, null);
        }
    }

    private void postStartDiscovery(final String deviceId, final LocalServiceInfo.LocalServiceType type, final LocalServiceDiscoveryListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler thread; the request stops counting as pending as soon as it
                // runs, since from here on the running helper or stored listener represents it.
                synchronized (JMDNSUtils.this) {
                    if (mPendingStarts > 0) mPendingStarts--;
                }
                addListener(deviceId, type, listener);
                if (!isDiscoveryRunning(deviceId, type)) {
                    // The helper's callbacks arrive on its JmDNS or timer thread and route into
                    // onDiscoveryFinished, which fans the one result out to every listener stored
                    // for this device and type.
                    JMDNSDiscoveryHelper helper = new JMDNSDiscoveryHelper(AppSingleton.getInstance(), deviceId, type, new LocalServiceDiscoveryListener() {
                        @Override
                        public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                            onDiscoveryFinished(deviceId, type, serviceInfo);
                        }

                        @Override
                        public void onServiceDiscoveryFailed() {
                            onDiscoveryFinished(deviceId, type, null);
                        }
                    });
                    // The helper is registered before it starts, so a later queued request for the
                    // same pair sees it as running and only adds its listener.
                    onDiscoveryStarted(deviceId, helper);
                    helper.startDiscovery();
                }
            }
        });
    }

    private boolean isDiscoveryRunning(String deviceId, LocalServiceInfo.LocalServiceType type) {
       return getHelper(deviceId, type) != null;
    }

    private JMDNSDiscoveryHelper getHelper(String deviceId, LocalServiceInfo.LocalServiceType type) {
        return Stream.of(mRunningDiscoveries)
                .filter(helper -> deviceId.equals(helper.getDeviceId()) && type == helper.getType())
                .findFirst()
                .orElse(null);
    }

    public boolean hasDiscoveryOn(String deviceId, LocalServiceInfo.LocalServiceType type) {
        return Stream.of(mRunningDiscoveries)
                .filter(helper -> deviceId.equals(helper.getDeviceId()) && type == helper.getType())
                .findFirst()
                .orElse(null) != null;
    }

    private Map<String, Set<LocalServiceDiscoveryListener>> getListenerMap(LocalServiceInfo.LocalServiceType type) {
        return type == LocalServiceInfo.LocalServiceType.video ? mDiscoveryVideoListeners : mDiscoveryCmdListeners;
    }

    /**
     * Listener sets are CopyOnWriteArraySet, so the same listener object registered twice for a
     * pair is stored once and notified once.
     */
    private synchronized void addListener(String deviceId, LocalServiceInfo.LocalServiceType type, LocalServiceDiscoveryListener listener) {
        Map<String, Set<LocalServiceDiscoveryListener>> map = getListenerMap(type);
        if (map.get(deviceId) != null) {
            map.get(deviceId).add(listener);
        } else {
            Set<LocalServiceDiscoveryListener> set = new CopyOnWriteArraySet<>();
            set.add(listener);
            map.put(deviceId, set);
        }
    }

    /**
     * Empty sets are removed so a later lookup returns null and addListener creates a fresh set.
     */
    private synchronized void removeListener(String deviceId, LocalServiceInfo.LocalServiceType type, LocalServiceDiscoveryListener listener) {
        Map<String, Set<LocalServiceDiscoveryListener>> map = getListenerMap(type);
        if (map.get(deviceId) != null) {
            map.get(deviceId).remove(listener);
            if (map.get(deviceId).isEmpty()) {
                map.remove(deviceId);
            }
        }
    }

    private void removeListeners(String deviceId, LocalServiceInfo.LocalServiceType type) {
        Map<String, Set<LocalServiceDiscoveryListener>> map = getListenerMap(type);
        if (map.get(deviceId) != null) {
            map.remove(deviceId);
        }
    }

    /**
     * Recreates the thread and handler after releaseHandler nulled them; called only from
     * startDiscovery while holding this object's lock.
     */
    private void initHandler() {
        if (mThread == null) {
            mThread = new HandlerThread(TAG);
            mThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(mThread.getLooper());
        }
    }

    private synchronized void releaseHandler() {
        if (mHandler != null) {
            // Dropping every queued start also drops their pending counts, hence the reset to
            // zero.
            mHandler.removeCallbacksAndMessages(null);
            mPendingStarts = 0;
            mHandler = null;
        }
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }

    private void onDiscoveryStarted(final String deviceId, JMDNSDiscoveryHelper helper) {
        mRunningDiscoveries.add(helper);
    }

    private void onDiscoveryFinished(final String deviceId, LocalServiceInfo.LocalServiceType type, final LocalServiceInfo serviceInfo) {
        JMDNSDiscoveryHelper helper = getHelper(deviceId, type);
        if (helper != null)
            mRunningDiscoveries.remove(helper);
        Map<String, Set<LocalServiceDiscoveryListener>> map = getListenerMap(type);
        Set<LocalServiceDiscoveryListener> set = map.get(deviceId);
        if (set != null) {
            // Iterates a copy because removeListener mutates the live set; each listener gets one
            // callback, success when serviceInfo is non-null and failure otherwise, and is then
            // removed.
            Set<LocalServiceDiscoveryListener> copy = new HashSet<>(set);
            for (LocalServiceDiscoveryListener listener : copy) {
                if (serviceInfo != null)
                    listener.onServiceDiscovered(serviceInfo);
                else
                    listener.onServiceDiscoveryFailed();
                removeListener(deviceId, type, listener);
            }
        }
        // The handler thread stops once no discovery is running and no start request is pending;
        // the next startDiscovery creates a new one.
        synchronized (this) {
            if (mRunningDiscoveries.isEmpty() && mPendingStarts == 0) {
                releaseHandler();
            }
        }
    }

    /**
     * Releases every helper and forgets all listeners without calling them, then stops the handler
     * thread and discards any queued starts.
     */
    public void stopAll() {
        for (JMDNSDiscoveryHelper helper : mRunningDiscoveries) {
            helper.release();
        }
        mRunningDiscoveries.clear();
        mDiscoveryCmdListeners.clear();
        mDiscoveryVideoListeners.clear();
        releaseHandler();
    }
}
