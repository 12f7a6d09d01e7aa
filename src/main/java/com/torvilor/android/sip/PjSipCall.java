/*
 * Represents one SIP call as a pjsua2 Call. The library invokes its callbacks for call state,
 * media state, instant messages, smart-zoom metadata and video frames, and it forwards the results
 * to a PjSipCallHandler, mostly through postWork. The app drives the call with answer, hangup and
 * message methods and the audio helpers. Active audio streams are wired to the sound devices of
 * PjSipApp's endpoint, and incoming video is wrapped in a VideoWindow for the handler.
 * isCallActive is set by accept or by confirmation of an outgoing call and cleared on hangup or
 * disconnect; it decides whether Android audio is in communication mode and whether mic mute
 * applies.
 */
package com.torvilor.android.sip;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;
import com.torvilor.android.utils.FeatureAvailability;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SmartZoomMeta;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_file_player_option;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class PjSipCall extends Call {

    public static final int NEW_OUTGOING_CALL_DEFAULT_ID = -1;

    private static final String USER_AGENT_HEADER_NAME = "User-Agent";
    /**
     * Built once when the class loads; sent only in responses whose getCallOpParam call asks for
     * the User-Agent header.
     */
    private static final String USER_AGENT_HEADER_VALUE = "uuid=" + DeviceIdentifierUtils.getDeviceIdentifier() + "; app=2.7.12_25660";

    /**
     * Gates the AudioManager changes in updateMicrophone and updateAudioStates.
     */
    private boolean isCallActive = false;
    private boolean isOutgoingCall = false;
    public static final String TAG = "PjSipCall";
    /**
     * At most one player is kept. playAudioFile replaces it, and finishCall and deinit delete it.
     */
    private AudioMediaPlayer qrmPlayer;
    private Context context;
    private AudioManager audioManager;
    private PjSipCallHandler mPjSipCallHandler;
    private VideoWindow videoWindow;
    private OnSmartZoomMetadataUpdatedListener mMetadataUpdatedListener;

    public interface PlayAudioFileCallback {

        void onStart();

        void onFinish();

        void onError(Throwable t);
    }

    /**
     * Fields are assigned before the incoming-call branch, so the object is usable even when
     * getInfo fails there and the constructor returns early.
     */
    public PjSipCall(Account acc, int callId, PjSipCallHandler pjSipCallHandler, boolean isOutgoingCall) {
        super(acc, callId);
        this.mPjSipCallHandler = pjSipCallHandler;
        this.isOutgoingCall = isOutgoingCall;
        context = AppSingleton.getInstance().getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "PjSipCall: created");
        }

        // Set the video count to 0 for incoming calls
        if (!isOutgoingCall) {
            CallInfo callInfo;
            try {
                callInfo = this.getInfo();
            } catch (Exception e) {
                return;
            }
            CallSetting callSetting = callInfo.getSetting();
            callSetting.setVideoCount(0);
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "PjSipCall: video count - " + callInfo.getSetting().getVideoCount());
                Log.d(TAG, "PjSipCall: rem video count - " + callInfo.getRemVideoCount());
            }
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallMediaState: " + prm);
        }
        CallInfo callInfo;
        try {
            callInfo = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = callInfo.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                // Connect the call to sound device
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                // Sends call audio to the playback device and microphone audio into the call.
                // Failures are ignored, which leaves that stream unconnected.
                try {
                    AudDevManager audDevManager = PjSipApp.getInstance().getEndpoint().audDevManager();
                    // Connect playback
                    audioMedia.startTransmit(audDevManager.getPlaybackDevMedia());
                    // Connect microphone
                    audDevManager.getCaptureDevMedia().startTransmit(audioMedia);
                } catch (Exception e) {
                    // Do nothing
                }
            } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID) {

                if (FeatureAvailability.isLoggingEnabled()) {
                    Log.d(TAG, "onCallMediaState: video received with a status " + cmi.getStatus());
                }

                // Outgoing calls accept the video window in any media status; incoming calls
                // accept it only once it is active.
                if (isOutgoingCall || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    videoWindow = new VideoWindow(cmi.getVideoIncomingWindowId());
                    cmi.setVideoWindow(videoWindow);
                    // The posted lambda reads the videoWindow field when it runs. If another
                    // media-state callback replaces the field first, the handler receives the
                    // newer window.
                    mPjSipCallHandler.postWork(() -> mPjSipCallHandler.onVideoReceived(videoWindow));
                }
            }
        }
    }

    /**
     * adjustRxLevel(0) silences and adjustRxLevel(1) restores the endpoint's playback device port.
     * That port is shared by everything played there, not only this call. It is applied once per
     * active audio stream found.
     */
    public void setIncomingAudioMute(boolean mute) {

        CallInfo callInfo;
        try {
            callInfo = getInfo();
        } catch (Exception e) {
            return;
        }
        CallMediaInfoVector cmiv = callInfo.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                try {
                    PjSipApp.getInstance().getEndpoint().audDevManager().getPlaybackDevMedia().adjustRxLevel(mute ? 0 : 1);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Changes the Android microphone mute only while the call is active; otherwise the request is
     * dropped, and updateAudioStates later reapplies mute from the handler.
     */
    public void updateMicrophone(boolean isMuted) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "updateMicrophone: " + isMuted);
        }
        if (isCallActive) {
            audioManager.setMicrophoneMute(isMuted);
        }
    }

    /**
     * For each active audio stream, deletes any previous player, plays the file once into the
     * call's audio and calls onStart. The first exception stops the loop and is reported through
     * onError.
     */
    public void playAudioFile(@NonNull String audioFilePath, @Nullable final PlayAudioFileCallback callback) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "playAudioFile: " + audioFilePath);
        }
        try {
            CallMediaInfoVector callMediaInfoVector = getInfo().getMedia();
            for (int i = 0; i < callMediaInfoVector.size(); i++) {
                CallMediaInfo callMediaInfo = callMediaInfoVector.get(i);
                if (callMediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                        callMediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));

                    if (qrmPlayer != null) {
                        qrmPlayer.stopTransmit(audioMedia);
                        qrmPlayer.delete();
                        qrmPlayer = null;
                    }

                    // onEof uses the qrmPlayer field, so it stops transmission from whichever
                    // player the field holds when the end of the file is reached.
                    qrmPlayer = new AudioMediaPlayer() {
                        @Override
                        public boolean onEof() {
                            try {
                                qrmPlayer.stopTransmit(audioMedia);
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                            return super.onEof();
                        }
                    };

                    // No-loop mode makes the end of the file reachable, so onEof and onFinish can
                    // fire.
                    long options = pjmedia_file_player_option.PJMEDIA_FILE_NO_LOOP.swigValue();
                    qrmPlayer.createPlayer(audioFilePath, options);
                    qrmPlayer.startTransmit(audioMedia);

                    if (callback != null) {
                        callback.onStart();
                    }
                }
            }

        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallState: " + prm.getE());
        }

        CallInfo callInfo;
        try {
            callInfo = getInfo();
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "onCallState text: " + callInfo.getStateText());
            }

            if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // The call dump is written to the library log at level 3 before deinit, because
                // deinit deletes the native call that dump reads.
                PjSipApp.getInstance().getEndpoint().utilLogWrite(3, "PjSipCall", this.dump(true, ""));
                deinit();
            } else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                onConfirmed();
            }
        } catch (Exception e) {
            if (FeatureAvailability.isLoggingEnabled()) {
                Log.e(TAG, "onCallState: ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Incoming calls are marked active in accept instead, so confirmation does nothing for them.
     */
    private void onConfirmed() {
        if (isOutgoingCall) {
            isCallActive = true;
            updateAudioStates();
            if (mPjSipCallHandler != null) {
                mPjSipCallHandler.notifyCallStatus(PjSipCallStatus.callInProgress);
            }
        }
    }

    public VideoWindow getVideoWindow() {
        return this.videoWindow;
    }

    public void decline() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "decline: ");
        }
        // Answers with 603 Decline and includes the User-Agent header.
        CallOpParam prm = getCallOpParam(pjsip_status_code.PJSIP_SC_DECLINE, true);
        try {
            answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the video window, the player and then the native call. After delete() this object must
     * not make further library calls. The posted work only touches AudioManager and the handler,
     * and with isCallActive false it restores normal mode and unmutes.
     */
    private void deinit() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "deinit: ");
        }
        if (videoWindow != null) {
            videoWindow.delete();
            videoWindow = null;
        }
        if (qrmPlayer != null) {
            qrmPlayer.delete();
            qrmPlayer = null;
        }
        delete();
        isCallActive = false;
        mPjSipCallHandler.postWork(() -> {
            updateAudioStates();
            mPjSipCallHandler.onCallDeleted();
        });
    }

    public void finishCall() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "finishCall: ");
        }
        // Hangs up with the 603 Decline status and no User-Agent header. The native call is freed
        // later by deinit when the DISCONNECTED state arrives.
        CallOpParam prm = getCallOpParam(pjsip_status_code.PJSIP_SC_DECLINE, false);
        try {
            hangup(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isCallActive = false;
        mPjSipCallHandler.postWork(this::updateAudioStates);
        // Clearing the listener drops any smart-zoom updates that arrive after hangup.
        mMetadataUpdatedListener = null;
        if (qrmPlayer != null) {
            qrmPlayer.delete();
            qrmPlayer = null;
        }
    }

    public void accept() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "accept: ");
        }
        // Set before answering, so the updateAudioStates call below switches to communication mode
        // even if answer throws.
        isCallActive = true;
        CallOpParam prm = getCallOpParam(pjsip_status_code.PJSIP_SC_OK, true);
        try {
            answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateAudioStates();
    }

    public void answerRinging() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "answerRinging: ");
        }
        // Sends a provisional 180 Ringing response with the User-Agent header, leaving the call
        // unanswered.
        CallOpParam prm = getCallOpParam(pjsip_status_code.PJSIP_SC_RINGING, true);
        try {
            answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(String message) {
        // Nothing is sent unless the library reports the call active and the message is non-null;
        // send errors are only printed.
        if (isActive() && message != null) {
            SendInstantMessageParam prm = new SendInstantMessageParam();
            prm.setContent(message);
            try {
                sendInstantMessage(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateAudioStates() {
        if (isCallActive) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Mute follows the handler's state, and a missing handler means unmuted.
            updateMicrophone(mPjSipCallHandler != null && mPjSipCallHandler.isOnMute());
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
        }
    }

    public void setMetadataUpdatedListener(OnSmartZoomMetadataUpdatedListener metadataUpdatedListener) {
        mMetadataUpdatedListener = metadataUpdatedListener;
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        super.onInstantMessage(prm);
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onInstantMessage: " + prm.getMsgBody());
        }
        final String msgBody = prm.getMsgBody();
        // The body is read on the callback thread and then delivered to the handler through
        // postWork.
        mPjSipCallHandler.postWork(() -> mPjSipCallHandler.onMessageReceived(msgBody));
    }

    /**
     * Takes the headers already in the new parameter's tx option, appends the optional User-Agent
     * and extra headers, and stores the result back.
     */
    private CallOpParam getCallOpParam(pjsip_status_code statusCode, boolean withUserAgentHeader, SipHeader... headers) {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(statusCode);
        prm.getTxOption().setHeaders(getHeaders(prm.getTxOption().getHeaders(), withUserAgentHeader, headers));
        return prm;
    }

    /**
     * A null vector is replaced by a new one. The User-Agent header is added before the extras,
     * which keep their given order. Duplicates are not checked, and a non-null input vector is
     * itself modified and returned.
     */
    public SipHeaderVector getHeaders(SipHeaderVector headerVector, boolean withUserAgentHeader, SipHeader... headers) {
        if (headerVector == null) {
            headerVector = new SipHeaderVector();
        }
        if (withUserAgentHeader) {
            SipHeader sipHeader = new SipHeader();
            sipHeader.setHName(USER_AGENT_HEADER_NAME);
            sipHeader.setHValue(USER_AGENT_HEADER_VALUE);
            headerVector.add(sipHeader);
        }

        if (headers.length > 0) {
            for (SipHeader header : headers) {
                headerVector.add(header);
            }
        }

        return headerVector;
    }

    @Override
    public void onSmartZoomMetadataUpdated(SmartZoomMeta metadata) {
        super.onSmartZoomMetadataUpdated(metadata);
        // A null update is logged and not forwarded.
        if (metadata == null) {
            Log.d(TAG, "onSmartZoomMetadataUpdated: metadata is null");
            return;
        }
        int x = metadata.getZx();
        int y = metadata.getZy();
        int w = metadata.getZw();
        int h = metadata.getZh();
        int renderW = metadata.getRw();
        int renderH = metadata.getRh();
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, String.format("onSmartZoomMetadataUpdated: x %d y %d w %d h %d", x, y, w, h));
        }

        if (mMetadataUpdatedListener != null) {
            // Passes the zoom rectangle (zx, zy, zw, zh) and the render size (rw, rh) directly to
            // the listener on the callback's thread.
            mMetadataUpdatedListener.onSmartZoomMetadataUpdated(x, y, w, h, renderW, renderH);
        }
    }

    @Override
    public void onHadNonEmptyVideoFrame() {
        // Called directly rather than through postWork, so the handler runs on the library's
        // callback thread.
        mPjSipCallHandler.onHadNonEmptyVideoFrame();
    }

    public interface OnSmartZoomMetadataUpdatedListener {
        void onSmartZoomMetadataUpdated(int zx, int zy, int zw, int zh, int rw, int rh);
    }
}
