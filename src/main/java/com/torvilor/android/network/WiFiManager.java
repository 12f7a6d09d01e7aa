/*
 * Controls the WiFi radio and the portable hotspot through the system WifiManager, calling the
 * hotspot methods by name through reflection. setHotspotEnabled reads the hotspot configuration
 * and polls isApOn between attempts. setWiFiEnabled polls the radio state and can also wait for
 * the app's connection status to report connectivity. Both retry a fixed number of times with
 * sleeps, so they block the calling thread for seconds. They report true once their loops end,
 * whether or not the target state was reached.
 */
package com.torvilor.android.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;

import java.lang.reflect.Method;

public class WiFiManager {
    private static final String TAG = WiFiManager.class.getName();

    public static boolean isApOn() {
        WifiManager wifimanager = (WifiManager) AppSingleton.getInstance().getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself; any
            // failure, including a missing method, yields false.
            Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static WifiConfiguration getWiFiAPConfiguration() {
        Method m;
        WifiConfiguration config = null;
        WifiManager manager = (WifiManager) AppSingleton.getInstance().getSystemService(Context.WIFI_SERVICE);
        try {
            m = manager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) m.invoke(manager);
        } catch (Exception e) {
            Log.e(TAG, "Failed getting AP configuration");
            e.printStackTrace();
        }
        // Null when the lookup or invocation fails.
        return config;
    }

    public static boolean setWiFiEnabled(boolean enable, boolean waitForIP){
        WifiManager manager = (WifiManager) AppSingleton.getInstance().getSystemService(Context.WIFI_SERVICE);
        int count = 0;
        if (enable){
            // 3 is WifiManager.WIFI_STATE_ENABLED; up to ten attempts 300 ms apart, about 3
            // seconds in all.
            while ( manager.getWifiState() != 3 && count < 10) {
                manager.setWifiEnabled(true);
                count++;
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return false;
                }
            }
            long timeout = 0;
            // Then waits up to 40 seconds in 500 ms steps for connectivity; an interrupted sleep
            // is printed and the wait continues.
            while (waitForIP && timeout < 40000 && (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity()))
            {
                try {
                    Thread.sleep(500);
                    timeout += 500;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            // 1 is WifiManager.WIFI_STATE_DISABLED; up to ten attempts 200 ms apart.
            while (manager.getWifiState() != 1  && count < 10) {
                manager.setWifiEnabled(false);
                count++;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return false;
                }
            }
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only an interrupted sleep inside a retry loop returns false.
        return true;
    }

    public static boolean setHotspotEnabled(boolean value) {
        try {
            WifiManager wifimanager = (WifiManager) AppSingleton.getInstance().getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            WifiConfiguration config = getWiFiAPConfiguration();
            if (config != null){
                // Add the AP configuration to the network list first
                wifimanager.addNetwork(config);
            }

            int count = 0;
            // A null configuration is passed through as is. Because isApOn returns false on error,
            // enabling then keeps retrying for all ten attempts.
            while (value != isApOn() && count < 10){
                method.invoke(wifimanager, config, value);
                count++;
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return false;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed setting hotspot to" + value);
            e.printStackTrace();
            return false;
        }
    }
}
