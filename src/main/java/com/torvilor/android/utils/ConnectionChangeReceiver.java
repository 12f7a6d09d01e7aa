package com.torvilor.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.torvilor.android.R;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = ConnectionChangeReceiver.class.getName();

    /**
     * The lock guards connectionState. notifyAll wakes any thread waiting on the lock for an
     * update.
     */
    private static Object lock = new Object();

    private static ConnectionStatus connectionState;
    private static HashSet<IConnectionChangeListener> listeners = new HashSet<>();
    private static CopyOnWriteArraySet<IWiFiConnectionChangeListener> wifiListeners = new CopyOnWriteArraySet<IWiFiConnectionChangeListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The previous Wi-Fi state is read before the update so a transition can be detected.
        boolean bWasConnected = isWiFiAvailable(connectionState);

        // An intent without extras leaves the state unchanged, but listeners are still called with
        // it.
        if (null !=intent.getExtras()) {
        	synchronized (lock) {
                // One ConnectionStatus instance is reused and updated in place. Listeners keeping
                // the reference see later changes.
                if (connectionState == null) {
                    connectionState = new ConnectionStatus();
                }
                connectionState.setNoConnectivity(intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                connectionState.setReason(intent
                    .getStringExtra(ConnectivityManager.EXTRA_REASON));
                connectionState.setFailover(intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_IS_FAILOVER, false));
                connectionState.setCurrentNetworkInfo((NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
                connectionState.setOtherNetworkInfo((NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO));
                lock.notifyAll();
            }
		}

        // Listeners run while the set's lock is held, so adding or removing during a callback
        // waits on this thread.
        synchronized (listeners) {
            for (IConnectionChangeListener l : new HashSet<>(listeners)) {
                l.onConnectionChanged(connectionState);
            }
        }

        if (connectionState.isNoConnectivity()) {
            VuezoneModel.setLoggingIn(false);
            Log.d(TAG_LOG, AppSingleton.getInstance().getString(R.string.error_no_internet_connection));
        }

        boolean bIsConnected = isWiFiAvailable(connectionState);
        // Wi-Fi listeners hear only transitions, not every broadcast.
        if (bWasConnected != bIsConnected) {
            for (IWiFiConnectionChangeListener wifiListener : wifiListeners) {
                wifiListener.onWiFiConnectionAvailable(bIsConnected);
            }
        }
    }

    /**
     * Determines if we are connected to a WiFi network.
     * @param stateFromIntent An existing ConnectionStatus from which to determine
     *                        the information.
     * @return boolean  Returns true if the connection status is not null,
     *                   we have current network information and that info is for
     *                   a wifi connection which is true.
     */
    private static boolean isWiFiAvailable(final ConnectionStatus stateFromIntent) {
        return stateFromIntent != null &&
               stateFromIntent.getCurrentNetworkInfo() != null &&
               stateFromIntent.getCurrentNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI &&
               stateFromIntent.getCurrentNetworkInfo().isConnected();
    }

    public static void addConnectionChangeListener(IConnectionChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeConnectionChangeListener(IConnectionChangeListener listener) {
    	synchronized (listeners) {
    		listeners.remove(listener);
    	}
    }

    /**
     * The copy-on-write set lets onReceive iterate a snapshot, so listeners may remove themselves
     * during the callback.
     */
    public static void addWiFiConnectionChangeListener(IWiFiConnectionChangeListener listener) {
        if (!wifiListeners.contains(listener)) {
            wifiListeners.add(listener);
        }
    }

    public static void removeWiFiConnectionChangeListener(IWiFiConnectionChangeListener listener) {
        wifiListeners.remove(listener);
    }

    /**
     * Returns a ConnectionStatus object for the current network state. If no status is known
     * yet, it is built from the active network info; it may be null if that fails early.
     * @return ConnectionStatus
     */
    public final static ConnectionStatus getConnectionStatus() {
        // Without a prior broadcast, the status is built once from the active network. With no
        // active network, the kept status reports no connectivity and has no network info.
        synchronized (lock){

            if (connectionState == null) {

                try {
                    ConnectivityManager connectionManager = (ConnectivityManager) 
                            AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

                    connectionState = new ConnectionStatus();
                    connectionState.setNoConnectivity(networkInfo == null || !networkInfo.isConnected());
                    connectionState.setCurrentNetworkInfo(networkInfo);
                } catch (Throwable t) {
                    //ConnectionChangeReceiver never fired and the active network info could not be read
                    Log.w(TAG_LOG, "Could not get a ConnectionStatus");
                }

            }
            return connectionState;
        }

    }

    /**
     * Returns null unless Wi-Fi is connected and an SSID is reported. The SSID is returned exactly
     * as WifiManager gives it, which may include surrounding quotes.
     */
    public static String getCurrentSsid(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                return wifiInfo.getSSID();
            }
        }
        return null;
    }

}
