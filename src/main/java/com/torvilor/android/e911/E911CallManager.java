/*
 * Keeps at most one emergency call session at a time and builds the intent that opens the call
 * screen. startSession wraps the caller's listener so that a failed or ended state empties the
 * session slot before the listener hears it, which lets the next start create a fresh session.
 * stopActiveSession ends the running session and empties the slot as well.
 */
package com.torvilor.android.e911;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.torvilor.android.logger.Log;

public class E911CallManager {

    public static final String TAG = E911CallManager.class.getName();

    /**
     * Created on the first getInstance call.
     */
    private static E911CallManager instance;

    private E911CallSession activeE911Session;

    /**
     * Read on every state change rather than captured, so replacing it redirects the later events
     * of the running session.
     */
    private E911CallSession.OnE911CallStateListener activeSessionListener;

    public static E911CallManager getInstance() {
        if(instance == null) {
            instance = new E911CallManager();
        }
        return instance;
    }

    public E911CallSession getActiveE911Session() {
        return activeE911Session;
    }

    /**
     * A second start returns the running session and ignores the new location; its listener takes
     * the place of the one before, so a reopened call screen hears the running call.
     */
    public E911CallSession startSession(EmergencyLocation emergencyLocation, @Nullable E911CallSession.OnE911CallStateListener listener) {
        activeSessionListener = listener;
        if(activeE911Session != null) {
            Log.e(TAG, "E911 call session is already running");
            return activeE911Session;
        }

        activeE911Session = new E911CallSession(emergencyLocation, state -> {
            if(state == E911CallSession.E911CallState.failed || state == E911CallSession.E911CallState.ended) {
                onSessionStopped();
            }
            if(activeSessionListener != null) {
                activeSessionListener.onCallStateChanged(state);
            }
        });
        return activeE911Session;
    }

    public void stopActiveSession() {
        if(activeE911Session == null) {
            Log.e(TAG, "No active E911 call session is running");
            return;
        }
        activeE911Session.stopSession();
        // stopSession already reports ended through the wrapper, which clears the slot; clearing
        // here too leaves it empty either way.
        onSessionStopped();
    }

    private void onSessionStopped() {
        activeE911Session = null;
    }

    public static void startE911CallActivity(Context context, @Nullable String emergencyLocationId) {
        context.startActivity(createE911CallIntent(context, emergencyLocationId));
    }

    public static Intent createE911CallIntent(Context context, @Nullable String emergencyLocationId) {
        Intent intent = new Intent(context, E911CallActivity.class);
        if(emergencyLocationId != null) {
            intent.putExtra("com.torvilor.android.EMERGENCY_LOCATION_ID", emergencyLocationId);
        }
        // NEW_TASK allows a start from a non-activity context; SINGLE_TOP with CLEAR_TOP brings an
        // open call screen forward instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

}
