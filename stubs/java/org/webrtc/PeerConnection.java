/*
 * Stand-in for the WebRTC library (native libjingle_peerconnection_so, not loadable here; old
 * M5x/M6x API): a peer connection. It
 * writes an SDP offer for its local streams, keeps the local and remote descriptions and the
 * remote ICE candidates, and moves through the signaling states, calling its observers back on the
 * factory's signaling thread. It has no network transport: it gathers no candidates and ICE never
 * starts checking, so the connection stays NEW and no media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static long nextSessionId = 1;

    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final long sessionId;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
        synchronized (PeerConnection.class) {
            sessionId = nextSessionId++;
        }
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        factory.signalingThread.execute(observer::onRenegotiationNeeded);
        return true;
    }

    /**
     * Writes an offer with one audio section when there is a local audio track or the
     * constraints ask to receive audio; its direction follows both.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final String offer;
        synchronized (this) {
            if (closed) {
                factory.signalingThread.execute(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
                return;
            }
            boolean send = false;
            for (MediaStream stream : localStreams) {
                send |= !stream.audioTracks.isEmpty();
            }
            boolean receive = wants(constraints, "OfferToReceiveAudio");
            StringBuilder sdp = new StringBuilder()
                    .append("v=0\r\n")
                    .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                    .append("s=-\r\n")
                    .append("t=0 0\r\n");
            if (send || receive) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:audio\r\n")
                        .append("a=rtpmap:111 opus/48000/2\r\n")
                        .append(send && receive ? "a=sendrecv\r\n" : send ? "a=sendonly\r\n" : "a=recvonly\r\n");
                for (MediaStream stream : localStreams) {
                    for (AudioTrack track : stream.audioTracks) {
                        sdp.append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
                    }
                }
            }
            offer = sdp.toString();
        }
        factory.signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = null;
        synchronized (this) {
            if (!closed && sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (!closed && sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            }
            if (next != null) {
                localDescription = sdp;
            }
        }
        setDescriptionResult(sdpObserver, next, "SetLocalDescription");
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = null;
        synchronized (this) {
            if (!closed && sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            } else if (!closed && sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            }
            if (next != null) {
                remoteDescription = sdp;
            }
        }
        setDescriptionResult(sdpObserver, next, "SetRemoteDescription");
    }

    /**
     * Kept only once a remote description is set, as in WebRTC; returns whether it was kept.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized void close() {
        closed = true;
        signalingState = SignalingState.CLOSED;
    }

    public synchronized void dispose() {
        close();
        localStreams.clear();
        remoteCandidates.clear();
    }

    private void setDescriptionResult(SdpObserver sdpObserver, SignalingState next, String operation) {
        if (next == null) {
            final String state;
            synchronized (this) {
                state = signalingState.name();
            }
            factory.signalingThread.execute(() -> sdpObserver.onSetFailure(operation + " called in wrong state: " + state));
            return;
        }
        synchronized (this) {
            signalingState = next;
        }
        factory.signalingThread.execute(() -> {
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
        });
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return Boolean.parseBoolean(pair.getValue());
                }
            }
            for (MediaConstraints.KeyValuePair pair : constraints.optional) {
                if (pair.getKey().equals(key)) {
                    return Boolean.parseBoolean(pair.getValue());
                }
            }
        }
        return false;
    }
}
