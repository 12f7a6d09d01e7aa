/*
 * Runs geofencing and video-feedback network calls on the IntentService worker thread, choosing
 * one by the integer INTENT_TYPE extra. The call's outcome is put into a Bundle under this class's
 * key constants. The wake lock taken by WakefulReceiver is then released, and the Bundle is sent
 * to an optional ResultReceiver passed in the extras.
 */
package com.torvilor.android.wakeful;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.torvilor.android.geo.GeofencingApi;
import com.torvilor.android.smartanalytics.ArloSmartApi;

public class WakefulIntentService extends IntentService {

    /**
     * These keys name values in both the incoming extras and the result Bundle, so callers use the
     * same constants to read the reply.
     */
    public static final String INTENT_TYPE = "WakefulIntentService.INTENT_TYPE";
    public static final String SUCCESS = "WakefulIntentService.SUCCESS";
    public static final String TOKEN = "WakefulIntentService.TOKEN";
    public static final String GEO_HOME = "WakefulIntentService.GEO_HOME";
    public static final String GEO_ENABLED = "WakefulIntentService.GEO_ENABLED";
    public static final String GEOLOCATION_ID = "WakefulIntentService.GEOLOCATION_ID";
    public static final String RESULT_CODE = "WakefulIntentService.RESULT_CODE";
    public static final String LOCATIONS_ARRAY = "WakefulIntentService.LOCATIONS_ARRAY";

    /**
     * Values for INTENT_TYPE; any other value goes to the default branch.
     */
    public static final int REPORT_STATE = 1;
    public static final int REPORT_DEVICE = 2;
    public static final int GET_TOKEN = 3;
    public static final int GET_LOCATIONS = 4;
    public static final int SEND_VA_FEEDBACK = 5;

    private static final String TAG = WakefulIntentService.class.getSimpleName();

    public WakefulIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extras must not be null: the getParcelable call below dereferences them without a
        // check.
        final Bundle extras = intent.getExtras();
        ResultReceiver resultReceiver;
        final Bundle resultData = new Bundle();
        // Stays 0 for request types that never set a server result code.
        int resultCode = 0;

        resultReceiver = extras.getParcelable("com.torvilor.android.CALLBACK");

        // A missing type becomes -1, which does nothing; the empty Bundle is still sent back.
        int intentType = extras.getInt(INTENT_TYPE, -1);

        switch (intentType) {
            case GET_TOKEN:

                String email = extras.getString("com.torvilor.android.ACCOUNT_EMAIL");
                String password = extras.getString("com.torvilor.android.ACCOUNT_PASSWORD");

                String token = GeofencingApi.getInstance().sendGetTokenRequest(email, password);
                resultData.putString(TOKEN, token);
                break;

            case GET_LOCATIONS:
                String locations = GeofencingApi.getInstance().sendGetLocationsRequest();
                resultData.putString(LOCATIONS_ARRAY, locations);
                break;

            case REPORT_DEVICE:
                boolean enabled = extras.getBoolean(GEO_ENABLED);
                resultCode = GeofencingApi.getInstance().sendReportDeviceLocationEnabledRequest(enabled);
                resultData.putInt(RESULT_CODE, resultCode);
                break;

            case REPORT_STATE:
                boolean isHome = extras.getBoolean(GEO_HOME);
                String geoFencingId = extras.getString(GEOLOCATION_ID);
                resultCode = GeofencingApi.getInstance().sendReportDeviceStateRequest(geoFencingId, isHome);
                // The id and home flag are sent back with the result code so the receiver can tell
                // which fence report finished.
                resultData.putString(GEOLOCATION_ID, geoFencingId);
                resultData.putBoolean(GEO_HOME, isHome);
                resultData.putInt(RESULT_CODE, resultCode);
                break;

            case SEND_VA_FEEDBACK:

                String uid = extras.getString("com.torvilor.android.RECORDING_UNIQUE_ID");
                String userId = extras.getString("com.torvilor.android.CREATED_DATE");
                long timestamp = extras.getLong("com.torvilor.android.UTC_REATED_DATE");
                String message = extras.getString("com.torvilor.android.CATEGORY");

                boolean success = ArloSmartApi.getInstance().sendFeedbackRequest(uid, userId, timestamp, message);

                resultData.putBoolean(SUCCESS, success);
                break;


            default:
                break;
        }

        // Releases the wake lock for every request type, including unknown ones, before the result
        // is sent.
        WakefulReceiver.completeWakefulIntent(intent);

        if (resultReceiver != null) {
            // The code passed here is always 0; the real outcome travels in the Bundle, under
            // RESULT_CODE, SUCCESS, TOKEN or LOCATIONS_ARRAY.
            resultReceiver.send(0, resultData);
        }

    }
}
