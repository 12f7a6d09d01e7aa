/*
 * Runs one emergency call as a SIP audio call and reports its progress as the states calling,
 * active, failed and ended. Construction reports calling and requests the call data over HTTP; on
 * success SIP setup is posted to the main thread, builds the caller and peer profiles from that
 * data, opens the caller profile and dials. SIP callbacks then move the state to active, ended or
 * failed. Every state change also raises an E911_CALL_STATE_CHANGED model event, and a set
 * listener hears each state the session reports.
 */
package com.torvilor.android.e911;

import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import java.text.ParseException;

public class E911CallSession {

    public static final String TAG = E911CallSession.class.getName();

    public interface OnE911CallStateListener {
        void onCallStateChanged(E911CallState state);
    }

    public enum E911CallState {calling, active, failed, ended}

    private SipManager mSipManager;
    private SipAudioCall mSipAudioCall;
    private SipProfile mSipProfileLocal;
    private SipProfile mSipProfilePeer;

    private boolean isSpeakerOn = false;
    /**
     * -1 until onCallEstablished sets it; the call screen uses it to resume the length timer when
     * rejoining.
     */
    private long callStartTime = -1;

    /**
     * ended is checked before dialing, so a hang-up during the HTTP request keeps the call from
     * being placed.
     */
    private E911CallState state = E911CallState.calling;

    private OnE911CallStateListener mOnE911CallStateListener;

    private E911CallData mCallData;

    /**
     * Leaves the session idle: no listener, no call data and no request.
     */
    public E911CallSession() {

    }

    public E911CallSession(EmergencyLocation emergencyLocation, @Nullable OnE911CallStateListener listener) {
        mOnE911CallStateListener = listener;
        initSession(emergencyLocation);
    }

    private void initSession(EmergencyLocation emergencyLocation) {
        setState(E911CallState.calling);
        if(mOnE911CallStateListener != null) {
            // Reported inside the constructor, so the listener hears calling before the caller
            // holds this session.
            mOnE911CallStateListener.onCallStateChanged(getState());
        }

        mCallData = new E911CallData(emergencyLocation.getId());

        HttpApi.getInstance().getE911CallData(mCallData, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int code, String errorResponse) {
                if(success) {
                    try {
                        // SIP setup runs on the main looper, whatever thread the HTTP callback
                        // uses.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // stopSession may have run while the request was pending; dialing
                                // then would place a call after the user hung up.
                                if (getState() != E911CallState.ended) {
                                    initSip();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    setState(E911CallState.failed);
                    if(mOnE911CallStateListener != null) {
                        mOnE911CallStateListener.onCallStateChanged(getState());
                    }
                }
            }
        });
    }

    protected void stopSession() {
        // ended is reported before the SIP call is torn down, and it also stops a pending initSip
        // from dialing.
        setState(E911CallState.ended);
        if(mOnE911CallStateListener != null) {
            mOnE911CallStateListener.onCallStateChanged(getState());
        }

        if (mSipAudioCall != null) {
            try {
                mSipAudioCall.endCall();
            } catch (SipException e) {
                e.printStackTrace();
            }
            mSipAudioCall = null;
        }

        closeLocalProfile();
    }


    private void initSip() {
        mSipManager = SipManager.newInstance(AppSingleton.getInstance());
        createLocalProfile();
        createPeerProfile();
        try {
            // A failure opening the profile is reported as failed; makeCall handles its own
            // failures.
            mSipManager.open(mSipProfileLocal);
            makeCall();
        } catch (Exception e) {
            e.printStackTrace();
            reportFailed();
        }
    }

    private void reportFailed() {
        setState(E911CallState.failed);
        if(mOnE911CallStateListener != null) {
            mOnE911CallStateListener.onCallStateChanged(getState());
        }
        closeLocalProfile();
    }

    /**
     * Callbacks for the one audio call: an ended call goes through stopSession, and busy or any
     * error count as failed.
     */
    SipAudioCall.Listener listener = new SipAudioCall.Listener() {
        @Override
        public void onCallEstablished(SipAudioCall call) {
            // Set before the state change so a listener reading getCallStartTime on active sees
            // the real start.
            callStartTime = System.currentTimeMillis();
            setState(E911CallState.active);
            if(mOnE911CallStateListener != null) {
                mOnE911CallStateListener.onCallStateChanged(getState());
            }
            call.startAudio();
            // Applies a speaker choice made between dialing and answer.
            call.setSpeakerMode(isSpeakerOn);
        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            stopSession();
        }

        @Override
        public void onCallBusy(SipAudioCall call) {
            reportFailed();
        }

        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
            reportFailed();
        }
    };

    private void makeCall() {

        try {

            if (FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, "Caller profile: " + mSipProfileLocal.getUriString());
                Log.d(TAG, "Peer profile: " + mSipProfilePeer.getUriString());
            }

            // The last argument is the timeout, in seconds, for the call attempt.
            mSipAudioCall = mSipManager.makeAudioCall(mSipProfileLocal, mSipProfilePeer, listener, 20);

        } catch (Exception e) {
            e.printStackTrace();
            closeLocalProfile();
            setState(E911CallState.failed);
            if(mOnE911CallStateListener != null) {
                mOnE911CallStateListener.onCallStateChanged(getState());
            }
        }
    }


    /**
     * Create and set local profile
     */
    private void createLocalProfile() {
        SipProfile.Builder builder;

        try {
            // The caller is the phone number at the call data's ip, with registerId as the
            // password; a ParseException leaves mSipProfileLocal unset.
            builder = new SipProfile.Builder(mCallData.getPhoneNumber(), mCallData.getIp());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        builder.setPassword(mCallData.getRegisterId());

        mSipProfileLocal = builder.build();
    }

    /**
     * Create and set peer profile
     */
    private void createPeerProfile() {
        SipProfile.Builder builder;

        try {
            // The peer is the dial number at the same ip.
            builder = new SipProfile.Builder(String.valueOf(mCallData.getDialNumber()), mCallData.getIp());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        mSipProfilePeer = builder.build();
    }

    private void closeLocalProfile() {
        // Nothing is open before initSip creates the manager, so stopping during the HTTP request
        // closes nothing.
        if (mSipManager == null) {
            return;
        }
        try {
            if (mSipProfileLocal != null) {
                mSipManager.close(mSipProfileLocal.getUriString());
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to close local profile.", e);
        }
    }

    protected boolean isSpeakerOn() {
        return isSpeakerOn;
    }

    protected void toggleSpeaker() {
        // Does nothing before the audio call object exists, which is why the call screen reads
        // isSpeakerOn back after a toggle.
        if(mSipAudioCall != null) {
            isSpeakerOn = !isSpeakerOn;
            mSipAudioCall.setSpeakerMode(isSpeakerOn);
        }
    }

    private void setState(E911CallState state) {
        this.state = state;
        // Only stores and broadcasts; notifying the listener is left to each caller.
        VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.E911_CALL_STATE_CHANGED);
    }

    public E911CallState getState() {
        return state;
    }

    public long getCallStartTime() {
        return callStartTime;
    }
}
