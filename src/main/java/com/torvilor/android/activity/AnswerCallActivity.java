/*
 * Shows an incoming doorbell call with accept and decline buttons. onCreate looks up the call's
 * DoorbellCallHandler by the device id extra, forwards the user's choice to it and registers
 * itself for call events. The activity finishes on a button press, on a disconnected status, or
 * when no handler is found.
 */
package com.torvilor.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.sip.DoorbellCallHandler;
import com.torvilor.android.sip.DoorbellCallsHolder;
import com.torvilor.android.sip.PjSipCallStatus;

import org.pjsip.pjsua2.VideoWindow;

public class AnswerCallActivity extends ShowOnLockScreenActivity implements DoorbellCallHandler.OnDoorbellCallEventListener {

    private static final String TAG = "AnswerCallActivity";
    private DoorbellCallHandler doorbellCallHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        setContentView(R.layout.activity_answer_call);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras, a null id, or no handler for that id all fall through to the log and
        // finish below.
        if (extras != null && extras.containsKey("com.torvilor.android.UNIQUE_ID")) {
            final String deviceId = extras.getString("com.torvilor.android.UNIQUE_ID");
            if (deviceId != null) {
                doorbellCallHandler = DoorbellCallsHolder.getInstance().getDoorbellCallHandler(deviceId);
                if (doorbellCallHandler != null) {

                    ((TextView) findViewById(R.id.doorbell_answer_call_title)).setText(doorbellCallHandler.getDoorbellCallInfo().getDeviceName());
                    final View acceptButton = findViewById(R.id.doorbell_answer_call_accept_button);
                    final View declineButton = findViewById(R.id.doorbell_answer_call_decline_button);

                    // One listener serves both buttons, and any view other than the accept button
                    // counts as a decline.
                    View.OnClickListener clickListener = view -> {
                        if (view.equals(acceptButton)) {
                            doorbellCallHandler.onCallAccepted();
                        } else {
                            doorbellCallHandler.onCallDeclined();
                        }
                        finish();
                    };

                    acceptButton.setOnClickListener(clickListener);
                    declineButton.setOnClickListener(clickListener);
                    doorbellCallHandler.setOnCallEventListener(this);
                    // Update UI based on current status.
                    onCallStatus(doorbellCallHandler.getStatus());
                    return;
                }
            }
        }
        Log.e(TAG, "onCreate: Can't find call handler. Finish activity!");
        finish();
    }


    /**
     * Video, timer and UI events need nothing on this screen; only status changes matter.
     */
    @Override
    public void updateUI() {
    }

    @Override
    public void onCallStatus(PjSipCallStatus status) {
        // Every status other than disconnected leaves the screen open.
        if (status == PjSipCallStatus.disconnected) {
            finish();
        }
    }

    @Override
    public void onCallTimerTick(long timeElapsedMillis) {
    }

    @Override
    public void onVideoReceived(VideoWindow incomingVideoWindow) {
    }
}
