/*
 * Builds the PendingIntents that a smart push notification's taps and buttons fire: opening the
 * app, dismissing, feedback, an emergency call, the siren and calling a friend. Each builder
 * points an Intent at an activity or at ArloSmartActionIntentService, attaches the notification or
 * id as extras, and wraps it with a new request code from the shared static counter. A distinct
 * request code makes each PendingIntent distinct, so one notification's actions do not overwrite
 * each other. The emergency, siren and friend builders first check for a stored token; without one
 * they open MainActivity with a start flag instead.
 */
package com.torvilor.android.smartanalytics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.activity.CallFriendListActivity;
import com.torvilor.android.activity.SirenConfirmationActivity;
import com.torvilor.android.activity.SplashActivity;
import com.torvilor.android.e911.E911CallManager;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.VuezoneModel;

import java.util.List;

public class ArloSmartPendingIntentCreator {

	/**
	 * Static, so every instance draws from one sequence; only getPendingIntentRequestCode changes
	 * it.
	 */
	private static int pendingIntentRequestCode;

	public PendingIntent createRunAppIntent(Context context, ArloDevicePushNotification notification) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION", notification);
		// Action 1 tells SplashActivity to open the notification; createFeedbackIncorrectIntent
		// sends 2 to the same activity.
		intent.putExtra("com.torvilor.android.ARLO_SMART_ACTION", 1);
		return PendingIntent.getActivity(context,
					getPendingIntentRequestCode(), intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public PendingIntent createDeleteNotificationIntent(Context context, ArloDevicePushNotification notification) {
		Intent intent = new Intent(context, ArloSmartActionIntentService.class);
		intent.setAction("com.torvilor.android.ArloSmartActionIntentService.ACTION_SMART_REMOVED");
		intent.putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION", notification);
		// FLAG_UPDATE_CURRENT keeps a matching PendingIntent and replaces its extras, but with a
		// fresh request code a match can only happen after the counter wraps.
		return PendingIntent.getService(context,
					getPendingIntentRequestCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent createFeedbackCorrectIntent(Context context, ArloDevicePushNotification notification) {
		Intent intent = new Intent(context, ArloSmartActionIntentService.class);
		intent.setAction("com.torvilor.android.ArloSmartActionIntentService.ACTION_SMART_FEEDBACK");
		intent.putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION", notification);
		return PendingIntent.getService(context,
					getPendingIntentRequestCode(), intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public PendingIntent createFeedbackIncorrectIntent(Context context, ArloDevicePushNotification notification) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("com.torvilor.android.ARLO_SMART_NOTIFICATION", notification);
		intent.putExtra("com.torvilor.android.ARLO_SMART_ACTION", 2);
		return PendingIntent.getActivity(context,
					getPendingIntentRequestCode(), intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * uniqueId may be null and is passed straight to E911CallManager.createE911CallIntent.
	 */
	public PendingIntent createE911Intent(Context context, @Nullable String uniqueId) {
		Intent intent;
		if (VuezoneModel.getTokenFromStaticStorage() == null) {
			// user not logged in. Open the app and ask it to start E911.
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("com.torvilor.android.START_E911", true);
		} else {
			// A token is stored but the session is not logged in, so emergency locations are
			// restored from the database before the call intent is built; the database is closed
			// right after.
			if (!VuezoneModel.isLoggedIn()) {
				// restore emergency locations
				DatabaseModelController db = new DatabaseModelController();
				db.restoreEmergencyLocations();
				db.CloseDatabase();
			}
			intent = E911CallManager.createE911CallIntent(context, uniqueId);
			// Asks the call screen to confirm before dialing and not to allow minimizing.
			intent.putExtra("com.torvilor.android.REQUEST_E911_CALL_CONFIRMATION", true);
			intent.putExtra("com.torvilor.android.ALLOW_E911_CALL_ACTIVITY_MINIMIZE", false);
		}
		return PendingIntent.getActivity(context, getPendingIntentRequestCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public PendingIntent createAlarmIntent(Context context, String uniqueId) {
		Intent intent;
		if (VuezoneModel.getTokenFromStaticStorage() == null) {
			// user not logged in. Open the app and ask it to start the alarm.
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("com.torvilor.android.START_ALARM", true);
		} else {
			intent = new Intent(context, SirenConfirmationActivity.class);
			intent.putExtra("com.torvilor.android.UNIQUE_ID", uniqueId);
		}
		return PendingIntent.getActivity(context,
				getPendingIntentRequestCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public PendingIntent createCallFriendIntent(Context context) {
		Intent intent;
		if (VuezoneModel.getTokenFromStaticStorage() == null) {
			// user not logged in. Open the app
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("com.torvilor.android.START_CALL_A_FRIEND", true);
		} else {
			DatabaseModelController db = new DatabaseModelController();
			// The list is read before the database is closed.
			List<FriendContact> friends = db.getFriendsContacts();
			db.CloseDatabase();

			// Exactly one friend dials that number directly; zero or several open the list screen.
			if (friends.size() == 1) {
				intent = new Dialer(context).createDialIntent(friends.get(0).getPhoneNumber());
			} else {
				intent = new Intent(context, CallFriendListActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return PendingIntent.getActivity(context,
				getPendingIntentRequestCode(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Pre-increments and wraps modulo 100000, so codes run 1 to 99999 and then 0; for example
	 * 99999 gives (99999 + 1) % 100000 = 0.
	 */
	public static int getPendingIntentRequestCode() {
		final int limit = 100000;
		pendingIntentRequestCode = (pendingIntentRequestCode + 1) % limit;
		return pendingIntentRequestCode ;
	}
}
