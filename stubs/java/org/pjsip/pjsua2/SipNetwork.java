/*
 * Stand-in only, not part of the pjsua2 API: the SIP servers that other stand-ins run in this process
 * (the cloud stand-in's, for doorbell calls), each by the "host:port" that an account's outbound
 * proxy names. An account whose proxy names one registers with it there; with none, nothing answers
 * and registration fails as before.
 */
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SipNetwork {

    /** A SIP server's side of a registration. */
    public interface Server {
        /** The status code the server answers a REGISTER of this user with. */
        int register(String user, String password);

        /** The caller's URI when a call waits for this just registered user (then sent to it), else null. */
        String takeCallFor(String user);
    }

    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();

    private SipNetwork() {
    }

    public static void attach(String hostPort, Server server) {
        SERVERS.put(hostPort, server);
    }

    public static void detach(String hostPort) {
        SERVERS.remove(hostPort);
    }

    /** The server that the first of the proxies ("sip:host:port;params") reaches, or null. */
    static Server reachedBy(StringVector proxies) {
        if (proxies.isEmpty()) {
            return null;
        }
        String hostPort = proxies.get(0).replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
        return SERVERS.get(hostPort);
    }
}
