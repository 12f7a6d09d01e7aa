/*
 * Restarts the app on the ACTION_RESTART_APP broadcast. It checks the database for a saved
 * account, then opens either the main screen, marking the user logged in, or the entry activity
 * flagged as a restart.
 */
package com.torvilor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvilor.android.account.Account;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.VuezoneModel;

public class AppRestartingReceiver extends BroadcastReceiver {
	public static final String TAG = "com.torvilor.android.activity.AppRestartingReceiver";
	public static final String ACTION_RESTART_APP =
			"com.torvilor.android.AppRestartingReceiver.ACTION_RESTART_APP";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action are ignored.
		if (intent == null || !ACTION_RESTART_APP.equals(intent.getAction())) return;

		boolean hasAccount = Account.parseAccountFromDatabase();
		restartApp(context, hasAccount);
	}

	private void restartApp(Context context, boolean hasAccount) {
		Intent intentRestart;
		if (hasAccount) {
			VuezoneModel.setLoggedIn(true);
			intentRestart = new Intent(context, MainScreenActivity.class);
		} else {
			intentRestart = new Intent(context, MainActivity.class);
			intentRestart.putExtra("com.torvilor.android.RESTART_APP", true);
		}

		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
		context.startActivity(intentRestart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
