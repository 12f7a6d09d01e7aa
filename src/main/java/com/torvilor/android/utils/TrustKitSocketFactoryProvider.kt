/*
 * Sets TrustKit up once from the app's network security config and hands out pinning SSL socket
 * factories by host. initTrustKit has to run before getFor, because getFor goes through
 * TrustKit.getInstance().
 */
package com.torvilor.android.utils

import android.app.Application
import com.datatheorem.android.trustkit.TrustKit
import com.torvilor.android.R
import java.net.URL
import javax.net.ssl.SSLSocketFactory

object TrustKitSocketFactoryProvider {
    @JvmStatic
    private var isInitialized: Boolean = false

    @JvmStatic
    fun initTrustKit(application: Application) {
        // Later calls do nothing, so calling initTrustKit again does not set TrustKit up a second
        // time.
        if (!isInitialized) {
            TrustKit.initializeWithNetworkSecurityConfiguration(application, R.xml.network_security_config)
            isInitialized = true
        }
    }

    @JvmStatic
    fun getFor(host: String): SSLSocketFactory {
        return TrustKit.getInstance().getSSLSocketFactory(host)
    }

    /**
     * Only the host is used; port and path do not affect which factory is returned.
     */
    @JvmStatic
    fun getFor(url: URL): SSLSocketFactory {
        return getFor(url.host)
    }

}
