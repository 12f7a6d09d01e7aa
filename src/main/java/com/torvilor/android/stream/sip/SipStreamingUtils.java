/*
 * Keeps one registered pjsua SIP account for live-stream calls and the info needed to build it.
 * requestSipInfoIfNecessary asks the server for SIP info when none is held, and
 * parseSipInfoJSONObject stores the response and starts registration. Registration first creates
 * tempAccount. The listener then either promotes it to account when registered, or deletes it and
 * discards the info when registration fails. canMakeSipCall reports whether a registered account
 * exists, and SipStreamSession uses that account and the callee URI to place its call.
 */
package com.torvilor.android.stream.sip;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.sip.PjSipAccount;
import com.torvilor.android.sip.PjSipApp;
import com.torvilor.android.sip.PjSipCall;
import com.torvilor.android.sip.PjSipCallHandler;
import com.torvilor.android.sip.PjSipCallStatus;
import com.torvilor.android.utils.VuezoneModel;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.VideoWindow;

public class SipStreamingUtils {
    public static final String TAG = SipStreamingUtils.class.getName();
    private static SipStreamingUtils mInstance = null;
    private SipStreamingInfo sipStreamingInfo;
    /**
     * The registered account used for calls; tempAccount holds the one whose registration result
     * is still pending.
     */
    private PjSipAccount account;
    private PjSipAccount tempAccount;

    public static SipStreamingUtils getInstance(){
        if (mInstance == null){
            mInstance = new SipStreamingUtils();
        }
        return mInstance;
    }

    public static void reset() {
        // The registered account is deleted before the instance is dropped.
        if(mInstance != null && mInstance.getPjSipAccount() != null) {
            mInstance.unregisterAccount();
        }
        mInstance = null;
    }

    public void requestSipInfoIfNecessary() {
        if(sipStreamingInfo == null)
        HttpApi.getInstance().getSipInfo(null);
    }

    public void parseSipInfoJSONObject(@NonNull JSONObject sipInfo) throws NullPointerException, JSONException{
        // The explicit check makes a null argument fail with a clear message despite the
        // annotation.
        if(sipInfo == null) throw new NullPointerException("Sip info json object should not be null");

        // getString and getInt throw JSONException when a key is missing, which leaves the earlier
        // info unchanged and skips registration.
        sipStreamingInfo = new SipStreamingInfo(sipInfo.getString("id"), sipInfo.getString("calleeUri"), sipInfo
                .getString("domain"), sipInfo.getInt("port"), sipInfo.getString("conferenceId"), VuezoneModel
                .getTokenFromStaticStorage());
        // Registers with no handler, so the result only updates the account fields.
        registerForSipCall(null);
    }

    private void unregisterAccount() {
        if(account != null) {
            account.delete();
        }
    }

    public void registerForSipCall(@Nullable PjSipCallHandler pjSipCallHandler) {
        if (sipStreamingInfo != null) {
            PjSipApp.getInstance().init(sipStreamingInfo.getPort());
            tempAccount = new PjSipAccount(sipStreamingInfo.getId(), sipStreamingInfo.getPassword(), sipStreamingInfo
                    .getDomain(), sipStreamingInfo.getPort(), true, true, new PjSipRegistrationListener
                    (pjSipCallHandler));
        } else {
            // announce registration failed to notify live stream session
            onRegistrationFinished(null, pjSipCallHandler);
            if(pjSipCallHandler != null) {
                pjSipCallHandler.notifyCallStatus(PjSipCallStatus.registrationFailed);
            }
        }
    }

    private void onRegistrationFinished(PjSipAccount account, @Nullable PjSipCallHandler pjSipCallHandler) {
        this.account = account;
        tempAccount = null;
        // Discarding the info on failure makes requestSipInfoIfNecessary() fetch it again.
        if(this.account == null) {
            sipStreamingInfo = null;
        }
    }

    public boolean canMakeSipCall() {
        return account != null;
    }

    public PjSipAccount getPjSipAccount() {
        return account;
    }


    public String getCalleeURI() {
        // Requires parsed info, because sipStreamingInfo is null before parsing and after a failed
        // registration.
        return sipStreamingInfo.getCalleeUri();
    }

    /**
     * Forwards only the registered and registrationFailed statuses, after first updating the outer
     * account fields.
     */
    private class PjSipRegistrationListener implements PjSipCallHandler {

        private PjSipCallHandler pjSipCallHandler;
        private Handler mHandler;

        public PjSipRegistrationListener(@Nullable PjSipCallHandler withListener) {
            this.pjSipCallHandler = withListener;
            Looper looper = Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper();
            mHandler = new Handler(looper);
        }

        @Override
        public boolean isOnMute() {
            return false;
        }

        @Override
        public boolean isSpeakerOn() {
            return false;
        }

        @Override
        public void notifyCallStatus(PjSipCallStatus pjSipCallStatus) {
            if (pjSipCallStatus == PjSipCallStatus.registered) {
                if(tempAccount != null) {
                    // Automatic outgoing video is turned off on the new account's config before it
                    // becomes the active account.
                    tempAccount.cfg.getVideoConfig().setAutoTransmitOutgoing(false);
                    onRegistrationFinished(tempAccount, pjSipCallHandler);
                } else {
                    onRegistrationFinished(account, pjSipCallHandler);
                }
            } else if (pjSipCallStatus == PjSipCallStatus.registrationFailed) {
                if(tempAccount != null) {
                    tempAccount.delete();
                }
                onRegistrationFinished(null, pjSipCallHandler);
            } else {
                // Other statuses are ignored and not passed to the wrapped handler.
                return;
            }
            // The handler is notified after the account is updated, so canMakeSipCall() already
            // matches the status it receives.
            if(pjSipCallHandler != null) {
                pjSipCallHandler.notifyCallStatus(pjSipCallStatus);
            }
        }

        @Override
        public void postWork(Runnable runnable) {
            mHandler.post(runnable);
        }

        @Override
        public void onActionAcceptCall() {

        }

        @Override
        public void onCallDeleted() {
        }

        @Override
        public void onIncomingCall(PjSipCall call) {
        }

        @Override
        public void onMessageReceived(String message) {
        }

        @Override
        public void onVideoReceived(VideoWindow videoWindow) {
        }

        @Override
        public void onHadNonEmptyVideoFrame() {

        }
    }
}
