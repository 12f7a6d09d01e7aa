/*
 * Checks the device's connectivity and, when WiFi is required, binds this app's process to a
 * connected WiFi network and can later unbind it. A single lazily created instance keeps a flag
 * recording that the binding was made, and resetNetworkPreference acts only when that flag is set,
 * so it does nothing unless setDefaultNetworkToWifi succeeded first. checkForWiFi is the setup
 * entry point: it accepts a WiFi network, otherwise tries the binding and reports a user-facing
 * error when no connected WiFi is found. Each binding step picks the platform call that matches
 * the running API level.
 */
package com.torvilor.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

public class NetworkUtils {

    private static NetworkUtils instance;
    /**
     * Set by whichever branch of setDefaultNetworkToWifi binds or prefers WiFi; read by
     * resetNetworkPreference.
     */
    private boolean isNetworkPreferenceSetToWiFi = false;

    public static NetworkUtils getInstance(){
        // Created on first use and reused afterwards, so the flag survives between calls.
        if (instance == null){
            instance = new NetworkUtils();
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being established counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean isWiFiAvailable(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only the active network is checked, so WiFi that is connected but not the default gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getCurrentSsid(Context context) {
        String ssid = null;
        if (isWiFiAvailable()) {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = manager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                // getSSID() may return the SSID enclosed in double quotes.
                ssid = connectionInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
            }
        }
        return ssid;
    }


    public boolean checkForWiFi(){
        boolean isWiFiAvailable = false;

        // Uses the network info tracked by the app's connection status rather than querying the
        // system here.
        NetworkInfo networkInfo = AppSingleton.getInstance().getConnectionStatus().getCurrentNetworkInfo();
        //No mobile data on camera setup
        //noinspection deprecation
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // WiFi that is not yet connected still shows the error, but the method goes on to
            // return true.
            if (!networkInfo.isConnected()){
                VuezoneModel.reportUIError(null, AppSingleton.getInstance().getString(R.string.error_setup_requires_wifi));
            }
            isWiFiAvailable = true;
        } else {

            if (networkInfo == null) {
                Log.d("SetupWiFi","No WiFI, Network Type not detected at all");
            }else{
                Log.d("SetupWiFi","Network Type detected but not WiFi.  Type:" + networkInfo.getType());
            }

            // When the current network is not WiFi, a connected WiFi network may still exist
            // alongside it, so binding to it is tried before reporting failure.
            isWiFiAvailable = setDefaultNetworkToWifi();

            if (!isWiFiAvailable) {
                // The message differs only when the current network is mobile data.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    VuezoneModel.reportUIError(null, AppSingleton.getInstance().getString(R.string.error_setup_requires_wifi_not_mobile));
                } else {
                    VuezoneModel.reportUIError(null, AppSingleton.getInstance().getString(R.string.error_setup_requires_wifi));
                }
            }
        }
        return isWiFiAvailable;
    }

    public boolean setDefaultNetworkToWifi(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 23 and later bind with bindProcessToNetwork, API 21 and 22 use the static
        // setProcessDefaultNetwork, and earlier versions fall back to a network type preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // Only the first WiFi entry decides the result: true and bound when it is
                // connected, false otherwise, without looking at later entries.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    if (networkInfo.isConnected()){
                        connectivityManager.bindProcessToNetwork(network);
                        isNetworkPreferenceSetToWiFi = true;
                        return true;
                    }else {
                        return false;
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks;
                if (connectivityManager != null) {
                    networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                            if (networkInfo.isConnected()) {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                                isNetworkPreferenceSetToWiFi = true;
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
        }else {
            if (connectivityManager != null) {
                for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        if (networkInfo.isConnected()) {
                            //noinspection deprecation
                            connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                            isNetworkPreferenceSetToWiFi = true;
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when no WiFi network is listed at all.
        return false;
    }

    public void resetNetworkPreference(){
        if (isNetworkPreferenceSetToWiFi){
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Passing null removes the binding, so traffic follows the system default network
                // again.
                connectivityManager.bindProcessToNetwork(null);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }else {
                //noinspection deprecation
                connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
            }
        }
    }
}
