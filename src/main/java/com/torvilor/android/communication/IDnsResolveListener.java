/*
 * Receives DNS lookup results as resolved addresses or an error.
 */
package com.torvilor.android.communication;

import java.net.InetAddress;

public interface IDnsResolveListener {

    void onDNSResolved(InetAddress[] addresses, Throwable error);
}
