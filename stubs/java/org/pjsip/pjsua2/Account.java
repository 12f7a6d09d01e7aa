/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a SIP account, which the
 * program subclasses for its callbacks. create() keeps the settings and starts registering; the
 * answer comes from the library's worker thread after a network round trip. With a SIP server
 * stand-in at the outbound proxy's address (SipNetwork), the server answers the REGISTER and may
 * then send the account the call that waits for it (onIncomingCall); with none, the registration
 * fails as pjsip reports an unreachable registrar (onRegState with 503 Service Unavailable).
 */
package org.pjsip.pjsua2;

import java.util.concurrent.TimeUnit;

public class Account {

    private AccountConfig config;
    private boolean deleted;

    public void create(AccountConfig cfg, boolean makeDefault) {
        if (config != null) {
            throw new IllegalStateException("Account already created (PJ_EEXISTS)");
        }
        config = cfg;
        Endpoint.WORKER.schedule(() -> {
            synchronized (this) {
                if (deleted) {
                    return;
                }
            }
            SipNetwork.Server server = SipNetwork.reachedBy(cfg.getSipConfig().getProxies());
            if (server == null) {
                onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE,
                        "No SIP transport to reach " + cfg.getRegConfig().getRegistrarUri()));
                return;
            }
            AuthCredInfo cred = cfg.getSipConfig().getAuthCreds().get(0);
            int code = server.register(cred.getUsername(), cred.getData());
            onRegState(new OnRegStateParam(pjsip_status_code.swigToEnum(code), code == 200 ? "OK" : "Rejected"));
            String caller = code == 200 ? server.takeCallFor(cred.getUsername()) : null;
            if (caller != null) {
                onIncomingCall(new OnIncomingCallParam(Call.newCallId(), new SipRxData("INVITE from " + caller)));
            }
        }, Endpoint.ROUND_TRIP_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void delete() {
        deleted = true;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
