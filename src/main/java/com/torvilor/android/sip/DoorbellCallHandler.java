/*
 * Runs one doorbell SIP call: the constructor registers a PjSipAccount, whose callbacks come back
 * through PjSipCallHandler, mostly posted via postWork. An incoming call is kept in mCall, rings
 * and opens the answer screen. onPermissionsGranted accepts it and starts a one-second tick timer.
 * onCallDeleted tears down the account, ringer, notification and holder entry. Status, video,
 * timer ticks and UI refreshes go to one OnDoorbellCallEventListener, and mute lives in isMuted
 * and is pushed to the call, with greeting playback forcing mute and then restoring the earlier
 * value.
 */
package com.torvilor.android.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.activity.AnswerCallActivity;
import com.torvilor.android.activity.DoorbellCallActivity;
import com.torvilor.android.devices.doorbell.AudioFileInfo;
import com.torvilor.android.service.DoorbellCallNotificationService;
import com.torvilor.android.utils.AudioRouter;
import com.torvilor.android.utils.AudioRouterListener;
import com.torvilor.android.utils.FeatureAvailability;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.VideoWindow;

/**
 * The class handle the pj call, send commands to it, and notify when the call changes its state.
 */
public class DoorbellCallHandler implements AudioRouterListener, PjSipCallHandler {

    public static final String TAG = DoorbellCallHandler.class.getSimpleName();

    private final Context mContext;
    private final DoorbellCallInfo mCallInfo;
    /**
     * Shared app singleton, initialised with this call's port in the constructor before the
     * account is built.
     */
    private PjSipApp mPjSipApp;
    /**
     * Registered account for this call; nulled right after delete, so the null checks in
     * onCallFinished and onCallDeleted delete it from here at most once.
     */
    private PjSipAccount mAccount;
    private Ringer mRinger;

    /**
     * Set by onIncomingCall, cleared by onCallDeclined and onCallDeleted; every call command
     * checks it for null first.
     */
    @Nullable
    private PjSipCall mCall;
    /**
     * Single listener; setOnCallEventListener replaces it, and while it is null all events are
     * dropped.
     */
    private OnDoorbellCallEventListener mOnDoorbellCallEventListener;
    private Handler mHandler;
    private AudioRouter audioRouter;

    private boolean isMuted = false;
    /**
     * Mute state captured when a greeting starts and restored when it finishes or fails.
     */
    private boolean savedIsMuted = false;

    /**
     * Gates both getVideoWindow and onVideoReceived; when false, neither exposes video.
     */
    private boolean isVideoEnabled = true;

    /**
     * Last status given to notifyCallStatus; openCallScreen chooses the screen from it.
     */
    private PjSipCallStatus mStatus = PjSipCallStatus.none;

    /**
     * Guards onPermissionsGranted so the call is accepted and the timer scheduled only once.
     */
    private boolean isCallAnswered = false;
    /**
     * Both are elapsedRealtime milliseconds; their difference is the reported call time, e.g.
     * start 10000 and a tick at 13000 report 3000.
     */
    private long callStartTime = 0;
    private long callEndTime = 0;

    /**
     * Cancelled in onCallDeleted; a cancelled java.util.Timer cannot be scheduled again, so each
     * handler times a single call.
     */
    @Nullable
    private Timer callTickTimer = new Timer();

    /**
     * Id of the track now playing, set by greeting callbacks or by playbackStarted messages, null
     * otherwise.
     */
    @Nullable
    private String playingTrackId;

    public DoorbellCallHandler(Context context, DoorbellCallInfo callInfo) {
        mContext = context;
        mCallInfo = callInfo;
        // Work posted through postWork runs on the looper of the constructing thread, or on the
        // main looper if that thread has none. It is set before the account registers, as the
        // account's callbacks post through it.
        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);

        mPjSipApp = PjSipApp.getInstance();
        mPjSipApp.init(mCallInfo.getPort());
        // STUN and secure are off, so per PjSipAccount ICE stays disabled and SRTP is optional;
        // creating the account also starts registration.
        mAccount = new PjSipAccount(mCallInfo.getId(), mCallInfo.getPassword(), mCallInfo.getDomain(), mCallInfo.getPort(), false, false, this);
        mRinger = new Ringer(mContext);

        // The notification is keyed by the call id, which the later update and hide calls reuse.
        DoorbellCallNotificationService.showDoorbellCallNotification(mCallInfo.getId());

        audioRouter = AudioRouter.getInstance();
    }

    PjSipApp getPjSipApp() {
        return mPjSipApp;
    }

    /**
     * Notify that the call was accepted
     */
    public void onCallAccepted() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallAccepted: ");
        }
        // Moves to the in-call screen and sets callInProgress, which lets openCallScreen reopen
        // this same screen later.
        openDoorbellCallActivity();
        mRinger.stopRinging();
        notifyCallStatus(PjSipCallStatus.callInProgress);

        DoorbellCallNotificationService.updateNotification(mCallInfo.getId());
    }

    @Override
    public void onActionAcceptCall() {

    }

    /**
     * Notify when the call was started
     */
    public void onCallStarted() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallStarted: ");
        }
        // Audio routing starts with this handler as listener and is stopped in onCallFinished.
        audioRouter.start(this);
    }

    /**
     * Open the doorbell call screen
     */
    private void openDoorbellCallActivity() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "openDoorbellCallActivity: ");
        }
        Intent intent = new Intent(mContext, DoorbellCallActivity.class);
        intent.putExtra("com.torvilor.android.UNIQUE_ID", mCallInfo.getId());

        // NEW_TASK lets a non-Activity context, such as the application context the holder passes,
        // start the screen; CLEAR_TOP brings an existing instance forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Continue call flow after user permission granted
     */
    public void onPermissionsGranted() {
        // Requires a received call; the flag makes repeated permission callbacks harmless.
        if (!isCallAnswered && mCall != null) {
            mCall.accept();
            // start tick timer
            callStartTime = SystemClock.elapsedRealtime();
            // Delay 0 and period 1000 give a first tick near 0 ms and then one per second; ticks
            // run on the Timer's own thread, not on mHandler's looper.
            callTickTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    callEndTime = SystemClock.elapsedRealtime();
                    if(mOnDoorbellCallEventListener != null) {
                        mOnDoorbellCallEventListener.onCallTimerTick(callEndTime - callStartTime);
                    }
                }
            }, 0, 1000);

            isCallAnswered = true;
        }
    }

    /**
     * Open the current status activity
     */
    public void openCallScreen() {
        // Any other status, such as registered or disconnected, opens nothing.
        if (mStatus == PjSipCallStatus.ringing) {
            openAnswerCallActivity();
        } else if (mStatus == PjSipCallStatus.callInProgress) {
            openDoorbellCallActivity();
        }
    }

    public void onCallDeclined() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallDeclined: ");
        }
        if (mCall != null) {
            mCall.decline();
            // Nulling the call makes onCallFinished take the account-deletion branch instead of
            // finishCall.
            mCall = null;
        }
        onCallFinished();
        mRinger.stopRinging();
    }

    public void onCallFinished() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallFinished: ");
        }
        notifyCallStatus(PjSipCallStatus.disconnected);
        audioRouter.stop();
        // With a live call, finishCall ends it; without one, the account is deleted here and
        // nulled so onCallDeleted skips it.
        if (mCall != null) {
            mCall.finishCall();
        } else if (mAccount != null) {
            mAccount.delete();
            mAccount = null;
        }

        DoorbellCallNotificationService.hideDoorbellCallNotification(mCallInfo.getId());
    }

    public DoorbellCallInfo getDoorbellCallInfo() {
        return mCallInfo;
    }

    /**
     * Notify about incoming  doorbell call
     *
     * @param call the incoming call
     */
    @Override
    public void onIncomingCall(PjSipCall call) {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallInfoClicked: ");
        }
        // Stored first, so accept, mute, greeting and video calls made from the opened screen have
        // a target.
        mCall = call;
        openAnswerCallActivity();
        mRinger.startRinging();
        // The ringing status lets openCallScreen reopen the answer screen.
        notifyCallStatus(PjSipCallStatus.ringing);

        DoorbellCallNotificationService.updateNotification(mCallInfo.getId());
    }

    /**
     * Open the answer call activity
     */
    private void openAnswerCallActivity() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "openAnswerCallActivity: ");
        }
        Intent intent = new Intent(mContext, AnswerCallActivity.class);
        intent.putExtra("com.torvilor.android.UNIQUE_ID", mCallInfo.getId());

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Triggers the speakers playback setting
     */
    public void triggerSpeaker() {
        // Flips the speaker based on the router's current state rather than on a stored flag.
        if (isSpeakerOn()) {
            audioRouter.setSpeakerphoneOn(false);
        } else {
            audioRouter.setSpeakerphoneOn(true);
        }
    }

    /**
     * Set if the playback should be played on speakers
     *
     * @param isSpeakerOn should play on speakers
     */
    public void setSpeakerOn(boolean isSpeakerOn) {
        audioRouter.setSpeakerphoneOn(isSpeakerOn);
    }


    @Override
    public boolean isSpeakerOn() {
        return audioRouter.isSpeakerOn();
    }

    @Override
    public boolean isOnMute() {
        return isMuted;
    }

    /**
     * Trigger microphone mute
     */
    public void triggerMute() {
        // With no call, only the flag flips and nothing is sent to the microphone.
        isMuted = !isMuted;
        if (mCall != null) {
            mCall.updateMicrophone(isMuted);
        }
    }

    /**
     * Set the mute microphone depending of isMuted
     * @param isMuted should mute microphone when set to called
     */
    public void setMute(boolean isMuted) {
        // Returning early when unchanged avoids a redundant updateMicrophone, e.g. when a greeting
        // restores the value already in place.
        if(this.isMuted == isMuted) {
            return;
        }

        this.isMuted = isMuted;
        if (mCall != null) {
            mCall.updateMicrophone(isMuted);
        }
    }

    public boolean isMuted() {
        return isMuted;
    }

    /**
     * This method is called for getting the received video stream
     * @return the video window, or null when video is disabled or there is no call
     */
    public VideoWindow getVideoWindow(){
        if(isVideoEnabled && mCall != null) {
            return mCall.getVideoWindow();
        }
        return null;
    }

    public void setOnCallEventListener(OnDoorbellCallEventListener listener) {
        mOnDoorbellCallEventListener = listener;
    }

    /**
     * Used to notify that call is over and reset its states
     */
    @Override
    public void onCallDeleted() {
        if (FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onCallDeleted: ");
        }
        // The final report is the last tick's value; if the call was never accepted, both times
        // are 0 and 0 is reported.
        callTickTimer.cancel();
        if (mOnDoorbellCallEventListener != null) {
            mOnDoorbellCallEventListener.onCallTimerTick(callEndTime - callStartTime);
            mOnDoorbellCallEventListener.onCallStatus(PjSipCallStatus.disconnected);
        }
        mCall = null;
        // PjSipAccount.delete is itself guarded, and nulling the field prevents a second attempt
        // from here.
        if (mAccount != null) {
            mAccount.delete();
            mAccount = null;
        }
        mRinger.stopRinging();
        DoorbellCallNotificationService.hideDoorbellCallNotification(getDoorbellCallInfo().getId());
        // The holder removes the entry only if it still maps this id to this very handler.
        DoorbellCallsHolder.getInstance().removeDoorbellCall(this);
    }

    /**
     * Notify that video stream received
     * @param videoWindow the video window for displaying video
     */
    @Override
    public void onVideoReceived(VideoWindow videoWindow) {
        if(isVideoEnabled && mOnDoorbellCallEventListener != null) {
            mOnDoorbellCallEventListener.onVideoReceived(videoWindow);
        }
    }

    @Override
    public void onHadNonEmptyVideoFrame() {
        // The first non-empty video frame only triggers a UI refresh; the frame state is read
        // later through isHadNonEmptyFrame.
        updateUI();
    }

    @Nullable
    public String getPlayingTrackId() {
        return playingTrackId;
    }

    /**
     * Get the current call status
     * @return the current call status
     */
    public PjSipCallStatus getStatus() {
        return mStatus;
    }

    public interface OnDoorbellCallEventListener {
        void onCallStatus(PjSipCallStatus status);

        void onVideoReceived(VideoWindow videoWindow);

        void onCallTimerTick(long timeElapsedMillis);

        void updateUI();
    }

    /**
     * Notify about new call status
     * @param status new call status
     */
    @Override
    public void notifyCallStatus(PjSipCallStatus status) {
        // Stored before the listener runs, so getStatus inside the callback already returns the
        // new status.
        this.mStatus = status;
        if (mOnDoorbellCallEventListener != null) {
            mOnDoorbellCallEventListener.onCallStatus(status);
        }
    }

    /**
     * Play audio greeting to the called party
     * @param greeting the greeting audio file information
     */
    public void playGreeting(@Nullable AudioFileInfo greeting) {
        // If there is no call, no greeting or no local URI, nothing plays and nothing is logged.
        if (mCall != null && greeting != null && greeting.getLocalURI() != null) {
            File greetingFile = new File(greeting.getLocalURI());
            if(greetingFile.exists()) {
                mCall.playAudioFile(greeting.getLocalURI(), new PjSipCall.PlayAudioFileCallback() {
                    @Override
                    public void onStart() {
                        if (FeatureAvailability.isLoggingEnabled()) {
                            Log.d(TAG, "onFinish: audio file play finished");
                        }
                        // Saved before forcing mute, so a user who was muted stays muted
                        // afterwards and one who was unmuted is unmuted again.
                        savedIsMuted = isMuted;
                        playingTrackId = greeting.getId();
                        // Mutes the microphone while the greeting plays and refreshes the UI.
                        updateMicrophoneMute(true);
                    }

                    @Override
                    public void onFinish() {
                        if (FeatureAvailability.isLoggingEnabled()) {
                            Log.d(TAG, "onFinish: audio file play finished");
                        }
                        // Finishing and failing both clear the track and restore the saved mute
                        // the same way.
                        playingTrackId = null;
                        updateMicrophoneMute(savedIsMuted);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (FeatureAvailability.isLoggingEnabled()) {
                            Log.d(TAG, "onError: error during audio file play", e);
                        }
                        playingTrackId = null;
                        updateMicrophoneMute(savedIsMuted);
                    }

                    // Goes through setMute so the call's microphone and isMuted stay in step, then
                    // refreshes the UI.
                    private void updateMicrophoneMute(boolean isMuted) {
                        setMute(isMuted);
                        if(mOnDoorbellCallEventListener != null) {
                            mOnDoorbellCallEventListener.updateUI();
                        }
                    }
                });
            } else {
                if(FeatureAvailability.isLoggingEnabled()) {
                    Log.e(TAG, "Greeting file not found " + greetingFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Notify about received SIP transaction message
     * @param msg message body
     */
    @Override
    public void onMessageReceived(String msg) {
        if(msg != null) {
            try {
                JSONObject message = new JSONObject(msg);
                // Expects shapes like {"playbackStarted":{"trackId":"…"}} or {"playbackEnded":…};
                // other valid JSON keeps the id but still refreshes the UI.
                if(message.has("playbackStarted")) {
                    playingTrackId = message.getJSONObject("playbackStarted").getString("trackId");
                } else if(message.has("playbackEnded")) {
                    playingTrackId = null;
                }
                if(mOnDoorbellCallEventListener != null) {
                    mOnDoorbellCallEventListener.updateUI();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setVideoEnabled(boolean videoEnabled) {
        isVideoEnabled = videoEnabled;
    }

    @Override
    public void postWork(Runnable runnable) {
        // Runs on the looper chosen in the constructor; the account uses this to move its
        // callbacks off the pjsua2 thread.
        mHandler.post(runnable);
    }

    @Override
    public void updateUI() {
        if(mOnDoorbellCallEventListener != null) {
            mOnDoorbellCallEventListener.updateUI();
        }
    }

    public boolean isHadNonEmptyFrame() {
        // False with no call, even if an earlier call had frames.
        return mCall != null && mCall.getHadNonEmptyVideoFrame();
    }

}
