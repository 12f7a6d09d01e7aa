/*
 * Stand-in for the android.net.sip SIP API, which the Android 15 API jar no longer holds: an audio call
 * between two profiles. It keeps its state (calling, in call with audio, speaker, ended); as no SIP
 * stack is here, the INVITE goes nowhere and the peer never answers, so the listener is not called.
 */
package android.net.sip;

public class SipAudioCall {

    private final SipProfile localProfile;
    private SipProfile peerProfile;
    private Listener listener;
    private boolean inCall;
    private boolean audioStarted;
    private boolean speakerMode;

    public static class Listener {
        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    SipAudioCall(SipProfile localProfile) {
        this.localProfile = localProfile;
    }

    void makeCall(SipProfile peerProfile, Listener listener, int timeout) {
        this.peerProfile = peerProfile;
        this.listener = listener;
        inCall = true;
    }

    public synchronized void endCall() throws SipException {
        inCall = false;
        audioStarted = false;
    }

    public synchronized void startAudio() {
        if (inCall) {
            audioStarted = true;
        }
    }

    public synchronized void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }
}
