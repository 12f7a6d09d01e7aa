// Stand-in for TrustKit (com.datatheorem.android.trustkit), the certificate-pinning library. Its
// served builds need AndroidX; this one keeps the network security configuration id it is
// initialized with and hands out the platform's default SSLSocketFactory, without pinning.
package com.datatheorem.android.trustkit;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class TrustKit {

    private static TrustKit sInstance;

    private final int mConfigurationResourceId;

    private TrustKit(int configurationResourceId) {
        mConfigurationResourceId = configurationResourceId;
    }

    public static synchronized TrustKit initializeWithNetworkSecurityConfiguration(Context context, int configurationResourceId) {
        if (sInstance != null) {
            throw new IllegalStateException("TrustKit has already been initialized");
        }
        sInstance = new TrustKit(configurationResourceId);
        return sInstance;
    }

    public static TrustKit getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("TrustKit has not been initialized");
        }
        return sInstance;
    }

    public SSLSocketFactory getSSLSocketFactory(String serverHostname) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
