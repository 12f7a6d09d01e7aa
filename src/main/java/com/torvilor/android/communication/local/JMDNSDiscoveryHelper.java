package com.torvilor.android.communication.local;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torvilor.android.devices.DeviceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * {@link JmDNS} helper for video / command server discovery.
 */
public class JMDNSDiscoveryHelper {

    public static final String TAG = JMDNSDiscoveryHelper.class.getName();

    /**
     * Timeout in milliseconds: 2 * 1000 = 2000 ms. After it expires the listener gets
     * onServiceDiscoveryFailed and resources are released.
     */
    private final int DISCOVERY_TIMEOUT = 2 * 1000;

    // Entire application Context
    private Context mContext;

    // Timer used for discovery timeout
    private Timer mTimer;

    // ID of the device to be discovered
    private String mDeviceId;

    // discovered service info
    private ServiceInfo serviceInfo;

    // available service type string(s)
    private String mServiceType;

    // looked for service type
    private LocalServiceInfo.LocalServiceType mType;

    private JmDNS jmdns;
    private ServiceListener listener = null;

    // set once discovery has been reported or released, guarded by this
    private boolean mFinished;
    private WifiManager.MulticastLock lock;

    // listener for discovered service
    private LocalServiceDiscoveryListener mOnServiceDiscoveredListener;

    /**
     * Initialize a new discovery helper looking for the given service type
     * of the specified camera/base station.
     * @param context context used to access the wifi service
     * @param deviceId ID of the device to be discovered
     * @param type service type to look for
     * @param onServiceDiscoveredListener notified when the service has been discovered or discovery failed
     */
    public JMDNSDiscoveryHelper(final Context context, final String deviceId, LocalServiceInfo.LocalServiceType type, final LocalServiceDiscoveryListener onServiceDiscoveredListener) {
        mContext = context;
        mDeviceId = deviceId;
        mOnServiceDiscoveredListener = onServiceDiscoveredListener;
        mType = type;

        // Appends the domain to make the fully qualified type that addServiceListener needs, e.g.
        // "_arlo-video._tcp." + "local." = "_arlo-video._tcp.local.".
        mServiceType = LocalServiceInfo.getServiceTypeString(type, DeviceUtils.getInstance().getCamera(deviceId) != null) + "local.";
    }

    public void startDiscovery() {
        synchronized (this) {
            mFinished = false;
        }

        // create multicast lock
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock(getClass().getSimpleName());
        // The lock is not reference counted, so one release() frees it however many times it was
        // acquired.
        lock.setReferenceCounted(false);
        try {
            // get local address and hostname
            InetAddress addr = getLocalIpAddress();
            String hostname = addr.getHostName();

            // activate multicast lock
            lock.acquire();

            // discovery callback
            listener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    Log.d(TAG, "Service added: " + event.getName());
                    // serviceAdded carries only type and name. Requesting the info, with a 1000 ms
                    // timeout, leads to serviceResolved with address, port and properties.
                    jmdns.requestServiceInfo(event.getType(), event.getName(), 1000);
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {}

                @Override
                public void serviceResolved(ServiceEvent event) {
                    Log.d(TAG, "Service resolved: "  +
                            event.getInfo().getQualifiedName() +
                            " port:" + event.getInfo().getPort());
                    Log.d(TAG, "Service Type : " + event.getInfo().getType());
                    serviceInfo = event.getInfo();

                    // check if this is the device we are waiting for
                    String sid = serviceInfo.getPropertyString("deviceid");
                    // Other devices advertising the same service type also resolve here. Only a
                    // matching "deviceid" property ends discovery; a missing property gives null,
                    // which never equals mDeviceId.
                    if (!mDeviceId.equals(sid)) {
                        Log.d(TAG, "Wrong deviceId: " + sid);
                        return;
                    }
                    if (!finish()) {
                        return;
                    }

                    // if the service was discovered successfully, inform listeners
                    if (mOnServiceDiscoveredListener != null) {
                        // Only the first IPv4 address of the resolved service is reported.
                        LocalServiceInfo info = new LocalServiceInfo(mType, serviceInfo.getInet4Addresses()[0],
                                serviceInfo.getPort(), serviceInfo.getName(), mDeviceId);

                        mOnServiceDiscoveredListener.onServiceDiscovered(info);
                    }
                    // cancel discovery timer and release discovery object
                    mTimer.cancel();
                    // The finished flag ensures the timeout task cannot also report failure after
                    // a success.
                    release();
                }
            };

            // Run discovery timeout
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (!finish()) {
                        return;
                    }
                    if (mOnServiceDiscoveredListener != null) {
                        mOnServiceDiscoveredListener.onServiceDiscoveryFailed();
                    }
                    // release discovery object
                    release();
                }
            };
            mTimer = new Timer();
            // This is a one-shot task. It is scheduled before JmDNS is created, so the timeout
            // also covers the time spent creating the instance.
            mTimer.schedule(task, DISCOVERY_TIMEOUT);

            // JmDNS is bound to the wifi address so queries go out on the wifi interface.
            JmDNS created = JmDNS.create(addr, hostname);
            synchronized (this) {
                if (!mFinished) {
                    jmdns = created;
                    created = null;
                }
            }
            if (created != null) {
                created.close();
                return;
            }
            jmdns.addServiceListener(mServiceType, listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the device's wifi IP address.
     * @return the local wifi address, or null if it cannot be resolved
     */
    private InetAddress getLocalIpAddress() {
        InetAddress addr = null;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        String ipString = String.format(
                Locale.ENGLISH,
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        try {
            addr = InetAddress.getByName(ipString);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * Stop discovery process and release resources
     */
    public void release() {
        // release() can run from the timer thread, the JmDNS callback or a caller. Exceptions from
        // closing are caught so the multicast lock is still released.
        finish();
        if (mTimer != null) {
            mTimer.cancel();
        }
        try {
            if (jmdns != null) {
                jmdns.removeServiceListener(mServiceType, listener);
                jmdns.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The isHeld check lets release() be called more than once, e.g. by both stopDiscovery and
        // the timeout.
        if (lock != null && lock.isHeld())
            lock.release();
    }

    private synchronized boolean finish() {
        boolean first = !mFinished;
        mFinished = true;
        return first;
    }

    public LocalServiceInfo.LocalServiceType getType() {
        return mType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
