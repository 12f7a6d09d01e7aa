/*
 * Plays the device ringtone and a repeating vibration for an incoming call, choosing between them
 * by the phone's current ringer mode, and stops both on request. The constructor resolves the
 * ringtone and fetches the vibrator and audio services once, so startRinging and stopRinging reuse
 * the same objects. stopRinging must follow startRinging, or the repeating vibration does not end.
 */
package com.torvilor.android.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

public class Ringer {
    private static final String TAG = Ringer.class.getSimpleName();

    private Context mContext;

    private Ringtone ringtone;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private Uri ringtoneUri;
    private long[] vibrationPattern;

    /**
     * Android vibration patterns alternate off and on durations in milliseconds, starting with a
     * wait. This one waits 200, vibrates 400, waits 200, vibrates 400, then alternates 100 ms gaps
     * and pulses, ending on a 400 ms pulse.
     */
    private final static long[] DEFAULT_VIBRATION_PATTERN =
            { 200, 400, 200, 400, 100, 100, 100, 100, 100, 400};


    public Ringer(Context context) {
        this(
                context,
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
                DEFAULT_VIBRATION_PATTERN);
    }

    public Ringer(Context context, Uri ringtoneUri, long[] vibrationPattern) {
        mContext = context;
        this.ringtoneUri = ringtoneUri;
        this.vibrationPattern = vibrationPattern;
        
        this.ringtone = RingtoneManager.getRingtone(mContext, this.ringtoneUri);
        
        this.vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void startRinging() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                Log.d(TAG, "startRinging: Ringtone + Vibration");
                ringtone.play();
                // Falls through to also vibrate
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.d(TAG, "startRinging: Vibrate only");
                // Repeat index 0 loops the whole pattern until stopRinging calls
                // vibrator.cancel().
                vibrator.vibrate(vibrationPattern, 0);
                break;
            default:
                Log.d(TAG, "startRinging: Can't ringing because phone in silent mode");
                break;
        }
    }

    public void stopRinging() {
        ringtone.stop();

        vibrator.cancel();
    }
}
