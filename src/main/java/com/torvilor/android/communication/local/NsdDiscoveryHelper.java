/*
 * Runs one timed DNS-SD (NSD) search on the local network for services of one type and reports
 * matches to a LocalServiceDiscoveryListener. The constructor picks the type string, initializeNsd
 * builds the discovery listener, and discoverServices starts the search and schedules tearDown
 * after three seconds; initializeNsd must come first because discoverServices hands the listener
 * field to NsdManager. A found service whose type matches and whose name contains mServiceName,
 * without being equal to it, is resolved, and the result is matched on a device id taken from its
 * attributes or from its name. With a target id, the first match is reported and stops the search
 * early; without one, every resolved service that yields an id is reported. When discovery stops,
 * failure is reported unless a match set isSuccess, a flag that lockObject guards together with
 * the resolve handler.
 */
package com.torvilor.android.communication.local;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.devices.DeviceUtils;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class NsdDiscoveryHelper {

    public static final String TAG = NsdDiscoveryHelper.class.getName();
    /**
     * Matched against found service names: an exactly equal name is logged and skipped, and a name
     * that merely contains it is resolved.
     */
    private String mServiceName = "arlo";
    private String mDeviceId;
    private LocalServiceInfo.LocalServiceType mType;
    NsdManager.DiscoveryListener mDiscoveryListener;
    Context mContext;
    private LocalServiceDiscoveryListener mServiceDiscoveredListener;
    private String mServiceType;
    private NsdServiceInfo mService;
    /**
     * Set only when a resolved service's id equals mDeviceId, and never reset afterwards; it is
     * read under lockObject in onDiscoveryStopped, so that check cannot interleave with a resolve
     * that is setting it.
     */
    private boolean isSuccess = false;
    private Object lockObject = new Object();

    private Timer mTimer;
    NsdManager mNsdManager;
    /**
     * True between onDiscoveryStarted and a stop; tearDown only stops discovery while it is true,
     * so the timer and a match calling tearDown do not both stop it.
     */
    private AtomicBoolean isDiscoveryOn = new AtomicBoolean(false);

    /**
     * 3000 ms from the discoverServices call until tearDown runs.
     */
    private final int DISCOVERY_TIMEOUT = 1000 * 3; // 3 seconds

    public NsdDiscoveryHelper(Context context, @Nullable String deviceId, LocalServiceInfo.LocalServiceType serviceType,
                              LocalServiceDiscoveryListener onLocalServiceDiscoveryListener) {

        mContext = context;
        mNsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
        mDeviceId = deviceId;
        mServiceDiscoveredListener = onLocalServiceDiscoveryListener;
        mType = serviceType;
        // The second flag is true only when a device id is given and DeviceUtils returns a camera
        // for it; a null deviceId always gives false.
        mServiceType = LocalServiceInfo.getServiceTypeString(serviceType, deviceId != null && DeviceUtils.getInstance().getCamera(deviceId) != null);
    }

    //Android-specific
    public void initializeNsd() {
        initializeDiscoveryListener();
    }

    //Android-specific
    public void initializeDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
                isDiscoveryOn.set(true);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {

                Log.d(TAG, "Service discovery success: " + service);

                // Checks run in order: wrong type is ignored, then an exact name is skipped, then
                // a name containing mServiceName is resolved; any other name is dropped silently.
                if (!service.getServiceType().equals(mServiceType)) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                }
                else if (service.getServiceName().equals(mServiceName)){
                    Log.d(TAG, "Same machine: " + mServiceName);
                }
                else if(service.getServiceName().contains(mServiceName)) {
                    // Each resolve gets its own listener, so the retry counter in
                    // CustomResolveListener is kept per service.
                    mNsdManager.resolveService(service, new CustomResolveListener());
                }

            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {

                Log.e(TAG, "service lost" + service);
                // Compared by reference, so mService is cleared only when the lost object is the
                // same instance that was stored.
                if (mService == service) {
                    mService = null;
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                isDiscoveryOn.set(false);
                synchronized (lockObject) {
                    if(!isSuccess && mServiceDiscoveredListener != null){
                        mServiceDiscoveredListener.onServiceDiscoveryFailed();
                    }
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {

                Log.e(TAG, "Start discovery failed: Error code:" + errorCode);
                // No stop will follow a failed start, so failure is reported here, and the timer
                // is cancelled because its tearDown would have nothing to stop.
                isDiscoveryOn.set(false);
                if (mServiceDiscoveredListener != null) {
                    mServiceDiscoveredListener.onServiceDiscoveryFailed();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {

                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            }


        };
    }

    //Android-specific
    public void discoverServices() {

        // Uses mDiscoveryListener as built by initializeNsd; the stop that later reaches
        // onDiscoveryStopped comes either from the timer or from a match.
        mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);

        //Stop NSD discovery after the timeout.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                tearDown(); //Clean things up
            }
        };

        // Each call makes a fresh Timer, whose thread runs tearDown once after DISCOVERY_TIMEOUT;
        // a match cancels it and nulls the field.
        mTimer = new Timer();
        mTimer.schedule(task, DISCOVERY_TIMEOUT);
    }

    //Android-specific
    public void stopDiscovery() {

        // Unlike tearDown, calls stop directly with no isDiscoveryOn check, and any exception from
        // NsdManager reaches the caller.
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    //Android-specific
    public NsdServiceInfo getChosenServiceInfo() {
        // The last resolved service, matching or not; null before any resolve succeeds or after
        // that same object is reported lost.
        return mService;
    }

    //Android-specific
    public void tearDown() {
        // The flag is cleared before the stop call, and any exception from it is logged and
        // swallowed so tearDown never throws.
        if (mNsdManager != null && isDiscoveryOn.get()) {
            isDiscoveryOn.set(false);
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (Exception e) {
                Log.e(TAG, "Exception when stopping service discovery. Message: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Handle NSD resolve results

    private class CustomResolveListener implements NsdManager.ResolveListener {

        /**
         * Counts only FAILURE_ALREADY_ACTIVE results for this one service.
         */
        int attempts = 0;
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Called when the resolve fails.  Use the error code to debug.
            Log.e(TAG, "Resolve Failed: " + serviceInfo + "; Error Code: " + errorCode);
            // FAILURE_ALREADY_ACTIVE resolves the same service again with this listener; the other
            // listed codes, and any unlisted code, are only logged.
            switch (errorCode) {

                case NsdManager.FAILURE_ALREADY_ACTIVE:
                     {
                        attempts++;
                        Log.e(TAG, "FAILURE_ALREADY_ACTIVE; attempts: " +
                                attempts);
                        // Attempts 1 to 6 retry, so there are at most 7 resolve calls for one
                        // service. The 7th failure gives that service up.
                        if (attempts < 7) {
                            // Just try again...
                            mNsdManager.resolveService(serviceInfo, this);
                            return;
                        }
                        break;
                    }
            case NsdManager.FAILURE_INTERNAL_ERROR:
                Log.e(TAG, "FAILURE_INTERNAL_ERROR");
                break;
            case NsdManager.FAILURE_MAX_LIMIT:
                Log.e(TAG, "FAILURE_MAX_LIMIT");
                break;
            }
            // Only this service is given up: other services may still resolve, and a discovery
            // that ends without the wanted one reports its failure in onDiscoveryStopped.
        }


        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {

            // The whole handler holds lockObject so that isSuccess and the failure check in
            // onDiscoveryStopped see a consistent state.
            synchronized (lockObject){

            Log.e(TAG, "Resolve Succeeded. " + serviceInfo);

            String deviceId = null;
            String key = "deviceid";
            // The DNS-SD TXT record entries, as raw byte values keyed by name.
            Map<String, byte[]> mapAttributes = serviceInfo.getAttributes();

            if (mapAttributes != null && !mapAttributes.isEmpty()) {
                // The lower-case key is tried first, then the camel-case one.
                byte[] bytesDeviceId = mapAttributes.get(key);
                if (bytesDeviceId == null) {
                    // Try with the second name
                    key = "deviceId";
                    bytesDeviceId = mapAttributes.get(key);
                }
                if (bytesDeviceId != null) {
                    deviceId = new String(bytesDeviceId, Charset.forName("UTF-8"));
                }
            } else {
                Log.e(TAG, "Nsd service attributes map is null or empty");
            }

            // Stored for every resolved service, even one that turns out to have the wrong id.
            mService = serviceInfo;
            Log.d(TAG, "Resolved service. Host address: " + mService.getHost().getHostAddress());
            Log.d(TAG, "Resolved service. HostName: " + mService.getHost().getHostName());
            Log.d(TAG, "Resolved service. Port: " + mService.getPort());
            Log.d(TAG, "Resolved service. Service name: " + mService.getServiceName());

            if (deviceId == null) {
                String foundServiceName = mService.getServiceName();
                try {
                    // Falls back to the text after the last '-': for a name "x-abc" it is "abc";
                    // with no '-', lastIndexOf gives -1, so substring(0) keeps the whole name.
                    deviceId = foundServiceName.substring(foundServiceName.lastIndexOf("-") + 1);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            if(mDeviceId != null && mDeviceId.equals(deviceId)){
                isSuccess = true;
            }

            // Three outcomes: a targeted search with a different id is only logged; an untargeted
            // search with no id is logged as an error; every other case is a match to report.
            if (mDeviceId != null && !mDeviceId.equals(deviceId)) {
                Log.d(TAG, "Wrong deviceId: " + deviceId);
            } else if (mDeviceId == null && deviceId == null) {
                Log.e(TAG, "deviceId is null while discovering devices");
            } else {

                if (mServiceDiscoveredListener != null) {
                    LocalServiceInfo service = new LocalServiceInfo(mType,
                            serviceInfo.getHost(), serviceInfo.getPort(),
                            serviceInfo.getServiceName(),
                            mDeviceId == null ? deviceId : mDeviceId);
                    mServiceDiscoveredListener.onServiceDiscovered(service);
                }

                // Only a targeted search ends early, by cancelling the timer and stopping
                // discovery; an untargeted one keeps reporting until the timeout.
                if (mDeviceId != null) {

                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    tearDown();
                }
            }
            }
        }
    }
}
