/*
 * Holds one network state as plain mutable fields; nothing is checked or derived, so each getter
 * returns the last value set, or false or null if its setter was never called.
 */
package com.torvilor.android.utils;

import android.net.NetworkInfo;

/**
 * A class encapsulating the important information that was received into the
 * <BR/>
 * ConnectivityManager.CONNECTIVITY_ACTION Intent. It contains a current and previously
 * known NetworkInfo networks.
 *
 */
public class ConnectionStatus {

    /**
     * True when no network is usable.
     */
    private boolean noConnectivity;
    private String reason;
    private boolean isFailover;
    /**
     * May be null, so callers must test it before reading its type or connection state.
     */
    private NetworkInfo currentNetworkInfo;
    /**
     * Kept apart from the current network; its setter may never be called, leaving it null.
     */
    private NetworkInfo otherNetworkInfo;

    public boolean isNoConnectivity() {
        return noConnectivity;
    }

    public String getReason() {
        return reason;
    }

    public boolean isFailover() {
        return isFailover;
    }

    public NetworkInfo getCurrentNetworkInfo() {
        return currentNetworkInfo;
    }

    public NetworkInfo getOtherNetworkInfo() {
        return otherNetworkInfo;
    }

    public void setNoConnectivity(boolean noConnectivity) {
        this.noConnectivity = noConnectivity;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setFailover(boolean isFailover) {
        this.isFailover = isFailover;
    }

    public void setCurrentNetworkInfo(NetworkInfo currentNetworkInfo) {
        this.currentNetworkInfo = currentNetworkInfo;
    }

    public void setOtherNetworkInfo(NetworkInfo otherNetworkInfo) {
        this.otherNetworkInfo = otherNetworkInfo;
    }


}
