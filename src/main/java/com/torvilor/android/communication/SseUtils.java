/*
 * Runs the app's server-sent-event channel and everything tied to its lifetime. `startSse`
 * subscribes through `HttpApi` and hands each event to `ArloEventsParser`. On failure it stops and
 * retries after 30 s, but only if the app is in front. `setSseStarted` is called from within the
 * package once the channel is up or down. It starts or stops a `Timer` that repeatedly pings every
 * provisioned gateway device. Pending base-station transactions are kept by transaction id with a
 * timeout each on a `Handler`. Notifications are fanned out to registered listeners. All state is
 * static and shared by every caller.
 */
package com.torvilor.android.communication;

import android.os.Handler;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.GatewayArloSmartDevice;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SseUtils {
    public static final String TAG = "SseUtils";
    /**
     * Lock shared by `pingDevices` and `setGatewayDevicesUnsubscribed`, so a ping pass and a mass
     * unsubscribe do not interleave their `setSubscribed` calls.
     */
    private static final Object GATEWAY_DEVICES_SYNCHRONIZE_OBJECT = new Object();
    private static final Timer pingTimer = new Timer();
    @SuppressWarnings("FieldCanBeLocal")
    private static final int PING_SPACER = 10 * 1000;
    private static final int SSE_SUBSCRIBE_TIMEOUT = 30 * 1000;
    private static boolean pingStarted = false;
    private static boolean sseStarted = false;
    /**
     * Set while a subscription is pending and not yet confirmed. It is cleared by `setSseStarted`
     * and `stopSse`, and it keeps a second `startSse` from opening a parallel subscription.
     */
    private static boolean startSseRequested = false;
    private static TimerTask pingTask;
    private static boolean sseForceUnsubscribed = false;
    private static final Handler handlerBsEvents = new Handler();
    private static final Set<INotificationListener> sseListeners = Collections.synchronizedSet(new HashSet<INotificationListener>());
    private static final Hashtable<String, IHttpBSResponseListener> bsListeners = new Hashtable<>(10);
    /**
     * Example: 20 gives a 20 000 ms delay before an unanswered listener is failed in
     * `addBSListener`.
     */
    public static int MAX_BS_WAIT_TIME = 20; //timeout for pending responses on basestation in seconds

    // Base stations with a siren are pinged first
    private static final Comparator<GatewayArloSmartDevice> sirenFirstComparator = (first, second) -> {
        // Example: A is a base station with siren info and B is not, so the flags differ and -1
        // puts A first. When both flags match, the device's own ordering decides.
        boolean firstHasSiren = first instanceof BaseStation && ((BaseStation) first).getSirenInfo() != null;
        boolean secondHasSiren = second instanceof BaseStation && ((BaseStation) second).getSirenInfo() != null;
        if (firstHasSiren != secondHasSiren)
            return firstHasSiren ? -1 : 1;
        return first.compareTo(second);
    };

    /**
     * Start server-sent-event channel between client app and cloud.
     */
    public static void startSse() {
        /*
         * Use sseStarted variable to make sure we are only running one Sse per
         * application.
         */
        if (isSseStarted() || startSseRequested)
            return;

        startSseRequested = true;
        HttpApi.getInstance().subscribeSseEvents((success, id, event, errorMessage) -> {
            if (FeatureAvailability.isLoggingEnabled())
                Log.d(TAG, "====== SSE event.Success:" + success + " id:" + id + " Event:" + event + " Err:" + errorMessage);
            // A failed callback, or one with no event, counts as a broken channel. `stopSse` acts
            // only if the channel had been reported started.
            if (!success || event == null) {
                stopSse();
                // Attempt to restart after 30 seconds
                new Handler().postDelayed(() -> {
                    if (!VuezoneModel.IsAppTopMost()) {
                        Log.e(TAG, "SSE Attempted to restart when app is not top most");
                        return;
                    }
                    startSse();
                }, SSE_SUBSCRIBE_TIMEOUT);
            } else {
                ArloEventsParser.parseJSONEvent(event.getData());
            }
        });
    }

    /**
     * Stop the SSE
     */
    public static void stopSse() {
        if (isSseStarted()) {
            stopPing();
            HttpApi.getInstance().abortSse();
            startSseRequested = false;
        }
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isSseForceUnsubscribed() {
        return sseForceUnsubscribed;
    }

    @SuppressWarnings("WeakerAccess")
    static void setSseForceUnsubscribed(boolean sseForceUnsubscribed) {
        SseUtils.sseForceUnsubscribed = sseForceUnsubscribed;
        Log.d(TAG, "sseForceSubscribe status:" + sseForceUnsubscribed);
    }

    public static boolean isSseStarted() {
        return sseStarted;
    }

    /**
     * Both branches drop every pending base-station listener and cancel their timeouts, so none of
     * them gets a failure callback. When the channel comes up, pinging starts 500 ms later on the
     * ping timer's thread.
     */
    static void setSseStarted(boolean sseStarted) {
        // Clearing the request flag here ends the pending state from `startSse`, whether the
        // channel came up or not.
        startSseRequested = false;
        SseUtils.sseStarted = sseStarted;
        clearSseWaitList();
        if (sseStarted) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    startPing();
                }
            };
            // The ping starts on the timer thread, not on the caller's thread. `startPing` itself
            // returns early while the data model check fails.
            pingTimer.schedule(task, 500);
        } else {
            // On disconnect, gateways are marked unsubscribed and every camera is shown as
            // connecting, until pings and events report otherwise.
            setGatewayDevicesUnsubscribed();
            setDevicesStatusConnecting();
            stopPing();
        }
    }

    public static void addSSEListener(INotificationListener listener) {
        sseListeners.add(listener);
    }

    public static void removeSSEListener(INotificationListener listener) {
        sseListeners.remove(listener);
    }

    @SuppressWarnings("WeakerAccess")
    private static void removeSSEListeners() {
        sseListeners.clear();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isSSEListenerAdded(INotificationListener listener) {
        return sseListeners.contains(listener);
    }

    /**
     * Notification processed. send it to all listeners of DeviceNotification change.
     */
    public static void notificateSSEListeners(IBSNotification data) {
        // Iterating a synchronizedSet requires holding its lock. The loop runs over a copy, so a
        // listener may add or remove listeners from inside onNotification.
        synchronized (sseListeners) {
            // Listeners run synchronously on the caller's thread while the set's lock is held. A
            // concurrent `addSSEListener` or `removeSSEListener` from another thread waits until
            // every listener has returned.
            for (INotificationListener l : new HashSet<>(sseListeners)) {
                l.onNotification(data);
            }
        }
    }

    /**
     * Synchronized on the class, like `stopPing`, so the `pingStarted` check and the scheduling
     * happen as one step.
     */
    public static synchronized void startPing() {
        if (!VuezoneModel.CheckDataModelIntegrity(null)) {
            return;
        }

        /*
         * Use pingStarted variable to make sure we are only running one pinger
         * per application.
         */
        if (!pingStarted) {
            try {
                // A cancelled `TimerTask` cannot be scheduled again (`Timer` throws
                // `IllegalStateException`). This is why `stopPing` nulls it and a fresh task is
                // built here.
                if (pingTask == null) {
                    pingTask = new TimerTask() {
                        @Override
                        public void run() {
                            SseUtils.pingDevices();
                        }
                    };
                }
                // The first run comes after 2 ms. Later runs start every `PING_SPACER +
                // PING_TIMEOUT` ms measured from the scheduled times, so a 10 000 ms spacer plus
                // the ping timeout leaves room for each round's replies.
                pingTimer.scheduleAtFixedRate(pingTask, 2, PING_SPACER + VuezoneModel.PING_TIMEOUT);
                pingStarted = true;
                Log.d(TAG, "====================Basestation Ping started initiated");
            } catch (Throwable e) {
                Log.e(TAG, "Error calling pingTimer.scheduleAtFixedRate");
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                e.printStackTrace();
            }
        } else {
            // When pinging is already scheduled, an extra round runs right away on the caller's
            // thread without changing the schedule.
            Log.d(TAG, "Basestation Ping already started let's run it once more");
            pingDevices();
        }
    }

    private static synchronized void stopPing() {
        if (pingStarted) {
            if (pingTask != null)
                pingTask.cancel();

            pingTask = null;
            // `purge` removes the cancelled task from the timer's queue. The single timer thread
            // itself keeps running for later `startPing` calls.
            pingTimer.purge();
            pingStarted = false;
        }
    }

    public static void restartPing() {
        stopPing();
        // If `startPing` bails out on the integrity check, pinging stays stopped after this call.
        startPing();
    }

    /**
     * Sends one ping per provisioned gateway device, with siren base stations first. The request
     * body holds just that device's id, for example {"devices":["ABC"]}. The responses set the
     * device's subscription and online state.
     */
    private static void pingDevices() {
        synchronized (GATEWAY_DEVICES_SYNCHRONIZE_OBJECT) {
            Stream.of(DeviceUtils.getInstance().getDevices())
                    .select(GatewayArloSmartDevice.class)
                    .filter(d -> (d.getState() == ArloSmartDevice.DEVICE_STATE.provisioned))
                    .sorted(sirenFirstComparator)
                    .forEach(device -> {
                        JSONObject obj = new JSONObject();

                        JSONArray deviceIds = new JSONArray();
                        deviceIds.put(device.getDeviceId());
                        // `JSONObject.put` declares a checked `JSONException`. With a plain array
                        // value it is only caught and ignored here.
                        try {
                            obj.put("devices", deviceIds);
                        } catch (Throwable ignored) {
                        }


                        HttpApi.getInstance().pingDevice(device, obj, new IAsyncSSEResponseProcessor() {
                            @Override
                            public void onHttpFinished(boolean success, int id, String message) {
                                // A non-success HTTP result is routed through `onHttpSSEFailed` as
                                // a non-timeout. The device is therefore marked both unsubscribed
                                // and offline.
                                if (!success) {
                                    Log.d(TAG, "devices/notify failed[1] to xcloud:" + device.getxCloudId() + " deviceId:" + device.getDeviceId());
                                    onHttpSSEFailed(false, 0, message, null);
                                }
                            }

                            @Override
                            public void parseJsonResponseObject(JSONObject set) {
                                // Only a reply carrying `transId` marks the device subscribed. A
                                // success without it leaves the flag as it was.
                                if (set.has("transId")) {
                                    Log.d(TAG, "devices/notify Success to xcloud:" + device.getxCloudId() + " deviceId:" + device.getDeviceId());
                                    device.setSubscribed(true);
                                }
                            }

                            @Override
                            public void parseJsonResponseArray(JSONArray set) {
                            }

                            @Override
                            public void onHttpSSEFailed(boolean timedOut, int id, String message, String ip) {
                                device.setSubscribed(false);
                                // A timeout only drops the subscription. The online state changes
                                // only on an outright failure.
                                if (timedOut) {
                                    Log.d(TAG, "devices/notify timed out to xcloud:" + device.getxCloudId() + " deviceId:" + device.getDeviceId());
                                } else {
                                    Log.d(TAG, "devices/notify failed[2] to xcloud:" + device.getxCloudId() + " deviceId:" + device.getDeviceId());
                                    device.setOnline(false);
                                }
                            }
                        });
                    });
        }
    }

    /**
     * Listeners are keyed by `getTransId()`. A second listener with the same id replaces the
     * first, and the first registration's timer later removes and fails whichever listener then
     * holds that key. A response handler that removes the listener in time leaves the timer
     * nothing to remove, so no failure callback fires.
     */
    public static void addBSListener(IHttpBSResponseListener listener) {
        bsListeners.put(listener.getTransId(), listener);
        handlerBsEvents.postDelayed(() -> {
            IHttpBSResponseListener removelistener = bsListeners.remove(listener.getTransId());
            if (removelistener != null) {
                //we were removed by the timeout
                removelistener.onHttpBSCallFailed(true, 0, null, listener.getTransId());
            }
        }, MAX_BS_WAIT_TIME * 1000);
    }

    @SuppressWarnings("WeakerAccess")
    public static void removeBSListener(IHttpBSResponseListener listener) {
        if (listener != null)
            bsListeners.remove(listener.getTransId());
    }

    /**
     * Returns the removed listener so the caller can deliver the response to it. It returns null
     * for a null id or an id that has already timed out.
     */
    public static IHttpBSResponseListener removeBSListener(String listener) {
        if (listener != null)
            return bsListeners.remove(listener);
        return null;
    }

    /**
     * Passing null removes every pending runnable on this handler, meaning all transaction
     * timeouts at once. Any queued failure callbacks are then never delivered.
     */
    public static void clearSseWaitList() {
        handlerBsEvents.removeCallbacksAndMessages(null);
        bsListeners.clear();
    }

    public static void sendTransactionSseNotification(HttpApi.BS_RESOURCE resource, IBSNotification.ACTION action) {
        sendTransactionSseNotification(null, resource, action);
    }

    /**
     * Builds a notification marked as a transaction event and delivers it synchronously to the
     * current listeners. The station is null when sent through the shorter overload.
     */
    public static void sendTransactionSseNotification(BaseStation station, HttpApi.BS_RESOURCE resource, IBSNotification.ACTION action) {
        DeviceNotification notification = new DeviceNotification();
        notification.setResourceType(resource);
        notification.setTransactionSse(true);
        notification.setAction(action);
        notification.setGatewayDevice(station);
        notificateSSEListeners(notification);
    }

    public static void setGatewayDevicesUnsubscribed() {
        synchronized (GATEWAY_DEVICES_SYNCHRONIZE_OBJECT) {
            for (GatewayArloSmartDevice device : DeviceUtils.getInstance().getVisibleGatewayDevices()) {
                device.setSubscribed(false);
            }
        }
    }

    private static void setDevicesStatusConnecting() {
        DeviceUtils.getInstance().getDeviceStream()
                .select(CameraInfo.class)
                .forEach(camera -> camera.getPropertiesData().setConnectionState(IBSNotification.ConnectionState.connecting));
    }

    /**
     * Clears the listeners and pending transactions first, resets the force-unsubscribe flag and
     * the HTTP client, and only then stops the channel and marks gateways unsubscribed. `stopSse`
     * does nothing if the channel was never reported started.
     */
    public static void shutdownHTTP() {
        //disable sse related timers and listeners
        removeSSEListeners();
        clearSseWaitList();
        sseForceUnsubscribed = false;
        VuezoneHttpClient.reset();
        stopSse();
        setGatewayDevicesUnsubscribed();
    }
}
