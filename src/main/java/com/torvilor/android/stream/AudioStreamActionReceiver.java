/*
 * Acts on two kinds of broadcast. An intent carrying a "state" extra with a telephony call state
 * suspends streaming on ringing or off-hook and resumes it on idle. The ACTION_RUN_APP action
 * closes system dialogs and brings an activity of the app to the front, chosen by app mode and
 * login state.
 */
package com.torvilor.android.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.torvilor.android.activity.LauncherActivity;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.VuezoneModel;

public class AudioStreamActionReceiver extends BroadcastReceiver {

    private static final String TAG = AudioStreamActionReceiver.class.getSimpleName();

    public static final String ACTION_RUN_APP = "com.torvilor.android.AudioStreamActionReceiver.ACTION_RUN_APP";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // The "state" extra is checked first, so an intent carrying it never reaches the
            // ACTION_RUN_APP branch, whatever its action.
            if(intent.hasExtra("state")){
                String state = intent.getStringExtra("state");
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    StreamUtils.getInstance().notifySuspendToService();
                } else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    StreamUtils.getInstance().notifyResumeToService();
                }
            } else if(intent.getAction().equals(ACTION_RUN_APP)){
                Intent i;
                // A client not on cloud always gets LauncherActivity; on cloud, a logged-in user
                // gets MainScreenActivity and anyone else gets MainActivity.
                if (!AppModeManager.getInstance().isClientOnCloud()) {
                    i = new Intent(context, LauncherActivity.class);
                } else if (VuezoneModel.isLoggedIn()) {
                    i = new Intent(context, MainScreenActivity.class);
                } else {
                    i = new Intent(context, MainActivity.class);
                }

                // Closing system dialogs such as the notification shade lets the started activity
                // show in front.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity.
                context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
