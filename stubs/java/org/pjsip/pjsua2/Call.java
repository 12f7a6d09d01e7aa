/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): a call, which the program
 * subclasses for its callbacks (including the vendor build's smart-zoom and first-video-frame
 * callbacks). It keeps the call's INVITE state as the local side moves it (answer, hang up) and
 * reports each change with onCallState from within that call, as pjsua does. An outgoing INVITE has
 * no transport and fails with 503 Service Unavailable, reported from the library's worker thread. An
 * incoming call comes from a SIP server stand-in (SipNetwork), whose caller acknowledges a 2xx
 * answer: the call is then confirmed with one active audio stream (onCallMediaState). No video and
 * no message ever arrive.
 */
package org.pjsip.pjsua2;

import java.util.concurrent.atomic.AtomicInteger;

public class Call {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Account account;
    private int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastStatusCode;
    private final CallSetting setting = new CallSetting();
    private final CallMediaInfoVector media = new CallMediaInfoVector();
    private final AudioMedia audio = new AudioMedia();
    private boolean deleted;
    private SmartZoomMeta smartZoomMeta;
    private boolean hadNonEmptyVideoFrame;

    /**
     * callId is pjsua2.INVALID_ID for a new outgoing call, else the id of an incoming one.
     */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        if (callId != pjsua2.INVALID_ID) {
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
    }

    public synchronized CallInfo getInfo() {
        CallSetting copy = new CallSetting();
        copy.setAudioCount(setting.getAudioCount());
        copy.setVideoCount(setting.getVideoCount());
        CallMediaInfoVector mediaCopy = new CallMediaInfoVector();
        mediaCopy.addAll(media);
        return new CallInfo(state, stateText(), copy, mediaCopy);
    }

    public synchronized Media getMedia(long medIdx) {
        return medIdx < media.size() && media.get((int) medIdx).getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO ? audio : null;
    }

    public synchronized boolean isActive() {
        return !deleted && state != pjsip_inv_state.PJSIP_INV_STATE_NULL
                && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        synchronized (this) {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                throw new IllegalStateException("Call already in progress (PJ_EINVALIDOP)");
            }
            id = NEXT_ID.getAndIncrement();
            setting.setAudioCount(prm.getOpt().getAudioCount());
            setting.setVideoCount(prm.getOpt().getVideoCount());
        }
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0, "TX_MSG");
        Endpoint.WORKER.execute(() -> changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE.swigValue(), "TRANSPORT_ERROR"));
    }

    /**
     * 1xx keeps the call ringing (EARLY), 2xx accepts it and waits for the caller's ACK
     * (CONNECTING), anything else rejects it (DISCONNECTED).
     */
    public void answer(CallOpParam prm) {
        int code = prm.getStatusCode().swigValue();
        synchronized (this) {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                throw new IllegalStateException("Call cannot be answered in state " + state + " (PJ_EINVALIDOP)");
            }
        }
        if (code < 200) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, "TX_MSG");
        } else if (code < 300) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code, "TX_MSG");
            Endpoint.WORKER.execute(() -> {
                synchronized (this) {
                    media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, pjsua2.INVALID_ID));
                }
                changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, "RX_MSG");
                onCallMediaState(new OnCallMediaStateParam());
            });
        } else {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, "TX_MSG");
        }
    }

    public void hangup(CallOpParam prm) {
        synchronized (this) {
            if (!isActive()) {
                return;
            }
        }
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.getStatusCode().swigValue(), "USER");
    }

    /**
     * Needs an active call. The message has no transport to go out on.
     */
    public void sendInstantMessage(SendInstantMessageParam prm) {
        if (!isActive()) {
            throw new IllegalStateException("Call is not active (PJSIP_ESESSIONTERMINATED)");
        }
    }

    /** The id of a new call, outgoing or (from a SIP server stand-in) incoming. */
    static int newCallId() {
        return NEXT_ID.getAndIncrement();
    }

    public synchronized String dump(boolean withMedia, String indent) {
        return indent + "Call " + id + " [" + stateText() + "] last status " + lastStatusCode
                + (withMedia ? ", " + media.size() + " media" : "");
    }

    public synchronized void delete() {
        deleted = true;
    }

    public SmartZoomMeta getSmartZoomMeta() {
        return smartZoomMeta;
    }

    public boolean getHadNonEmptyVideoFrame() {
        return hadNonEmptyVideoFrame;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onSmartZoomMetadataUpdated(SmartZoomMeta metadata) {
        smartZoomMeta = metadata;
    }

    public void onHadNonEmptyVideoFrame() {
        hadNonEmptyVideoFrame = true;
    }

    private void changeState(pjsip_inv_state newState, int statusCode, String event) {
        synchronized (this) {
            if (deleted) {
                return;
            }
            state = newState;
            lastStatusCode = statusCode;
        }
        onCallState(new OnCallStateParam(new SipEvent(event)));
    }

    private String stateText() {
        switch (state) {
            case PJSIP_INV_STATE_CALLING: return "CALLING";
            case PJSIP_INV_STATE_INCOMING: return "INCOMING";
            case PJSIP_INV_STATE_EARLY: return "EARLY";
            case PJSIP_INV_STATE_CONNECTING: return "CONNECTING";
            case PJSIP_INV_STATE_CONFIRMED: return "CONFIRMED";
            case PJSIP_INV_STATE_DISCONNECTED: return "DISCONNCTD";
            default: return "NULL";
        }
    }
}
