/*
 * Wraps a pjsua2 Account for one doorbell call. The constructor builds the configuration (identity
 * URI, registrar, digest credentials, video, ICE, SRTP, TLS proxy) and starts registration.
 * Registration results, incoming calls and instant messages arrive on pjsua2 callbacks and are
 * handed to the PjSipCallHandler through postWork. A failure to create or register ends in
 * onCallDeleted on the handler, and delete is guarded so the native account is released once.
 */
package com.torvilor.android.sip;

import android.util.Log;

import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.LocaleUtils;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_status_code;

public class PjSipAccount extends Account {
    private final static String TAG = PjSipAccount.class.getSimpleName();

    private PjSipCall call;

    public AccountConfig cfg;

    private PjSipCallHandler mPjSipCallHandler;
    private boolean isDeleted = false;

    public PjSipAccount(
            String id, String password, String domain,
            long port, boolean enableStun, boolean isSecure, PjSipCallHandler pjSipCallHandler)
    {
        AccountConfig acfg = new AccountConfig();
        // Produces sip:<id>@<domain>:<port>, e.g. port 5060 gives a URI ending in :5060; the width
        // 1 in %1s does not shorten longer strings.
        acfg.setIdUri(String.format(LocaleUtils.getDefaultFormatLocale(),"sip:%1s@%2s:%d", id, domain, port));
        acfg.getRegConfig().setRegistrarUri("sip:"+domain);
        // Digest credentials with realm "*" so they answer any realm; data type 0 means the last
        // argument is the plain password.
        AuthCredInfo cred = new AuthCredInfo("digest", "*" , id, 0, password);
        acfg.getSipConfig().getAuthCreds().add( cred );

        mPjSipCallHandler = pjSipCallHandler;

        // Incoming video is shown automatically, and no local video is sent.
        acfg.getVideoConfig().setAutoShowIncoming(true);
        acfg.getVideoConfig().setAutoTransmitOutgoing(false);

        // Enable ICE
        if (enableStun) {
            acfg.getNatConfig().setIceEnabled(true);
        }

        if(isSecure) {
            acfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
        } else {
            acfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL);
        }


        // The proxy always uses TLS transport, whether or not isSecure requires SRTP for media.
        String proxyUri = "sip:" + domain + ":" + port + ";transport=tls";

        acfg.getSipConfig().getProxies().clear();
        acfg.getSipConfig().getProxies().add(proxyUri);

        // Reported directly before create; the failure path below reports through postWork
        // instead.
        mPjSipCallHandler.notifyCallStatus(PjSipCallStatus.registration);
        try {
            // Use the config
            create(acfg, true);
        } catch (Exception e) {
            Log.e(TAG, "PjSipAccount: error during create account", e);
            // Execution continues after a failure, so cfg is still assigned and the handler is
            // torn down later on its own looper.
            mPjSipCallHandler.postWork(() -> {
                mPjSipCallHandler.notifyCallStatus(PjSipCallStatus.registrationFailed);
                mPjSipCallHandler.onCallDeleted();
            });
        }

        Log.d(TAG, "PjSipAccount: register started");
        cfg = acfg;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        try {
            if(FeatureAvailability.isLoggingEnabled()) {
                Log.d(TAG, String.format(LocaleUtils.getDefaultDisplayLocale(),
                        "onRegState: status - %1d;code - %2s;reason - %3s", prm.getStatus(), prm.getCode().toString(), prm.getReason()));
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onRegState: "+e.getMessage());
        }

        // Only 200 OK counts as success; any other code, or a code the enum mapping rejects, is a
        // failure, e.g. 401 leads to registrationFailed and then onCallDeleted.
        boolean isSuccess = false;
        try {
            isSuccess = (prm.getCode() == pjsip_status_code.PJSIP_SC_OK);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onRegState: "+e.getMessage());
        }

        Log.d(TAG, "onRegState: finalIsSuccess " + isSuccess);

        final boolean finalIsSuccess = isSuccess;

        mPjSipCallHandler.postWork(() -> {
            mPjSipCallHandler.notifyCallStatus(finalIsSuccess ? PjSipCallStatus.registered : PjSipCallStatus.registrationFailed);
            if(!finalIsSuccess) {
                mPjSipCallHandler.onCallDeleted();
            }
        });
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        if(FeatureAvailability.isLoggingEnabled()) {
            Log.d(TAG, "onIncomingCall: incoming call " + prm.getRdata().getInfo());
        }

        call = new PjSipCall(this, prm.getCallId(), mPjSipCallHandler, false);
        // notify the caller that the phone is ringing
        call.answerRinging();
        // A final copy is captured, so the posted work delivers this call even if the field is
        // replaced first.
        final PjSipCall incomingCall = call;
        mPjSipCallHandler.postWork(() -> mPjSipCallHandler.onIncomingCall(incomingCall));

    }

    @Override
    public synchronized void delete() {
        // Synchronized and flagged, so repeated calls from the handler's two teardown paths
        // release the native account only once.
        if(!isDeleted) {
            super.delete();
            isDeleted = true;
        }
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        if(FeatureAvailability.isLoggingEnabled()) {
            System.out.println("======== Incoming pager ======== ");
            System.out.println("From     : " + prm.getFromUri());
            System.out.println("To       : " + prm.getToUri());
            System.out.println("Contact  : " + prm.getContactUri());
            System.out.println("Mimetype : " + prm.getContentType());
            System.out.println("Body     : " + prm.getMsgBody());
        }

        // Only the body string is carried into the posted work and handed to onMessageReceived.
        final String msgBody = prm.getMsgBody();
        mPjSipCallHandler.postWork(() -> mPjSipCallHandler.onMessageReceived(msgBody));
    }
}
