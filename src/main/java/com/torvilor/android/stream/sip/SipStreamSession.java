/*
 * Plays a camera's live stream over a SIP video call made with pjsua2, and also serves as the
 * push-to-talk session for that device. start() checks that SipStreamingUtils holds a registered
 * account, reports the calling state, and asks for microphone permission. makeCall then places the
 * call on the handler thread. Every call status goes through notifyCallStatus, which records the
 * status, marks the call as confirmed or stops the session, and lets updateState map the status to
 * a player State and a push-to-talk connection state. Video is shown by attaching the call's
 * VideoWindow to the bound VideoView surface, and whichever of the two arrives last completes that
 * binding.
 */
package com.torvilor.android.stream.sip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.logger.Log;
import com.torvilor.android.pushtotalk.IPushToTalkSession;
import com.torvilor.android.pushtotalk.OnPTTConnectionListener;
import com.torvilor.android.settings.IPermissionChecker;
import com.torvilor.android.sip.PjSipCall;
import com.torvilor.android.sip.PjSipCallHandler;
import com.torvilor.android.sip.PjSipCallStatus;
import com.torvilor.android.stream.StreamUtils;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.utils.AppSingleton;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SmartZoomMeta;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;

import tv.danmaku.ijk.media.widget.VideoView;

public class SipStreamSession extends BasePlayerSession implements PjSipCallHandler, IPushToTalkSession,
        PjSipCall.OnSmartZoomMetadataUpdatedListener {
    public static final String TAG = SipStreamSession.class.getName();

    private PjSipCallStatus pjSipCallStatus = PjSipCallStatus.none;
    private PjSipCall call;
    private VideoView videoView;
    private VideoWindow videoWindow;
    private VideoWindowHandle videoWindowHandle;
    private OnPTTConnectionListener onPTTConnectionListener;
    /**
     * Microphone mute for push-to-talk starts on. It is separate from the inherited isMute, which
     * controls incoming audio.
     */
    private boolean isMicMuted = true;
    /**
     * Becomes true once the call reaches callInProgress. A later disconnect then maps to IDLE
     * instead of FAILED.
     */
    private boolean hasBeenConfirmed = false;
    private final String PERMISSION_TO_STREAM = "android.permission.RECORD_AUDIO";
    private Handler mHandler;
    private IPermissionChecker permissionChecker;


    public SipStreamSession(String deviceId, @NonNull IPermissionChecker permissionChecker) {
        super(deviceId);
        // Work is posted to the looper of the constructing thread, or to the main looper if that
        // thread has none.
        Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();
        mHandler = new Handler(looper);
        if (permissionChecker == null) {
            throw new NullPointerException("permissionChecker argument shall not be null");
        }
        this.permissionChecker = permissionChecker;
    }

    @Override
    protected void updateState() {
        super.updateState();
        notifyPTTConnectionState();
    }

    @Override
    public void start() {
        // Cleared on every start, so an attempt that disconnects before connecting is reported as
        // FAILED.
        hasBeenConfirmed = false;
        if (SipStreamingUtils.getInstance().canMakeSipCall()) {
            // Reports disconnected through notifyCallStatus, which also stops the session and
            // updates the state.
            Runnable errorOp = () -> {
                pjSipCallStatus = PjSipCallStatus.disconnected;
                notifyCallStatus(pjSipCallStatus);
            };
            // Calling is reported before the permission prompt, so the player shows PREPARING
            // while the user answers.
            pjSipCallStatus = PjSipCallStatus.calling;
            notifyCallStatus(pjSipCallStatus);
            if (permissionChecker != null) {
                // If permission is granted, makeCall runs; if it is denied, the error step is
                // posted to the handler.
                permissionChecker.checkPermissionsAndRun(AppSingleton.getInstance()
                                .getString(R.string.camera_label_ptt_allow_access_mic_to_use),
                        this::makeCall,
                        () -> postWork(errorOp),
                        PERMISSION_TO_STREAM);
            } else {
                errorOp.run();
            }
        } else {
            Log.e(TAG, "can't make SIP call");
            // With no registered account, the session stops at once. hasBeenConfirmed is false, so
            // the state maps to FAILED.
            stop();
        }
    }

    @Override
    public void stop() {
        // releasePlayer runs while the old status is still set, so finishCall is sent unless the
        // call had already disconnected.
        releasePlayer();
        pjSipCallStatus = PjSipCallStatus.disconnected;
        updateState();
    }

    @Override
    protected State getPlayerStateMapping() {
        if (pjSipCallStatus != null) {
            // For example, calling maps to PREPARING, callInProgress maps to PLAYING, and none
            // maps to IDLE.
            switch (pjSipCallStatus) {
                case callInProgress:
                    return State.PLAYING;
                case registration:
                case registered:
                case calling:
                    return State.PREPARING;
                case disconnected:
                    // Falls through to default when the call had been confirmed: a disconnect
                    // after callInProgress gives IDLE, and a disconnect before it gives FAILED.
                    if (!hasBeenConfirmed) {
                        return State.FAILED;
                    }
                default:
                    return State.IDLE;
            }
        }
        return State.IDLE;
    }

    @Override
    public void setMuted(boolean isMute) {
        // The value is always stored, but it reaches the call only while a call is in progress.
        this.isMute = isMute;

        // Only apply while the call is in progress
        if (call != null && pjSipCallStatus == PjSipCallStatus.callInProgress) {
            call.setIncomingAudioMute(isMute);
        }
    }

    @Override
    protected void releasePlayer() {
        if (call != null) {
            // Avoids finishing a call that has already ended.
            if (pjSipCallStatus != PjSipCallStatus.disconnected) {
                // Only finish call if its not already disconnected
                call.finishCall();
            }
            call = null;
        }
    }

    @Override
    public void release() {
        super.release();
        releasePlayer();
    }

    @Override
    protected Bundle getMetadata() {
        // Copies the six smart-zoom values from the call into a Bundle. It returns null when there
        // is no live call or no metadata.
        if (call != null && pjSipCallStatus != PjSipCallStatus.disconnected && call.getSmartZoomMeta() != null) {
            Bundle meta = new Bundle(6); //make the Bundle for metadata
            SmartZoomMeta zoomMeta = call.getSmartZoomMeta();
            meta.putInt("ZX", zoomMeta.getZx());
            meta.putInt("ZY", zoomMeta.getZy());
            meta.putInt("ZW", zoomMeta.getZw());
            meta.putInt("ZH", zoomMeta.getZh());
            meta.putInt("RW", zoomMeta.getRw());
            meta.putInt("RH", zoomMeta.getRh());

            return meta;
        } else {
            return null;
        }
    }

    @Override
    public void bindVideoView(VideoView videoView) {
        this.videoView = videoView;
        // A null view detaches the surface from the video window, so pjsua stops drawing into the
        // old view.
        if (videoView == null) {
            // Release window
            if (videoWindowHandle != null && videoWindow != null) {
                try {
                    videoWindow.setWindow(null);
                } catch (Exception e) {
                    Log.e(TAG, "Crashed when setting window to null");
                    e.printStackTrace();
                }
            }
        } else {
            // Video arrived before the view was bound, so the binding is completed now.
            if(videoWindow != null) {
                onVideoReceived(videoWindow);
            }
        }
    }

    @Override
    public DeviceCapabilities.VideoStreamingType getVideoStreamingType() {
        return DeviceCapabilities.VideoStreamingType.LiveStreaming;
    }

    @Override
    public String getDataSource() {
        return null;
    }

    @Override
    public boolean isSpeakerOn() {
        return true;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void onVideoReceived(VideoWindow videoWindow) {
        // When the argument is null, the call's own window is used. The window is stored before
        // the checks, so a later bindVideoView() can finish the binding.
        this.videoWindow = videoWindow;
        if (this.videoWindow == null && call != null) {
            this.videoWindow = call.getVideoWindow();
        }
        if (videoView == null) {
            Log.e(TAG, "videoView is not yet bound");
            return;
        }

        if (videoView.getSurface() == null) {
            Log.e(TAG, "videoSurface is not yet bound");
            return;
        }

        if (this.videoWindow == null) {
            Log.e(TAG, "videoWindow is not yet bound");
            return;
        }

        // The window handle is created once and reused for each later binding.
        if (videoWindowHandle == null) {
            videoWindowHandle = new VideoWindowHandle();
        }
        // set the window to window handle
        videoWindowHandle.getHandle().setWindow(videoView.getSurface());

        try {
            // bind the window handle
            this.videoWindow.setWindow(videoWindowHandle);
        } catch (Exception e) {
            Log.e(TAG, "updateVideoWindow: error during set window", e);
        }
    }

    @Override
    public void onCallDeleted() {
        // notifyCallStatus stores disconnected before calling stop(), so releasePlayer skips
        // finishCall on the deleted call.
        notifyCallStatus(PjSipCallStatus.disconnected);
        call = null;
    }

    @Override
    public void onIncomingCall(PjSipCall call) {
    }

    @Override
    public void onActionAcceptCall() {
    }

    @Override
    public void onMessageReceived(String message) {
    }

    @Override
    public void onHadNonEmptyVideoFrame() {
    }

    private void makeCall() {
        postWork(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler thread. The new outgoing call uses the registered account
                // and reports back to this session.
                SipStreamSession.this.call = new PjSipCall(SipStreamingUtils.getInstance().getPjSipAccount(), PjSipCall.NEW_OUTGOING_CALL_DEFAULT_ID, SipStreamSession.this, true);
                call.setMetadataUpdatedListener(SipStreamSession.this);
                CallOpParam prm = new CallOpParam(true);
                SipHeader customHeader = new SipHeader();
                customHeader.setHName("X-extension");
                // The custom header carries the device id followed by a semicolon; for example,
                // device "ABC" gives "ABC;".
                customHeader.setHValue(getDeviceId() + ";");
                prm.getTxOption().setHeaders(call.getHeaders(prm.getTxOption().getHeaders(), false, customHeader));
                try {
                    call.makeCall(SipStreamingUtils.getInstance().getCalleeURI(), prm);
                    updateState();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed makeCall stops the session. Because the call was never confirmed,
                    // the state maps to FAILED.
                    stop();
                }
            }
        });
    }

    @Override
    public void notifyCallStatus(PjSipCallStatus callStatus) {
        // The status is stored before stop(), so releasePlayer sees disconnected and does not
        // finish the call again.
        this.pjSipCallStatus = callStatus;
        if (pjSipCallStatus == PjSipCallStatus.disconnected) {
            stop();
        } else if (pjSipCallStatus == PjSipCallStatus.callInProgress) {
            hasBeenConfirmed = true;
        }
        updateState();
    }

    @Override
    public boolean isOnMute() {
        return isMicMuted;
    }

    @Override
    public void postWork(Runnable runnable) {
        mHandler.post(runnable);
    }


    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {
        // Ending a push-to-talk session only turns the microphone off; the call keeps running.
        setAudioEnabled(false);
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        // Without a call, the microphone stays muted whatever is requested. StreamUtils gets this
        // device id only while the microphone is open, and null otherwise.
        boolean isOnMute = true;
        if(call != null) {
            call.updateMicrophone(!enabled);
            isOnMute = !enabled;
        }
        isMicMuted = isOnMute;
        StreamUtils.getInstance().setPttDeviceId(isOnMute ? null : getDeviceId());
    }


    @Override
    public void setConnectionListener(OnPTTConnectionListener onPTTConnectionListener) {
        this.onPTTConnectionListener = onPTTConnectionListener;
    }

    @Override
    public PTT_CONNECTION_STATE getConnectionState() {
        // PLAYING maps to connected and PREPARING maps to connecting. IDLE and FAILED keep the
        // default, failed.
        PTT_CONNECTION_STATE state = PTT_CONNECTION_STATE.failed;
        State playerState = getPlayerStateMapping();
        switch (playerState) {
            case PLAYING:
                state = PTT_CONNECTION_STATE.connected;
                break;
            case PREPARING:
                state = PTT_CONNECTION_STATE.connecting;
                break;
        }
        return state;
    }

    private void notifyPTTConnectionState() {
        if (onPTTConnectionListener != null) {
            onPTTConnectionListener.onConnectionChange(getConnectionState());
        }
    }

    @Override
    public void onSmartZoomMetadataUpdated(int zx, int zy, int zw, int zh, int rw, int rh) {
        // The coordinates are not used here, because getMetadata() reads them from the call again.
        notifyMetadataUpdated();
    }
}
