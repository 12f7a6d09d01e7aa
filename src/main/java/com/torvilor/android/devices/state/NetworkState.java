/*
 * Models a device's network link as a small class tree. The base holds only a connected flag. A
 * wireless branch adds a signal strength and a low-signal test, and leaf types cover Wi-Fi, LTE, a
 * link to a base station and Ethernet. Every instance is a plain value holder whose fields are set
 * once, at construction.
 */
package com.torvilor.android.devices.state;

public class NetworkState {

    private boolean isConnected;

    public NetworkState(boolean isConnected) {

        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public abstract static class Wireless extends NetworkState {

        /**
         * Signal strengths at or below this value count as low, so 1 is low and 2 is not.
         */
        public static final int LOW_SIGNAL_THRESHOLD = 1;

        /**
         * Boxed so it can be null, and a null strength never counts as low signal.
         */
        private Integer signalStrength;

        public Wireless(boolean isConnected, Integer signalStrength) {
            super(isConnected);
            this.signalStrength = signalStrength;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public boolean isLowSignal() {
            return signalStrength != null && signalStrength <= LOW_SIGNAL_THRESHOLD;
        }

    }

    public static class Wifi extends Wireless {

        private String ssid;

        public Wifi(Integer signalStrength, String ssid, boolean isConnected) {
            super(isConnected, signalStrength);
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }
    }

    public static class Lte extends Wireless {

        private String networkName;

        /**
         * LTE takes a primitive int, which is boxed when passed to Wireless, so an Lte strength is
         * never null.
         */
        public Lte(int signalStrength, String networkName, boolean isNetworkConnected) {
            super(isNetworkConnected, signalStrength);

            this.networkName = networkName;
        }

        public String getNetworkName() {
            return networkName;
        }
    }

    public static class LinkedToBasestation extends Wifi {

        public LinkedToBasestation(Integer signalStrength, String ssid) {
            super(signalStrength, ssid, true); //always add as connected
        }
    }

    public static class Ethernet extends NetworkState {

        public Ethernet(boolean isConnected) {
            super(isConnected);
        }
    }
}
