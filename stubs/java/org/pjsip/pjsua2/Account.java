/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a SIP account, which the
 * program subclasses for its callbacks. create() keeps the settings and starts registering; as
 * this stand-in has no SIP transport, the registration fails as pjsip reports an unreachable
 * registrar: onRegState with 503 Service Unavailable, from the library's worker thread.
 */
package org.pjsip.pjsua2;

public class Account {

    private AccountConfig config;
    private boolean deleted;

    public void create(AccountConfig cfg, boolean makeDefault) {
        if (config != null) {
            throw new IllegalStateException("Account already created (PJ_EEXISTS)");
        }
        config = cfg;
        Endpoint.WORKER.execute(() -> {
            synchronized (this) {
                if (deleted) {
                    return;
                }
            }
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE,
                    "No SIP transport to reach " + cfg.getRegConfig().getRegistrarUri()));
        });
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
