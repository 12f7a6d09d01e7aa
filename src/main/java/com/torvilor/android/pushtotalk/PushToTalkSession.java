/*
 * Runs one push-to-talk audio session over WebRTC, signaled through HTTP requests and server-sent
 * notifications. startSession requests the session data. startRTCSession then builds the factory,
 * the peer connection and a muted local audio track, and creates an offer. onCreateSuccess sets
 * the offer as the local description and sends it, and each local ICE candidate follows as an
 * offerCandidate message. The answer SDP and answer candidates arrive through onNotification, and
 * the candidates are buffered until the remote description is set. updateConnectionState folds
 * HTTP failures, SDP failures and ICE changes into one reported state, and endSession tears
 * everything down.
 */
package com.torvilor.android.pushtotalk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.communication.IBSNotification;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.communication.SseUtils;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PushToTalkSession implements PeerConnection.Observer, SdpObserver, INotificationListener, IPushToTalkSession {

    /**
     * Values of the "type" field in signaling messages. This class sends the offer kinds and
     * endSession, and reads the answer kinds from notifications.
     */
    public enum MESSAGE_TYPE {
        offerSdp, answerSdp, offerCandidate, answerCandidate, endSession;
    }

    public static final String TAG = PushToTalkSession.class.getName();
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    Context mContext;
    CameraInfo camera;
    PeerConnection peerConnection;
    MediaConstraints sdpConstraints;
    AudioTrack audioTrack;
    PeerConnectionFactory factory;
    AudioSource audioSource;
    BSResponsePTTListener bsResponseProcessor;
    OnPTTConnectionListener connectionListener;
    PTT_CONNECTION_STATE connectionState;

    /**
     * The pending request for session data. Its response callback clears it, and endSession
     * cancels it if it is still running.
     */
    AsyncTask<VuezoneHttpRequest, Void, IHttpResponse> getPTTDataTask = null;
    PeerConnection.IceConnectionState iceConnectionState;
    /**
     * Set by an HTTP failure, an SDP creation failure or an SDP setting failure. Nothing in this
     * class clears it, so once it is set, every later updateConnectionState reports failed.
     */
    boolean isConnectFailed = false;
    /**
     * Remote candidates from answerCandidate messages, kept so they can be applied once the answer
     * SDP is set. Access is guarded by synchronizing on the list itself.
     */
    private ArrayList<String> listIceCandidates = new ArrayList<String>();
    boolean isAnswerSdpSet = false;
    Object lockIceConnectionState;
    /**
     * These flags record whether any answer or candidate has arrived. BSResponsePTTListener reads
     * them to decide whether an HTTP failure still fails the connection.
     */
    boolean hasAnswerSdp = false;
    boolean hasIceCandidate = false;
    /**
     * Holds the last value passed to setAudioEnabled, so StreamUtils is only told when that value
     * changes.
     */
    boolean isStreamMuted = false;
    String answerSdpData = null;


    protected PushToTalkSession(Context context, CameraInfo camera) {
        this.camera = camera;
        this.mContext = context;
    }

    /**
     * The notification listener is registered before any signaling message is sent, so answerSdp
     * and answerCandidate notifications can reach onNotification. On success, a fresh
     * BSResponsePTTListener is made before startRTCSession, because the messages it triggers are
     * sent with that listener. On failure, the state becomes failed.
     */
    public void startSession() {
        connectionState = PTT_CONNECTION_STATE.connecting;
        updateConnectionState();
        //1. HTTP request for push to talk data
        getPTTDataTask = HttpApi.getInstance().getPushToTalkData(
                AppSingleton.getInstance(), camera, new IAsyncResponseProcessor() {
                    @Override
                    public void onHttpFinished(boolean success, int responseCode, String responseData) {
                        if (success) {
                            bsResponseProcessor = new BSResponsePTTListener();
                            startRTCSession();
                        } else {
                            isConnectFailed = true;
                            updateConnectionState();
                        }
                        getPTTDataTask = null;
                    }
                });
        SseUtils.addSSEListener(this);
    }

    /**
     * This method reads the ICE servers from camera.getPushToTalkData(), so it runs only after the
     * data request reports success. The offer is created last, after the audio stream is attached,
     * so that the SDP describes the track. The result comes back to onCreateSuccess or
     * onCreateFailure.
     */
    private void startRTCSession() {

        //2. Create Peer Connection Factory
        MediaConstraints rtcConfMediaConstraints = new MediaConstraints();
        rtcConfMediaConstraints.optional
                .add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        PeerConnectionFactory.initializeAndroidGlobals(mContext, true, false, false);
        factory = new PeerConnectionFactory(null);

        //3. Create Peer connection

        peerConnection = factory
                .createPeerConnection(new PeerConnection.RTCConfiguration(camera.getPushToTalkData().getListIceServers()),
                        rtcConfMediaConstraints,
                        this);

        //4. Create Media Stream (as host) and AudioTrack for local device

        MediaStream mediaStream = factory
                .createLocalMediaStream("ARDAMS");
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        audioConstraints.mandatory
                .add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioSource = factory.createAudioSource(audioConstraints);
        audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        // The track starts disabled, so no audio is sent until a caller passes true to
        // setAudioEnabled.
        setAudioEnabled(false);
        mediaStream.addTrack(audioTrack);

        //5. Adding the Stream to Peer Connection
        peerConnection.addStream(mediaStream);

        //6. Create Offer for local device - onCreateSuccess listener for SdpObserver
        sdpConstraints = new MediaConstraints();

        // Asks to receive neither audio nor video, so the offer only sends the local microphone
        // track.
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        peerConnection.createOffer(this, sdpConstraints);

    }

    @Override
    public void onAddStream(MediaStream stream) {
        Log.i(TAG, "onAddStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.i(TAG, "onDataChannel");
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each locally gathered candidate is sent at once as an offerCandidate message that
        // carries only its SDP line.
        sendSignalingMessage(MESSAGE_TYPE.offerCandidate, iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.i(TAG, "onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i(TAG, "onIceConnectionChange: " + iceConnectionState.name());
        this.iceConnectionState = iceConnectionState;
        updateConnectionState();
    }

    @Override
    public void onIceConnectionReceivingChange(boolean state) {
        Log.i(TAG, "onIceConnectionReceivingChange");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.i(TAG, "onIceGatheringChange: " + iceGatheringState.name());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.i(TAG, "onRemoveStream");
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.i(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.i(TAG, "onAddTrack");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.i(TAG, "onSignalingChange: " + signalingState.name());
    }

    @Override
    public void endSession() {
        setAudioEnabled(false);
        hasAnswerSdp = false;
        hasIceCandidate = false;
        synchronized (listIceCandidates) {
            listIceCandidates.clear();
        }
        isAnswerSdpSet = false;
        if (bsResponseProcessor != null)
            bsResponseProcessor.isInitialized = false;
        bsResponseProcessor = null;

        if (getPTTDataTask != null) {
            getPTTDataTask.cancel(true);
            getPTTDataTask = null;
        }

        sendSignalingMessage(MESSAGE_TYPE.endSession, null);
        camera.setPushToTalkData(null);
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        SseUtils.removeSSEListener(this);

    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(TAG, "onCreateFailure");
        isConnectFailed = true;
        updateConnectionState();
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only a local offer is handled. It is stored in the session data before sending, because
        // sendSignalingMessage reads the description from there rather than from this argument.
        if (sessionDescription.type == SessionDescription.Type.OFFER) {
            camera.getPushToTalkData().setOfferDescription(sessionDescription.description);
            peerConnection.setLocalDescription(this, sessionDescription);
            sendSignalingMessage(MESSAGE_TYPE.offerSdp, null);
        }
    }

    @Override
    public void onSetFailure(String s) {
        Log.e(TAG, "onSetFailure");
        isConnectFailed = true;
        updateConnectionState();
    }

    @Override
    public void onSetSuccess() {

        Log.i(TAG, "onSetSuccess");
        updateConnectionState();
    }

    /**
     * Handles the HTTP results of signaling messages. A failure fails the connection only while
     * neither an answer SDP nor a candidate has arrived. endSession clears isInitialized, so
     * replies that arrive after teardown change nothing.
     */
    class BSResponsePTTListener implements IAsyncSSEResponseProcessor {
        boolean isInitialized = true;

        @Override
        public void onHttpFinished(boolean success, int responseCode, String responseData) {
            if (!isInitialized)
                return;
            if (!success) {
                if (!hasAnswerSdp && !hasIceCandidate) {
                    isConnectFailed = true;
                    updateConnectionState();
                }
            }
        }

        @Override
        public void onHttpSSEFailed(boolean success, int responseCode, String responseData, String uuid) {
            if (!isInitialized)
                return;
            if (!hasAnswerSdp && !hasIceCandidate) {
                isConnectFailed = true;
                updateConnectionState();
            }

        }

        @Override
        public void parseJsonResponseObject(JSONObject json) {

        }

        @Override
        public void parseJsonResponseArray(JSONArray json) {

        }
    }

    /**
     * Builds an object with uSessionId, type and data. Data holds the stored offer for offerSdp,
     * the candidate line for offerCandidate, and is absent for other types. Any failure, such as
     * the session data already being null, is logged and nothing is sent.
     */
    private void sendSignalingMessage(MESSAGE_TYPE type, IceCandidate iceCandidate) {
        JSONObject jMessage = new JSONObject();
        try {
            jMessage.put("uSessionId", camera.getPushToTalkData().getUSessionId());
            jMessage.put("type", type.name());
            if (type == MESSAGE_TYPE.offerSdp) {
                jMessage.put("data", camera.getPushToTalkData().getOfferDescription());
            } else if (type == MESSAGE_TYPE.offerCandidate) {
                jMessage.put("data", iceCandidate.sdp);
            }
            HttpApi.getInstance().sendPTTSignalingMessage(camera, jMessage, bsResponseProcessor);
        } catch (Exception e) {
            Log.e(TAG, "Exception while processing signaling message creation and sending: " + e.getMessage());
        }
    }

    @Override
    public void onNotification(IBSNotification response) {
        if (response.getAction() == IBSNotification.ACTION.PUSHTOTALK) {
            // The cast requires every PUSHTOTALK notification to be a DeviceNotification.
            parsePushToTalkNotification(((DeviceNotification) response).getObjectProperties());
        }
    }

    private void parsePushToTalkNotification(JSONObject jProps) {
        try {
            // Only answerSdp and answerCandidate are acted on; any other type is ignored. The
            // answer is applied through its own observer: on success it adds every buffered
            // candidate, and on failure it fails the connection.
            String messageType = jProps.getString("type");
            if (messageType.equals(MESSAGE_TYPE.answerSdp.name())) {
                answerSdpData = jProps.getString("data");
                hasAnswerSdp = true;
                SessionDescription answerSdp = new SessionDescription(SessionDescription.Type.ANSWER, jProps.getString("data"));
                peerConnection.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                    }

                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "onSetSuccess");
                        isAnswerSdpSet = true;
                        synchronized (listIceCandidates) {
                            for (String sCandidate : listIceCandidates) {
                                peerConnection.addIceCandidate(new IceCandidate("audio", 0, sCandidate));
                            }
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        Log.e(TAG, "onSetFailure");
                        isConnectFailed = true;
                        updateConnectionState();
                    }
                }, answerSdp);

            } else if (messageType.equals(MESSAGE_TYPE.answerCandidate.name())) {
                // Each candidate is buffered. If the answer is already set, it is also added
                // immediately. Candidates that arrive earlier are replayed by the answer's
                // onSetSuccess. All of them use sdpMid "audio" and line index 0.
                hasIceCandidate = true;
                String candidateSdp = jProps.getString("data");
                synchronized (listIceCandidates) {
                    listIceCandidates.add(candidateSdp);
                }
                if (isAnswerSdpSet) {
                    peerConnection.addIceCandidate(new IceCandidate("audio", 0, candidateSdp));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while processing signaling message: " + e.getMessage());
        }
    }

    /**
     * Before startRTCSession the track is null, so only the StreamUtils part runs. When the value
     * changes, StreamUtils gets the camera's device id for true and null for false. The first call
     * from startRTCSession passes false while isStreamMuted is already false, so StreamUtils is
     * not called.
     */
    public void setAudioEnabled(boolean isEnabled) {
        if (audioTrack != null) {
            if (isEnabled != audioTrack.enabled()) {
                audioTrack.setEnabled(isEnabled);
            }
        }
        if (isStreamMuted != isEnabled) {
            StreamUtils.getInstance().setPttDeviceId(isEnabled ? camera.getDeviceId() : null);
            isStreamMuted = isEnabled;
        }
    }

    public OnPTTConnectionListener getConnectionListener() {
        return connectionListener;
    }

    @Override
    public void setConnectionListener(OnPTTConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * The state is recomputed from scratch on each call. Failed wins over everything else. After
     * that, ICE CONNECTED or COMPLETED gives connected. Anything else, including ICE not yet
     * started, stays connecting. The listener is notified on every call, even when the state has
     * not changed.
     */
    private void updateConnectionState() {
        connectionState = PTT_CONNECTION_STATE.connecting;
        if (isConnectFailed || iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            connectionState = PTT_CONNECTION_STATE.failed;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED ||
                iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
            connectionState = PTT_CONNECTION_STATE.connected;
        }
        if (connectionListener != null) {
            connectionListener.onConnectionChange(connectionState);
        }
    }

    @Override
    public PTT_CONNECTION_STATE getConnectionState() {
        return connectionState;
    }
}
