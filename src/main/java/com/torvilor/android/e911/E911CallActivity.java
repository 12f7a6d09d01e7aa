/*
 * Shows the emergency call screen: it takes the emergency location from the intent's id or,
 * without one, the storage's active location, and closes at once when none is found or SIP is
 * unsupported. A new call is dialed through E911CallManager after an optional confirmation dialog,
 * a session refresh when the user is not logged in, and the SIP and microphone permission check; a
 * call already running is rejoined instead. Each session state change comes back on the UI thread
 * to onCallState, which drives the status text, the controls and a one-second call length timer. A
 * proximity wake lock is held only while the screen is resumed.
 */
package com.torvilor.android.e911;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.utils.Alert;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DateTimeUtils;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

public class E911CallActivity extends RequestPermissionsCompatActivity {

    private static final String TAG = E911CallActivity.class.getSimpleName();
    private View mMinimizeActionView;
    private ImageView mImageEndCall;
    private ImageView mImageSpeakerMode;

    private ArloTextView mTextStatus;
    private ArloTextView mTextConnectingStatus;

    private EmergencyLocation mEmergencyLocation;
    private E911CallSession mE911CallSession;

    /**
     * Created only when the device supports proximity screen-off, otherwise null, which onResume
     * and onPause check before using it.
     */
    private PowerManager.WakeLock mScreenWakeLock;

    /**
     * Replaced each time the call becomes active, and cancelled on ended, failed and destroy.
     */
    private UpdateCallLengthTimer mCallLengthTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e911_call);


        // An explicit location id wins; without one the storage picks the current user's location
        // or else any stored one.
        String locationId = getIntent().getStringExtra("com.torvilor.android.EMERGENCY_LOCATION_ID");
        if(locationId != null) {
            mEmergencyLocation = E911LocationStorage.getInstance().getEmergencyLocation(locationId);
        } else {
            mEmergencyLocation = E911LocationStorage.getInstance().getActiveEmergencyLocation();
        }

        if(mEmergencyLocation == null) {
            Log.e(TAG, "Emergency location not found");
            finish();
            return;
        }

        // The defaults let a plain launch, such as the intent built by E911CallManager, dial
        // without asking and be minimized.
        boolean requestCallConfirmation = getIntent().getBooleanExtra("com.torvilor.android.REQUEST_E911_CALL_CONFIRMATION", false);
        boolean allowActivityMinimize = getIntent().getBooleanExtra("com.torvilor.android.ALLOW_E911_CALL_ACTIVITY_MINIMIZE", true);

        mTextStatus = findViewById(R.id.activity_e911_call_status);
        mTextConnectingStatus = findViewById(R.id.activity_e911_call_connecting_status);
        mMinimizeActionView = findViewById(R.id.activity_e911_minimize_button);

        if(SipManager.isApiSupported(this)) {

            if(allowActivityMinimize) {
                // Minimizing only closes the screen; the session lives on in E911CallManager and
                // is rejoined when the screen opens again.
                mMinimizeActionView.setOnClickListener(v -> finish());
            } else {
                mMinimizeActionView.setVisibility(View.GONE);
            }

            mImageEndCall = findViewById(R.id.activity_e911_end_call_button);
            mImageEndCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so further taps do nothing while the screen closes.
                    mImageEndCall.setEnabled(false);
                    E911CallManager.getInstance().stopActiveSession();
                    finish();
                }
            });

            mImageSpeakerMode = findViewById(R.id.activity_e911_speaker_mode_button);
            mImageSpeakerMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggleSpeaker changes nothing until the SIP audio call exists, so the tint
                    // is read back from the session rather than flipped here; green marks speaker
                    // on.
                    mE911CallSession.toggleSpeaker();
                    mImageSpeakerMode.setColorFilter(mE911CallSession.isSpeakerOn() ?
                            getResources().getColor(R.color.arlo_green) : getResources().getColor(R.color.e911_speaker_fill));
                }
            });




            // Reopening the activity, for example after minimizing, reattaches to the running call
            // (startCall hands its listener to the running session, which it returns) and replays
            // its current state instead of dialing again.
            mE911CallSession = E911CallManager.getInstance().getActiveE911Session();

            if (mE911CallSession != null) {
                startCall();
                onCallState(mE911CallSession.getState());
            } else {
                // Declining the confirmation closes the screen without dialing.
                if (requestCallConfirmation) {
                    displayCallConfirmationDialog(E911CallActivity.this, mEmergencyLocation,
                            (dialog, which) -> prepareAndStartCall(),
                            (dialog, which) -> finish());
                } else {
                    prepareAndStartCall();
                }
            }

        } else {
            finish();
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Proximity screen-off turns the display off while the phone is held near the face during
        // the call.
        if(powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            mScreenWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    E911CallActivity.class.getSimpleName() + ":e911Call");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mScreenWakeLock != null) {
            // Paired with the release in onPause, so the lock is held only while this screen is in
            // the foreground.
            mScreenWakeLock.acquire();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mScreenWakeLock != null) {
            mScreenWakeLock.release();
        }
    }

    private void prepareAndStartCall() {
        if(VuezoneModel.isLoggedIn()) {
            // Both USE_SIP and RECORD_AUDIO must be granted before dialing; a refusal closes the
            // screen.
            checkPermissionsAndRun(null, () -> startCall(), this::finish,
                    Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        } else {
            // Not logged in: the stored token is exchanged for a session first, under a wait
            // dialog, and a failed request closes the screen without dialing.
            AppSingleton.getInstance().startWaitDialog(E911CallActivity.this);
            HttpApi.getInstance().getSession(VuezoneModel.getTokenFromStaticStorage(), (httpSuccess, responseCode, errorResponse) -> {
                AppSingleton.getInstance().stopWaitDialog();
                if (httpSuccess) {
                    checkPermissionsAndRun(null, () -> startCall(), () -> finish(),
                            Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
                } else {
                    finish();
                }
            });
        }
    }

    private void startCall() {
        // The listener may be called off the UI thread, so each state is moved to the UI thread
        // before views change. The first calling state arrives inside startSession, before
        // mE911CallSession is assigned, which the calling branch does not need. When a session is
        // already running, the manager returns it and only swaps this listener in.
        mE911CallSession = E911CallManager.getInstance().startSession(mEmergencyLocation, state -> runOnUiThread(
                () -> onCallState(state)));
    }

    /**
     * Maps session state to the UI. Both ended and failed lock every control and close the screen
     * after 2 s. Both cancel the length timer.
     */
    private void onCallState(E911CallSession.E911CallState state) {
        switch (state) {
            case calling:
                // The speaker control stays off until the call is answered, since toggleSpeaker
                // needs a live SIP call.
                mImageSpeakerMode.setEnabled(false);
                String fullAddress = mEmergencyLocation.getFullAddress();
                SpannableString sb = new SpannableString(getString(R.string.settings_nsp_e911_info_service_address, fullAddress));
                VuezoneModel.applyStyleSpan(sb, fullAddress, Typeface.ITALIC);
                mTextStatus.setText(sb);
                mTextConnectingStatus.setVisibility(View.VISIBLE);
                break;
            case active:
                mImageSpeakerMode.setEnabled(true);
                // Zero is shown first; when rejoining a call already running, the elapsed time
                // below replaces it.
                mTextStatus.setText(DateTimeUtils.generateTimeForPlayer(0));
                mTextConnectingStatus.setVisibility(View.INVISIBLE);
                if(mCallLengthTimer != null) {
                    mCallLengthTimer.cancel();
                }
                int secondsElapsed = 0;
                // getCallStartTime is -1 until the call is established, so only a real start time
                // counts. For example a start 65,000 ms ago gives 65 seconds, and the timer then
                // counts on from 65.
                if(mE911CallSession.getCallStartTime() > 0) {
                    secondsElapsed = (int) (System.currentTimeMillis() - mE911CallSession.getCallStartTime()) / 1000;
                    mTextStatus.setText(DateTimeUtils.generateTimeForPlayer(secondsElapsed));
                }
                // A one-second countdown that restarts itself in onFinish, so it ticks once a
                // second until cancelled.
                mCallLengthTimer = new UpdateCallLengthTimer(1000, 1000, mTextStatus, secondsElapsed);
                mCallLengthTimer.start();
                break;
            case ended:
                mMinimizeActionView.setEnabled(false);
                mImageEndCall.setEnabled(false);
                mImageSpeakerMode.setEnabled(false);
                mImageSpeakerMode.setVisibility(View.GONE);
                mTextStatus.setText(getString(R.string.status_label_call_ended));
                mTextConnectingStatus.setVisibility(View.INVISIBLE);
                if(mCallLengthTimer != null) {
                    mCallLengthTimer.cancel();
                }
                // By the time this state arrives the manager has already emptied its session slot,
                // so a new start after closing dials afresh.
                mImageEndCall.postDelayed(this::finish, 2000);
                break;
            case failed:
                mMinimizeActionView.setEnabled(false);
                mImageEndCall.setEnabled(false);
                mImageSpeakerMode.setEnabled(false);
                mImageSpeakerMode.setVisibility(View.GONE);
                mTextStatus.setText(getString(R.string.status_label_call_failed));
                mTextConnectingStatus.setVisibility(View.INVISIBLE);
                if(mCallLengthTimer != null) {
                    mCallLengthTimer.cancel();
                }
                mImageEndCall.postDelayed(this::finish, 2000);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the timer is stopped here; the call session itself keeps running in
        // E911CallManager.
        if(mCallLengthTimer != null) {
            mCallLengthTimer.cancel();
            mCallLengthTimer = null;
        }
    }

    /**
     * Static and driven by a Context, so it needs no instance of this screen; either listener may
     * be null.
     */
    public static void displayCallConfirmationDialog(Context context, EmergencyLocation location, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener cancelButtonListener) {


        Alert alert = new Alert(context, Alert.ALERT_TYPE.CONFIRM);
        alert.setPositiveButtonText(context.getResources().getString(R.string.e911_cta_sound_alarm));
        alert.setPositiveButtonColor(context.getResources().getColor(R.color.arlo_red));

        CharSequence text = context.getResources().getString(R.string.e911_dialog_text, location.getFullAddress());
        SpannableString sb = new SpannableString(text);
        // The location's full address is inserted into the dialog text and set in bold.
        VuezoneModel.applyStyleSpan(sb, location.getFullAddress(), Typeface.BOLD);

        // A cancel of the dialog itself is reported to the cancel listener as BUTTON_NEGATIVE, so
        // callers handle it like a decline.
        alert.setCustomOnCancelListener(dialog -> {
            if(cancelButtonListener != null) {
                cancelButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        alert.show(context.getResources().getString(R.string.e911_dialog_title_call_911), sb,
                (dialog, which) -> {
                    if(positiveButtonListener != null) {
                        positiveButtonListener.onClick(dialog, which);
                    }
                },
                (dialog, which) -> {
                    if(cancelButtonListener != null) {
                        cancelButtonListener.onClick(dialog, which);
                    }
                });
    }

    /**
     * Counts seconds on mTextLength from the elapsed value it is given; onTick is empty because
     * each one-second run ends in onFinish, which adds a second, redraws and starts the next run.
     */
    class UpdateCallLengthTimer extends CountDownTimer {

        TextView mTextLength;

        /**
         * Seconds already shown; built with 65, for example, the first onFinish shows 66.
         */
        int secs = 0;

        public UpdateCallLengthTimer(long millisInFuture, long countDownInterval, TextView textLength, int secondsElapsed) {
            super(millisInFuture, countDownInterval);
            mTextLength = textLength;
            this.secs = secondsElapsed;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            secs++;
            if(mTextLength != null) {
                mTextLength.setText(DateTimeUtils.generateTimeForPlayer(secs));
            }
            start();
        }
    }

}
